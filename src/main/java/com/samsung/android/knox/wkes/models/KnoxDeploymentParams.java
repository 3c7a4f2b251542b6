/*
 * A parameter set built through the nested Builder: the caller passes a profile id and a cl type,
 * chains optional setters, then calls build, which copies every builder field into a new instance.
 * The Gson annotations name the JSON key each field maps to, so the same shape can be written or
 * read as JSON. The two list fields are not final and have no chained setter; they come from the
 * builder's public fields or stay null.
 */
package com.samsung.android.knox.wkes.models;

import com.google.gson.annotations.SerializedName;
import com.samsung.android.knox.wkes.models.mdm.Device;
import com.samsung.android.knox.wkes.models.wifi.WifiInfo;

import java.util.List;

public class KnoxDeploymentParams {

    public static final String MOBILE_DEVICE = "Mobile";

    @SerializedName("eulas")
    public List<CommonEula> mEulas;

    @SerializedName("appContent")
    public List<AppContent> mAppContent;

    /**
     * When reading JSON, Gson accepts either "profileId" or "profileID" for this field; when
     * writing, it uses "profileId".
     */
    @SerializedName(value = "profileId", alternate = "profileID")
    public final String mProfileId;

    @SerializedName("clType")
    public final String mClType;

    @SerializedName("serviceType")
    public final String mServiceType;

    /**
     * This field has no SerializedName, so Gson uses the field name itself as the JSON key.
     */
    public final String mDeviceProductType;

    @SerializedName("countryISO")
    public final String mCountryISO;

    @SerializedName("email")
    public final String mEmail;

    @SerializedName("wifiInfo")
    public final WifiInfo mWifiInfo;

    @SerializedName("management")
    public final Device.Management mManagement;

    @SerializedName("selfUpdateHref")
    public final String mSelfUpdateHref;

    @SerializedName("organizationName")
    public final String mOrganizationName;

    /**
     * There is no chained setter for this value; it is 0 unless the builder's public field is
     * assigned before build.
     */
    @SerializedName("additionalScanCount")
    public final int mAdditionalScanCount;

    /**
     * The constructor is private, so instances come from Builder.build or from reflection, as Gson
     * uses. The lists are shared with the builder by reference, not copied.
     */
    private KnoxDeploymentParams(Builder builder) {
        this.mProfileId = builder.mProfileId;
        this.mClType = builder.mClType;
        this.mServiceType = builder.mServiceType;
        this.mDeviceProductType = builder.mDeviceProductType;
        this.mCountryISO = builder.mCountryISO;
        this.mEmail = builder.mEmail;
        this.mWifiInfo = builder.mWifiInfo;
        this.mManagement = builder.mManagement;
        this.mOrganizationName = builder.mOrganizationName;
        this.mSelfUpdateHref = builder.mSelfUpdateHref;
        this.mAdditionalScanCount = builder.mAdditionalScanCount;
        this.mAppContent = builder.mAppContent;
        this.mEulas  = builder.mEulas;
    }

    public static class Builder {
        public String mProfileId;

        public String mClType;

        public String mServiceType;

        public String mDeviceProductType = null;

        public String mCountryISO = null;

        public String mEmail = null;

        public WifiInfo mWifiInfo = null;

        public Device.Management mManagement;

        public String mSelfUpdateHref = null;

        public String mOrganizationName = null;

        public int mAdditionalScanCount = 0;

        public List<AppContent> mAppContent;

        public List<CommonEula> mEulas;

        /**
         * Only the two required values are taken here; every other field keeps its default of null
         * or 0 until its setter runs.
         */
        public Builder(String profileId, String clType) {
            this.mProfileId = profileId;
            this.mClType = clType;
        }

        public Builder countryISO(String countryISO) {
            this.mCountryISO = countryISO;
            return this;
        }

        public Builder deviceProductType(String deviceProductType) {
            // A null argument stores "Mobile", but if this setter is never called the field stays
            // null. For example, deviceProductType(null) gives "Mobile" and
            // deviceProductType("Tablet") keeps "Tablet".
            this.mDeviceProductType = deviceProductType == null ? MOBILE_DEVICE : deviceProductType;
            return this;
        }

        public Builder email(String email) {
            this.mEmail = email;
            return this;
        }

        public Builder management(Device.Management management) {
            this.mManagement = management;
            return this;
        }

        public Builder selfUpdateHref(String selfUpdateHref) {
            this.mSelfUpdateHref = selfUpdateHref;
            return this;
        }

        public Builder organizationName(String organizationName) {
            this.mOrganizationName = organizationName;
            return this;
        }

        public Builder serviceType(String serviceType) {
            this.mServiceType = serviceType;
            return this;
        }

        public Builder wifiInfo(WifiInfo wifiInfo) {
            this.mWifiInfo = wifiInfo;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new instance from the builder's current
         * values.
         */
        public KnoxDeploymentParams build() {
            KnoxDeploymentParams knoxDeploymentParams = new KnoxDeploymentParams(this);
            return knoxDeploymentParams;
        }
    }
}
