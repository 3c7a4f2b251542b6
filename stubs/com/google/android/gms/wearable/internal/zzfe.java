/*
 * Stand-in for the wearable message value that no served version holds: the four values that
 * app.wearable.parcel.ParcelCreator reads from a parcel.
 */
package com.google.android.gms.wearable.internal;

public class zzfe {
    public final int intValue;
    public final String firstString;
    public final byte[] data;
    public final String secondString;

    public zzfe(int intValue, String firstString, byte[] data, String secondString) {
        this.intValue = intValue;
        this.firstString = firstString;
        this.data = data;
        this.secondString = secondString;
    }
}
