/*
 * Base of a fluent printer command builder: subclasses implement the print steps by appending to
 * the shared builderCommand. Callers read the text with getCommand, or with getCommandAndReset,
 * which also empties the builder for the next job. numChar is fixed at construction (46 by
 * default) for subclasses to use. Two static helpers fold each discount row into the item rows
 * before it and then remove that discount row.
 */
package it.brasabex.library.printerlibrary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractCommand {
    protected final StringBuilder builderCommand;
    protected final int numChar;

    public AbstractCommand() {
        this.builderCommand = new StringBuilder();
        this.numChar = 46;
    }

    public AbstractCommand(int numChar) {
        this.builderCommand = new StringBuilder();
        this.numChar = numChar;
    }

    public AbstractCommand resetCommand() {
        this.builderCommand.setLength(0);
        return this;
    }

    public String getCommand() {
        return this.builderCommand.toString();
    }

    public String getCommandAndReset() {
        String s = this.getCommand();
        this.builderCommand.setLength(0);
        return s;
    }

    public abstract AbstractCommand startNonFiscalPrint();

    public abstract AbstractCommand finishNonFiscalPrint();

    public abstract AbstractCommand printNewLine();

    public abstract AbstractCommand printNewLine(int count);

    public abstract AbstractCommand printBreakLine();

    public abstract AbstractCommand printNonFiscalLine(String text, WritePrinterParams params);

    public abstract AbstractCommand printNonFiscalMultiLine(String text, WritePrinterParams params);

    public abstract AbstractCommand printBarcode(String barcode);

    /**
     * Recursive version: each call handles the first discount row, then recurses on the shortened
     * list. The share is per unit. Rows A (total 60, qty 2) and B (total 40, qty 1) with a
     * discount of -10 give 60/100/2 × -10 = -3 for A and 40/100/1 × -10 = -4 for B.
     */
    public static <T extends IVenRow> boolean updatePrezzoScontatoResoOld(ArrayList<T> righe) {
        IVenRow scontoRow = null;
        double totale = 0.0D;
        ArrayList<T> cloneList = new ArrayList<>();

        // Collect the rows with quantity that precede the first discount row
        for (T riga : righe) {
            if (riga.isRowSconto()) {
                scontoRow = riga;
                break;
            }
            if (riga.getQty() == 0.0D) {
                continue;
            }
            totale += riga.getTotale();
            cloneList.add(riga);
        }

        if (scontoRow == null) {
            return false;
        }

        boolean isReso = scontoRow.isRowMag();
        for (T r : cloneList) {
            double percentualeScontoQty = r.getTotale() / totale / r.getQty();
            double nuovoPrezzoScontato = percentualeScontoQty * scontoRow.getTotale();
            // When the discount row is isRowMag, every row gets its share as a positive amount.
            r.removeScontoFromRow(isReso ? Math.abs(nuovoPrezzoScontato) : Math.abs(nuovoPrezzoScontato) * -1.0D);
        }

        righe.remove(scontoRow);
        return updatePrezzoScontatoResoOld(righe);
    }

    /**
     * Iterative version that returns true once any discount row has been removed. Each pass
     * handles the first discount row, so a later discount row also sees the rows already adjusted
     * by earlier ones.
     */
    public static <T extends IVenRow> boolean updatePrezzoScontatoReso(ArrayList<T> righe) {
        boolean change = false;

        while (true) {
            IVenRow scontoRow;
            while (true) {
                ArrayList<T> cloneList = new ArrayList<>();
                scontoRow = null;
                BigDecimal totale = BigDecimal.ZERO;
                Iterator<T> iterator = righe.iterator();

                while (iterator.hasNext()) {
                    IVenRow riga = iterator.next();
                    if (riga.isRowSconto()) {
                        scontoRow = riga;
                        break;
                    }

                    // Every row before the discount counts toward the total by absolute value, but
                    // only rows with positive quantity get a share. A 60 (qty 2), B 40 (qty 1) and
                    // a return row -20 (qty -1) give a total of 120, so a discount of 12 becomes
                    // -6.00 for A and -4.00 for B.
                    totale = totale.add(BigDecimal.valueOf(riga.getTotale()).abs());
                    if (riga.getQty() > 0.0D) {
                        cloneList.add((T) riga);
                    }
                }

                if (scontoRow == null) {
                    return change;
                }

                // A discount with no row to receive it is dropped as it is.
                if (cloneList.isEmpty()) {
                    righe.remove(scontoRow);
                    break;
                }

                // When all totals are zero, the rounded discount goes entirely to the last
                // eligible row, keeping its stored sign.
                if (totale.compareTo(BigDecimal.ZERO) == 0) {
                    double sconto = BigDecimal.valueOf(scontoRow.getTotale()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    cloneList.get(cloneList.size() - 1).removeScontoFromRow(sconto);
                    righe.remove(scontoRow);
                    break;
                }

                // Spread the discount over the rows proportionally to their totals
                BigDecimal sconto = BigDecimal.valueOf(scontoRow.getTotale()).abs();
                if (!scontoRow.isRowMag()) {
                    sconto = sconto.negate();
                }

                BigDecimal totaleSconti = BigDecimal.ZERO;

                for (int j = 0; j < cloneList.size(); ++j) {
                    IVenRow riga = cloneList.get(j);
                    BigDecimal rigaTotale = BigDecimal.valueOf(riga.getTotale()).abs();
                    BigDecimal weighted = sconto.multiply(rigaTotale);
                    // Each whole-row share is rounded to 2 decimals on its own, so the shares need
                    // not add up to the discount. Three rows of 10 with a discount of 10 get -3.33
                    // each, -9.99 in all.
                    BigDecimal quota = weighted.divide(totale, 2, RoundingMode.HALF_UP);
                    totaleSconti = totaleSconti.add(quota);
                    riga.removeScontoFromRow(quota.doubleValue());
                }

                righe.remove(scontoRow);
                change = true;
            }
            change = true;
        }
    }
}
