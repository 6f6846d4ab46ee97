package it.brasabex.mobipos_order.evalue;

/**
 * Operations that may require a motivation. The waiter's richiedi_motivazione value is a string of
 * flags ("00000" by default), one character per operation at the position given here: '1' means
 * the operation asks for a motivation.
 */
public enum OpMotivazioneType {
    ELIMINA_RIGO(0),
    ANNULLA_OP(1),
    SVUOTA_TAVOLO(2);

    private final int position;

    OpMotivazioneType(int position) {
        this.position = position;
    }

    public boolean needMotivation(String flags) {
        return flags != null && flags.length() > position && flags.charAt(position) == '1';
    }
}
