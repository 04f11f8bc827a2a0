/*
 * Runs a star-rating question shown as a grid whose answers are stars in order. The rating is kept
 * as currentValue, the 0-based index of the highest star. setViewShowRanking lights every star up
 * to that index. Tapping the current star again clears the rating. Saved responses use the 1-based
 * star count.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.util.Log;

import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.GridQuestionView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;

public class StarRankingController extends ABaseInputController<GridQuestionView> {
    private static final String STAR_RANKING_CONTROLLER_DEBUG = "StarRankingController";

    /**
     * Index of the highest selected star in surveyElementAnswer; -1 means no rating.
     */
    private int currentValue = -1;

    @Override
    public void viewInit() {

    }

    @Override
    public void onItemSelect(int answerId) {
        // Taps are ignored while the base class's navigation flag is set.
        if (onNaviation) {
            return;
        }
        // Maps the tapped answer id to its list position; an unknown id (-1) is ignored.
        int newValue = SurveyUtility.getSurveyAnswerIndexById(answerId, surveyElementAnswer);
        if(newValue == -1) return;

        // A second tap on the same star clears the rating, then Next is set as for an empty
        // response.
        if(currentValue == newValue) {
            currentValue = -1;
            view.get().deselectAll();

            boolean hasCSL = ComplexSkipLogicUtil.hasCSLOnNext(element);
            BasicSkipLogicUtil.HasBSLStatus status = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);

            if (((element != null && element.getMandatory()) || status == BasicSkipLogicUtil.HasBSLStatus.YES) || hasCSL) {
                setNextButtonState(false);
            } else {
                setNextButtonState(true);
            }
            return;
        }
        currentValue = newValue;
        setViewShowRanking();

        requestGoNext();
        setNextButtonState(true);
    }

    /**
     * Selects answers 0 through currentValue, so currentValue 2 lights the first three stars. A
     * negative value leaves the view untouched.
     */
    private void setViewShowRanking() {
        if (currentValue < 0) return;

        if(view != null && view.get() != null) {
            view.get().deselectAll();
            for(int i = 0; i <= currentValue; i++) {
                view.get().selectElement(surveyElementAnswer.get(i).getSurveyElementAnswerId());
            }
        }
    }

    @Override
    protected boolean goNextRequest() {
        // True only while some star is selected.
        return (currentValue >= 0);
    }

    @Override
    protected void parseResponses(String response) {
        // Reset first, so an empty or unparseable response leaves no rating.
        currentValue = -1;
        if(response == null || response.isEmpty()) {
            boolean hasCSL = ComplexSkipLogicUtil.hasCSLOnNext(element);
            BasicSkipLogicUtil.HasBSLStatus status = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);

            if ((element != null && element.getMandatory()) || status == BasicSkipLogicUtil.HasBSLStatus.YES || hasCSL) {
                setNextButtonState(false);
            } else {
                setNextButtonState(true);
            }
            return;
        }

        setNextButtonState(true);

        try {
            // "4" becomes index 3 and lights four stars. If parsing fails, the error is logged and
            // the rating stays -1.
            currentValue = Integer.valueOf(response) - 1;
            setViewShowRanking();
        } catch (Exception e) {
            Log.d(STAR_RANKING_CONTROLLER_DEBUG, "Error occurred: " + e.getMessage());
        }
    }

    @Override
    protected String getUserResponses() {
        // Returns the 1-based star count, or "" when there is no rating.
        return (currentValue < 0) ? "" : String.valueOf(currentValue + 1);
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }
}
