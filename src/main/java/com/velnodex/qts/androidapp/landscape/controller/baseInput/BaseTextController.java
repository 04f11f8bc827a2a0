/*
 * Runs a free-text question. viewInit chooses a validator from the element subtype, and for
 * numeric subtypes it also sets and shows a min/max range. Each onTextInput call validates the
 * text, updates the next button and then stores the text in textInput. Auto-complete builds on
 * that stored text, merging a suggestion into it by subtype before writing the result to the view.
 * A saved response restores the text without validation, and the response sent back is the raw
 * text.
 */
package com.velnodex.qts.androidapp.landscape.controller.baseInput;

import android.text.TextUtils;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.helper.validator.BaseValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.EmailValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.LengthValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.PhoneValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.RangeValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.WebURLValidator;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.BaseTextQuestion;

import java.util.List;

public class BaseTextController extends ABaseInputController<BaseTextQuestion> {

    /**
     * Holds the last text from onTextInput or parseResponses; auto-complete merges suggestions
     * into this value.
     */
    protected String textInput = "";
    /**
     * Stays null until viewInit runs; validateInput does nothing while it is null.
     */
    protected BaseValidator validator;

    @Override
    public void viewInit() {
        // Numeric subtypes read min and max from the first answer. The range is shown unless both
        // are at most zero: min 0 and max 0 hide it, but the default max, Long.MAX_VALUE, shows
        // it.
        switch (element.getSubType()){
            case ElementConstants.ELEMENTSUBTYPE_INTEGER:
            case ElementConstants.ELEMENTSUBTYPE_FLOAT:
            case ElementConstants.ELEMENTSUBTYPE_CURRENCY:
                validator = new RangeValidator(element.getMandatory());
                getMinMax();
                ((RangeValidator)validator).setMinMax(min, max);
                if(min <= 0 && max <= 0){return;}
                view.get().showRangeInput(min, max);
                break;
            case ElementConstants.ELEMENTSUBTYPE_EMAIL:
            case ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL:
                validator = new EmailValidator(element.getMandatory());
                break;
            case ElementConstants.ELEMENTSUBTYPE_POSTALCODE:
                validator =  new LengthValidator(element.getMandatory());
                ((LengthValidator)validator).setLength(new int[]{7});
                break;
            case ElementConstants.ELEMENTSUBTYPE_TELEPHONE:
                validator = new PhoneValidator(element.getMandatory());
                break;
            case ElementConstants.ELEMENTSUBTYPE_ZIPCODE:
                validator = new LengthValidator(element.getMandatory());
                ((LengthValidator)validator).setLength(new int[]{5, 10});
                break;
            case ElementConstants.ELEMENTSUBTYPE_TEXTFIELD:
            case ElementConstants.ELEMENTSUBTYPE_TEXTAREA:
            case ElementConstants.ELEMENTSUBTYPE_INTERNATIONAL_TELEPHONE:
                // These subtypes load min and max and then fall through, so they get a plain
                // BaseValidator that is not given those limits here.
                getMinMax();
                // falls through to the plain validator
            default:
                validator = new BaseValidator(element.getMandatory());
                break;
            // Placed after default, but a switch matches case labels whatever their order, so
            // website input still gets its own validator.
            case ElementConstants.ELEMENTSUBTYPE_WEBSITE:
                validator = new WebURLValidator(element.getMandatory());
                break;

        }
    }

    // characters that end a word for auto-complete
    private String wordsSeparator = "";
    /**
     * Sets the characters that processAutoComplete treats as ending a word; while empty, no
     * character matches.
     */
    public void setWordsSeparator(String separator){
        wordsSeparator = separator;
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }

    @Override
    public boolean goNextRequest() {
        return false;
    }

    @Override
    public void onItemSelect(int index) {

    }

