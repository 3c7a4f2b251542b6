package com.samsung.android.knox.wkes.constants;

/**
 * Enum for notification method.
 */
public enum ServerConstants$NOTIFICATION_METHOD {
    /**
     * Constants are declared in a fixed order, so reordering them changes each ordinal() value.
     */
    PUSH, POLL
}
