/*
 * Input values for the retry worker; only SERVER_RETRY makes it retry.
 */
package com.samsung.android.knox.wkes.worker;

public enum WORKTYPE {
    SERVER_RETRY,
    NO_INTERNET,
    SERVER_RETRY_RANDOM_INTERVAL
}
