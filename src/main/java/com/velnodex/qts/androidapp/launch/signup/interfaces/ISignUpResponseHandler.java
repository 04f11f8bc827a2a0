/*
 * Callbacks for sign-up server results: failure with message, success, and metadata response.
 */
package com.velnodex.qts.androidapp.launch.signup.interfaces;

public interface ISignUpResponseHandler {

    void serverResponseFailure(String errorMessage);

    void serverResponseOnSuccess();

    void serverMetaDataResponseHandler();
}
