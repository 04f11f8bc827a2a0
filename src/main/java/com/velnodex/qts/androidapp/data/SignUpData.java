/*
 * Holds sign-up values that are fixed once by the constructor and only read back through getters.
 * Nothing is checked, so null strings and any signUpSource number pass through as given.
 */
package com.velnodex.qts.androidapp.data;

/**
 * Fields of the legacy sign-up form (rt=9) and the screen the sign-up was started from
 * (enums/SignUpSource).
 */
public class SignUpData {
    private final String name;
    private final String userName;
    private final String emailAddress;
    private final String password;
    /**
     * Holds a plain int with no range check, so the screen codes are up to the caller.
     */
    private final int signUpSource;

    public SignUpData(String name, String userName, String emailAddress, String password, int signUpSource) {
        this.name = name;
        this.userName = userName;
        this.emailAddress = emailAddress;
        this.password = password;
        this.signUpSource = signUpSource;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public int getSignUpSource() {
        return signUpSource;
    }
}
