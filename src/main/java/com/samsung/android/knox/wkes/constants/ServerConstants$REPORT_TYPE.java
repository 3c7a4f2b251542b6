package com.samsung.android.knox.wkes.constants;

/**
 * Enum for report types.
 */
public enum ServerConstants$REPORT_TYPE {
    /**
     * Constants are declared in a fixed order, so reordering them changes each ordinal() value.
     */
    ERROR, EVENT, POLICY
}
