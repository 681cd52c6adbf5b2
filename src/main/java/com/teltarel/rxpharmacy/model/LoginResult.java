package com.teltarel.rxpharmacy.model;

/**
 * Result of a phone login: the login/signup token that later registration requests send, and
 * whether the phone must be verified with a code or the account already has a password.
 */
public class LoginResult {

    /**
     * Returns the token that later registration requests send.
     */
    public String getToken()
    {
        return loginSignupToken;
    }

    public void setLoginSignupToken(String loginSignupToken)
    {
        this.loginSignupToken = loginSignupToken;
    }

    public boolean requiresVerification()
    {
        return verificationCodeRequired;
    }

    public void setVerificationCodeRequired(boolean verificationCodeRequired)
    {
        this.verificationCodeRequired = verificationCodeRequired;
    }

    /**
     * A login is required when the account behind the phone number already has a password.
     */
    public boolean hasPassword()
    {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired)
    {
        this.loginRequired = loginRequired;
    }

    /**
     * Each field keeps its default (null or false) until its setter is called.
     */
    private String loginSignupToken;
    private boolean verificationCodeRequired;
    private boolean loginRequired;
}
