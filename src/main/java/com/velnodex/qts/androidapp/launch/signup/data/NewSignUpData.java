/*
 * Collects the sign-up form values gathered across the pages and turns them into two JSON strings
 * with Gson. Pages fill it through the public setters (StepOneFragment writes name, email,
 * password and phone). getServerRequestData then packs the account fields together with device
 * facts, a token and the timezone. getMetaData packs only the optional details the user actually
 * supplied, or returns null when none were. Company name, phone number and description start as
 * empty strings and the two numeric choices as UNSELECTED_STATE, which is what lets getMetaData
 * tell chosen from unchosen.
 */
package com.velnodex.qts.androidapp.launch.signup.data;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.config.ConfigManager;
import com.velnodex.qts.androidapp.launch.signup.SignUpHelper;
import com.velnodex.qts.androidapp.utils.DeviceUtil;

public class NewSignUpData {
    private static final String ANDROID = "ANDROID";
    private static final String ANDROIDPHONE = "ANDROIDPHONE";
    /**
     * Sentinel for customerUsage and numberOfDevice meaning no choice; getMetaData skips any
     * numeric field equal to it.
     */
    public static final int UNSELECTED_STATE = -1;

    private final Context context;

    /**
     * Must not be set to null, nor may phoneNumber or description, because getMetaData calls
     * isEmpty on all three.
     */
    private String companyName = "";
    private String phoneNumber = "";
    private String name;
    private String emailAddress;
    private String password;
    private int signUpSource;
    private String requestParam;
    private boolean isTermAccepted = false;
    /**
     * Starts at UNSELECTED_STATE, which getMetaData treats as "not chosen".
     */
    private int customerUsage = UNSELECTED_STATE;
    private int numberOfDevice = UNSELECTED_STATE;
    private String description = "";

    public NewSignUpData(Context context) {
        this.context = context;
    }

    private String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    private String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private int getSignUpSource() {
        return signUpSource;
    }

    public void setSignUpSource(int signUpSource) {
        this.signUpSource = signUpSource;
    }

    private boolean isTermAccepted() {
        return isTermAccepted;
    }

    public void setTermAccepted(boolean termAccepted) {
        isTermAccepted = termAccepted;
    }

    public String getRequestParam() {
        return requestParam;
    }

    public void setRequestParam(String requestParam) {
        this.requestParam = requestParam;
    }

    private int getCustomerUsage() {
        return customerUsage;
    }

    public void setCustomerUsage(int customerUsage) {
        this.customerUsage = customerUsage;
    }

    private int getNumberOfDevice() {
        return numberOfDevice;
    }

    public void setNumberOfDevice(int numberOfDevice) {
        this.numberOfDevice = numberOfDevice;
    }

    private String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getServerRequestData() {
        // Tablets report ANDROID and phones ANDROIDPHONE, as decided by DeviceUtil.isTablet on the
        // application context.
        String osType = DeviceUtil.isTablet(QuickTapSurvey.getAppContext()) ? ANDROID : ANDROIDPHONE;
        // The token is derived by SignUpHelper from the email and this device's id, so
        // setEmailAddress must be called before this method.
        String token = SignUpHelper.generateToken(getEmailAddress(),
                DeviceUtil.getDeviceId(QuickTapSurvey.getAppContext()));
        SignUpRequestBodyMap signUpRequestBodyMap = new SignUpRequestBodyMap();
        signUpRequestBodyMap.setAppVersion(ConfigManager.getAppVersionName(QuickTapSurvey.getAppContext()));
        signUpRequestBodyMap.setOsType(osType);
        // Joins the OS release and the build display string with one space, e.g. a release of 13
        // and a display of X give "13 X".
        String osVersion = Build.VERSION.RELEASE + " " + Build.DISPLAY;
        signUpRequestBodyMap.setOsVersion(osVersion);
        // The app type is always sent as 0.
        signUpRequestBodyMap.setAppType(0);
        signUpRequestBodyMap.setSignupSource(getSignUpSource());
        signUpRequestBodyMap.setName(getName());
        signUpRequestBodyMap.setEmail(getEmailAddress());
        signUpRequestBodyMap.setPassword(getPassword());
        signUpRequestBodyMap.setTimezone(SignUpHelper.getTimezone());
        signUpRequestBodyMap.setDeviceId(DeviceUtil.getDeviceId(QuickTapSurvey.getAppContext()));
        signUpRequestBodyMap.setToken(token);
        signUpRequestBodyMap.setTermsAccepted(isTermAccepted());
        // The phone number goes into this request as well as into getMetaData's output.
        signUpRequestBodyMap.setPhoneNumber(getPhoneNumber());

        // A fresh Gson with default settings serializes the map, so a null field such as an unset
        // name is left out of the JSON.
        return new Gson().toJson(signUpRequestBodyMap);
    }

    public String getMetaData() {
        // These checks use UNSELECTED_STATE, the customerUsage and numberOfDevice default, so an
        // untouched form produces no metadata.
        if (getCompanyName().isEmpty() && getPhoneNumber().isEmpty() && getCustomerUsage() == UNSELECTED_STATE && getNumberOfDevice() == UNSELECTED_STATE && getDescription().isEmpty()) {
            return null;
        } else {
            // Only fields the user filled are copied; the rest keep SignUpMetaMap's defaults,
            // which are empty strings for text and null for the two counts.
            SignUpMetaMap signUpMetaMap = new SignUpMetaMap();
            if (!getCompanyName().isEmpty())
                signUpMetaMap.setCompanyName(getCompanyName());

            if (!getPhoneNumber().isEmpty())
                signUpMetaMap.setPhoneNumber(getPhoneNumber());

            if (getCustomerUsage() != UNSELECTED_STATE)
                signUpMetaMap.setCustomerUsage(getCustomerUsage());

            if (getNumberOfDevice() != UNSELECTED_STATE)
                signUpMetaMap.setNumberOfDevices(getNumberOfDevice());

            if (!getDescription().isEmpty())
                signUpMetaMap.setDescription(getDescription());

            // With only numberOfDevice set to 3, this yields companyName, phoneNumber and
            // description as "", numberOfDevices as 3, and no customerUsage key, since default
            // Gson drops nulls.
            return new Gson().toJson(signUpMetaMap);
        }
    }
}
