/*
 * Callbacks a launch-screen view implements so its presenter can show the demo category, menu or
 * demo-page-with-button fragment, and can pass the demo user id.
 */
package com.velnodex.qts.androidapp.interfaces;

import com.velnodex.qts.androidapp.splitview.demos.DemoSurveyCategoryFragment;
import com.velnodex.qts.androidapp.splitview.demos.DemoSurveyPageWithButtonFragment;
import com.velnodex.qts.androidapp.splitview.phone.MenuFragment;

import java.lang.ref.WeakReference;

public interface LaunchFragmentView {
    /**
     * The fragment comes wrapped in a WeakReference, so holding the reference does not keep the
     * fragment alive; get() may return null once it has been collected.
     */
    void showDemoCategoryFragment(WeakReference<DemoSurveyCategoryFragment> demoSurveyCategoryFragmentWeakReference);

    void setDemoUserId(int demoUserId);

    void showMenuFragment(WeakReference<MenuFragment> menuFragmentWeakReference);

    void showDemoSurveyPageWithButtonFragment(WeakReference<DemoSurveyPageWithButtonFragment> demoSurveyPageWithButtonFragmentWeakReference);
}
