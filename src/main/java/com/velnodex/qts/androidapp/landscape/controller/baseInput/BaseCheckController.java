package com.velnodex.qts.androidapp.landscape.controller.baseInput;

import android.support.annotation.Nullable;
import android.util.Log;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.views.GridQuestionView;
import com.velnodex.qts.androidapp.landscape.views.base.BaseSelectTypeInputView;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select controller. arrayResponse keeps the selected ids in tap order. The saved response
 * joins them with commas, and the other entry is written as the marker followed by the escaped
 * other text.
 */
public class BaseCheckController extends ABaseInputController<BaseSelectTypeInputView> {

    private static final String BASE_CHECK_CONTROLLER_DEBUG = "BaseCheckController";

    private ArrayList<Integer> arrayResponse = new ArrayList<>();
    private int answerLen = 0;
    private boolean hasOther = false;

    @Override
    public void viewInit() {
    }

    @Nullable
    @Override
    public List<SurveyElementAnswer> getAnswers() {
        // Needs a live registered view. The activity keeps one randomized order per element, so
        // the list is shuffled once and stays the same when the question is shown again.
        SurveyLandscapeActivity activity = view.get().getSurveyActivity();
        if (activity == null) {
            return getRandomizeAnswer();
        } else {
            List<SurveyElementAnswer> list = activity.getRandomizeAnswer(element.getSurveyElementId());
            if (list == null) {
                list = getRandomizeAnswer();
                activity.saveRandomizeAnswer(element.getSurveyElementId(), list);
            }
            return list;
        }
    }

