/*
 * Controller for a Likert grid that keeps every row's score in one space-separated string and
 * gates Next on it.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.LikertScaleView;

public class LikertScaleController extends ABaseInputController<LikertScaleView> {

    private String response = "";
    private int numAnswerSelected = 0;

    @Override
    public void onItemSelect(int id) {

    }

    @Override
    public void viewInit() {

    }

    @Override
    public void viewRendered() {
        super.viewRendered();
    }

    public void onItemSelect(int question, int score, boolean toAdd){
        // Each pick is stored as "question:score " with a trailing space; question 1 scored 3 and
        // then question 2 scored 5 gives "1:3 2:5 ".
        String selection = question + ":" + score + " ";
        // On removal a space is prepended first so that only a whole token matches: removing "1:3
        // " from "1:3 2:5 " matches " 1:3 " in " 1:3 2:5 ", giving "2:5 ", and it cannot strip the
        // tail of "11:3 ".
        if(toAdd) response += selection;
        else response = (" " + response).replace(" " + selection, " ").substring(1);

        Log.e("LIKEST ", response + " - " + numAnswerSelected);

        updateNextButtonStateWithResponse(response);
    }

    @Override
    protected boolean canGoNextIfRequire(String response) {
        boolean canGoNext = true;
        // A mandatory grid needs one token per question: "1:3 2:5 " splits into 2 tokens, since
        // split drops the trailing empty string, so 2 questions are enough. A non-mandatory grid
        // always allows Next.
        if(element.getMandatory()){
            if(TextUtils.isEmpty(response)) canGoNext = false;
            else{
                canGoNext = (response.split(" ").length == this.view.get().getNumberOfQuestion());
            }
        }
        return canGoNext;
    }

    @Override
    protected void parseResponses(String responses) {
        response = responses;
        this.updateNextButtonStateWithResponse(response);
    }


    @Override
    protected String getUserResponses() {
        return response;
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
