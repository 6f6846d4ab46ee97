/*
 * Holds an immutable set of settings that arrive as integer flags, ints and strings, turning each
 * flag into a boolean once in the constructor and exposing every value through a getter. The
 * numeric settings stay as raw ints for the code that reads them to interpret.
 */
package it.brasabex.mobipos_order.models.configuration;

public class Configurazione {
   /**
    * Named values for presaComandaListinoSala; the constructor stores that setting exactly as
    * passed, so nothing limits it to these two.
    */
   public static final int PRESA_COMANDA_LISTINO_SALA_IMPORTO_ZERO = 0;
   public static final int PRESA_COMANDA_LISTINO_SALA_IMPORTO = 1;

   private final boolean trasformaEliminaRigoCommento;
   private final boolean raggruppaMovimenti;
   private final String descTurno0, descAcconto;
   private final boolean turnoComanda;
   private final int presaComandaListinoSala, idIvaCoperto;
   private final boolean variantiMagazzino;
   private final int menuMixArrotondamento;
   private final int menuMixVarianti;
   private final boolean stampaImportoZero;
   private final boolean scontrinoDigitale;

   public Configurazione(int trasformaEliminaRigoCommento, int raggruppaMovimenti, String descTurno0, int turnoComanda,
                         int presaComandaListinoSala, String descAcconto, int variantiMagazzino,
                         int idIvaCoperto, int menuMixArrotondamento, int menuMixVarianti,
                         int stampaImportoZero, int scontrinoDigitale) {
      // Each int flag becomes true only when it equals exactly 1; 0, 2 or -1 all give false, so a
      // source that stores "on" as any other non-zero value reads as disabled.
      this.trasformaEliminaRigoCommento = trasformaEliminaRigoCommento == 1;
      this.raggruppaMovimenti = raggruppaMovimenti == 1;
      this.descTurno0 = descTurno0;
      this.turnoComanda = turnoComanda == 1;
      // Kept as the raw int, unlike the flags, so it can be compared with the
      // PRESA_COMANDA_LISTINO_SALA constants above.
      this.presaComandaListinoSala = presaComandaListinoSala;
      this.descAcconto = descAcconto;
      this.idIvaCoperto = idIvaCoperto;
      this.variantiMagazzino = variantiMagazzino == 1;
      this.menuMixArrotondamento = menuMixArrotondamento;
      this.menuMixVarianti = menuMixVarianti;
      this.stampaImportoZero = stampaImportoZero == 1;
      this.scontrinoDigitale = scontrinoDigitale == 1;
   }

   public int getIdIvaCoperto() {
      return idIvaCoperto;
   }

   public int getPresaComandaListinoSala() {
      return presaComandaListinoSala;
   }

   public boolean isTrasformaEliminaRigoCommento() {
      return trasformaEliminaRigoCommento;
   }

   public boolean isRaggruppaMovimenti() {
      return raggruppaMovimenti;
   }

   public String getDescTurno0() {
      return descTurno0;
   }

   public String getDescAcconto() {
      return descAcconto;
   }

   public boolean isTurnoComanda() {
      return turnoComanda;
   }

   public boolean isVariantiMagazzino() {
      return variantiMagazzino;
   }

   public int getMenuMixArrotondamento() {
      return menuMixArrotondamento;
   }

   public int getMenuMixVarianti() {
      return menuMixVarianti;
   }

   public boolean isStampaImportoZero() {
      return stampaImportoZero;
   }

    public boolean isScontrinoDigitale () {
        return scontrinoDigitale;
    }
}
