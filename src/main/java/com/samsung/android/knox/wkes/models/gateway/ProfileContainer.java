/*
 * A plain holder for the profile lookup's result; getElements returns the public list as stored,
 * null until assigned.
 */
package com.samsung.android.knox.wkes.models.gateway;

import java.util.List;

/**
 * The profile lookup's answer: the profiles found for the device.
 */
public class ProfileContainer {
    public List<ProfileInfo> elements;

    public List<ProfileInfo> getElements() {
        return this.elements;
    }
}
