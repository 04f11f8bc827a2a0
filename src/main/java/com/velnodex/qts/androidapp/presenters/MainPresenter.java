/*
 * Keeps two pieces of page state for the main screen and forwards back-button and demo-layout
 * requests to the view. The getters return whatever was last set.
 */
package com.velnodex.qts.androidapp.presenters;

import com.velnodex.qts.androidapp.interfaces.IMainPresenter;
import com.velnodex.qts.androidapp.views.MainView;

public class MainPresenter implements IMainPresenter
{
    /**
     * These are distinct powers of two. No code in this class combines or checks them; callers
     * pass them to setDemoPageState.
     */
    public static final int SHOWING_DEMO_SURVEY_CATEGORY = 1, SHOWING_DEMO_SURVEY_LOADING_PROGRESS = 2, SHOWING_DEMO_SURVEY_List = 4;
    public static final int DEFAULT_PAGE_STATE = -1;

    private int demoPageState = DEFAULT_PAGE_STATE;
    /**
     * Holds the last value given to setPageState, which getPageSate returns; it is -1 until set.
     */
    private int currentSelectedButtonId = -1;
    private final MainView mainView;


    public MainPresenter (MainView mainView) {this.mainView = mainView;}

    @Override
    public void disableBackButton ()
    {
        mainView.setNeedToDisableBackButton(true);
    }

    @Override
    public void enableBackButton ()
    {
        mainView.setNeedToDisableBackButton(false);
    }

    @Override
    public void showDemoFrameLayout ()
    {
        mainView.showDemoFrameLayout();
    }

    @Override
    public void hideDemoFrameLayout ()
    {
        // Re-enables the back button before hiding, so closing the demo does not leave back
        // disabled.
        mainView.setNeedToDisableBackButton(false);
        mainView.hideDemoFrameLayout();
    }

    @Override
    public void setDemoPageState (int demoPageState)
    {
        this.demoPageState = demoPageState;
    }

    @Override
    public void setPageState (int currentSelectedButtonId)
    {
        this.currentSelectedButtonId = currentSelectedButtonId;
    }

    @Override
    public int getPageSate ()
    {
        return currentSelectedButtonId;
    }

    @Override
    public void openNewSignUpActvity (int signUpSource)
    {
        mainView.openNewSignUpPage(signUpSource);
    }

    @Override
    public int getDemoPageState ()
    {
        return demoPageState;
    }
}
