package com.velnodex.qts.androidapp.landscape.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.Responses;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;

import io.reactivex.Observable;
import io.reactivex.annotations.Nullable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/*
* This class is responsible for surveying logic operation:
* 1. Provide the index of the next element to display
* 2. Save survey responses
* 3. Provide survey special action: exit, back to begin, restart
* 4. Configure timeout strategy
* 5. Fire message for timeout
* 6. Reset survey
* */
public class SurveyLogic {


    private static final String TAG = "[SURVEY LOGIC]";
    /**
     * The action codes are negative so they cannot collide with 1-based positions. Callers test
     * for values below 1.
     */
    public static final int ACTION_EXIT_SURVEY = -5;
    public static final int ACTION_BACK_TO_BEGIN_SURVEY = -6;
    private static final String CSL_EXPRESSION_DELIMITER = ";";

    private final SurveyLandscapeActivity surveyLandscapeActivity;
    private final Survey currentSurvey;
    private final List<SurveyElement> elements;
    private final Responses responses;
    /**
     * max and min are written only by isBetweenMinMaxArrayType, and hold the limits from the most
     * recent check.
     */
    private long max;
    private int min;

    private Disposable timeoutHandler;


    private int currentIndex;
    private boolean isCompleted = false;


    private final PublishSubject<Integer> timeoutNotification = PublishSubject.create();
    private int timeoutCounter = 0;

    private static final int GRACE_TIMEOUT_PERIOD_IN_SECONDS = 20;  //in seconds
    private int timeout = 0; //timeout period

    private SharedPreferences userInputPref;
    private static final String USER_INPUT_PREFERENCE = "userInputPref";
    private static final String USER_INPUT_ENTERED = "userInputEntered";

    public enum RequestExitCode {EXIT, RESTART, JUST_EXIT}

    public SurveyLogic(SurveyLandscapeActivity surveyLandscapeActivity,
                       Survey currentSurvey,
                       List<SurveyElement> elements,
                       Responses responses) {
        this.surveyLandscapeActivity = surveyLandscapeActivity;
        this.currentSurvey = currentSurvey;
        this.elements = elements;
        this.responses = responses;
        configureTimeOut();
        this.currentIndex = 0;

        // The seen list starts with position 1, so getSeenElementAtIndex(0) is the first element.
        responses.addSeenElementPos(1);

        for (SurveyElement e : elements) {
           e.getSubType();
        }

        userInputPref = QuickTapSurvey.getAppContext().getSharedPreferences(USER_INPUT_PREFERENCE, Context.MODE_PRIVATE);
    }

    public void onDestroy() {
        if (timeoutHandler != null && !timeoutHandler.isDisposed()) {
            timeoutHandler.dispose();
            timeoutHandler = null;
        }
        // Clearing the flag means the next survey does not count time until new input is seen.
        cleanUserInputPreference();
    }

    /**
     * Request to exit survey
     *
     * @return request exit code , user can retry restart , exit or just exit , and so on
     */
    public RequestExitCode requestToExitSurvey() {
        // The completion flag is consumed here, so a second request is answered as if the survey
        // were not completed. Non-onetime surveys always get RESTART.
        if (isCompleted) {
            isCompleted = false;
            return currentSurvey.getOnetime() ? RequestExitCode.JUST_EXIT : RequestExitCode.RESTART;
        }
        return currentSurvey.getOnetime() ? RequestExitCode.EXIT : RequestExitCode.RESTART;
    }



    //===========Part for on screen turned on

    /**
     * Reset the timeout counter when user is present
     */
    public void onUserPresent() {
        // Restarts both thresholds from zero.
        timeoutCounter = 0;
    }
    //===========End of Part for on screen turned on


    //===========Part for survey timeout



    /**
     * Expose timeout notification stream, to the upper level class
     *
     * @return Observable<Integer> timeout message status, 1 notify around grace time-out period, 2 notify final timeout
     */
    public Observable<Integer> getTimeoutNotification() {
        return timeoutNotification;
    }

    //===========End of part for survey timeout

