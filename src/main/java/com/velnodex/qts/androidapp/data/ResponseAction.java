/*
 * Pairs a survey element with a string value and a SAVE or REMOVE action, so one answer change can
 * be passed around as a single object.
 */
package com.velnodex.qts.androidapp.data;

import com.velnodex.qts.androidapp.data.dao.SurveyElement;

public class ResponseAction {
    public SurveyElement surveyElement;
    public String value = "";
    public Action action;

    public ResponseAction(SurveyElement surveyElement, String value, Action action) {
        this.surveyElement = surveyElement;
        this.value = value;
        this.action = action;
    }

    enum Action {
        SAVE, REMOVE
    }
}
