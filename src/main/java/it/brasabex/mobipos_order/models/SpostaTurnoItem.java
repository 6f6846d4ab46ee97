/*
 * Immutable pair passing a chosen turno number together with the spostaSlitta choice.
 */
package it.brasabex.mobipos_order.models;

public class SpostaTurnoItem {
    private final int selectedTurno;
    private final boolean spostaSlitta;

    public SpostaTurnoItem(int selectedTurno, boolean spostaSlitta) {
        this.selectedTurno = selectedTurno;
        this.spostaSlitta = spostaSlitta;
    }

    public int getSelectedTurno() {
        return selectedTurno;
    }

    public boolean isSpostaSlitta() {
        return spostaSlitta;
    }
}
