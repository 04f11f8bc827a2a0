/*
 * Builds the demo and sample-survey fragments and hands each one to the launch view inside a
 * WeakReference, leaving the view to decide how to display it. Taps flow in order: demoButtonClick
 * shows the category fragment, which gets this presenter so that a survey choice comes back
 * through demoSurveySelected, and that method then opens the survey page.
 */
package com.velnodex.qts.androidapp.presenters;

import android.os.Bundle;

import com.velnodex.qts.androidapp.interfaces.ILaunchFragmentPresenter;
import com.velnodex.qts.androidapp.interfaces.LaunchFragmentView;
import com.velnodex.qts.androidapp.splitview.demos.DemoSurveyCategoryFragment;
import com.velnodex.qts.androidapp.splitview.demos.DemoSurveyPageWithButtonFragment;
import com.velnodex.qts.androidapp.splitview.phone.MenuFragment;

import java.lang.ref.WeakReference;

public class LaunchFragmentPresenter implements ILaunchFragmentPresenter
{
    private final LaunchFragmentView launchFragmentView;

    public LaunchFragmentPresenter (LaunchFragmentView launchFragmentView) {this.launchFragmentView = launchFragmentView;}

    @Override
    public void demoButtonClick ()
    {
        DemoSurveyCategoryFragment demoSurveyCategoryFragment = new DemoSurveyCategoryFragment();
        // Lets the category fragment call back into demoSurveySelected when the user picks a
        // survey.
        demoSurveyCategoryFragment.setPresenter(this);
        WeakReference demoSurveyCategoryFragmentWeakReference = new WeakReference<> (demoSurveyCategoryFragment);
        launchFragmentView.showDemoCategoryFragment(demoSurveyCategoryFragmentWeakReference);
    }

    @Override
    public void demoSurveySelected (String buttonLabel, int buttonID, int user_id)
    {
        // Stores the user ID on the view before the page fragment is built, so it is already set
        // when the page is shown.
        launchFragmentView.setDemoUserId(user_id);
        DemoSurveyPageWithButtonFragment demoSurveyPageWithButtonFragment = new DemoSurveyPageWithButtonFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key_button_label", buttonLabel);
        bundle.putInt("key_button_ID", buttonID);
        demoSurveyPageWithButtonFragment.setArguments(bundle);
        WeakReference demoSurveyPageWithButtonFragmentWeakReference = new WeakReference<>(demoSurveyPageWithButtonFragment);
        launchFragmentView.showDemoSurveyPageWithButtonFragment(demoSurveyPageWithButtonFragmentWeakReference);
    }

    @Override
    public void openSampleSurvey ()
    {
        // No arguments or presenter are attached here, unlike the two demo fragments.
        WeakReference menuFragmentWeakReference = new WeakReference<> (new MenuFragment());
        launchFragmentView.showMenuFragment(menuFragmentWeakReference);
    }
}
