/*
 * Holds identity data for one device in a plain mutable object: version and the G100 flag are
 * fixed by the constructor, while device type, serial and closure number start as null, null and 0
 * and are filled in later through setters.
 */
package it.brasabex.library.printerlibrary.axon;

public class InfoDeviceAxon {
    private int version;
    private boolean isG100;

    //Device Info
    private DeviceType deviceType;
    /**
     * Stays 0 until setzClosure runs.
     */
    private int zClosure;
    private String serial;

    public InfoDeviceAxon(int version, boolean isG100) {
        this.version = version;
        this.isG100 = isG100;
        this.deviceType = null;
        this.zClosure = 0;
        this.serial = null;
    }

    public String getSerialNumber(){
        return serial;
    }

    public void setSerialNumber(String sn){
        serial = sn;
    }

    public DeviceType getDeviceType(){
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType){
        this.deviceType = deviceType;
    }

    public int getzClosure(){
        return zClosure;
    }

    public void setzClosure(int zNumber){
        zClosure = zNumber;
    }

    public int getVersion() {
        return version;
    }

    public boolean isG100() {
        return isG100;
    }
}
