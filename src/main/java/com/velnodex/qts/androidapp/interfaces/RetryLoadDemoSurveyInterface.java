/*
 * One callback for asking that a failed demo survey load be tried again.
 */
package com.velnodex.qts.androidapp.interfaces;

public interface RetryLoadDemoSurveyInterface {
    void tryAgain();
}
