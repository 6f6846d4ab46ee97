package it.brasabex.utilslibrary;

import android.os.Build;

import java.io.File;

public class DeviceSecurityDetect {

    private static final String[] SU_PATHS = new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    /**
     * True for a system built with test keys or when an su binary or the Superuser app is found
     * in one of the usual places.
     */
    public boolean isDeviceRooted() {
        return isTestKeysBuild() || hasSuBinary();
    }

    private boolean isTestKeysBuild() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    private boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
