/*
 * Operations for the main screen's presenter: the back button, page and demo-page state, the demo
 * frame layout, and opening sign-up.
 */
package com.velnodex.qts.androidapp.interfaces;

public interface IMainPresenter {
    void enableBackButton();
    void disableBackButton();
    void setPageState(int pageState);
    int getPageSate();
    void setDemoPageState(int demoPageState);
    int getDemoPageState();
    void showDemoFrameLayout();
    void hideDemoFrameLayout();
    void openNewSignUpActvity(int signUpType);
}
