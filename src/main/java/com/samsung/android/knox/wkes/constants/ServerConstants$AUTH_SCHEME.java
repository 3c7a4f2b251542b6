package com.samsung.android.knox.wkes.constants;

/**
 * Enum for authentication schemes.
 */
public enum ServerConstants$AUTH_SCHEME {
    /**
     * Constants are declared in a fixed order, so reordering them changes each ordinal() value.
     */
    NO_AUTH, BASIC, PROXY
}
