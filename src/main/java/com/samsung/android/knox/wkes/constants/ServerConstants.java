/*
 * Groups the enumerations the app uses for server settings: authentication schemes, vertical
 * alignment, branding kinds, messenger and notification kinds, report types and service types.
 * Only BrandingType carries data, and only SERVICE_TYPE offers a lookup that tolerates unknown
 * names.
 */
package com.samsung.android.knox.wkes.constants;

/**
 * Server constants, grouped as nested enums.
 */
public final class ServerConstants {

    /**
     * Enum for authentication schemes.
     */
    public enum AUTH_SCHEME {
        /**
         * Constants are declared in a fixed order, so reordering them changes each ordinal() value.
         */
        NO_AUTH, BASIC, PROXY
    }

    /**
     * Vertical placement options; reordering the constants changes their ordinal() values.
     */
    public enum AlignmentType {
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

    /**
     * Branding kinds that print as their display value, so string concatenation and logging show
     * "Image" or "Color".
     */
    public enum BrandingType {

        /**
         * Image type.
         */
        IMAGE("Image"),
        /**
         * Color type.
         */
        COLOR("Color");

        /**
         * Each constant is a single shared instance, so assigning this field changes toString for
         * every user of that constant.
         */
        public String value;

        /**
         * toString returns this value rather than the name, so IMAGE prints "Image" while name() gives
         * "IMAGE".
         */
        BrandingType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // valueOf still needs the constant name "IMAGE", not the printed "Image".
            return this.value;
        }
    }

    /**
     * Enum for notification messenger type.
     */
    public enum MESSENGER_TYPE {
        /**
         * Constants are declared in a fixed order, so reordering them changes each ordinal() value.
         */
        GCM, SPP
    }

    /**
     * Enum for notification method.
     */
    public enum NOTIFICATION_METHOD {
        /**
         * Constants are declared in a fixed order, so reordering them changes each ordinal() value.
         */
        PUSH, POLL
    }

    /**
     * Enum for report types.
     */
    public enum REPORT_TYPE {
        /**
         * Constants are declared in a fixed order, so reordering them changes each ordinal() value.
         */
        ERROR, EVENT, POLICY
    }

    /**
     * Enum for service type.
     */
    public enum SERVICE_TYPE {
        /**
         * UNKNOWN is the fallback that myValue returns for unmatched names.
         */
        DO, KC, KFM, BE, CC, AF, LWM, PCT, UNKNOWN;

        /**
         * @param value service type name
         * @return the matching type, UNKNOWN for an unknown name, null for a null name
         */
        public static SERVICE_TYPE myValue(final String value) {
            // Starts null so that only the null-name path returns null; both other paths overwrite
            // it.
            SERVICE_TYPE ret = null;
            try {
                // valueOf needs the exact, case-sensitive name, so "do" gives UNKNOWN; null throws
                // NullPointerException.
                ret = SERVICE_TYPE.valueOf(value);
            } catch (IllegalArgumentException e) {
                // invalid string to enum
                ret = UNKNOWN;
            } catch (NullPointerException e) {
                // null value
                ret = null;
            }
            // Callers see three outcomes: "KC" gives KC, "kc" or any unlisted name gives UNKNOWN,
            // and null gives null.
            return ret;
        }
    }
}
