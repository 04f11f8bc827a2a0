/*
 * Numeric question whose formatter and keyboard depend on the element's subtype. Floats and
 * currency use a CurrencyFormatter with the fraction keyboard, integers use the number keyboard,
 * and any other subtype gets a BaseFormatter. Currency questions also show a sign taken from the
 * answer list. Once the controller calls showRangeInput, a note with the allowed range appears,
 * and showError then colours it red on failure and in the survey's text colour on PASS.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.helper.inputFormater.BaseFormatter;
import com.velnodex.qts.androidapp.landscape.helper.inputFormater.CurrencyFormatter;
import com.velnodex.qts.androidapp.landscape.helper.validator.BaseValidator;
import com.velnodex.qts.androidapp.landscape.views.custom.BaseCustomKeyboard;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import java.util.ArrayList;
import java.util.List;

public class NumberQuestion extends BaseTextQuestion {

    /**
     * This stays null until showRangeInput runs, so showError recolours nothing before then.
     */
    private TextView noteText;

    public NumberQuestion(Context context) {
        super(context);
    }

    @Override
    protected void configInput() {
        inputText.setMaskInput(true);

        switch (element.getSubType()) {

            case ElementConstants.ELEMENTSUBTYPE_FLOAT:
                CurrencyFormatter currencyFormatter = new CurrencyFormatter();
                // Floats raise the fraction-digit limit to Integer.MAX_VALUE, while currency keeps
                // the formatter's own default.
                currencyFormatter.setMaxFraction(Integer.MAX_VALUE);
                inputText.setFormatter(currencyFormatter);
                break;

            case ElementConstants.ELEMENTSUBTYPE_CURRENCY:
                showCurrencySign();
                inputText.setFormatter(new CurrencyFormatter());
                break;

            default:
                inputText.setFormatter(new BaseFormatter());
                break;
        }
    }

    @Override
    protected void configKeyboard() {
        // Subtypes other than these three set up no keyboard at all, because the base NONE setup
        // is not called.
        switch (element.getSubType()) {

            case ElementConstants.ELEMENTSUBTYPE_INTEGER:
                inputText.setupCustomKeyboard(BaseCustomKeyboard.KeyboardType.NUMBER);
                break;

            case ElementConstants.ELEMENTSUBTYPE_FLOAT:
            case ElementConstants.ELEMENTSUBTYPE_CURRENCY:
                inputText.setupCustomKeyboard(BaseCustomKeyboard.KeyboardType.FRACTION);
                break;
        }
    }

    private void showCurrencySign(){
        List<SurveyElementAnswer> answerList = new ArrayList<>(element.getSurveyElementAnswerList());
        if(answerList != null && !answerList.isEmpty()) {
            TextView signText = (TextView) bottomView.findViewById(R.id.landscape_text_input_sign);
            // The sign is the last answer's value, read as HTML, while getMax reads the first
            // answer; nothing is shown when the list is empty. bottomView is already inflated here
            // because configInput runs after addSurveyView in refresh.
            signText.setText(Html.fromHtml(answerList.get(answerList.size() - 1).getValue()));
            signText.setTextColor(SurveyUtility.getSurveyTextColor(currentSurvey));
            signText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showError(BaseValidator.InputErrorCode error) {
        super.showError(error);
        if(noteText == null)
            return;

        if(error == BaseValidator.InputErrorCode.PASS) {
            noteText.setTextColor(SurveyUtility.getSurveyTextColor(currentSurvey));
        } else {
            noteText.setTextColor(getResources().getColor(R.color.red));
        }
    }

    @Override
    public void showRangeInput(int min, long max) {
        if(noteText == null) {
            // The view is looked up once and cached; later calls only replace its text.
            noteText = (TextView) bottomView.findViewById(R.id.landscape_text_input_message);
            noteText.setTextColor(SurveyUtility.getSurveyTextColor(currentSurvey));
        }
        noteText.setText(SurveyUtility.getMinMaxText(bottomView.getContext(), min, max));
        noteText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onTextChanged(String text) {
        // DO NOTHING
    }
}
