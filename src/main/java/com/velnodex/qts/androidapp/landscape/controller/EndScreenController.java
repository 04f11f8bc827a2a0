/*
 * Controller for the survey's start and end screens. A start screen only waits for onButtonInput
 * to move on. An end screen also runs a countdown: setSurveyEndScreen reads the timeout in seconds
 * and turns it into milliseconds, and viewRendered starts an RxJava interval. On each millisecond
 * tick it updates the view's timer with the fraction of time left, then moves on by itself once
 * the interval reaches the delay. setSurveyEndScreen must run before viewRendered, because
 * viewRendered reads surveyEndScreen without a null check.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.util.Log;

import com.velnodex.qts.androidapp.data.dao.SurveyEndScreen;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.EndScreenQuestionView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class EndScreenController extends ABaseInputController<EndScreenQuestionView> {

    private SurveyEndScreen surveyEndScreen;
    /**
     * Milliseconds for an end screen once setSurveyEndScreen has scaled it. Other non-start
     * screens keep this 15, so their timer finishes after about 15 ticks.
     */
    private double delay = 15;

    private Disposable timer;

    @Override
    public void onItemSelect(int id) {

    }

    public void onButtonInput(){ requestGoNext(); }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops the interval from ticking, and from calling requestGoNext, after
        // the controller is destroyed.
        disposeTimer();
    }

    @Override
    public void viewInit() {
    }

    @Override
    public void viewRendered() {
        Log.e("END_SCREEN_CONTROLLER", "View ready");


        // A start screen gets no timer and moves on only through onButtonInput.
        if (surveyEndScreen.getScreenType() == EndScreenQuestionView.START_SCREEN) {
            return;
        }

        // Any earlier timer is disposed first, so rendering twice does not leave two intervals
        // running.
        disposeTimer();

        timer = Observable.interval(1, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(interval -> {
                    if(view != null && view.get() != null) {
                        // For example, delay 5000 at tick 2500 gives (5000 − 2500) / 5000 = 0.5;
                        // the fraction falls from 1 to 0 over the countdown.
                        double fraction = (delay - (double)interval) / delay;
                        view.get().updateTimerView(fraction);

                        Log.d("Dan", "**********interval: " + (double)interval);
                        // The timer is disposed before requestGoNext, so later ticks cannot ask to
                        // move on a second time.
                        if(interval >= delay) {
                            //cancel loop
                            disposeTimer();
                            requestGoNext();
                        }
                    }
                });
    }



    /**
     * The field is set to null only after a live timer is disposed; an already-disposed timer
     * stays referenced.
     */
    private void disposeTimer(){
        if(timer != null && !timer.isDisposed()) {
            timer.dispose();
            timer = null;
        }
    }

    public void setSurveyEndScreen(SurveyEndScreen surveyEndScreen){
        // A null screen is ignored, and the current screen and delay stay as they were.
        if(surveyEndScreen == null) return;
        this.surveyEndScreen = surveyEndScreen;

        if(surveyEndScreen.getScreenType() == EndScreenQuestionView.END_SCREEN){
            try{
                // A timeout that cannot be parsed falls back to 5 seconds, which becomes 5000 ms
                // after the multiply below.
                delay = Double.valueOf(surveyEndScreen.getTimeout());
            } catch (Exception e){
                delay = 5;
            }
            delay *= 1000;
        }

        viewInit();
    }

    @Override
    protected String getUserResponses() {
        return null;
    }

    @Override
    protected boolean goNextRequest() {
        return true;
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }

    @Override
    protected void parseResponses(String answer) {

    }
}