    @Override
    public void viewReady(SurveyElement element) {
        super.viewReady(element);
        //How many element lenght.
        answerLen = element.getSurveyElementAnswerList().size();
        //If this is checkMulti.
        if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_MULTICHOICE) {
            //Now Set the OTHER Flag.
            List<SurveyElementAnswer> answerList = new ArrayList<>(element.getSurveyElementAnswerList());
            if (answerList != null && !answerList.isEmpty()) {
                hasOther = answerList.get(answerList.size() - 1).getValue().contains("surveyelementsubtype.multichoice.other_answer_key");
            }
        }
    }

    @Override
    public void viewRendered() {
        super.viewRendered();
    }

    @Override
    public void onItemSelect(int id) {
        //If OnNaviation...Don't take any action
        if (onNaviation) {
            return;
        }
        //First deselect all ele ments.
        if (arrayResponse == null || arrayResponse.isEmpty()) {
            view.get().deselectAll();
        }
        //Now Select The element
        if (arrayResponse.contains(id)) {
            view.get().deselectElement(id);
            // Integer.valueOf makes this remove by value. remove(int) would remove by position
            // instead.
            arrayResponse.remove(Integer.valueOf(id));
            //Now if OTHER has not been clicked, then edit text should be "OTHER".
            //This will be the common case.
            if (isOtherInput(id)) {
                //Need to reset the other response.
                otherResponse = "";
                ((GridQuestionView) view.get()).updateOtherButtonText(otherResponse);
            }
        } else {
            //Add response
            if (max > 0 && arrayResponse.size() >= max) {
                return;
            }
            view.get().selectElement(id);
            arrayResponse.add(id);
            //Now update the OTHER position, if OTHER is clicked.
            if (isOtherInput(id)) {
                // Choosing other opens text entry and skips the min/max check. Auto-advance then
                // waits for setOtherResponse.
                if (view.get() instanceof GridQuestionView) {
                    //First set the Edit
                    ((GridQuestionView) view.get()).addOtherText();
                    //We need to return false for NEXT.
                    return;
                }
            }
        }
        //Now check if min, max condition is satisfied to go next.
        if (checkMinMax()) {
            //Now Go Next is requested.
            requestGoNext();
        }
    }

    @Override
    public void setOtherResponse(String otherResponse) {
        super.setOtherResponse(otherResponse);
        //Now check if min, max conditio is satisfied to go next
        if (checkMinMax()) {
            requestGoNext();
        }
    }

    @Override
    protected void parseResponses(String response) {

        //Empty the arrayResponse
        Log.d(BASE_CHECK_CONTROLLER_DEBUG, "Passing response for CHECK BOX CONTROLLER " + response);
        // Rebuilt on every parse. Example: "3,5,<marker>abc" restores ids 3 and 5 plus the other
        // entry. Tokens that are neither the marker nor an integer are skipped.
        arrayResponse = new ArrayList<>(answerLen);
        //Response can be with id or can be with OTHER is present.
        if (response != null && !response.isEmpty()) {
            String[] splitResult = response.split(",");
            if (splitResult != null && splitResult.length > 0) {
                for (String token : splitResult) {
                    //Check If OTHER is present or number.
                    int selectedId = 0;
                    if (token.contains("surveyelementsubtype.multichoice.other_answer_key")) {
                        //Check If number is there or not.
                        otherResponse = TextUtil.unEscapeOther(token.replace("surveyelementsubtype.multichoice.other_answer_key", ""));
                        //Set Radio Button to OTHER
                        selectedId = getAnswers().get(getAnswers().size() - 1).getSurveyElementAnswerId();
                        if (!otherResponse.isEmpty() && view != null && view.get() != null) {
                            //Now call AddOtherText
                            if (view.get() instanceof GridQuestionView) {
                                ((GridQuestionView) view.get()).updateOtherButtonText(otherResponse);
                            }
                        }
                    } else {
                        //Try getting a number from the token.
                        //Check if this is number from 1.
                        try {
                            selectedId = Integer.valueOf(token);
                        } catch (NumberFormatException nfe) {
                            continue;
                        }
                    }
                    //Now we got a valid selectedId. Check view is alive
                    if (view != null && view.get() != null) {
                        //Deselect All if array response is empty
                        if (arrayResponse.isEmpty()) {
                            view.get().deselectAll();
                        }
                        //Now select the element
                        view.get().selectElement(selectedId);
                    }
                    //Now push the array response.
                    arrayResponse.add(selectedId);
                }
            }
        }
        //Now check min/max
        checkMinMax();
        if (view.get() != null && view.get() instanceof GridQuestionView) {
            //Now show min, max on the parent
            ((GridQuestionView) view.get()).showMinMaxText(min, max);
        }
    }

    @Override
    protected String getUserResponses() {
        String textResponse = "";
        if (arrayResponse != null && !arrayResponse.isEmpty()) {
            //Due to Other Arrange.
            for (Integer i : arrayResponse) {
                if (isOtherInput(i)) {
                    // Entries are written in selection order. Example: [2, other] with text "abc"
                    // gives "2," followed by the marker and the escaped "abc".
                    textResponse = textResponse + (textResponse.isEmpty() ? "" : ",") +
                            "surveyelementsubtype.multichoice.other_answer_key" + TextUtil.escapeOther(otherResponse);
                } else {
                    textResponse = textResponse + (textResponse.isEmpty() ? "" : ",") +
                            String.valueOf(i);
                }
            }
            return textResponse;
        }
        return textResponse;
    }

    /**
     * Intentionally empty; the Next button state is driven only by checkMinMax.
     */
    @Override
    protected void updateNextButtonStateWithResponse(String response) {
    }

    /**
     * this functions will return the view to healthify that go next is verified from subController
     *
     * @return true is controller allows to go next. false otherwise
     */
    @Override
    public boolean goNextRequest() {
        // Always false. Moving forward happens through requestGoNext when checkMinMax returns
        // true.
        return false;
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }

    /**
     * Check ratio element for min/max condition to enable NEXT button
     *
     * @return true if min, max is fine to go next otherwise false;
     */
    private boolean checkMinMax() {
        //If array response is null
        if (arrayResponse == null) {
            //MUST check for mandatory
            setNextButtonState(!element.getMandatory());
            return false;
        }
        // Returns true only when the count reaches a positive max with max >= min, which makes
        // callers auto-advance. With min 1 and max 3, counts 1 and 2 enable Next, and count 3 also
        // advances. With min 0 and max 0, any selection enables Next and never advances.
        int arrayCount = arrayResponse.size();
        if (arrayCount == 0) {
            BasicSkipLogicUtil.HasBSLStatus status = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
            // Complex Skip Logic
            if (element.getMandatory() || status == BasicSkipLogicUtil.HasBSLStatus.YES
                    || ComplexSkipLogicUtil.hasCSLOnNext(element)) {
                setNextButtonState(false);
            } else {
                //MUST check for mandatory
                setNextButtonState(!element.getMandatory());
            }
            return false;
        }
        if (min == 0 && max == 0) {
            setNextButtonState(true);
            return false;
        } else if (max == 0 && min > 0) {
            //No max is specified and min is given
            setNextButtonState(arrayCount < min ? false : true);
            return false;
        } else if (max > arrayCount && arrayCount >= min) {
            setNextButtonState(true);
            return false;
        } else if (arrayCount < min) {
            setNextButtonState(false);
            return false;
        } else if (max >= min && arrayCount == max) {
            setNextButtonState(true);
            //Returning true makes the caller request go next.
            return max > 0;
        }
        // Reached without changing the button. For example, a restored response with more ids than
        // max returns false here.
        return (max == 0 ? arrayCount == answerLen : arrayCount == max);
    }

    private boolean checkMandatory() {
        if (arrayResponse == null) {
            setNextButtonState(!element.getMandatory());
            return false;
        } else {
            setNextButtonState(true);
            return true;
        }
    }
}
