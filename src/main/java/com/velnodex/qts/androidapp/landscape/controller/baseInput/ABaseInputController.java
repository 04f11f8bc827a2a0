package com.velnodex.qts.androidapp.landscape.controller.baseInput;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.helper.validator.BaseValidator;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ValidationUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base controller for one survey element. It holds its view only weakly and reads and writes the
 * answer through the current SurveyLandscapeActivity, keyed by the element id. If that activity is
 * not in front, reads give "" and writes are dropped.
 */
public abstract class ABaseInputController<T extends BaseView> {

    private static final String ABASE_INPUT_CONTROLLER_DEBUG =
            "ABaseInputController";

    /**
     * Weak so the controller does not keep the view, and its Context, alive. Every use re-checks
     * get() because the view can be collected at any time.
     */
    protected WeakReference<T> view;
    protected String otherResponse = "";
    /**
     * Defaults mean no upper limit and no lower limit. viewReady replaces both with the first
     * answer's max and min chars, if there is an answer.
     */
    protected long max = Long.MAX_VALUE;
    protected int min = 0;
    protected SurveyElement element;
    protected ArrayList<SurveyElementAnswer> surveyElementAnswer;
    /**
     * Set once a go-next request is made. Only viewRendered and onResume clear it, and subclasses
     * ignore selections while it is set.
     */
    protected boolean onNaviation = false;
    private SurveyLandscapeActivity surveyLandscapeActivity;

