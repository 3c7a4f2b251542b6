/*
 * Plain holder with public fields; nothing here checks the URL or the certificate strings.
 */
package com.samsung.android.knox.wkes.security;

import java.util.List;

/**
 * One server of the pinning answer: its URL (host:port) and its CA certificates as PEM strings.
 */
public class ResponseData {
    public String URL;
    public List<String> CA;
}
