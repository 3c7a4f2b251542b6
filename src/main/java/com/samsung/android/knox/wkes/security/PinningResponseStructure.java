/*
 * Plain holder for the pinning server's answer; getData returns the public list as stored, null
 * until set.
 */
package com.samsung.android.knox.wkes.security;

import java.util.List;

/**
 * The pinning server's answer: one entry a server, each with its CA certificates.
 */
public class PinningResponseStructure {
    public List<ResponseData> data;

    public List<ResponseData> getData() {
        return this.data;
    }
}