    /**
     * This function will be used by survey view (T) to set min,max
     * for this survey elements
     *
     * @param min
     * @param max
     */
    public void setMinMax(int min, long max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Invoked from view.
     *
     * @param otherResponse
     */
    public void setOtherResponse(String otherResponse) {
        this.otherResponse = otherResponse;
    }

    /**
     * Invoke to parse saved response in survey activity class and set on View
     * Must be called at least once at first, after that change on views are made
     * by view itself.
     */
    public void viewRendered() {
        String response = getSurveyResponse();

        // Cleared before parsing so a controller shown again after navigating away accepts input.
        onNaviation = false;
        parseResponses(response);
        Log.d(ABASE_INPUT_CONTROLLER_DEBUG, "View rendered");

    }

    /**
     * Get possible answers of the element.
     *
     * @return
     */
    @Nullable
    public List<SurveyElementAnswer> getAnswers() {
        if (element == null) {
            return null;
        }
        // Returns a copy, so callers can reorder or trim it without changing the element's own
        // list.
        return new ArrayList(element.getSurveyElementAnswerList());
    }

    /**
     * This function will be used by detail view to set element
     * answers details
     *
     * @param element
     */
    public void viewReady(SurveyElement element) {
        this.element = element;
        surveyElementAnswer = new ArrayList<>(element.getSurveyElementAnswerList());
        // The limits come from the first answer only. With no answers, min and max keep their
        // current values.
        if (surveyElementAnswer != null && !surveyElementAnswer.isEmpty()) {
            this.max = surveyElementAnswer.get(0).getMaxChars();
            this.min = surveyElementAnswer.get(0).getMinChars();
        }
        // The title needs both the element and the view. It is attempted from both viewReady and
        // registerView, so either call order works.
        setSurveyTitle();
    }

    /**
     * This function will be used to register a view.
     *
     * @param view
     */
    public void registerView(T view) {
        this.view = new WeakReference(view);
        setSurveyTitle();
    }

    /**
     * Set survey title, null conditions are checked before setting
     */
    private void setSurveyTitle() {
        if (view == null || view.get() == null || element == null || element.getDescription() == null) {
            return;
        }
        view.get().setSurveyTitle(element.getDescription());
    }

    /**
     * Invoke by subController, should be invoke when subController responsible
     * image/text is change and saving is required.
     */
    public void shouldSaveResponse() {
        String textResponse = getUserResponses();
        Log.d(ABASE_INPUT_CONTROLLER_DEBUG, " Answer response: " + textResponse);
        setSurveyResponse(textResponse);
    }

    public void onResume() {
        onNaviation = false;
    }

    public void onPause() {

    }

    public void onDestroy() {
        // If the view was already collected, the empty reference is kept. Every reader treats that
        // the same as no view.
        if (view != null && view.get() != null) {
            view.clear();
            view = null;
        }
    }

    public abstract void viewInit();

    /**
     * This function should be invoked from the view when item is selected or unselected
     * from view.
     *
     * @param id
     */
    public abstract void onItemSelect(int id);

    /**
     * this functions will return the view to healthify that go back is verified from subController
     *
     * @return true is controller allows to go back. false otherwise
     */
    public abstract boolean onGoBackRequest();

    /**
     * this functions will return the view to healthify that go next is verified from subController
     *
     * @return true is controller allows to go next. false otherwise
     */
    public boolean onGoNext() {
        return goNextRequest();
    }


    /**
     * set string as response
     *
     * @param response respone value
     */
    public void setSurveyResponse(String response) {
        if (element == null) {
            return;
        }
        SurveyLandscapeActivity activity = getSurveyLandscapeActivity();
        if (activity != null) {
            // Without a current SurveyLandscapeActivity this response is not stored anywhere.
            activity.setResponseForId(element.getSurveyElementId(), response);
        }
    }

    /**
     * get string as response from saved response map in SurveyActivity
     *
     * @return Respone string
     */
    public String getSurveyResponse() {
        if (element == null) {
            return "";
        }
        String response = "";
        SurveyLandscapeActivity activity = getSurveyLandscapeActivity();
        if (activity != null) {
            response = activity.getResponseForId(element.getSurveyElementId());
        }
        Log.d(ABASE_INPUT_CONTROLLER_DEBUG + element.getDescription(), "Got save answer: " + response);
        Log.d(ABASE_INPUT_CONTROLLER_DEBUG, "Mandatory: " + element.getMandatory());
        return response;
    }

    /**
     * this function will make next button available or unavailable depending on enable parameter flag
     *
     * @param enable true to enable the button false otherwise
     */
    protected void setNextButtonState(boolean enable) {
        SurveyLandscapeActivity activity = getSurveyLandscapeActivity();
        if (activity != null) {
            activity.setNextButtonState(enable);
        }
    }

    /**
     * this function will make pre button available or unavailable depending on enable parameter flag
     *
     * @param enable true to enable the button false otherwise
     */
    protected void setPreviousButtonEnable(boolean enable) {
        SurveyLandscapeActivity activity = getSurveyLandscapeActivity();
        if (activity != null) {
            activity.setPreviousButtonEnable(enable);
        }
    }

    /**
     * this function will make previous button available or unavailable depending on enable parameter flag
     *
     * @param enable
     */
    protected void setPreviousButtonState(boolean enable) {
        SurveyLandscapeActivity activity = getSurveyLandscapeActivity();
        if (activity != null) {
            activity.setPreviousButtonState(enable, false);
        }
    }

    protected abstract String getUserResponses();

    protected abstract void parseResponses(String response);

    /**
     * Called by onGoNext; the subController decides whether going next is allowed.
     *
     * @return true if controller allows to go next. false otherwise
     */
    protected abstract boolean goNextRequest();

    protected void updateNextButtonStateWithResponse(String response) {
        setNextButtonState(canGoNextIfRequire(response));
    }

    /**
     * A non-empty response must pass the element's validator. An empty one is accepted only if the
     * element is not mandatory and has no basic or complex skip logic deciding the next step.
     */
    protected boolean canGoNextIfRequire(String response) {
        if (!TextUtils.isEmpty(response)) {
            BaseValidator validator = ValidationUtil.getValidation(element);
            BaseValidator.InputErrorCode errorCode = validator.validate(response);
            return errorCode == BaseValidator.InputErrorCode.PASS;
        } else {
            //Check if there is any BSL...
            if (BasicSkipLogicUtil.hasBasicSkipLogicForElement(element) == BasicSkipLogicUtil.HasBSLStatus.YES
            // Complex Skip Logic
                    || ComplexSkipLogicUtil.hasCSLOnNext(element)) {
                //If element has basic skip logic then the Next button is disabled
                //this is the differentiation between button state based on the fact that many elements don't have default values,
                //but the BSL condition is stated, e.g. numeric values less than 18 would go to some element,
                //more than 18 would go to another element we don't want the Next button to be enabled prior to
                //the user has selected a bsl value
                return false;
            }
            //Base on element.getMandatory()
            return !element.getMandatory();
        }
    }

    /**
     * Check if the answers of a choice type element lead to different next elements.
     *
     * @param element
     * @return true if at least two answers have different next element ids
     */
    protected boolean hasBasicSkipLogic(SurveyElement element) {
        // Only these subtypes are examined. Any other subtype returns false even if its answers
        // point to different elements.
        switch (element.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_YESNO:
            case ElementConstants.ELEMENTSUBTYPE_TRUEFALSE:
            case ElementConstants.ELEMENTSUBTYPE_SLIDER:
            case ElementConstants.ELEMENTSUBTYPE_MULTICHOICE:
            case ElementConstants.ELEMENTSUBTYPE_GENDER:
            case ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE:
            case ElementConstants.ELEMENTSUBTYPE_LIST_PICKER:
            case ElementConstants.ELEMENTSUBTYPE_NOTICE:
            case ElementConstants.ELEMENTSUBTYPE_SWIPETOREVEAL:
            case ElementConstants.ELEMENTSUBTYPE_STAR_RATING:
            case ElementConstants.ELEMENTSUBTYPE_SATISFACTION:
            case ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE:
                break;
            default:
                return false;
        }
        if (element.getSurveyElementAnswerList() == null || element.getSurveyElementAnswerList().isEmpty()) {
            return false;
        }
        Iterator<SurveyElementAnswer> iterator = new ArrayList<>(element.getSurveyElementAnswerList()).iterator();
        // -1 marks "no answer seen yet". Next ids 4,4,7 give true at the third answer, while 4,4,4
        // or a single answer give false.
        int nextId = -1;
        while (iterator.hasNext()) {
            SurveyElementAnswer answer = iterator.next();
            if (nextId != -1 && nextId != answer.getNextSurveyElementId()) {
                return true;
            }
            nextId = answer.getNextSurveyElementId();
        }
        return false;
    }

    /**
     * Request the survey activity to move to the next question after saving the response.
     */
    protected void requestGoNext() {
        // The response is saved first so the activity has it when it moves on. The flag is set
        // even with no activity, which blocks taps until onResume or viewRendered.
        setSurveyResponse(getUserResponses());
        SurveyLandscapeActivity activity = getSurveyLandscapeActivity();
        onNaviation = true;
        if (activity != null) {
            activity.goNextQuestion();
        }
    }

    /**
     * This function will be used for choice based questions where
     * dir should be checked before showing answerList.
     *
     * @return
     */
    @Nullable
    protected List<SurveyElementAnswer> getRandomizeAnswer() {
        if (element == null) {
            return null;
        }
        List<SurveyElementAnswer> list = new ArrayList<>(element.getSurveyElementAnswerList());
        // && binds before ||, so this reads as (not random and angry-to-happy) or empty. Both
        // cases keep the stored order.
        if (!element.isRandom() && element.getDirection() == ElementConstants.DIRECTION_ANGRY_TO_HAPPY ||
                list.isEmpty()) {
            return list;
        } else if (element.getDirection() == ElementConstants.DIRECTION_HAPPY_TO_ANGRY) {
            // Happy-to-angry is reversed even when random is set, and is never shuffled.
            Collections.reverse(list);
            return list;
        } else {
            boolean isOther = false;
            //OTHER stays last, only the rest is shuffled.
            SurveyElementAnswer otherAnswer = list.get(list.size() - 1);
            // Only the last answer is checked for the other marker. An other answer at any other
            // position is shuffled with the rest.
            if (otherAnswer.getValue().contains("surveyelementsubtype.multichoice.other_answer_key")) {
                isOther = true;
                list.remove(list.size() - 1);
            }
            //Now shuffle.
            Collections.shuffle(list);
            //Now append OTHER...
            if (isOther && otherAnswer != null) {
                list.add(otherAnswer);
            }
            return list;
        }
    }

    /**
     * check if current activity is live
     *
     * @return true if there is current running activity and this is surveyActivity
     */
    private
    @Nullable
    SurveyLandscapeActivity getSurveyLandscapeActivity() {
        if (view != null && view.get() != null) {
            // The cast requires the application object to be QuickTapSurvey; any other application
            // class throws ClassCastException.
            QuickTapSurvey app = (QuickTapSurvey) view.get().getContext().getApplicationContext();
            if (app == null) {
                return null;
            }
            Activity activity = app.getCurrentActivity();
            if (activity != null && activity instanceof SurveyLandscapeActivity) {
                return (SurveyLandscapeActivity) activity;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Check if user selected other type question
     *
     * @param index
     * @return
     */
    protected boolean isOtherInput(int index) {
        // index is 1-based: index 1 refers to the first answer. Values outside 1..size give false
        // instead of throwing.
        if (index < 1 || index > surveyElementAnswer.size()) {
            return false;
        }
        Log.d(ABASE_INPUT_CONTROLLER_DEBUG, surveyElementAnswer.get(index-1).getValue());

        if (surveyElementAnswer.get(index - 1).getValue().
                contains("surveyelementsubtype.multichoice.other_answer_key")) {
            return true;
        }
        return false;
    }
}
