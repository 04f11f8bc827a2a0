/*
 * View callbacks for showing or hiding a demo frame layout, opening sign-up, and disabling the
 * back button.
 */
package com.velnodex.qts.androidapp.views;

public interface MainView {

    void initDemoFrameLayout();

    void showDemoFrameLayout();

    void hideDemoFrameLayout();

    void openNewSignUpPage(int signUpSource);

    void setNeedToDisableBackButton(boolean needToDisable);
}
