/*
 * Lists the supported payment terminal models, each with a numeric id and a display name, and
 * implements ModelloBase with a port of 0 for every constant. getModelloByID maps ids 0 to 8 back
 * to constants and returns NESSUNO for any other id. haveChiusura is true only for VERIFONE_VX,
 * INGENICO_TELIUM and PROTOCOLLO_17.
 */
package it.brasabex.mobipos_order.models.model;

public enum ModelloPos implements ModelloBase {

    NESSUNO(0, "Nessuno"),
	VERIFONE_VX(1, "Verifone VX"),
	INGENICO_TELIUM(2, "Ingenico Telium"),
    PROTOCOLLO_17(3, "Ingenico (Protocollo 17)"),
    APOLLO(4, "Apollo Global Payments"),
    SUMUP(5, "SumUp Solo"),
    PAYTEF(6, "PayTef"),
    BF_PAY(7, "Softpos Buffetti"),
    /**
     * getModelloByID does not map negative ids, so looking up -1 or -2 yields NESSUNO rather than
     * these constants.
     */
    PAGAMICO_POS(-1, "Pagamico POS"),
    SATISPAY(-2, "SATISPAY"),
    DOJO(8, "Dojo");

    private final int id;
    private final String desc;

    ModelloPos(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getDescrizione() {
        return desc;
    }

    @Override
    public int getPorta() {
        return 0;
    }

    public boolean haveChiusura() {
        switch (this) {
            case INGENICO_TELIUM:
            case VERIFONE_VX:
            case PROTOCOLLO_17:
                return true;
            case NESSUNO:
            case APOLLO:
            case SUMUP:
            case PAYTEF:
            case BF_PAY:
            case DOJO:
            default:
                // Constants not listed above, such as PAGAMICO_POS and SATISPAY, also reach this
                // default and return false.
                return false;
        }
    }

    /**
     * Example: 5 gives SUMUP, while 9 or -2 gives NESSUNO.
     */
    public static ModelloPos getModelloByID(int id) {
        switch (id) {
            case 0: return NESSUNO;
            case 1: return VERIFONE_VX;
            case 2: return INGENICO_TELIUM;
            case 3: return PROTOCOLLO_17;
            case 4: return APOLLO;
            case 5: return SUMUP;
            case 6: return PAYTEF;
            case 7: return BF_PAY;
            case 8: return DOJO;
            default: return NESSUNO;
        }
    }

    @Override
    public String toString() {
        return "ModelloPos {" +
                "id=" + id +
                ", desc='" + desc + '\'' +
                '}';
    }
}
