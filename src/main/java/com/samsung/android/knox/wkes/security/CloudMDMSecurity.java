/*
 * A singleton holding a static initialized flag; initialize sets it for good and runSecurityCheck
 * only logs its current value. Both are static synchronized, so they share the class lock.
 */
package com.samsung.android.knox.wkes.security;

import app.logging.Logger;

/**
 * Security check run around each network exchange; no caller reads a result from it.
 */
public class CloudMDMSecurity {
    private static final String TAG = "WKES:CloudMDMSecurity";
    private static final CloudMDMSecurity instance = new CloudMDMSecurity();
    private static boolean initialized = false;

    public static CloudMDMSecurity getInstance() {
        return instance;
    }

    public static synchronized void initialize() {
        initialized = true;
    }

    public static synchronized void runSecurityCheck() {
        Logger.trace(TAG, "runSecurityCheck, initialized : " + initialized);
    }
}
