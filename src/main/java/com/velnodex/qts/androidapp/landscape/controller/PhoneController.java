/*
 * Controller for a phone-number question with an optional extension. Input is held as bare digits
 * in textInput and the extension in its own field. getUserResponses formats a 10-digit number as
 * "(123) 456-7890" and appends ",ext" when an extension exists. parseResponses strips that
 * formatting back to digits and splits on the comma. Once the element allows an extension, typing
 * the tenth digit moves input to the extension field.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.BaseTextController;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.PhoneNumberQuestion;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;

public class PhoneController extends BaseTextController {

    private String extension;
    private boolean hasExtension = false;
    private final static int MAX_INPUT_PHONE_NUMBERS_LENGTH = 10;
    private final static int MAX_INPUT_AREA_CODE_LENGTH = 3;
    /**
     * A character class that removes '(', ')', '-', '|' and whitespace.
     */
    private final static String PARSE_RESPONSE_REGEX = "[\\(|\\)|\\-|\\s]";
    private final static int START_INDEX_THREE_DIGIT_PHONE_NUMBER = 3;
    private final static int START_INDEX_FOUR_DIGHT_PHONE_NUMBER  = 6;
    private final static int END_INDEX_THREE_DIGHT_PHONE_NUMBER = 6;

    public void onExtInput(String text){
        extension = text;
    }

    @Override
    public void viewReady(SurveyElement element){
        super.viewReady(element);
        // Read once the view is ready, so onTextInput can tell whether to switch to the extension
        // field.
        hasExtension = SurveyUtility.checkForExtension(element);
    }

    @Override
    public void onTextInput(String input) {
        super.onTextInput(input);
        // Only an input of exactly 10 characters triggers the switch, so pasting longer text does
        // not.
        if(hasExtension && input.length() == MAX_INPUT_PHONE_NUMBERS_LENGTH){
            ((PhoneNumberQuestion)view.get()).switchInput2ExtNumber();
        }
    }

    @Override
    protected void parseResponses(String responses) {
        // Both parts are cleared first, so an empty stored answer leaves no leftover number or
        // extension.
        textInput = "";
        extension = "";
        if(!TextUtils.isEmpty(responses))
            responses = responses.replaceAll(PARSE_RESPONSE_REGEX,"");
        Log.e("PHONE", String.valueOf(responses));
        // For example, "(123) 456-7890,12" becomes "1234567890,12", giving textInput "1234567890"
        // and extension "12".
        if(responses != null && !responses.isEmpty()) {
            int index = responses.indexOf(",");
            if(index == -1) textInput = responses;
            else{
                String[] segments = responses.split(",");
                textInput = segments[0];
                if(segments.length > 1) extension = segments[1];
            }
        }
        if(responses == null || view == null || view.get() == null) return;
        view.get().updateInputText(textInput,extension);
    }

    private String formatPhoneNumber(String input){
        if(TextUtils.isEmpty(input)) return "";
        // Input shorter than 10 characters is returned as is. Longer input keeps everything from
        // index 6 on in the last group.
        if(input.length() < MAX_INPUT_PHONE_NUMBERS_LENGTH) return input;
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(input.substring(0,START_INDEX_THREE_DIGIT_PHONE_NUMBER));
        builder.append(") ");
        builder.append(input.substring(START_INDEX_THREE_DIGIT_PHONE_NUMBER,START_INDEX_FOUR_DIGHT_PHONE_NUMBER));
        builder.append("-");
        builder.append(input.substring(START_INDEX_FOUR_DIGHT_PHONE_NUMBER));
        return builder.toString();
    }

    @Override
    protected String getUserResponses() {
        // An empty extension gives just the formatted number; otherwise it is "(123) 456-7890,12".
        return TextUtils.isEmpty(extension) ? formatPhoneNumber(textInput) :
                formatPhoneNumber(textInput) + "," + extension;
    }

    @Override
    protected void updateNextButtonStateWithResponse(String response) {
        BasicSkipLogicUtil.HasBSLStatus hasBSLonNext = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
        boolean hasCSLOnNext = ComplexSkipLogicUtil.hasCSLOnNext(element);
        // This override changes Next only for an empty response: disabled when an answer is
        // required, enabled otherwise. A non-empty response leaves the state unchanged.
        if(TextUtils.isEmpty(response)){
            if ((element.getMandatory() == true)
                    || hasBSLonNext == BasicSkipLogicUtil.HasBSLStatus.YES
                    || hasCSLOnNext) {
                setNextButtonState(false);
            } else {
                setNextButtonState(true);
            }
        }
    }


}
