/*
 * Lists the printer models, each with a five-character serial code, and maps a two-character code
 * back to a model in getDeviceType.
 */
package it.brasabex.library.printerlibrary.axon;

public enum DeviceType {
    HYDRA("8AMTN"),
    HELIOS("8AMPD"),
    EDOPLUS("8AMCA"),
    AURA("8AEVR"),
    DADO("8AIGE"),
    DCR13("8AIAO"),
    EDOPLUS_II("8AICN"),
    HELIOS_PLUS("8AIGO"),
    OTTO_CENT("8AITS"),
    TRE_CENT("8AIVI"),
    PRINTO("11D31");

    private final String serial;

    DeviceType(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Compares the argument with the last two characters of each stored serial, so "PD" gives
     * HELIOS, whose serial ends in PD. A full serial such as "8AMPD" matches no case and returns
     * the default HYDRA, as does any unknown code, and a null argument throws NullPointerException
     * from the string switch.
     */
    public static DeviceType getDeviceType(String serial){
        switch (serial) {
            case "TN":
                return HYDRA;
            case "PD":
                return HELIOS;
            case "CA":
                return EDOPLUS;
            case "VR":
                return AURA;
            case "GE":
                return DADO;
            case "AO":
                return DCR13;
            case "CN":
                return EDOPLUS_II;
            case "GO":
                return HELIOS_PLUS;
            case "TS":
                return OTTO_CENT;
            case "VI":
                return TRE_CENT;
            case "31":
                return PRINTO;
            default:
                return HYDRA;
        }
    }
}
