/*
 * Declares the calls a sign-up page makes on its presenter: reporting checkbox and use-case
 * choices, querying page and source, advancing.
 */
package com.velnodex.qts.androidapp.launch.signup.interfaces;

import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivityPresenter;

public interface INewSignUpPresenter {

    void setUserSelectedUseCaseInStep3(boolean selected);

    NewSignUpActivityPresenter.PageType getCurrentPageType();

    void checkBoxOnTermsAndPolicy(boolean isChecked);

    void nextButtonPressed();

    int getSignUpSource();

}
