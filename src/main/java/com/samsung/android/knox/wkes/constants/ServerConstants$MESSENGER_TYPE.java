package com.samsung.android.knox.wkes.constants;

/**
 * Enum for notification messenger type.
 */
public enum ServerConstants$MESSENGER_TYPE {
    /**
     * Constants are declared in a fixed order, so reordering them changes each ordinal() value.
     */
    GCM, SPP
}
