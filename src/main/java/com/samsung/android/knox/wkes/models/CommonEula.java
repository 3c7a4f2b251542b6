package com.samsung.android.knox.wkes.models;

/**
 * An end-user licence agreement of a profile or a device; carried as given, no member is read.
 */
public class CommonEula {
}
