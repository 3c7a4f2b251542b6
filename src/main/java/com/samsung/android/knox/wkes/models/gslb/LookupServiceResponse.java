/*
 * Plain holder for a lookup result: a service name and its list of endpoints, each giving a
 * protocol, URL and port. Fields are public and read back by the getters as stored; an unset port
 * reads 0.
 */
package com.samsung.android.knox.wkes.models.gslb;

import java.util.List;

/**
 * Lookup answer: the service name and its endpoints.
 */
public class LookupServiceResponse {
    public static class EndPoint {
        public String protocol;
        public String url;
        public int port;

        public String getProtocol() {
            return this.protocol;
        }

        public String getUrl() {
            return this.url;
        }

        public int getPort() {
            return this.port;
        }
    }

    public List<EndPoint> endpoint;
    public String service;

    public List<EndPoint> getEndpoint() {
        return this.endpoint;
    }

    public String getService() {
        return this.service;
    }
}
