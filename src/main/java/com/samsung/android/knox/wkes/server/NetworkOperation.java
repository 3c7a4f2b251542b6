/*
 * Lists the server operations the client can run, from GSLB lookups through device enrollment,
 * reporting and content download, plus a two-state result code.
 */
package com.samsung.android.knox.wkes.server;

public enum NetworkOperation {
    GSLB_SEG_LOOKUP,
    GSLB_UMC_LOOKUP,
    GSLB_PROXY_LOOKUP,
    GET_PROFILE,
    GET_CUSTOMIZATION_DATA,
    DOWNLOAD_RESOURCE,
    GET_DEVICE,
    ENROLL_DEVICE,
    REGISTER_DEVICE,
    DELETE_DEVICE,
    UPDATE_DEVICE,
    GET_POLICIES,
    POLICY_REPORT,
    ERROR_REPORT,
    EVENT_REPORT,
    DEVICE_BULK_ENROLL_AUTHORIZE,
    BULK_RESULT,
    BULK_FEEDBACK,
    CONTENT_DOWNLOAD;


    public enum ReturnCode{
        SUCCESS,
        FAILURE,
    }
}
