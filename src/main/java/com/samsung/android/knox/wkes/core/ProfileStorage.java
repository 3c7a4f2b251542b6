/*
 * Keeps an in-memory set of Profile records, loaded from the app-private file profile.dat by Java
 * serialization. The file holds an int count followed by that many serialized Profile objects.
 * loadList reads them into the static profiles set only while that set is empty, and
 * getProfilesByAgent loads on demand before filtering by umcAgentPackageName. Set membership uses
 * only deviceId, email and id, so records that differ only in other fields collapse into one
 * entry.
 */
package com.samsung.android.knox.wkes.core;

import android.content.Context;

import app.logging.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Profile storage
 */
public class ProfileStorage {
    private static final String TAG = "WKES:ProfileStorage";

    public static final class Profile implements Serializable {

        /**
         * Changing this value makes stored profiles fail to deserialize; the resulting
         * InvalidClassException is an IOException, so loadList returns -1.
         */
        public static final long serialVersionUID = -1589288995899828295L;

        public String id;
        public String name;
        public String description;
        public String domainName;
        public String domainGroup;
        public byte[] icon;
        public String managementService;
        public String notificationMessenger;
        public String notificationMethod;
        public int pollingInterval;

        public String bulkLogUrl;
        public String umcAgentPackageName;

        public List<String> mdmAgentSignatures;

        public String email;
        public String deviceId;
        public String mdmAgentPackageName;

        public String appSecret;

        /**
         * Based on device id, email and id
         */
        @Override
        public boolean equals(final Object obj) {

            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }

            if (obj instanceof Profile) {
                final Profile other = (Profile) obj;

                // Each of the three fields compares with null treated as a value, e.g. two
                // profiles with null deviceId and email and the same id are equal.
                if (this.deviceId == null) {
                    if (other.deviceId != null) {
                        return false;
                    }
                } else if (!this.deviceId.equals(other.deviceId)) {
                    return false;
                }

                if (this.email == null) {
                    if (other.email != null) {
                        return false;
                    }
                } else if (!this.email.equals(other.email)) {
                    return false;
                }

                if (this.id == null) {
                    if (other.id != null) {
                        return false;
                    }
                } else if (!this.id.equals(other.id)) {
                    return false;
                }

            } else {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields as equals, in the same order, so equal profiles hash
            // alike; with all three null the result is 31*31*31 = 29791.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.deviceId == null) ? 0 : this.deviceId.hashCode());
            result = prime * result + ((this.email == null) ? 0 : this.email.hashCode());
            result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // bulkLogUrl, umcAgentPackageName, mdmAgentSignatures and appSecret are not included.
            return "Profile [id=" + this.id + ", name=" + this.name + ", description=" + this.description
                    + ", domainName=" + this.domainName + ", domainGroup=" + this.domainGroup
                    + ", icon=" + Arrays.toString(this.icon) + ", managementService="
                    + this.managementService + ", notificationMessenger=" + this.notificationMessenger
                    + ", notificationMethod=" + this.notificationMethod + ", pollingInterval="
                    + this.pollingInterval + ", email=" + this.email + ", deviceId="
                    + this.deviceId + ", mdmAgentPackageName=" + this.mdmAgentPackageName + "]";
        }

        public static String getUmcAgentPackageName(final Profile p) {
            return p.umcAgentPackageName;
        }
    }

    public static Set<Profile> profiles = new HashSet<Profile>();

    /**
     * Returns 0 when the set was already non-empty or the read succeeded, and -1 on an I/O or
     * class-resolution error; the finally block closes the streams either way.
     */
    public static synchronized int loadList(final Context context) {

        Logger.verbose(TAG, "Enter loadList");
        // Only a non-empty set counts as loaded, so an empty or unreadable file is read again on
        // every call.
        if (ProfileStorage.profiles.size() != 0) {
            Logger.verbose(TAG, "Already Loaded");
            return 0;
        }

        // Profiles read before a mid-file failure stay in this set, and later calls then treat the
        // set as loaded.
        ProfileStorage.profiles = new HashSet<Profile>();

        FileInputStream fileInputStream = null;
        ObjectInputStream is = null;
        try {

            fileInputStream = context.openFileInput("profile.dat");
            is = new ObjectInputStream(fileInputStream);
            // A negative or zero count skips the loop and leaves the set empty.
            final int nitems = is.readInt();
            Logger.verbose(TAG, "Load List: nitems=" + nitems);
            for (int i = 0; i < nitems; i++) {
                // A profile equal to one already read is dropped, so the set can hold fewer than
                // nitems entries.
                final Profile p = (Profile) is.readObject();
                ProfileStorage.profiles.add(p);
            }

        } catch (final IOException e) {
            return -1;
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                // The FileInputStream is closed separately as well, because it stays open when the
                // ObjectInputStream constructor fails.
                if (is != null) {
                    is.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public synchronized static Set<Profile> getProfilesByAgent(final Context context,
            final String umcAgentPackageName) {
        // The return code is ignored, so after a failed load the filter runs over whatever the set
        // holds.
        loadList(context);
        Logger.verbose(TAG, "getProfilesByUmcAgent:" + umcAgentPackageName);
        final Set<Profile> pret = new HashSet<ProfileStorage.Profile>();
        for (final Profile p : ProfileStorage.profiles) {
            // Profiles without an agent package never match, and a null argument matches nothing.
            if ((Profile.getUmcAgentPackageName(p) != null)
                    && Profile.getUmcAgentPackageName(p).equals(umcAgentPackageName)) {
                pret.add(p);
            }
        }
        return pret;
    }

}
