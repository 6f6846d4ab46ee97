package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * A GETINFO_RT request: the operation type (2 printer number, 6 fiscal status, 14 ...) and, for
 * type 6, the attribute asked for.
 */
public class DeviceStatusRequest {
    private final int opType;
    private final int attribute;

    public DeviceStatusRequest(int opType, int attribute) {
        this.opType = opType;
        this.attribute = attribute;
    }

    public int getOpType() {
        return opType;
    }

    public int getAttribute() {
        return attribute;
    }
}