    public void requestSaveSurvey() {
        if (responses != null) {
            responses.saveResponsesToDB(isCompleted ? SurveyResponse.SurveyCompletionStatus.COMPLETE
                    : SurveyResponse.SurveyCompletionStatus.INCOMPLETE);
            // Saving clears the completion flag, so a requestToExitSurvey call after a save treats
            // the survey as not completed.
            isCompleted = false;
        }
    }

    public void requestResetSurvey() {
        try {
            if (responses != null) {
                responses.reset();
            }
            currentIndex = 0;
            if (responses != null) {
                responses.addSeenElementPos(1);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error occurs: " + e.getMessage(), e);
        }
    }

    /**
     * Go back to previous element
     *
     * @return previous element index
     */
    public int getPreviousSurveyIndexAndGo() {
        if (currentIndex == 0) {
            return -1;
        } else {
            // The current seen entry is dropped before stepping back, and the position recorded
            // one step earlier is returned. At index 0 nothing is removed.
            responses.removeSeenElementPos(currentIndex);
            currentIndex--;
            return responses.getSeenElementAtIndex(currentIndex);
        }
    }

    /**
     * Returns the index of the element to be displayed on the screen. It takes in to account questions that are
     * skipped over due to the skip logic. It requires the user to have answered mandatory questions.  For example,
     * if there are 4 questions in the survey, indicies 1,2,3,4.  If the user answers question 1 with the value
     * which indicates to skip to question 4  then this method will return 4.
     *
     * @return return the element index
     */
    public int getNextSurveyElementIndexAndGo() {
        int nexSurveyIndex = getNexSurveyIndex();
        // Results below 1, including ACTION_EXIT_SURVEY and ACTION_BACK_TO_BEGIN_SURVEY, leave
        // currentIndex and the seen list unchanged, so the current element stays on screen.
        if (nexSurveyIndex < 1) //something wrong , -1 for no value selected , -2 for all element has shown
            return nexSurveyIndex;
        else {
            // currentIndex is incremented together with recording the position. This matches the
            // constructor, which records position 1 for index 0.
            currentIndex++;
            responses.addSeenElementPos(nexSurveyIndex);
            return nexSurveyIndex;
        }
    }

    public Long getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }


    // configure the survey timeout
    private void configureTimeOut() {
        // A timeout below 1 disables the ticker: timeoutHandler stays null and nothing is ever
        // emitted.
        if (currentSurvey.getTimeout() < 1)
            return;

        this.timeoutCounter = 0;
        // The final threshold is the survey timeout plus a 20 second grace period. With a timeout
        // of 60, notification 1 fires at tick 60 and notification 2 at tick 80. The counter then
        // resets, so the cycle repeats (1 at 140, 2 at 160) until the subscriber stops it or
        // onUserPresent resets it.
        this.timeout = currentSurvey.getTimeout() + GRACE_TIMEOUT_PERIOD_IN_SECONDS;
        // Observable.interval emits on RxJava's computation scheduler, so this callback and every
        // timeoutNotification emission run off the main thread unless the subscriber switches
        // threads.
        this.timeoutHandler = Observable.interval(1, TimeUnit.SECONDS)
                .subscribe((l) -> {
                    // When a start screen view exists, ticks are not counted while it is visible,
                    // or while currentIndex equals the element count and a start or end screen is
                    // set.
                    if (hasSurveyStartScreen()) {
                        if (surveyLandscapeActivity.getStartScreenView().getVisibility() == View.VISIBLE) {
                            return;
                        } else if (currentSurvey != null && currentSurvey.getSurveyStartScreen() != null &&
                                currentSurvey.getSurveyElementList().size() == currentIndex) {
                            return;
                        } else if (currentSurvey != null && currentSurvey.getSurveyEndScreen() != null &&
                                (currentSurvey.getSurveyElementList().size() == currentIndex)) {
                            return;
                        }
                    } else {
                        //check for user input, only count the timeout when user entered any inputs
                        if (currentIndex == 0 && elements != null && elements.size() > 0 && responses != null) {
                            String response = responses.getResponse(elements.get(currentIndex).getSurveyElementId());
                            if (response != null && response.trim().length() > 0) {
                                //user entered a response
                                saveUserInputStatus();
                            }
                        } else if (currentIndex > 0) {
                            saveUserInputStatus();
                        }

                        if (currentSurvey != null && currentSurvey.getSurveyEndScreen() != null &&
                                (currentSurvey.getSurveyElementList().size() == currentIndex)) {
                            return;
                        }
                        //if no user input, don't count timeout
                        if (userInputPref != null && userInputPref.getBoolean(USER_INPUT_ENTERED, false) == false) {
                            return;
                        }
                    }


                    timeoutCounter = timeoutCounter + 1;

                    //count one unit per second
                    if (timeoutCounter == (timeout - GRACE_TIMEOUT_PERIOD_IN_SECONDS)) {
                        timeoutNotification.onNext(1);
                    }

                    if (timeoutCounter >= timeout) {
                        timeoutCounter = 0;
                        timeoutNotification.onNext(2); //don't stop, let the subscriber tell when to stop
                    }
                });
    }

