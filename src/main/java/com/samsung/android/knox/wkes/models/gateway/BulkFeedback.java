/*
 * Payload for a feedback report on a bulk enrollment: service type, contact and device
 * identifiers, company and country, the action and step reached, the user's name and phone, and an
 * API URL. The full constructor fills every field in one call and wraps the support email in a
 * one-element list inside a UserSupport. The no-argument constructor and the setters let a caller
 * or a reflective mapper fill fields one at a time.
 */
package com.samsung.android.knox.wkes.models.gateway;

import java.util.ArrayList;
import java.util.List;

public class BulkFeedback {

    public UserSupport support;
    public String serviceType;
    public String email;
    public String detail;
    public List<String> imeiList;
    public String serialNumber;
    public String companyName;
    public String countryIso;
    public String action;
    public String userName;
    public String userPhoneNumber;
    public String step;
    public String apiUrl;

    /**
     * Leaves every field null.
     */
    public BulkFeedback() {

    }

    /**
     * Argument names differ from field names: subject goes to detail, emailName to support,
     * getUserName to userName, hostURL to apiUrl, and serial to serialNumber.
     */
    public BulkFeedback(String svctype, String email, String subject, List<String> imeilist, String serial,
            String companyname, String countryiso, String action, String emailName, String getUserName,
            String userPhoneNumber, String step, String hostURL) 
            {

        // The list always holds exactly one entry, even when emailName is null.
        List<String> list = new ArrayList<String>();
        list.add(emailName);

        this.serviceType = svctype;
        this.email = email;
        this.detail = subject;
        // The caller's list is kept by reference, so later changes to it show up here.
        this.imeiList = imeilist;
        this.serialNumber = serial;
        this.companyName = companyname;
        this.countryIso = countryiso;
        this.action = action;
        this.support = new UserSupport(list);
        this.userName = getUserName;
        this.userPhoneNumber = userPhoneNumber;
        this.step = step;
        this.apiUrl = hostURL;

    }

    public String getAction() {
        return action;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCountryISO() {
        return countryIso;
    }

    public String getDetail() {
        return detail;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getIMEIList() {
        return imeiList;
    }

    public String getSerial() {
        return serialNumber;
    }

    public String getStep() {
        return step;
    }

    public UserSupport getSupport() {
        return support;
    }

    public String getSvcType() {
        return serviceType;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhoneNumberName() {
        return userPhoneNumber;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCountryISO(String countryIso) {
        this.countryIso = countryIso;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIMEIList(List<String> imeiList) {
        this.imeiList = imeiList;
    }

    public void setSerial(String serial) {
        this.serialNumber = serial;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public void setSupport(UserSupport support) {
        this.support = support;
    }

    public void setSvcType(String svcType) {
        this.serviceType = svcType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    /**
     * Not static, so each instance is tied to an enclosing BulkFeedback and must be created
     * through one, as the full constructor does.
     */
    public class UserSupport {

        public List<String> email;

        public UserSupport() {

        }

        public UserSupport(List<String> mail) {
            this.email = mail;
        }

        public List<String> getEmail() {
            return email;
        }

        public void setEmail(List<String> email) {
            this.email = email;
        }
    }
}
