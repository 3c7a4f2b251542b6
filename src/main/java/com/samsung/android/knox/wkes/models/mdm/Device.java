/*
 * Models a managed device record. It holds identity fields, a status string, an authentication
 * credential, a certificate, enrollment details, management settings, licenses, EULAs, a free-form
 * data map, a key pair and a DeviceInfo snapshot. Nested static classes group related fields and,
 * like the outer class, expose every field publicly with plain getters and setters. The only
 * behavior beyond storage is getSecondaryAgents, which never returns null, and printDevice, which
 * writes a trace log line.
 */
package com.samsung.android.knox.wkes.models.mdm;

import com.google.gson.JsonObject;
import com.samsung.android.knox.wkes.constants.ServerConstants;
import com.samsung.android.knox.wkes.models.CommonEula;

import app.logging.Logger;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Device {
    /**
     * These are the values meant for the status field, but setStatus does not check against them,
     * so any string can be stored.
     */
    public static final String ENROLLED = "ENROLLED";
    public static final String ENROLLING = "ENROLLING";
    public static final String TAG = "WKES:Device";
    public static final String UNENROLLED = "UNENROLLED";
    public Authentication authentication;
    public Certificate certificate;
    /**
     * A free-form map with Object values, so callers must cast what they read; the map reference
     * is stored and returned without copying.
     */
    public Map<String, Object> data;
    public String description;
    public Enrollment enrollment;
    public List<CommonEula> eulas;
    public String href;
    public String id;
    /**
     * Kept on this object, and getKeyPair returns the same KeyPair instance, including its private
     * key.
     */
    public KeyPair keyPair;
    public List<DeviceLicense> licenses;
    public Management management;
    public String name;
    /**
     * Typed as DeviceInfo, not as a profile model; setProfile and getProfile store and return it
     * unchanged.
     */
    public DeviceInfo profile;
    public String status;

    /**
     * A credential and its scheme, stored together; nothing here checks that they match.
     */
    public static class Authentication {
        public String credential;
        public ServerConstants.AUTH_SCHEME scheme;

        public Authentication() {
        }

        public String getCredential() {
            return this.credential;
        }

        public ServerConstants.AUTH_SCHEME getScheme() {
            return this.scheme;
        }

        public void setCredential(String credential) {
            this.credential = credential;
        }

        public void setScheme(ServerConstants.AUTH_SCHEME authScheme) {
            this.scheme = authScheme;
        }
    }

    /**
     * Certificate data as strings (alias, CSR, href and PEM); a device holds one directly, and
     * Management may hold a list of them.
     */
    public static class Certificate {
        public String alias;
        public String csr;
        public String href;
        public String pem;

        public Certificate() {
        }

        public String getAlias() {
            return this.alias;
        }

        public String getCsr() {
            return this.csr;
        }

        public String getHref() {
            return this.href;
        }

        public String getPem() {
            return this.pem;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setCsr(String csr) {
            this.csr = csr;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public void setPem(String pem) {
            this.pem = pem;
        }
    }

    /**
     * One entry in the licenses list, pairing an applicationId with a key and a title.
     */
    public static class DeviceLicense {
        public String applicationId;
        public String key;
        public String title;

        public DeviceLicense() {
        }

        public String getApplicationId() {
            return this.applicationId;
        }

        public String getKey() {
            return this.key;
        }

        public String getTitle() {
            return this.title;
        }

        public void setApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Enrollment details; unlike ProfileInfo's enrollment, group is a direct String here and
     * scheme is a plain String rather than an AUTH_SCHEME value.
     */
    public static class Enrollment {
        public String emailAddress;
        public String group;
        public Profile profile;
        public String scheme;
        public String trigger;
        public String type;

        /**
         * Refers to a profile by id and href only, not by a full ProfileInfo.
         */
        public static class Profile {
            public String href;
            public String id;

            public Profile() {
            }

            public String getHref() {
                return this.href;
            }

            public String getId() {
                return this.id;
            }

            public void setHref(String href) {
                this.href = href;
            }

            public void setId(String id) {
                this.id = id;
            }
        }

        public Enrollment() {
        }

        public String getEmailAddress() {
            return this.emailAddress;
        }

        public String getGroup() {
            return this.group;
        }

        public Profile getProfile() {
            return this.profile;
        }

        public String getScheme() {
            return this.scheme;
        }

        public String getTrigger() {
            return this.trigger;
        }

        public String getType() {
            return this.type;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public void setProfile(Profile profile) {
            this.profile = profile;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public void setTrigger(String trigger) {
            this.trigger = trigger;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Management settings: two boolean flags that default to false, a primary agent, optional
     * secondary agents, certificates, a container password reset token and a raw Gson payload.
     */
    public static class Management {
        public boolean adminIntegratedFlow;
        public Agent agent;
        public boolean byodEnabled;
        public List<Certificate> certificates;
        public String containerPasswordResetToken;
        /**
         * A raw Gson tree that is not mapped to typed fields here, so readers must look up members
         * by name.
         */
        public JsonObject payload;
        public List<Agent> secondaryAgents;

        public Management() {
        }

        public boolean getAdminIntegratedFlow() {
            return this.adminIntegratedFlow;
        }

        public Agent getAgent() {
            return this.agent;
        }

        public boolean getByodEnabled() {
            return this.byodEnabled;
        }

        public List<Certificate> getCertificates() {
            return this.certificates;
        }

        public String getContainerPasswordResetToken() {
            return this.containerPasswordResetToken;
        }

        public JsonObject getPayload() {
            return this.payload;
        }

        /**
         * Returns a new empty ArrayList when no list was set, so callers can iterate without a
         * null check. Items added to that empty list are not kept, because the field stays null
         * until setSecondaryAgents is called. Once a list is set, that same list is returned.
         */
        public List<Agent> getSecondaryAgents() {
            return this.secondaryAgents == null ? new ArrayList<>() : this.secondaryAgents;
        }

        public void setAdminIntegratedFlow(boolean adminIntegratedFlow) {
            this.adminIntegratedFlow = adminIntegratedFlow;
        }

        public void setAgent(Agent agent) {
            this.agent = agent;
        }

        public void setByodEnabled(boolean byodEnabled) {
            this.byodEnabled = byodEnabled;
        }

        public void setCertificates(List<Certificate> certificates) {
            this.certificates = certificates;
        }

        public void setContainerPasswordResetToken(String containerPasswordResetToken) {
            this.containerPasswordResetToken = containerPasswordResetToken;
        }

        public void setPayload(JsonObject payload) {
            this.payload = payload;
        }

        public void setSecondaryAgents(List<Agent> secondaryAgents) {
            this.secondaryAgents = secondaryAgents;
        }
    }

    /**
     * Leaves all fields null, so status starts as null rather than any of the three constants.
     */
    public Device() {
    }

    public Authentication getAuthentication() {
        return this.authentication;
    }

    public Certificate getCertificate() {
        return this.certificate;
    }

    public Map<String, Object> getData() {
        return this.data;
    }

    public String getDescription() {
        return this.description;
    }

    public Enrollment getEnrollment() {
        return this.enrollment;
    }

    public List<CommonEula> getEulas() {
        return this.eulas;
    }

    public String getHref() {
        return this.href;
    }

    public String getId() {
        return this.id;
    }

    public KeyPair getKeyPair() {
        return this.keyPair;
    }

    public List<DeviceLicense> getLicenses() {
        return this.licenses;
    }

    public Management getManagement() {
        return this.management;
    }

    public String getName() {
        return this.name;
    }

    public DeviceInfo getProfile() {
        return this.profile;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Traces id, name and description joined by colons; unset fields print as "null", for example
     * "device: 42:null:null".
     */
    public void printDevice() {
        Logger.trace(TAG, "device: " + this.id + ":" + this.name + ":" + this.description);
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnrollment(Enrollment enrollment) {
        this.enrollment = enrollment;
    }

    public void setEulas(List<CommonEula> eulas) {
        this.eulas = eulas;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public void setLicenses(List<DeviceLicense> licenses) {
        this.licenses = licenses;
    }

    public void setManagement(Management management) {
        this.management = management;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfile(DeviceInfo deviceInfo) {
        this.profile = deviceInfo;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
