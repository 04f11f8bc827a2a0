/*
 * Declares what the sign-up presenter can ask of its screen: Next button state, page display,
 * progress indicators, error dialogs and leaving the flow. NewSignUpActivity implements it.
 */
package com.velnodex.qts.androidapp.launch.signup;

import android.support.v4.app.Fragment;

public interface NewSignUpActivityView {
    void enableNextButton();

    void disableNextButton();

    void showPage(Fragment page);

    /**
     * The flag decides whether the confirm screen shows its third header.
     */
    void gotoCompleteConfirmPage(boolean isStep3UseCaseAreaSelected);

    void showErrorAlert(String message);

    /**
     * fieldIndex selects the field: 0 is name, 1 is email, 2 is password.
     */
    void showErrorAlertInLine(String errorMessage, int fieldIndex);

    void startSignUpProgressDialog();

    void startProgressDialog(String message);

    void dismissSignUpProgressDialog();

    void showNetWorkErrorMessage(int title, int message);

    void showProgressbar();

    void hideProgressbar();

    void disableMainScrollView();

    void exitSignUp();

    void addListenerOnCloseButton();

    void finishSignUpPageAndGoToSurveyList();

}
