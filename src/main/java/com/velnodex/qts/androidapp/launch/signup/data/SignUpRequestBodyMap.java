/*
 * Holds the values of the sign-up request (rt=23) for Gson to serialise. Callers fill it through
 * the setters, which store their argument as given, and nothing here validates or reads the values
 * back.
 */
package com.velnodex.qts.androidapp.launch.signup.data;

/**
 * Gson payload of the sign-up request (rt=23). The field names are the JSON keys.
 */
public class SignUpRequestBodyMap {
    private String appVersion;
    private String osType;
    private String osVersion;
    /**
     * appType and signupSource are primitives, so Gson writes 0 for either one that was never set.
     */
    private int appType;
    private int signupSource;
    private String name;
    private String email;
    private String password;
    /**
     * SignUpHelper.getTimezone supplies an id such as "America/Toronto" for this.
     */
    private String timezone;
    private String deviceId;
    /**
     * SignUpHelper.generateToken gives 64 lower-case hex chars from the e-mail followed by the
     * device id, or "" when SHA-256 is unavailable.
     */
    private String token;
    /**
     * Never setting this still sends false, as Gson always writes primitives.
     */
    private boolean termsAccepted;
    private String phoneNumber;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setSignupSource(int signupSource) {
        this.signupSource = signupSource;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
