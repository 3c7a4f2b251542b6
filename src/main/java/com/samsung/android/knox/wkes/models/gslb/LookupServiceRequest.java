/*
 * Models a lookup service request: a data block of four device and region strings paired with a
 * separate signature string. The class only stores values, and nothing here fills, checks or signs
 * them.
 */
package com.samsung.android.knox.wkes.models.gslb;

public class LookupServiceRequest {
    /**
     * Request payload; each field is a String that stays null until its setter is called or it is
     * assigned directly.
     */
    public static class Data {
        public String country_iso;
        public String csc;
        public String deviceid;
        public String mcc;

        public String getCountry_iso() {
            return this.country_iso;
        }

        public String getCsc() {
            return this.csc;
        }

        public String getDeviceid() {
            return this.deviceid;
        }

        public String getMcc() {
            return this.mcc;
        }

        public void setCountry_iso(String country_iso) {
            this.country_iso = country_iso;
        }

        public void setCsc(String csc) {
            this.csc = csc;
        }

        public void setDeviceid(String deviceid) {
            this.deviceid = deviceid;
        }

        public void setMcc(String mcc) {
            this.mcc = mcc;
        }
    }

    public Data data;
    public String signature;

    public Data getData() {
        return this.data;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
