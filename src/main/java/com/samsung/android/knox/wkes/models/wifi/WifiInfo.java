package com.samsung.android.knox.wkes.models.wifi;

/**
 * Wi-Fi settings handed over with the deployment parameters; no member is read.
 */
public class WifiInfo {
}
