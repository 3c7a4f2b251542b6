package com.samsung.android.knox.wkes.constants;

public enum ServerConstants$BrandingType {

    /**
     * Image type.
     */
    IMAGE("Image"),
    /**
     * Color type.
     */
    COLOR("Color");

    public String value;

    /**
     * toString returns this value rather than the name, so IMAGE prints "Image" while name() gives
     * "IMAGE".
     */
    ServerConstants$BrandingType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