    private void saveUserInputStatus() {
        initializeUserInputPreferenceIfNull();
        SharedPreferences.Editor editor = userInputPref.edit();
        editor.putBoolean(USER_INPUT_ENTERED, true);
        editor.apply();
    }

    private void initializeUserInputPreferenceIfNull() {
        if (userInputPref == null) {
            userInputPref = QuickTapSurvey.getAppContext().getSharedPreferences(USER_INPUT_PREFERENCE, Context.MODE_PRIVATE);
        }
    }

    /**
     * This clears the whole preference file, not only the input flag.
     */
    public void cleanUserInputPreference() {
        initializeUserInputPreferenceIfNull();
        userInputPref.edit().clear().apply();
    }

    private boolean hasSurveyStartScreen() {
        return surveyLandscapeActivity != null && surveyLandscapeActivity.getStartScreenView() != null;
    }

//===========End of Part for survey timeout

//============Part for calculation of next index
    //mainly for checking CLS and so on

    private boolean isSurveyEnd(SurveyElement surveyElement) {
        // A null element or a null answer list counts as the end of the survey.
        if(surveyElement == null || surveyElement.getSurveyElementAnswerList() == null)
            return true;
        List<SurveyElementAnswer> offlineAnswerList = new ArrayList<>(surveyElement.getSurveyElementAnswerList());
        boolean result = true;
        if(offlineAnswerList.isEmpty())
            result = true;
        else {
            // The survey ends here only if every answer's next element id is 0.
            for (SurveyElementAnswer answer : offlineAnswerList) {
                if (answer.getNextSurveyElementId() != 0) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Retrieves the last survey element if it is a multi-element linkert question
     *
     * @return last element if linkert , else element itself.
     */
    @Nullable
    private SurveyElement getLastElementIfLinkert(SurveyElement surveyElement) {
        if(surveyElement == null || surveyElement.getSurveyElementAnswerList() == null)
            return null;
        SurveyElement result = surveyElement;
        // Only the first answer's link is followed, and only while it leads to a subtype 88
        // element.
        if(surveyElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE) {
            while (true) {
                List<SurveyElementAnswer> offlineAnswerList = new ArrayList<>(result.getSurveyElementAnswerList());
                if (offlineAnswerList.isEmpty())
                    break;
                SurveyElement nextSurveyElement = offlineAnswerList.get(0).getNextSurveyElement();
                if(nextSurveyElement!= null && nextSurveyElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM) {
                    result = nextSurveyElement;
                } else {
                    break;
                }
            }
        }
        return result;
    }


    /**
     * check for minimum of maximum allowed characters allows if type is array type
     *
     * @param surveyElem
     * @return true , if the array type length between min and max
     */
    private boolean isBetweenMinMaxArrayType(SurveyElement surveyElem, String elementResponse) {
        if(surveyElem == null)
            return true;
        List<SurveyElementAnswer> offlineAnswerList = new ArrayList<>(surveyElem.getSurveyElementAnswerList());
        boolean result = false;
        if (offlineAnswerList == null || offlineAnswerList.isEmpty()) //no answers , no need to check the min and the max
            result = true;
        else if ((elementResponse == null || elementResponse.isEmpty()) && !surveyElem.getMandatory())
            result = true;
        else {
            // populate the minimum and maximum numbers here
            max = offlineAnswerList.get(0).getMaxChars();
            min = offlineAnswerList.get(0).getMinChars();
            // A min of 0 always passes. With max 0 and a non-empty response, at least min
            // selections are required.
            if (min == 0) {
                result = true;
            } else if (min > 0 && elementResponse != null && !elementResponse.isEmpty() && max == 0) {
                result = elementResponse.split(",").length >= min;
            } else {
                String[] selection = null;
                if (elementResponse != null)
                    selection = elementResponse.split(",");
                if (selection != null && selection.length != 0) {
                    if (max == 0) {
                        result = selection.length >= min;
                    } else {
                        // Example: with min 2 and max 3, "1,4" passes with 2 selections, while
                        // "1,2,3,4" fails with 4.
                        result = (selection.length >= min && selection.length <= max);
                    }
                }
            }
        }
        return result;
    }

    private boolean isBetweenMinMax(SurveyElement surveyElement, String elementResponse) {
        if(surveyElement == null)
            return true;
        int surveyElementSubtype = surveyElement.getSubType();
        // Only subtypes 10 and 12 have a selection count check; all others pass.
        if (surveyElementSubtype == ElementConstants.ELEMENTSUBTYPE_MULTISELECT ||
                surveyElementSubtype == ElementConstants.ELEMENTSUBTYPE_MULTISELECTIMAGE) {
            return isBetweenMinMaxArrayType(surveyElement, elementResponse);
        }
        return true;
    }



    /**
     * Calculate the index of the next element to display. If the response for the current element triggers
     * Skip Logic, the new index is determined from this place. This method packages the responses map and sends
     * it off to the CSL methods to process
     *
     * @return return next element index
     */
    private int getNexSurveyIndex() {
        int currentSurveyIndex = responses.getSeenElementAtIndex(currentIndex);
        if (currentSurveyIndex == -1 && (currentIndex == this.elements.size() - 1)) { //this means the currency survey is CONCLUDED
            return -2;
        }

        // Element positions are 1-based, so position p is elements.get(p - 1).
        SurveyElement surveyElement = this.elements.get(currentSurveyIndex - 1);

        // The reset happens before the action code is returned, so the responses are already
        // cleared when the caller acts on it.
        if(surveyElement != null && surveyElement.getType() == 1000) {
            requestResetSurvey();
            return !currentSurvey.getOnetime() ? ACTION_BACK_TO_BEGIN_SURVEY : ACTION_EXIT_SURVEY;
        }

        // From here on, the end check, the range check and the skip logic use the last element of
        // a subtype 87 chain. The response, however, is still read from the original element's id.
        surveyElement = getLastElementIfLinkert(surveyElement);
        if(isSurveyEnd(surveyElement)) {
            isCompleted = true;
            // When the last element is type 1000, the survey is saved as complete and its position
            // (elements.size()) is returned, so it gets displayed.
            if (this.elements.get(this.elements.size() - 1).getType() == 1000) {
                requestSaveSurvey();
                return this.elements.size();
            } else {
                if(surveyElement != null && surveyElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_END_SCREEN){
                    requestSaveSurvey();
                }
                // Saving must come before the reset, because the reset clears the responses being
                // saved.
                requestResetSurvey();
                return !currentSurvey.getOnetime() ? ACTION_BACK_TO_BEGIN_SURVEY : ACTION_EXIT_SURVEY;
            }
        }

        int surveyElementId = this.elements.get(currentSurveyIndex - 1).getSurveyElementId();
        String elementResponse = responses.getResponse(surveyElementId);

        // A count outside the min/max range returns ACTION_BACK_TO_BEGIN_SURVEY without resetting
        // anything. Callers see it as a value below 1.
        if(!isBetweenMinMax(surveyElement, elementResponse)) {
            return ACTION_BACK_TO_BEGIN_SURVEY;
        }

        BasicSkipLogicUtil.HasBSLStatus bslStatus = BasicSkipLogicUtil.hasBasicSkipLogicForElement(surveyElement);
        // A response is required when the element has basic skip logic or is mandatory. -1 signals
        // that nothing was selected.
        boolean mustSelectResponse = bslStatus == BasicSkipLogicUtil.HasBSLStatus.YES || surveyElement.getMandatory();

        if (mustSelectResponse
                && (elementResponse == null || elementResponse.isEmpty())) //no selected value
            return -1;


        //first check for skip to questions (basic skiplogic)
        int result;
        List<SurveyElementAnswer> offlineAnswerList = new ArrayList<>(surveyElement.getSurveyElementAnswerList());

        if (bslStatus == BasicSkipLogicUtil.HasBSLStatus.YES) {
            try {

                if (elementResponse.contains("surveyelementsubtype.multichoice.other_answer_key")) {
                    result = offlineAnswerList.get(offlineAnswerList.size() - 1).getNextSurveyElementId();
                } else {
                    // For subtype 86 the response text is matched case-insensitively against the
                    // answer values. With no match the result is -1.
                    if(surveyElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_SATISFACTION) {
                        result = -1;
                        for (SurveyElementAnswer surveyElementAnswer : offlineAnswerList) {
                            if(surveyElementAnswer.getValue().equalsIgnoreCase(elementResponse)) {
                                result = surveyElementAnswer.getNextSurveyElementId();
                                break;
                            }
                        }
                    }
                    else {
                        // The response is a 1-based answer number: "3" reads the answer at list
                        // index 2.
                        result = offlineAnswerList.get(Integer.valueOf(elementResponse) - 1).getNextSurveyElementId();
                    }
                }
                // A target of 0 means the survey ends. If the last element is type 1000, the
                // survey is saved as complete and that last position is returned. Otherwise result
                // stays 0, and the CSL loop below turns it into -1.
                if (result == 0) {
                    currentSurveyIndex = this.elements.size();
                    if (this.elements.get(currentSurveyIndex - 1).getType() == 1000) {
                        isCompleted = true;
                        requestSaveSurvey();
                        return currentSurveyIndex;
                    }
                }
            } catch (Exception e) {
                result = offlineAnswerList.get(0).getNextSurveyElementId();
            }
        } else {
            if(surveyElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_NOTICE && offlineAnswerList.size() > 1) {
                // With at least two answers, the second answer's target is used.
                result = offlineAnswerList.get(1).getNextSurveyElementId();
            }
            else {
                result = offlineAnswerList.get(0).getNextSurveyElementId();
            }
        }

        if (result == -1)
            return -1;
        // A target of position 1 is returned directly, without evaluating the CSL of element 1.
        if (result == 1) {
            return result;
        }

        // follow the CSL of the target elements until the next element is stable
        int nextElementIndex;
        // Each pass replaces the target with the one its CSL yields. The loop ends only when an
        // element's CSL gives back its own position, or when a result of 0 or less aborts it.
        while (true) {
            nextElementIndex = this.checkCSLforNextQuestion(result);
            if (nextElementIndex <= 0) {        //-1 && 0 , means give up
                return -1;
            }

            if (nextElementIndex == result) //CSL has been verified
                break;
            result = nextElementIndex;
        }
        return result;
    }



    /**
     * Checks if the next question index has a CSL (in the from of IF-SIMPLE) and then tries to get
     * the real index of the next element based on the responses.
     *
     * @param surveyElementIndex current index
     * @return return the index targeting question
     */
    private int checkCSLforNextQuestion(int surveyElementIndex) {
        if (surveyElementIndex <= 0) {
            return surveyElementIndex;
        } else {
            SurveyElement surveyElement = elements.get(surveyElementIndex - 1);
            surveyElement = getLastElementIfLinkert(surveyElement);
            //check if we have a CSL, simple with IF
            if (hasCSL(surveyElement)) {
                int indexFromExpression;
                indexFromExpression = parseCSL(surveyElement);
                // An unparseable CSL keeps the incoming target rather than failing the navigation.
                if (indexFromExpression == -1)
                    return surveyElementIndex;
                return indexFromExpression;
            } else {
                return surveyElementIndex;
            }
        }

    }

    /**
     * Checks whether the given question has a CSL expression
     *
     * @param surveyElem the question to check
     * @return return true if the question has a non-empty CSL expression
     */

    private boolean hasCSL(SurveyElement surveyElem) {
        if (surveyElem == null)
            return false;
        String expression = surveyElem.getExpression();

        return expression != null && !expression.isEmpty();
    }

    /**
     * Checks if the question has basic skip logic. That is, one answer choice leads to one question and another
     * answer choice leads to a different question. If all answers lead to the same question, basic skip logic
     * is not used. Also checks that the question is of the types that can use bsl.
     *
     * @param surveyElement the question to check
     * @return return true if the question uses basic skip logic
     */
    private boolean hasBasicSkipLogic(SurveyElement surveyElement) {
        int surSubType = surveyElement.getSubType();
        // Returns true only for the listed subtypes, and only when at least two answers have
        // different targets.
        if ((surSubType == ElementConstants.ELEMENTSUBTYPE_YESNO ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_TRUEFALSE ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_SLIDER ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_MULTICHOICE ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_GENDER ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_LIST_PICKER ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_NOTICE ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_SWIPETOREVEAL ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_STAR_RATING ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_SATISFACTION ||
                surSubType == ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE)) {
            if (surveyElement.getSurveyElementAnswerList() == null || surveyElement.getSurveyElementAnswerList().isEmpty())
                return false;

            int nextSurveyElementId = -1;
            for (SurveyElementAnswer surveyElementAnswer : new ArrayList<>(surveyElement.getSurveyElementAnswerList())) {
                if (nextSurveyElementId != -1 && nextSurveyElementId != surveyElementAnswer.getNextSurveyElementId()) {
                    return true;
                } else {
                    nextSurveyElementId = surveyElementAnswer.getNextSurveyElementId();
                }
            }
            return false;
        }
        return false;
    }

    // *******************************************
    // ***   SIMPLE CSL PARSING
    // *******************************************

    /**
     * parses the simple csl expression to find the targeted index of question to jump to, based on
     * the responses
     *
     * @param surveyElement question to begin analyzing
     * @return return the index of targeted question
     */
    private int parseCSL(SurveyElement surveyElement) {

        String expression = surveyElement.getExpression();
        // Lowercasing makes the keywords and values case-insensitive. For example,
        // "IF(E2==1;E5;E6)" yields the body "e2==1;e5;e6".
        String lowerCaseExpr = expression.toLowerCase().trim();
        String cslBody = getIfBody(lowerCaseExpr);
        if (cslBody == null)
            return -1;
        return parseCSLBody(cslBody);
    }

    /**
     * Parse an expression. Expression can be one of two things:
     * eX where X = 1,2,3
     * or
     * if(...) ...
     * <p>
     * If the former, then the parameter is the next question to evaluate and X
     * can be returned immediately.
     */
    private int parseExpression(String expression) {
        int index;
        if (hasIfStatement(expression)) {
            String ifExpr = getIfBody(expression);
            if (ifExpr == null || ifExpr.isEmpty())
                return -1;
            index = parseCSLBody(ifExpr);
        } else {
            // A branch must be 'e' followed by a position: "e5" gives 5.
            if (expression == null || expression.length() < 2 || expression.charAt(0) != 'e')
                return -1;
            else if (expression.equalsIgnoreCase("end")) {
                index = elements.size();
                if (this.elements.get(index - 1).getType() == 1000) {
                    isCompleted = true;
                    requestSaveSurvey();
                    return index;
                } else
                    return -1;
            }
            String firstSubString = expression.substring(1);

            try {
                index = Integer.valueOf(firstSubString);
            } catch (Exception e) {
                return -1;
            }
        }
        return index;
    }

    /**
     * parses the simple csl expression to find the targeted index
     *
     * @param cslBody the CSL expression as a string
     * @return return the index of the next question to display
     */
    private int parseCSLBody(String cslBody) {
        String[] expressions = breakExpressionBody(cslBody);
        if (expressions == null) {
            return -1;
        }

        String[] conditionExpressions = parseConditionExpression(expressions[0]);

        if (null == conditionExpressions) {
            return -1;
        }

        int conditionBranch = evaluateCondition(conditionExpressions);
        if (conditionBranch == -1) {
            return -1;
        }

        String useExpression = "";
        // A condition value of 1 takes the then branch; 0 takes the else branch.
        if (conditionBranch == 1) {
            useExpression = expressions[1];
        } else { // Must be else
            useExpression = expressions[2];
        }
        return parseExpression(useExpression);
    }

    /**
     * Evaluates the simple CSL condition based on the given responses
     *
     * @param conditionExpressions the boolean condition to evaluate
     * @return return 1 if the condition holds, 0 if it does not, -1 if it cannot be evaluated
     */
    private int evaluateCondition(String[] conditionExpressions) {
        int questionNumber;

        try {
            // A non-numeric question number evaluates to false, so the else branch is taken.
            questionNumber = Integer.valueOf(conditionExpressions[0]);
        } catch (Exception e) {
            return 0;
        }


        String responseForQuestion = getResponseByPos(questionNumber);
        responses.listResponses();

        // An out-of-range question number gives an empty response, which is false. This also
        // guards the elements.get below.
        if (TextUtils.isEmpty(responseForQuestion)) {
            return 0;
        }

        int outPutValue = -1;
        // The referenced question's answer count is what an "other" response is compared against.
        // With 4 answers, "e3==4" matches an "other" response.
        String index = Integer.toString(elements.get(questionNumber - 1).getSurveyElementAnswerList().size());
        // check with answer index
        if (conditionExpressions[1].equalsIgnoreCase("==")) {
            if (responseForQuestion.contains("surveyelementsubtype.multichoice.other_answer_key")) {
                if (index.equalsIgnoreCase(conditionExpressions[2])) {
                    outPutValue = 1;
                } else {
                    outPutValue = 0;
                }
            }
            else {

                outPutValue = responseForQuestion.equalsIgnoreCase(conditionExpressions[2]) ? 1 : 0;
            }
        } else {
            String[] valueArray = responseForQuestion.split(",");
            if (valueArray == null || valueArray.length == 0) {
                return -1;
            }
            for (String val : valueArray) {
                if (val.contains("surveyelementsubtype.multichoice.other_answer_key")) {
                    if (index.equalsIgnoreCase(conditionExpressions[2])) {
                        outPutValue = 1;
                        break;
                    }
                } else {
                    if (val.equalsIgnoreCase(conditionExpressions[2])) {
                        outPutValue = 1;
                        break;
                    }
                }
            }
            if (outPutValue == -1) {
                outPutValue = 0;
            }
        }

        return outPutValue;
    }

    /**
     *
     * @param pos question number in {1, 2, ... elements.size()}
     * @return the response to question[pos]
     */
    private String getResponseByPos(int pos) {
        int questionNumber = pos;
        String response = "";

        if (questionNumber >= 1 && questionNumber <= elements.size()) {
            response = responses.getResponse(elements.get(questionNumber - 1).getSurveyElementId());
        }
        return response;
    }

    /**
     * parses the simple csl expression to break it into an array in the form of : question number , operator , value
     *
     * @param expression the CSL expression to split into tokens
     * @return return the CSL expression operand out elements
     */
    @Nullable
    private String[] parseConditionExpression(String expression) {

        // Example: "e3==2" becomes {"3", "==", "2"}. "==" is searched first.
        if (expression == null || expression.isEmpty() || expression.charAt(0) != 'e')
            return null;
        int sepPos;
        sepPos = expression.indexOf("==");
        if (sepPos == -1)
            sepPos = expression.indexOf("~=");
        if (sepPos == -1)
            return null;
        // Rejects an empty value such as "e3==".
        if (sepPos == 0 || sepPos >= (expression.length() - 2))
            return null;
        String[] comp = new String[3];
        comp[0] = expression.substring(1, sepPos);
        comp[1] = expression.substring(sepPos, sepPos + 2);
        comp[2] = expression.substring(sepPos + 2);

        return comp;
    }

    /**
     * Parses an if body into the 3 non-logical expressions.
     * EX: "e1==1;if(e3==1);e4"
     * will return 3 elements: {"e1==1", "if(e3==1)", "e4"}
     *
     * @param expression the expression to break into an array
     */
    @Nullable
    private String[] breakExpressionBody(String expression) {
        if (expression == null || expression.isEmpty()) {
            return null;
        }
        String[] expressions = new String[3];
        // The condition ends at the first ';', so a condition cannot contain ';'.
        int pos = expression.indexOf(CSL_EXPRESSION_DELIMITER);

        if (pos == -1 || pos == 0) {
            return null;
        }

        expressions[0] = expression.substring(0, pos);
        String subString = expression.substring(pos + 1);
        // Where "if" appears in the rest decides the split. Not found: then and else are split on
        // ';' and any parts beyond two are ignored. Found later: the then branch ends at the first
        // ';'. Found at the start: the then branch is a nested if.
        pos = subString.indexOf("if");
        if (-1 == pos) {
            // This is the only IF (no compound case)
            String[] subExpr = subString.split(CSL_EXPRESSION_DELIMITER);
            if (subExpr == null || subExpr.length < 2) {
                return null;
            }
            expressions[1] = subExpr[0];
            expressions[2] = subExpr[1];
        } else if (pos > 0) { // The else clause is compound
            pos = subString.indexOf(CSL_EXPRESSION_DELIMITER);
            if (pos == -1)
                return null;
            expressions[1] = subString.substring(0, pos);
            expressions[2] = subString.substring(pos + 1);
        } else { // IF clause is compound
            if (!subString.startsWith("if(")) {
                return null;
            }
            pos = 3;
            // This loop searches for a ';' not enclosed in a set of parens.
            // 1. When counter == 0, the search for ';' begins
            // 2. When counter >= 1, it signals we are still in the compound
            int counter = 1;
            // Example: "if(e3==1;e4;e5);e6". The scan starts after "if(" with one open paren and
            // stops just past the matching ')', where a ';' must follow.
            while (counter > 0 && pos < subString.length()) {
                Character c = subString.charAt(pos);
                if (c == '(') {
                    ++counter;
                } else if (c == ')') {
                    --counter;
                }
                ++pos;
            }
            if (pos >= subString.length() || subString.charAt(pos) != ';') {
                return null;
            }
            expressions[1] = subString.substring(0, pos);
            expressions[2] = subString.substring(pos + 1);
        }
        return expressions;
    }

    /**
     * Checks for an IF in the current expression.
     *
     * @return true if there is a valid IF(...) statement
     */
    private boolean hasIfStatement(String expr) {
        if (expr == null || expr.isEmpty())
            return false;
        // The expression must start with "if(" and end with ')'.
        return expr.indexOf("if(") == 0 && expr.charAt(expr.length() - 1) == ')';
    }

    /**
     * Returns the body of the IF statement to evaluate.
     * EX: For an expression of "if(e1==1;e2;e3)", the return will be "e1==1;e2;e3".
     * <p>
     * *NOTE: hasIfStatement() MUST return TRUE in order for this to return something
     * significant.
     *
     * @return the condition(s) or null
     */
    @Nullable
    private String getIfBody(String expr) {
        String body = null;
        if (expr == null || expr.isEmpty())
            return body;
        if (hasIfStatement(expr)) {
            // Strips "if(" and ")"; "if()" gives null.
            body = expr.substring(3, expr.length() - 1);
            if (body == null || body.isEmpty())
                body = null;
        }
        return body;
    }
}
