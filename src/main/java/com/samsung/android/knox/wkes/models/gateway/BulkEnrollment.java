/*
 * Settings for a bulk enrollment, with field defaults that apply when no value is supplied: user
 * cancel allowed, service type "BE", setup wizard skipped, and the other flags off. Three nested
 * holders carry an enterprise contact record, a feedback endpoint href and a log endpoint href.
 * Most getters return fields as stored. The exceptions are the two type getters, which upper-case,
 * and isSkipSetupWizard, which depends on the service type.
 */
package com.samsung.android.knox.wkes.models.gateway;

import com.samsung.android.knox.wkes.constants.ServerConstants;

public class BulkEnrollment {

    /**
     * Has no initializer, so it is false until set.
     */
    public boolean enabled;
    public boolean allowUserCancel = true;
    public String serviceType = "BE";
    /**
     * Starts as an empty string, so getSubServiceType returns "" until a value is set.
     */
    public String subServiceType = "";
    public boolean showEnrollScrAfterFactoryReset = false;
    public boolean allowShareLog = false;
    public boolean skipSetupWizard = true;
    public boolean skipWelcomeScreen = false;
    public boolean skipDefaultEulas = false;
    public boolean deviceOwner = false;
    public boolean hasScreenCustomization = false;
    public LogApi logApi;
    public FeedbackApi feedbackApi;
    public Enterprise enterprise;

    public Enterprise getEnterprise() {
        return enterprise;
    }

    public FeedbackApi getFeedbackApi() {
        return feedbackApi;
    }

    public LogApi getLogApi() {
        return logApi;
    }

    public String getServiceType() {
        // Upper-cases on every read, so a stored "be" is returned as "BE"; the field itself keeps
        // its original case.
        return serviceType.toUpperCase();
    }

    public String getSubServiceType() {
        return this.subServiceType.toUpperCase();
    }

    public boolean isAllowShareLog() {
        return allowShareLog;
    }

    public boolean isAllowUserCancel() {
        return allowUserCancel;
    }

    public boolean isDeviceOwner() {
        return deviceOwner;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isScreenCustomized() {
        return hasScreenCustomization;
    }

    public boolean isShowEnrollScrAfterFactoryReset() {
        return showEnrollScrAfterFactoryReset;
    }

    public boolean isSkipDefaultEulas() {
        return skipDefaultEulas;
    }

    /**
     * The service type overrides the flag. When ServerConstants.SERVICE_TYPE.myValue maps
     * serviceType to CC, this returns false even if skipSetupWizard is true; for any other type,
     * the flag is returned as set.
     */
    public boolean isSkipSetupWizard() {

        if (ServerConstants.SERVICE_TYPE.myValue(serviceType) == ServerConstants.SERVICE_TYPE.CC) {
            return false;
        } else {
            return skipSetupWizard;
        }
    }

    public boolean isSkipWelcomeScreen() {
        return skipWelcomeScreen;
    }

    public void setAllowShareLog(boolean enable) {
        this.allowShareLog = enable;
    }

    public void setAllowUserCancel(boolean aValue) {
        allowUserCancel = aValue;
    }

    public void setDeviceOwner(boolean deviceOwnerValue) {
        deviceOwner = deviceOwnerValue;
    }

    public void setEnabled(boolean aValue) {
        enabled = aValue;
    }

    public void setEnterprise(Enterprise entp) {
        this.enterprise = entp;
    }

    public void setFeedbackApi(FeedbackApi api) {
        this.feedbackApi = api;
    }

    public void setLogApi(LogApi api) {
        this.logApi = api;
    }

    public void setScreenCustomization(boolean value) {
        hasScreenCustomization = value;
    }

    /**
     * Stored as given. Only getServiceType normalizes the case, and isSkipSetupWizard reads the
     * raw value.
     */
    public void setServiceType(String aValue) {
        serviceType = aValue;
    }

    public void setShowEnrollScrAfterFactoryReset(boolean value) {
        showEnrollScrAfterFactoryReset = value;
    }

    public void setSkipDefaultEulas(boolean skipValue) {
        skipDefaultEulas = skipValue;
    }

    public void setSkipSetupWizard(boolean skipValue) {
        skipSetupWizard = skipValue;
    }

    public void setSkipWelcomeScreen(boolean skipValue) {
        skipWelcomeScreen = skipValue;
    }

    public void setSubServiceType(String aValue) {
        subServiceType = aValue;
    }

    /**
     * Contact details of the enterprise, each a plain string stored without validation.
     */
    public static class Enterprise {

        public String emailAddress;
        public String mailingAddress;
        public String name;
        public String phoneNumber;

        public String getEmailAddress() {
            return emailAddress;
        }

        public String getMailingAddress() {
            return mailingAddress;
        }

        public String getName() {
            return name;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setEmailAddress(String s) {
            this.emailAddress = s;
        }

        public void setMailingAddress(String s) {
            this.mailingAddress = s;
        }

        public void setName(String s) {
            this.name = s;
        }

        public void setPhoneNumber(String s) {
            this.phoneNumber = s;
        }
    }

    /**
     * Holds the href of the feedback endpoint. It has the same shape as LogApi but is a separate
     * type, so one can't be passed where the other is expected.
     */
    public static class FeedbackApi {

        public String href;

        public String getHref() {
            return href;
        }

        public void setHref(String aValue) {
            href = aValue;
        }
    }

    public static class LogApi {

        public String href;

        public String getHref() {
            return href;
        }

        public void setHref(String aValue) {
            href = aValue;
        }
    }
}
