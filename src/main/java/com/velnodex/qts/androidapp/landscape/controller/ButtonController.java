/*
 * Controller for a question answered with a single button press: pressing a button records its id
 * and at once asks to move on, so no separate Next press is needed.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.TextDisplayView;

public class ButtonController extends ABaseInputController<TextDisplayView> {
    /**
     * -1 means no button is chosen.
     */
    private int selectedId = -1;

    @Override
    public void onItemSelect(int id) {
        selectedId = id;
        requestGoNext();
    }

    @Override
    public void viewInit() {
    }

    @Override
    protected void parseResponses(String responses) {
        // Any stored answer is discarded, so revisiting the question always starts with nothing
        // selected and Next enabled.
        selectedId = -1;
        if(view != null && view.get() != null && view.get() instanceof  TextDisplayView){
            view.get().deselectAll();
        }
        setNextButtonState(true);
    }

    @Override
    protected String getUserResponses() {
        // A chosen button with id 7 gives "7"; with nothing chosen the answer is the empty string.
        return selectedId == -1 ? "" : String.valueOf(selectedId);
    }

    @Override
    protected boolean goNextRequest() {
        return true;
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }
}