    private int min = 0;
    private long max = Long.MAX_VALUE;
    /**
     * Keeps the defaults (0 and Long.MAX_VALUE) when the list is null; a non-null list must have
     * at least one entry.
     */
    private void getMinMax(){
        List<SurveyElementAnswer> answers = SurveyUtility.getAnswerList(element);
        if(answers != null){
            min = answers.get(0).getMinChars();
            max = answers.get(0).getMaxChars();
        }
    }

    /**
     * For text fields, the text up to and including the last space is kept and the suggestion
     * added, so "good mor" with "morning" gives "good morning". Text with no space is replaced
     * whole.
     */
    public void onAutoComplete(String answer){
        switch (element.getSubType()){
            case ElementConstants.ELEMENTSUBTYPE_EMAIL:
            case ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL:
                answer = emailAutoComplete(answer);
                break;
            case ElementConstants.ELEMENTSUBTYPE_TEXTFIELD:
                if(!TextUtils.isEmpty(textInput)) {
                    int index = textInput.lastIndexOf(" ");
                    if (index != -1) {
                        answer = textInput.substring(0, index + 1) + answer;
                    }
                }
                break;
            case ElementConstants.ELEMENTSUBTYPE_WEBSITE:
                answer = webURLAutoComplete(answer);
                break;
            default:
                answer = processAutoComplete(answer);
                break;

        }

        view.get().updateInputText(answer, "");
    }

    private String processAutoComplete(String replacingWord){
        if(TextUtils.isEmpty(textInput)){
            return replacingWord;
        }else if(wordsSeparator.indexOf(textInput.charAt(textInput.length() - 1)) > -1)  {
            return textInput + " " + replacingWord;
        }else{
            List<String> words = SurveyUtility.getWords(textInput);
            String lastWord = words.get(words.size() - 1);
            return  textInput.substring(0, textInput.length() - lastWord.length()) + replacingWord;
        }
    }

    private String webURLAutoComplete(String replacingWord)   {
        return textInput + replacingWord;
    }

    private String emailAutoComplete(String replacingWord){
        // With no typed text or no suggestion, the text is returned unchanged.
        if(TextUtils.isEmpty(textInput) || TextUtils.isEmpty(replacingWord)){
            return textInput;
        }

        // Text before the first '@' is kept and the suggestion replaces the rest; with no '@' the
        // suggestion is simply appended.
        int i = textInput.indexOf("@");
        if(i == -1){
            return textInput + replacingWord;
        }else{
            return textInput.substring(0, i) + replacingWord;
        }
    }

    public void onTextInput(String input){
        // Validates when either the new or the previous text is non-empty, so clearing a field
        // still updates the shown error. textInput is assigned last so this check sees the
        // previous value.
        if(!TextUtils.isEmpty(input) || !TextUtils.isEmpty(textInput)) {
            validateInput(input);
        }
        updateNextButtonStateWithResponse(input);
        textInput = input;
    }

    private void validateInput(String input){
        if(validator != null) {
            BaseValidator.InputErrorCode error = validator.validate(input);
            view.get().showError(error);
            // Next is enabled only when the validator returns PASS.
            setNextButtonState(error == BaseValidator.InputErrorCode.PASS);
        }
    }

    @Override
    protected void parseResponses(String response) {
        // Restores saved text without validating it; the view is updated only if it is still
        // available.
        textInput = response;
        if(view != null && view.get() != null) {
            view.get().updateInputText(textInput, "");
        }
    }


    @Override
    protected void updateNextButtonStateWithResponse(String response){
        if(!TextUtils.isEmpty(response)){
            validateInput(response);
        }else{
            // Empty text disables next for a required question; otherwise the error is cleared and
            // next enabled.
            if(element.getMandatory()){
                setNextButtonState(false);
            }else{
                view.get().showError(BaseValidator.InputErrorCode.PASS);
                setNextButtonState(true);}
        }
    }

    @Override
    protected String getUserResponses() {
        return textInput;
    }
}
