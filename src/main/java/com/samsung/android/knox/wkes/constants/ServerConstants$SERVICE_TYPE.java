package com.samsung.android.knox.wkes.constants;

/**
 * Enum for service type.
 */
public enum ServerConstants$SERVICE_TYPE {
    /**
     * UNKNOWN is the fallback that myValue returns for unmatched names.
     */
    DO, KC, KFM, BE, CC, AF, LWM, PCT, UNKNOWN;

    /**
     * @param value service type name
     * @return the matching type, UNKNOWN for an unknown name, null for a null name
     */
    public static ServerConstants$SERVICE_TYPE myValue(final String value) {
        ServerConstants$SERVICE_TYPE ret = null;
        try {
            // valueOf needs the exact, case-sensitive name, so "do" gives UNKNOWN; null throws
            // NullPointerException.
            ret = ServerConstants$SERVICE_TYPE.valueOf(value);
        } catch (IllegalArgumentException e) {
            // invalid string to enum
            ret = UNKNOWN;
        } catch (NullPointerException e) {
            // null value
            ret = null;
        }
        return ret;
    }
}
