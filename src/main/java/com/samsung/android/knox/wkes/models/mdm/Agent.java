/*
 * Plain holder for an agent entry named by the MDM server: download location, package name,
 * expected signatures and version, all public and returned by the getters as stored, so unset
 * lists are null.
 */
package com.samsung.android.knox.wkes.models.mdm;

import java.util.List;

/**
 * An agent app that the MDM server names for download: where it is, its package, the signatures
 * it must carry and its version.
 */
public class Agent {
    public String href;
    public String packageName;
    public List<String> signatures;
    public String version;

    public String getHref() {
        return this.href;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public List<String> getSignatures() {
        return this.signatures;
    }

    public String getVersion() {
        return this.version;
    }
}
