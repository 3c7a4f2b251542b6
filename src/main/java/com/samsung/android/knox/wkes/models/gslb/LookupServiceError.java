/*
 * Holds a lookup service failure as a status string plus a nested error with a numeric code and a
 * description, all public with plain getters and setters.
 */
package com.samsung.android.knox.wkes.models.gslb;

public class LookupServiceError {
    /**
     * Nested error detail; error_code is a primitive int, so an unset code reads as 0 rather than
     * null.
     */
    public static class Error {
        public int error_code;
        public String error_description;

        public int getError_code() {
            return this.error_code;
        }

        public String getError_description() {
            return this.error_description;
        }

        public void setError_code(int error_code) {
            this.error_code = error_code;
        }

        public void setError_description(String error_description) {
            this.error_description = error_description;
        }
    }

    public Error error;
    public String status;

    public Error getError() {
        return this.error;
    }

    public String getStatus() {
        return this.status;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
