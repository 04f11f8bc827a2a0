package com.velnodex.qts.androidapp.utils;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

/**
 * Helpers for basic skip logic (BSL), where each answer of an element names the element that
 * follows it.
 */
public class BasicSkipLogicUtil {

    private static final String TAG = "BasicSkipLogicUtil";

    /**
     * NONE means no jump is drawn. YES means the answers lead to different next elements. SAME
     * means all checked answers share one next element that is not the direct successor.
     */
    public enum HasBSLStatus {
        NONE,
        YES,
        SAME
    }

    /**
     *  Returns whether this element has basic skip logic.
     * @param surveyElement element to which BSL possibility is checked
     * @return the status if BSL exist
     */
    public static HasBSLStatus hasBasicSkipLogicForElement(SurveyElement surveyElement) {

        // The answers are copied into an array. An element with no answers gives NONE.
        SurveyElementAnswer[] surveyElementAnswers = surveyElement.getSurveyElementAnswerList()
                .toArray(new SurveyElementAnswer[surveyElement.getSurveyElementAnswerList().size()]);

        if (surveyElementAnswers.length == 0) {
            return HasBSLStatus.NONE;
        }

        HasBSLStatus hasBSLStatus = HasBSLStatus.NONE;
        int nextElementPosition = -1;

        if (surveyElementAnswers.length > 1) {

            int startIndex = 0;

            // For sub type 41 the first answer is left out of the comparison.
            if (surveyElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_NOTICE) {
                startIndex = 1;
            }

            // the first answer initiates the default to next element info
            boolean loadDefaultWithFirstAnswerFlag = true;

            for (int i = startIndex; i < surveyElementAnswers.length; i++) {

                SurveyElementAnswer surveyElementAnswer = surveyElementAnswers[i];

                // no end screen and no next element for this answer
                if (surveyElement.getSurvey().getSurveyEndScreen() == null &&
                        surveyElementAnswer.getNextSurveyElement() == null) {
                    // With no end screen, one checked answer without a next element makes the
                    // result NONE, whatever other answers say.
                    hasBSLStatus = HasBSLStatus.NONE;
                    break;
                }

                if (loadDefaultWithFirstAnswerFlag) {
                    loadDefaultWithFirstAnswerFlag = false;
                    // The first checked answer sets the reference that every later answer is
                    // compared with.
                    nextElementPosition = surveyElementAnswer.getNextSurveyElementId();
                    continue;
                }

                // we have different next elements, BSL exist
                if (surveyElementAnswer.getNextSurveyElementId() != nextElementPosition) {
                    hasBSLStatus = HasBSLStatus.YES;
                    break;
                }

            }

        } else {
            // With exactly one answer, its next id is the reference. Sub type 41 is not skipped
            // here.
            nextElementPosition = surveyElementAnswers[0].getNextSurveyElementId();
        }

        // A jump of more than one position counts as SAME. For example, position 3 pointing to 6
        // gives 6 - 3 = 3 > 1.
        if (hasBSLStatus == HasBSLStatus.NONE &&
                (nextElementPosition - surveyElement.getPosition()) > 1) {
            hasBSLStatus = HasBSLStatus.SAME;
        }

        // the element before an end screen should also have a BSL line
        if (hasBSLStatus == HasBSLStatus.NONE && nextElementPosition == 0) {

            // A next position of 0 stands for the end screen, taken here as element count + 1.
            // With 10 elements, position 10 gives 11 - 10 = 1 (no line), and position 8 gives 3
            // (SAME).
            int elementCount = surveyElement.getSurvey().getSurveyElementList().size();

            if ((elementCount + 1 - surveyElement.getPosition()) > 1) {
                hasBSLStatus = HasBSLStatus.SAME;
            }
        }

        return hasBSLStatus;
    }

    /**
     * Returns what element position, to which the client needs to navigate from this survey element.
     * @param surveyElement from which the jump is done
     * @return the position of the element to which the jump is done
     */
    public static int getNextElementPosition(SurveyElement surveyElement) {

        // Returns the next id shared by all answers, or -1 as soon as one differs. Sub type 41 is
        // not skipped. An empty answer list fails at index 0.
        SurveyElementAnswer[] surveyElementAnswers = surveyElement.getSurveyElementAnswerList()
                .toArray(new SurveyElementAnswer[surveyElement.getSurveyElementAnswerList().size()]);

        int nextElementPosition = surveyElementAnswers[0].getNextSurveyElementId();

        if (surveyElementAnswers.length > 1) {
            for (SurveyElementAnswer surveyElementAnswer : surveyElementAnswers) {
                // we have different next elements, no BSL possible
                if (surveyElementAnswer.getNextSurveyElementId() != nextElementPosition) {
                    nextElementPosition = -1;
                    break;
                }
            }
        }

        return nextElementPosition;
    }

    /**
     * Based on the given responseValue, returns the new element position  to which the survey
     * will jump.
     * @return position of the element to which the survey jumps
     */
    public static int getNextElementPositionWithResponseValue(SurveyElement surveyElement, String responseValue, HasBSLStatus hasBSLStatus) {

        SurveyElementAnswer[] surveyElementAnswers = surveyElement.getSurveyElementAnswerList()
                .toArray(new SurveyElementAnswer[surveyElement.getSurveyElementAnswerList().size()]);

        // For SAME all checked answers share one target, so the response is ignored. The first
        // answer is used, or the second for sub type 41 when it has more than one answer.
        if (hasBSLStatus == HasBSLStatus.SAME && surveyElementAnswers.length != 0) {

            int startIndex = 0;

            if (surveyElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_NOTICE && surveyElementAnswers.length > 1) {
                startIndex = 1;
            }

            return surveyElementAnswers[startIndex].getNextSurveyElementId();
        }

        // A null or empty response gives -1.
        if (TextUtils.isEmpty(responseValue)) {
            return -1;
        }

        // The other-option key is matched by answer value. Any other response is parsed as an
        // answer id, and a non-numeric one leaves 0.
        boolean isOtherOption = responseValue.contains(
                "surveyelementsubtype.multichoice.other_answer_key");

        int responseAnswerId = 0;

        if (!isOtherOption) {
            try {
                responseAnswerId = Integer.parseInt(responseValue);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Failed to parse response value", e);
            }
        }

        // the next element position to which the survey jumps
        int nextElementPosition = -1;

        // The loop never breaks, so when several answers match, the last one decides.
        for (SurveyElementAnswer surveyElementAnswer : surveyElementAnswers) {

            // answers of this type are matched by their value
            if (surveyElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_SATISFACTION) {

                // For sub type 86 the response is compared with each answer's value read as an
                // int, not with its id. A non-numeric value throws NumberFormatException.
                if (Integer.parseInt(surveyElementAnswer.getValue()) == responseAnswerId) {
                    nextElementPosition = surveyElementAnswer.getNextSurveyElementId();
                }

                continue;
            }

            if (isOtherOption &&
                    surveyElementAnswer.getValue().equals(
                            "surveyelementsubtype.multichoice.other_answer_key")) {
                nextElementPosition = surveyElementAnswer.getNextSurveyElementId();

            } else if (surveyElementAnswer.getSurveyElementAnswerId() == responseAnswerId) {
                nextElementPosition = surveyElementAnswer.getNextSurveyElementId();
            }
        }

        return nextElementPosition;
    }

}
