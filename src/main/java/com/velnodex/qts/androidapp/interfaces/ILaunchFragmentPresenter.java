/*
 * Actions the launch screen's presenter handles: opening demos, choosing a demo survey and opening
 * the sample survey.
 */
package com.velnodex.qts.androidapp.interfaces;

public interface ILaunchFragmentPresenter {
    void demoButtonClick();
    void demoSurveySelected(String surveyTitle, int buttonId, int userId);
    void openSampleSurvey();
}
