/*
 * Management settings: a main certificate, a list of pinned certificates, two script flags, and
 * hrefs for an icon, a primary service and a service, each href in its own small holder class.
 * Every member is read and written through plain getters and setters with no checks or derived
 * values.
 */
package com.samsung.android.knox.wkes.models.gateway;

import java.util.ArrayList;
import java.util.List;

public class Management {
    public Certificate certificate;
    /**
     * Starts as an empty list, so the getter returns an empty list rather than null until
     * setPinnedCertificates replaces it. The setter keeps the given list by reference, null
     * included.
     */
    public List<Certificate> pinnedCertificates = new ArrayList<Certificate>();
    public boolean scriptEnabled;
    public boolean scriptAgentEnabled;
    public Icon icon;
    public PrimaryService primaryService;
    public Service service;

    public Certificate getCertificate() {
        return certificate;
    }

    public Icon getIcon() {
        return icon;
    }

    public List<Certificate> getPinnedCertificates() {
        return pinnedCertificates;
    }

    public PrimaryService getPrimaryService() {
        return primaryService;
    }

    public boolean getScriptAgentEnabled() {
        return scriptAgentEnabled;
    }

    public boolean getScriptEnabled() {
        return scriptEnabled;
    }

    public Service getService() {
        return service;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setPinnedCertificates(List<Certificate> pinnedCertificates) {
        this.pinnedCertificates = pinnedCertificates;
    }

    public void setPrimaryService(PrimaryService primaryService) {
        this.primaryService = primaryService;
    }

    public void setScriptAgentEnabled(boolean scriptAgentEnabled) {
        this.scriptAgentEnabled = scriptAgentEnabled;
    }

    public void setScriptEnabled(boolean scriptEnabled) {
        this.scriptEnabled = scriptEnabled;
    }

    public void setService(Service service) {
        this.service = service;
    }

    /**
     * Holds one certificate as a pem string, stored as given without parsing.
     */
    public static class Certificate{
        public String pem;

        public String getPem() {
            return pem;
        }

        public void setPem(String pem) {
            this.pem = pem;
        }
    }

    /**
     * Icon, PrimaryService and Service each hold one href with the same shape, but they are
     * separate types, so one can't be passed where another is expected.
     */
    public static class Icon {
        public String href;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }

    public static class PrimaryService {
        public String href;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }

    public static class Service {
        public String href;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }
}
