/*
 * Plain data holder for one app entry: a details string, an href and a package name, each read and
 * written through a matching getter and setter with no checks.
 */
package com.samsung.android.knox.wkes.models;

public class AppContent {

    public String details;

    public String href;

    public String packageName;

    public String getDetails() {
        return details;
    }

    public String getHref() {
        return href;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
