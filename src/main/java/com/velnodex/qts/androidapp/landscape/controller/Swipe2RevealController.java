/*
 * Runs a swipe-to-reveal question in which one answer is the "winner". parseResponses picks the
 * winner from a restored 1-based response, or at random when there is none or it is invalid. A
 * restored winner is revealed at once, and the winner's image is loaded into the view.
 * getUserResponses reports the winner only after the view has been revealed.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.text.TextUtils;

import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.Swipe2RevealView;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;

import java.util.ArrayList;
import java.util.List;

public class Swipe2RevealController extends ABaseInputController<Swipe2RevealView> {
    /**
     * 0-based position of the winning answer in the element's answer list.
     */
    private int winnerIndex;

    @Override
    public void viewInit() {

    }

    @Override
    public void onItemSelect(int itemIndex) {
        setNextButtonState(true);
    }

    @Override
    protected void parseResponses(String response) {
        // Without answers nothing is loaded and the Next state is left unchanged.
        if(element == null || element.getSurveyElementAnswerList() == null
                || element.getSurveyElementAnswerList().isEmpty()) {
            return;
        }

        List<SurveyElementAnswer> answers = new ArrayList<>(element.getSurveyElementAnswerList());
        int listSize = answers.size();

        winnerIndex = -1;

        if(response != null && !response.isEmpty()) {
            try {
                // "2" picks index 1; "0" gives -1, which counts as no answer.
                winnerIndex = Integer.valueOf(response) - 1;
            } catch (Exception e) {
                winnerIndex = -1;
            }
        }

        // A position past the end is discarded and replaced by a random pick below.
        if(winnerIndex >= listSize) {
            winnerIndex = -1;
        }

        if(winnerIndex == -1) {
            // floor(random * size) lies in 0..size-1; with 4 answers it is 0 to 3.
            winnerIndex = (int) Math.floor(Math.random() * listSize);
        } else {    // winnerIndex != -1
            // A restored winner was already revealed before, so it is shown uncovered right away.
            if(view != null && view.get() != null) {
                view.get().revealAnswer();
            }
        }

        SurveyElementAnswer answer = answers.get(winnerIndex);

        if(view != null && view.get() != null) {
            view.get().loadAnswerImage(answer);
        }

        // Next is blocked for an empty response on mandatory or skip-logic elements, even though a
        // random winner was loaded.
        if(TextUtils.isEmpty(response)) {
            BasicSkipLogicUtil.HasBSLStatus status = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
            boolean hasCSL = ComplexSkipLogicUtil.hasCSLOnNext(element);
            if (element.getMandatory() || (status == BasicSkipLogicUtil.HasBSLStatus.YES) || hasCSL) {
                setNextButtonState(false);
            } else {
                setNextButtonState(true);
            }
            return;
        }

        setNextButtonState(true);
    }

    @Override
    protected String getUserResponses() {
        if(view != null && view.get() != null) {
            // Reports "" until the user reveals the answer, and null if the view is gone.
            return view.get().hasReveal() ? String.valueOf(winnerIndex + 1) : "";
        }
        return null;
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
