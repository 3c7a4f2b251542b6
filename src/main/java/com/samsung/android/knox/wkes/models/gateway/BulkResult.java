/*
 * Result message with a type string, a timestamp and a Data body describing one device's
 * enrollment outcome: identifiers, a list of hashes, the success flag and, on failure, an error
 * and its reason. The Data constructor makes sure a successful result carries no error text. The
 * setters change fields independently and do not keep that rule.
 */
package com.samsung.android.knox.wkes.models.gateway;

import java.util.List;

public class BulkResult {

    public Data data;
    /**
     * A long with no unit fixed here; whatever the caller passes is stored as is.
     */
    public long timestamp;
    public String type;

    public BulkResult() {

    }

    public BulkResult(String type, long timestamp, Data data) {
        this.type = type;
        this.timestamp = timestamp;
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static class Data {

        public String mei;
        public String serialNumber;
        public String enrollmentType;
        public boolean result;
        public List<String> meihash_list;
        public String error;
        public String error_reason;

        public Data() {

        }

        /**
         * Example: with result true, error "E1" and reason "R1", both are stored as null; with
         * result false, "E1" and "R1" are kept. Identifiers, the hash list and the enrollment type
         * are stored as given in either case.
         */
        public Data(String mei, String serial, List<String> meihashlist, boolean result, String error,
                String errorReason, String enrollmentType) {

            this.mei = mei;
            this.serialNumber = serial;

            if (result) {
                this.result = true;
                this.error = null;
            } else {
                this.result = false;
                this.error = error;
            }

            this.meihash_list = meihashlist;
            if (result) {
                this.error_reason = null;
            } else {
                this.error_reason = errorReason;
            }
            this.enrollmentType = enrollmentType;
        }

        public String getEnrollmentType() {
            return enrollmentType;
        }

        public String getError() {
            return error;
        }

        public String getErrorReason() {
            return error_reason;
        }

        public String getMei() {
            return mei;
        }

        public List<String> getMeihash_list() {
            return meihash_list;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public boolean isResult() {
            return result;
        }

        public void setEnrollmentType(String enrollmentType) {
            this.enrollmentType = enrollmentType;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setErrorReason(String errorReason) {
            this.error_reason = errorReason;
        }

        public void setMei(String mei) {
            this.mei = mei;
        }

        public void setMeihash_list(List<String> meihash_list) {
            this.meihash_list = meihash_list;
        }

        /**
         * Changing result here does not clear or restore error or error_reason.
         */
        public void setResult(boolean result) {
            this.result = result;
        }

        public void setSerialNumber(String serial) {
            this.serialNumber = serial;
        }
    }
}
