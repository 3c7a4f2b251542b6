package com.samsung.android.knox.wkes.constants;

/**
 * Vertical placement options; reordering the constants changes their ordinal() values.
 */
public enum ServerConstants$AlignmentType {
    /**
     * Top.
     */
    TOP,
    /**
     * Center.
     */
    CENTER,
    /**
     * Bottom.
     */
    BOTTOM
}
