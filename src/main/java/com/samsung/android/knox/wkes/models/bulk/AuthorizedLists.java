/*
 * Holds three lists and answers eligibility questions against them: carrier entries keyed by sales
 * code with per-model overrides, the countries where the device is allowed, and the countries
 * listed for a separate MEI check. Each check method reads only its own list and logs what it
 * compares. A null list gives a different default in each check: the carrier check allows, the
 * country check denies, and the MEI check returns false.
 */
package com.samsung.android.knox.wkes.models.bulk;

import android.util.Log;

import java.util.List;

public class AuthorizedLists {

    public static final String TAG = "WKES:AuthorizedLists";
    /**
     * This field shares its name with the nested class. Java picks the type or the field by where
     * the name appears, as in the loop in isDeviceAllowedByCarrierSalesCode.
     */
    public List<UnavailableCarrier> UnavailableCarrier;

    public List<String> AvailableCountry;

    public List<String> MeiNotAllowedCountry;

    /**
     * One carrier entry: a device whose sales code matches is blocked unless its model is in
     * OverrideAvailableModel.
     */
    public static class UnavailableCarrier {

        public String MCC;
        public String MNC;
        public String SalesCode;
        public List<String> OverrideAvailableModel;

        public String getMCC() {
            return MCC;
        }

        public String getMNC() {
            return MNC;
        }

        public List<String> getOverrideAvailableModel() {
            return OverrideAvailableModel;
        }

        public String getSalesCode() {
            return SalesCode;
        }

        public void setMCC(String in) {
            MCC = in;
        }

        public void setMNC(String in) {
            MNC = in;
        }

        public void setOverrideAvailableModel(List<String> in) {
            OverrideAvailableModel = in;
        }

        public void setSalesCode(String in) {
            SalesCode = in;
        }

        @Override
        public String toString() {
            return "UnavailableCarrier [MCC=" + MCC + ", MNC=" + MNC + ", SalesCode=" + SalesCode + ", OverrideAvailableModel=" + OverrideAvailableModel + "]";
        }
    }

    public List<String> getAvailableCountry() {
        return AvailableCountry;
    }

    public List<String> getMeiNotAllowedCountry() {
        return MeiNotAllowedCountry;
    }

    public List<UnavailableCarrier> getUnavailableCarrier() {
        return UnavailableCarrier;
    }

    /**
     * Returns false only when the first carrier whose sales code matches (ignoring case) does not
     * list the model. Later entries with the same code are never checked. A null or empty code, a
     * null carrier list, or no match returns true; a matching entry without a model list returns
     * false, and an entry without a sales code matches none. Example: entry {"ABC", ["M1"]} gives
     * ("abc","M2") false, ("abc","M1") true, and ("XYZ", any model) true.
     */
    public boolean isDeviceAllowedByCarrierSalesCode(String SalesCode, String model) {
        if (SalesCode != null && !SalesCode.isEmpty() && UnavailableCarrier != null) {
            for (UnavailableCarrier uc : UnavailableCarrier) {
                // Logs every entry scanned, up to and including the first match.
                Log.d("UnavailableCarrier", "" + uc.SalesCode);
                Log.d("UnavailableCarrier", "" + uc.OverrideAvailableModel);
                if (SalesCode.equalsIgnoreCase(uc.SalesCode)) {
                    if (uc.OverrideAvailableModel != null && uc.OverrideAvailableModel.contains(model)) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when the list holds "*" or the exact code, compared case-sensitively; a null
     * list returns false. Example: ["KR","US"] gives true for "US" and false for "us" or "FR",
     * while ["*"] gives true for any code, null included.
     */
    public boolean isDeviceCountryAllowed(String AvailableCountryISO) {
        if (AvailableCountry != null) {
            Log.d(TAG, "AvailableCountry:" + AvailableCountry + " AvailableCountryISO:" + AvailableCountryISO);
            if (AvailableCountry.contains("*") || AvailableCountry.contains(AvailableCountryISO)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeviceMeiNotAllowedCountry(String MeiNotAllowedCountryISO) {
        if (MeiNotAllowedCountry != null) {
            Log.d(TAG, "MeiNotAllowedCountry:" + MeiNotAllowedCountry.toString() + " MeiNotAllowedCountryISO:" + MeiNotAllowedCountryISO);
            // Uses an exact, case-sensitive match through List.contains, so a null code matches
            // only a null entry.
            return MeiNotAllowedCountry.contains(MeiNotAllowedCountryISO);
        }
        return false;
    }

    public void setAvailableCountry(List<String> in) {
        AvailableCountry = in;
    }

    public void setMeiNotAllowedCountry(List<String> in) {
        MeiNotAllowedCountry = in;
    }

    public void setUnavailableCarrier(List<UnavailableCarrier> in) {
        UnavailableCarrier = in;
    }

    @Override
    public String toString() {
        return "AuthorizedLists [UnavailableCarrier=" + UnavailableCarrier + ", AvailableCountry=" + AvailableCountry + ", MeiNotAllowedCountry=" + MeiNotAllowedCountry + "]";
    }
}
