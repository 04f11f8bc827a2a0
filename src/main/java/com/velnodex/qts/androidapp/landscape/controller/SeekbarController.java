/*
 * Runs a sliding-scale question whose steps are the element's answers. viewReady copies the answer
 * list and sets maxStep to its last index. viewInit then pushes the end labels to the view, so it
 * needs viewReady to have run first; otherwise both labels are empty. A user pick or a restored
 * response sets selectedIndex and shows that answer's value on the view. The saved response is the
 * answer's 1-based position.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.text.TextUtils;

import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.SlidingScaleView;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;

import java.util.ArrayList;
import java.util.List;

public class SeekbarController extends ABaseInputController<SlidingScaleView> {
    /**
     * Copy of the element's answers, where slider step n shows the value of entry n.
     */
    private List<SurveyElementAnswer> listValue;
    private boolean hasUserInput = false;
    private int selectedIndex = 0;
    /**
     * Last valid step index: 0 before viewReady runs, and -1 for an empty answer list.
     */
    private int maxStep = 0;

    @Override
    public void viewInit() {
        if(view != null && view.get() != null) {
            view.get().setMax(maxStep, getActualValue(maxStep));
            view.get().setMin(getActualValue(0));
        }
    }

    @Override
    public void onItemSelect(int itemIndex) {
        hasUserInput = true;
        selectedIndex = itemIndex;
        setNextButtonState(true);

        if(view != null && view.get() != null) {
            view.get().setValue(itemIndex, getActualValue(itemIndex));
        }
    }

    /**
     * Returns "" when there is no list, or when the index falls outside 0..maxStep. With 5 answers
     * maxStep is 4, so index 5 gives "" and index 4 gives the last answer's value.
     */
    private String getActualValue(int itemIndex) {
        if(listValue == null || listValue.isEmpty() || itemIndex < 0 || itemIndex > maxStep) {
            return "";
        }

        return listValue.get(itemIndex).getValue();
    }

    @Override
    public void viewReady(SurveyElement element) {
        super.viewReady(element);
        if(element == null) {
            return;
        }

        listValue = new ArrayList<>(element.getSurveyElementAnswerList());
        if(listValue == null) {
            return;
        }

        // Five answers give steps 0 to 4, so maxStep is 4.
        maxStep = listValue.size() - 1;
    }

    @Override
    protected boolean goNextRequest() {
        // True only after the user picks a step or a valid response is restored.
        return hasUserInput;
    }

    @Override
    protected void parseResponses(String response) {
        if(TextUtils.isEmpty(response)) {
            boolean hasCSL = ComplexSkipLogicUtil.hasCSLOnNext(element);
            BasicSkipLogicUtil.HasBSLStatus status = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);

            // With no saved answer, Next stays disabled when the element is mandatory or has basic
            // or complex skip logic; otherwise the question may be left blank.
            if ((element != null && element.getMandatory()) || status == BasicSkipLogicUtil.HasBSLStatus.YES || hasCSL) {
                setNextButtonState(false);
            } else {
                setNextButtonState(true);
            }

            // -1 together with hasUserInput false means no selection, so getUserResponses will
            // return "".
            selectedIndex = -1;
            hasUserInput = false;
            return;
        }

        setNextButtonState(true);
        try {
            // Saved responses are 1-based, so "3" selects index 2. An out-of-range number clears
            // the selection, and non-numeric text is caught below with the same result.
            selectedIndex = Integer.valueOf(response) - 1;
            if(selectedIndex < 0 || selectedIndex >= listValue.size()) {
                hasUserInput = false;
                selectedIndex = -1;
                return;
            }

            hasUserInput = true;
            if(view != null && view.get() != null) {
                view.get().setValue(selectedIndex, getActualValue(selectedIndex));
            }
        } catch (Exception e) {
            selectedIndex = -1;
            hasUserInput = false;
        }
    }

    @Override
    protected String getUserResponses() {
        if(!hasUserInput) {
            return "";
        }
        // Converts back to the 1-based form parseResponses reads: index 2 is saved as "3".
        return String.valueOf(selectedIndex + 1);
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }
}
