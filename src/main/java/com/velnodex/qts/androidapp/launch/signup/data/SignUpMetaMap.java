/*
 * Holds the optional sign-up details that NewSignUpData.getMetaData serializes with Gson. The two
 * counts are Integer rather than int and start as null, so an unchosen count is dropped from
 * default Gson output. The text fields start as empty strings and therefore appear as "" when left
 * unset.
 */
package com.velnodex.qts.androidapp.launch.signup.data;

public class SignUpMetaMap {
    private String companyName = "";
    private String phoneNumber = "";
    private Integer customerUsage = null;
    private Integer numberOfDevices = null;
    private String description = "";

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Integer getCustomerUsage() {
        return customerUsage;
    }

    public void setCustomerUsage(Integer customerUsage) {
        this.customerUsage = customerUsage;
    }

    public Integer getNumberOfDevices() {
        return numberOfDevices;
    }

    public void setNumberOfDevices(Integer numberOfDevices) {
        this.numberOfDevices = numberOfDevices;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
