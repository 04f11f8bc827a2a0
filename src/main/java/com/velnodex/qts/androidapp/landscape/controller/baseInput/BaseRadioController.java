/*
 * Runs a single-choice question. The selected position is kept in currentSelect, with -1 meaning
 * nothing is chosen. A tap selects, switches or clears that position. The next button is then
 * enabled or disabled from the mandatory flag and from basic and complex skip logic. Picking a
 * non-"other" answer asks to move on at once. The selection is written to a response string in a
 * format chosen by element subtype, and parseResponses reads the same format back. The answer
 * order is cached in the survey activity, so a randomized order stays the same for each element.
 */
package com.velnodex.qts.androidapp.landscape.controller.baseInput;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.views.GridQuestionView;
import com.velnodex.qts.androidapp.landscape.views.base.BaseSelectTypeInputView;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseRadioController extends ABaseInputController<BaseSelectTypeInputView> {
    /**
     * Holds the selected position or answer id; -1 means no selection, which goNextRequest and
     * getUserResponses both check.
     */
    protected int currentSelect = -1;

    @Override
    public void viewInit() {
    }

    @Nullable
    @Override
    public List<SurveyElementAnswer> getAnswers() {

        // The order is cached per survey element id, so later calls reuse the first randomized
        // list; with no activity a new order is built on every call.
        SurveyLandscapeActivity surveyActivity = view.get().getSurveyActivity();
        if (surveyActivity != null) {
            List<SurveyElementAnswer> answers = surveyActivity.getRandomizeAnswer(element.getSurveyElementId());
            if (answers == null) {
                answers = getRandomizeAnswer();
                surveyActivity.saveRandomizeAnswer(element.getSurveyElementId(), answers);
            }
            return answers;
        } else {
            return getRandomizeAnswer();
        }
    }

    @Override
    public void onItemSelect(int index) {
        // While onNaviation is set, taps are ignored, so the selection cannot change during
        // navigation.
        if (onNaviation) {
            return;
        }

        BasicSkipLogicUtil.HasBSLStatus hasBSL = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);

        //if click same item, mean user deselect
        if(currentSelect == index){
            view.get().deselectElement(index);
            currentSelect = -1;
            if(isOtherInput(index) && view.get() instanceof GridQuestionView){
                ((GridQuestionView)view.get()).updateOtherButtonText("");
                otherResponse = "";
            }

            // Nothing is selected now, so next stays disabled whenever an answer is required or
            // skip logic depends on it.
            if(element.getMandatory() || hasBSL == BasicSkipLogicUtil.HasBSLStatus.YES || ComplexSkipLogicUtil.hasCSLOnNext(element)) {
                setNextButtonState(false);
            }else{
                setNextButtonState(true);
            }

            return;

        }else if (currentSelect != -1){
            // Switching answers clears the old item in the view before the new one is selected
            // below.
            view.get().deselectElement(currentSelect);

            if(element.getMandatory() || hasBSL == BasicSkipLogicUtil.HasBSLStatus.YES || ComplexSkipLogicUtil.hasCSLOnNext(element)) {
                setNextButtonState(false);
            }else{
                setNextButtonState(true);
            }
        }else{
            if(element.getMandatory() || hasBSL == BasicSkipLogicUtil.HasBSLStatus.YES || ComplexSkipLogicUtil.hasCSLOnNext(element)) {
                setNextButtonState(false);
            }else{
                setNextButtonState(true);
            }
            // With no earlier selection, any selection shown in the view is cleared first.
            view.get().deselectAll();
        }

        currentSelect = index;
        view.get().selectElement(index);

        // The "other" item opens text entry and keeps the next state set above; any other item
        // drops stale other text, enables next and requests auto-advance.
        if(isOtherInput(index) && view.get() instanceof GridQuestionView){
            ((GridQuestionView)view.get()).addOtherText();
        }else{
            if(!otherResponse.isEmpty()) {
                otherResponse = "";
                if (view.get() instanceof GridQuestionView) {
                    ((GridQuestionView) view.get()).updateOtherButtonText(otherResponse);
                }
            }
            //not show other then it is mean this answer is not "other" answer
            setNextButtonState(true);
            requestGoNext();
        }
    }

    /**
     * Stores the "other" text and updates the next button from the mandatory and skip logic state.
     */
    @Override
    public void setOtherResponse(String otherResponse) {
        super.setOtherResponse(otherResponse);

        BasicSkipLogicUtil.HasBSLStatus hasBSL = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);

        // When the element is mandatory or has basic skip logic, next is enabled only once some
        // other text has been entered; otherwise it is always enabled.
        if((element != null && element.getMandatory()) || hasBSL == BasicSkipLogicUtil.HasBSLStatus.YES){
            if(TextUtils.isEmpty(otherResponse)){
                setNextButtonState(false);
            }else{setNextButtonState(true);}
        }else {
            setNextButtonState(true);
        }

        requestGoNext();
    }

    @Override
    public boolean onGoBackRequest() {
        return true;
    }

    @Override
    public boolean goNextRequest() {
        // Moving forward is allowed only with a selection.
        return (currentSelect != -1);
    }

    @Override
    protected void parseResponses(String response) {
        // An empty stored response means no answer, so the next button follows the same mandatory
        // and skip logic rule used for deselection.
        if(response == null || response.isEmpty()){
            boolean hasSkipLogicOnNext = ComplexSkipLogicUtil.hasCSLOnNext(element);
            BasicSkipLogicUtil.HasBSLStatus hasBSL = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);

            if((element != null && element.getMandatory()) || hasBSL == BasicSkipLogicUtil.HasBSLStatus.YES || hasSkipLogicOnNext){
                    setNextButtonState(false);
            }else{setNextButtonState(true);}

        }else{
            setNextButtonState(true);
            try {
                // An "other" answer is stored as the key followed by the escaped text, so removing
                // the key leaves the text. The selection becomes the answer id of the last entry
                // in surveyElementAnswer.
                if (response.contains("surveyelementsubtype.multichoice.other_answer_key")) {
                    otherResponse = TextUtil.unEscapeOther(response.replace("surveyelementsubtype.multichoice.other_answer_key", ""));
                    currentSelect = surveyElementAnswer.get(surveyElementAnswer.size() - 1).getSurveyElementAnswerId();
                    if (!otherResponse.isEmpty() && view != null && view.get() !=null && view.get() instanceof GridQuestionView) {
                        ((GridQuestionView) view.get()).updateOtherButtonText(otherResponse);
                    }
                    view.get().selectElement(currentSelect);
                }else {
                    // Most subtypes store the position itself, so "3" gives 3. Satisfaction stores
                    // the answer's value, which getAnswerIndexByValue maps back to a position. The
                    // default case stores a 1-based number, so "3" gives 2.
                    switch (element.getSubType()){
                        case ElementConstants.ELEMENTSUBTYPE_MULTICHOICE:
                        case ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE:
                            currentSelect = (TextUtils.isEmpty(response)) ? -1 : Integer.valueOf(response);
                            break;
                        case ElementConstants.ELEMENTSUBTYPE_LIST_PICKER:
                        case ElementConstants.ELEMENTSUBTYPE_NOTICE:
                            currentSelect = (TextUtils.isEmpty(response)) ? -1 : Integer.valueOf(response);
                            break;
                        case ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE:
                            currentSelect = (TextUtils.isEmpty(response)) ? -1 : Integer.valueOf(response);
                            break;
                        case ElementConstants.ELEMENTSUBTYPE_SATISFACTION:
                            currentSelect = getAnswerIndexByValue(response);
                            break;

                        default:
                            currentSelect = (TextUtils.isEmpty(response)) ? -1 : Integer.valueOf(response) - 1;
                            break;

                    }
                }
                if(view !=null && view.get() != null) {
                    view.get().deselectAll();
                    view.get().selectElement(currentSelect);
                }
            }catch (NumberFormatException e){
                currentSelect = -1;
            }
        }
    }

    @Override
    protected String getUserResponses() {
        // Mirrors parseResponses. For multichoice, -1 gives "", the other item gives the key plus
        // the other text, and any other position gives its number. The default case writes a
        // 1-based number, so position 2 gives "3", and it also refreshes the next button.
        switch (element.getSubType()){
            case ElementConstants.ELEMENTSUBTYPE_MULTICHOICE:
                return (currentSelect == -1) ? "" : (isOtherInput(currentSelect)) ? "surveyelementsubtype.multichoice.other_answer_key" + TextUtil.unEscapeOther(otherResponse) : String.valueOf(currentSelect);

            case ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE:
            case ElementConstants.ELEMENTSUBTYPE_LIST_PICKER:
            case ElementConstants.ELEMENTSUBTYPE_NOTICE:
                return (currentSelect < 0) ? "" : String.valueOf(currentSelect);
            case ElementConstants.ELEMENTSUBTYPE_SATISFACTION:
                return getAnswerValueByIndex(currentSelect);
            case ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE:
                return (currentSelect < 0) ? "" : String.valueOf(currentSelect);
            default:
                if (currentSelect == -1){
                    // Only the mandatory flag decides the next state here; any selection enables
                    // next.
                    if (element != null && element.getMandatory()) {
                        setNextButtonState(false);
                    } else {
                        setNextButtonState(true);
                    }
                }else{
                    if(!TextUtils.isEmpty(String.valueOf(currentSelect + 1))){
                        setNextButtonState(true);
                    }
                }
                return (currentSelect == -1) ? "" : String.valueOf(currentSelect + 1);
        }
    }

    /**
     * Works on a copy, so reversing never reorders the element's own list. For satisfaction
     * questions with the happy-to-angry direction, positions count from the end: with 5 answers,
     * index 0 gives the last stored value. An out-of-range index gives "".
     */
    private String getAnswerValueByIndex(int index){
        List<SurveyElementAnswer> answers = new ArrayList<>(element.getSurveyElementAnswerList());

        if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_SATISFACTION) {
            if (element.getDirection() == ElementConstants.DIRECTION_HAPPY_TO_ANGRY) {
                Collections.reverse(answers);
            }
        }

        if(answers == null || index >= answers.size() || index < 0){
            return "";
        }else{
            return answers.get(index).getValue();
        }
    }

    /**
     * Finds an answer by its id with a linear search; a negative id or no match gives "".
     */
    private String getAnswerValueByID(int id){
        List<SurveyElementAnswer> answers = new ArrayList<>(element.getSurveyElementAnswerList());

        if(answers == null || id < 0){
            return "";
        }else{
            for (SurveyElementAnswer answer: answers){
                if(answer.getSurveyElementAnswerId() == id){
                    return answer.getValue();
                }
            }
            return "";
        }
    }

    /**
     * The inverse of getAnswerValueByIndex, with the same reversal so positions match. The
     * comparison ignores case, so "good" finds "Good"; an empty value or no match gives -1.
     */
    private int getAnswerIndexByValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }

        List<SurveyElementAnswer> answers = new ArrayList<>(element.getSurveyElementAnswerList());

        if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_SATISFACTION) {
            if (element.getDirection() == ElementConstants.DIRECTION_HAPPY_TO_ANGRY) {
                Collections.reverse(answers);
            }
        }

        if (answers == null || answers.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i).getValue().equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }
}
