/*
 * Holds one enrollment profile as a plain data model. It carries identity fields, tenant
 * references, and nested groups for authentication, bootstrap policy, enrollment domain,
 * management, notification settings, EULAs and an icon. Every field is public and also has a
 * getter and setter, so callers may use either. Three helpers (getGroupName, getMdmUrl and
 * getProxyServiceUrl) walk nested objects and return a fallback instead of throwing when a link is
 * null. The copy constructor copies references only, so a copy and its source share every nested
 * object.
 */
package com.samsung.android.knox.wkes.models.gateway;

import com.samsung.android.knox.wkes.constants.ServerConstants;
import com.samsung.android.knox.wkes.models.CommonEula;

import java.util.List;

public class ProfileInfo {
    /**
     * Authentication settings; getProxyServiceUrl reads its URL from the proxy's
     * Management.Service here.
     */
    public static class Authentication {
        public Proxy proxy;
        public ServerConstants.AUTH_SCHEME scheme;

        public Proxy getProxy() {
            return this.proxy;
        }

        public ServerConstants.AUTH_SCHEME getScheme() {
            return this.scheme;
        }

        /**
         * Wraps the Management.Service that getProxyServiceUrl reaches through
         * authentication.proxy.service.
         */
        public static class Proxy {
            public Management.Service service;

            public Management.Service getService() {
                return this.service;
            }
        }
    }

    /**
     * Bootstrap section, holding only a policy reference given as an href string.
     */
    public static class Bootstrap {

        public Policy policy;

        public Policy getPolicy() {
            return this.policy;
        }

        public void setPolicy(Policy policy) {
            this.policy = policy;
        }

        public static class Policy {
            public String href;

            public String getHref() {
                return this.href;
            }

            public void setHref(String href) {
                this.href = href;
            }
        }
    }

    /**
     * Declares no members, and no field of ProfileInfo uses this type.
     */
    public static class Data {
    }

    /**
     * Enrollment section; getGroupName returns its domain's group.
     */
    public static class Enrollment {
        public Domain domain;

        public Domain getDomain() {
            return this.domain;
        }

        public static class Domain {
            public String group;

            public String getGroup() {
                return this.group;
            }
        }
    }

    public static class Notification {
        public ServerConstants.MESSENGER_TYPE messenger;
        public ServerConstants.NOTIFICATION_METHOD method;
        /**
         * Stored exactly as given; nothing here checks its range, and an unset value reads as 0.
         */
        public int pollInterval;

        public ServerConstants.MESSENGER_TYPE getMessenger() {
            return this.messenger;
        }

        public ServerConstants.NOTIFICATION_METHOD getMethod() {
            return this.method;
        }

        public int getPollInterval() {
            return this.pollInterval;
        }

        public void setMessenger(ServerConstants.MESSENGER_TYPE messengerType) {
            this.messenger = messengerType;
        }

        public void setMethod(ServerConstants.NOTIFICATION_METHOD notificationMethod) {
            this.method = notificationMethod;
        }

        public void setPollInterval(int pollInterval) {
            this.pollInterval = pollInterval;
        }
    }

    public static class Tenant {
        public String href;

        public String getHref() {
            return this.href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }

    public Authentication authentication;
    public Bootstrap bootstrap;
    public BulkEnrollment bulkEnrollment;
    public String description;
    public Enrollment enrollment;
    /**
     * The stored list is handed out as is by getEulas and shared by the copy constructor.
     */
    public List<CommonEula> eulas;
    public String href;
    public String id;
    public Management management;
    public String name;
    public Notification notification;
    /**
     * The same array object is stored and returned with no copy, so a write through any holder is
     * seen by all of them.
     */
    public byte[] profileIcon;
    public Tenant tenant;
    public String tenantId;

    /**
     * Leaves every reference field null and pollInterval-free; callers fill it through setters or
     * the public fields.
     */
    public ProfileInfo() {
    }

    /**
     * Copies each of the fourteen fields by reference through its getter. Nested objects, the EULA
     * list and the icon array are shared, so changing, for example, the copy's notification poll
     * interval also changes the source. A null argument throws NullPointerException on the first
     * getter call.
     */
    public ProfileInfo(ProfileInfo otherProfileInfo) {
        this.href = otherProfileInfo.getHref();
        this.tenant = otherProfileInfo.getTenant();
        this.id = otherProfileInfo.getId();
        this.name = otherProfileInfo.getName();
        this.description = otherProfileInfo.getDescription();
        this.tenantId = otherProfileInfo.getTenantId();
        this.enrollment = otherProfileInfo.getEnrollment();
        this.management = otherProfileInfo.getManagement();
        this.authentication = otherProfileInfo.getAuthentication();
        this.eulas = otherProfileInfo.getEulas();
        this.notification = otherProfileInfo.getNotification();
        this.bootstrap = otherProfileInfo.getBootstrap();
        this.profileIcon = otherProfileInfo.getProfileIcon();
        this.bulkEnrollment = otherProfileInfo.getBulkEnrollment();
    }

    public Authentication getAuthentication() {
        return this.authentication;
    }

    public Bootstrap getBootstrap() {
        return this.bootstrap;
    }

    public BulkEnrollment getBulkEnrollment() {
        return this.bulkEnrollment;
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

    /**
     * Returns an empty string when enrollment or its domain is null, so callers need no null check
     * for those links. It can still return null when the domain exists but its group was never
     * set. For example, an enrollment with a null domain yields "".
     */
    public String getGroupName() {
        Enrollment enrollment = this.enrollment;
        return (enrollment == null || enrollment.getDomain() == null) ? "" : this.enrollment.getDomain().getGroup();
    }

    public String getHref() {
        return this.href;
    }

    public String getId() {
        return this.id;
    }

    public Management getManagement() {
        return this.management;
    }

    /**
     * Follows management.service.href and returns null rather than throwing when management or its
     * service is missing, unlike getGroupName, which falls back to "".
     */
    public String getMdmUrl() {
        Management management = this.management;
        if (management == null || management.getService() == null) {
            return null;
        }
        return this.management.getService().getHref();
    }

    public String getName() {
        return this.name;
    }

    public Notification getNotification() {
        return this.notification;
    }

    public byte[] getProfileIcon() {
        return this.profileIcon;
    }

    /**
     * Walks authentication.proxy.service.href and returns null if any of the three links is null.
     * The short-circuit order matters, because each link is checked before the next dereference.
     */
    public String getProxyServiceUrl() {
        Authentication authentication = this.authentication;
        if (authentication == null || authentication.getProxy() == null || this.authentication.getProxy().getService() == null) {
            return null;
        }
        return this.authentication.getProxy().getService().getHref();
    }

    public Tenant getTenant() {
        return this.tenant;
    }

    public String getTenantId() {
        return this.tenantId;
    }

    public void setAuthentication(Authentication auth) {
        this.authentication = auth;
    }

    public void setBootstrap(Bootstrap bs) {
        this.bootstrap = bs;
    }

    public void setBulkEnrollment(BulkEnrollment bi) {
        this.bulkEnrollment = bi;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnrollment(Enrollment enrollment) {
        this.enrollment = enrollment;
    }

    public void setEulas(List<CommonEula> eu) {
        this.eulas = eu;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setManagement(Management management) {
        this.management = management;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setProfileIcon(byte[] icon) {
        this.profileIcon = icon;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
