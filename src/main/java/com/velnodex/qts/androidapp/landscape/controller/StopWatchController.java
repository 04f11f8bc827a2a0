/*
 * Runs a stopwatch question. viewRendered starts a 100 ms RxJava interval on the main thread. Each
 * tick adds 100 ms to timeCounter while isRunning is set, then refreshes the view. onItemSelect
 * maps button 0 to reset, 1 to start and any other index to stop, and updates the Previous and
 * Next buttons. The time is saved and restored as "mm:ss.t". onPause stops counting and onDestroy
 * disposes the interval.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.StopWatchQuestionView;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class StopWatchController extends ABaseInputController<StopWatchQuestionView> {
    /**
     * Elapsed milliseconds; the interval raises it in steps of 100.
     */
    private long timeCounter = 0;
    private boolean isRunning = false;
    private Disposable timer;

    @Override
    public void viewInit() {
        updateView();
    }

    @Override
    public void onItemSelect(int itemIndex) {
        // Previous is disabled only while the watch is started (index 1).
        setPreviousButtonEnable(itemIndex != 1);

        switch (itemIndex) {
            case 0:
                timeCounter  = 0;
                isRunning = false;
                updateView();
                break;
            case 1:
                isRunning = true;
                break;
            case 2:
            default:
                isRunning = false;
                break;
        }

        // Next is always off while the watch runs.
        if(isRunning) {
            setNextButtonState(false);
            return;
        }

        BasicSkipLogicUtil.HasBSLStatus status = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);

        // Mandatory or basic-skip-logic elements need a non-zero time before Next is enabled.
        if (element.getMandatory() || status == BasicSkipLogicUtil.HasBSLStatus.YES) {
            setNextButtonState(timeCounter > 0);
        } else {
            setNextButtonState(true);
        }
    }

    @Override
    protected void parseResponses(String response) {
        if(TextUtils.isEmpty(response)) {
            boolean hasCSL = ComplexSkipLogicUtil.hasCSLOnNext(element);
            BasicSkipLogicUtil.HasBSLStatus status = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);

            if ((element != null && element.getMandatory()) || status == BasicSkipLogicUtil.HasBSLStatus.YES || hasCSL) {
                setNextButtonState(false);
            } else {
                setNextButtonState(true);
            }
        } else {
            setNextButtonState(true);
        }

        timeCounter = 0;
        if(response != null && !response.isEmpty()) {
            // Reads "mm:ss.t": characters 0-1 are minutes, 3-4 are seconds and the rest is tenths.
            // "02:05.3" gives 2*60000 + 5*1000 + 3*100 = 125300 ms.
            timeCounter = string2Long(response.substring(0, 2)) * 60 * 1000 +
                          string2Long(response.substring(3, 5)) * 1000 +
                          string2Long(response.substring(6)) * 100;
        }

        updateView();
    }

    /**
     * Empty or non-numeric parts count as 0.
     */
    private long string2Long(String input) {
        Log.e("WATCH", input);
        if(input == null || input.isEmpty()) return 0;
        try {
            return Long.valueOf(input);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void viewRendered() {
        super.viewRendered();

        // Disposes any earlier interval so repeated renders do not stack timers that would each
        // add 100 ms per tick.
        if(timer != null && !timer.isDisposed()) {
            timer.dispose();
        }

        timer = Observable.interval(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> {
                    // Ticks keep arriving while stopped but change nothing.
                    if(!isRunning) return;
                    timeCounter += 100;
                    updateView();
                });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops counting only; the interval stays subscribed until onDestroy.
        isRunning = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(timer != null && !timer.isDisposed()) {
            timer.dispose();
        }
    }

    private void updateView() {
        if(view != null && view.get() != null) {
            view.get().updateTime(parseLongToTime(timeCounter));
        }
    }

    /**
     * 125300 ms gives 125 s, which is 2 min and 5 s, with 3 tenths, so the result is "02:05.3".
     * Zero is returned directly in the same format.
     */
    private String parseLongToTime(long time) {
        if(time == 0) return "00:00.0";
        long second = time / 1000;
        long minute = second / 60;
        second = second % 60;
        long tenthSec = (time % 1000) / 100;
        return long2StrignWithPadding(minute) + ":" + long2StrignWithPadding(second) + "." + String.valueOf(tenthSec);
    }

    /**
     * Adds one leading zero below 10; values of 100 or more keep all their digits.
     */
    private String long2StrignWithPadding(long x) {
        String res = String.valueOf(x);
        if(x < 10) res = "0" + res;
        return res;
    }

    @Override
    protected String getUserResponses() {
        // A zero time counts as no answer, so an untouched or reset watch saves "".
        return (timeCounter == 0) ? "" : parseLongToTime(timeCounter);
    }

    @Override
    protected boolean goNextRequest() {
        return false;
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }
}
