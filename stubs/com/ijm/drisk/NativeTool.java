/*
 * Stand-in for IJiaMi's native risk engine (a JNI library that cannot be had). It runs no native checks:
 * each member answers from the device as far as Java can.
 */
package com.ijm.drisk;

import java.io.File;

public class NativeTool {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    /** 1 when an su binary is in one of the usual places, else 0. */
    public static int isRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return 1;
            }
        }
        return 0;
    }
}
