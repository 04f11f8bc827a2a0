/*
 * Numeric input question built on the alphanumeric element, with integer, decimal and currency
 * subtypes taken from the element's sub type. The subtype picks the layout, the on-screen keyboard
 * XML and the input type. Currency also shows a symbol taken from the second answer and limits the
 * decimals with DecimalLimitInputFilter. The min and max limits are read as number bounds rather
 * than lengths, and the max bound and its hint apply only to surveys modified at or after a fixed
 * cutoff value.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.common.customcontrol.CustomKeyboard;
import com.velnodex.qts.androidapp.common.helper.DecimalLimitInputFilter;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.enums.CurrencySymbol;

public class PhoneNumberElementFragment extends PhoneAlphanumericElementFragment {

    @SuppressWarnings("WeakerAccess")
    @Override
    protected int getViewID()
    {
        int viewID;
        int subType = mElement.getSubType();

        // Only currency has its own layout, which holds the currency_symbol view used later; every
        // other subtype keeps the parent's layout.
        switch(subType)
        {
            // currency
            case ElementConstants.ELEMENTSUBTYPE_CURRENCY:
                viewID = R.layout.element_currency_fragment;
                break;
            default:
                viewID = super.getViewID();
        }

        return viewID;
    }

    @Override
    protected CustomKeyboard createCustomKeyboard()
    {
        int subType = mElement.getSubType();
        int xmlID;

        // Float and currency share the decimal keyboard; integer and any unknown subtype get the
        // whole-number keyboard.
        switch (subType)
        {
            // decimal
            case ElementConstants.ELEMENTSUBTYPE_FLOAT:
                 xmlID = R.xml.portrait_decimal_keyboard;
                 break;

            // currency
            case ElementConstants.ELEMENTSUBTYPE_CURRENCY:
                 xmlID = R.xml.portrait_decimal_keyboard;
                 break;

            default:
                 xmlID = R.xml.portrait_number_keyboard;
        }

        return new CustomKeyboard(getActivity(),
                mTextField,
                R.id.number_keyboard_view,
                xmlID,
                this);
    }

    private String getChosenCurrencySymbol()
    {
        // The symbol is the value of the second answer. With fewer than two answers, or a null
        // second entry, the dollar display name is used.
        SurveyElementAnswer[] answerList = mElement.getSurveyElementAnswerList().toArray(
                new SurveyElementAnswer[mElement.getSurveyElementAnswerList().size()]);
        String symbol = CurrencySymbol.DOLLAR.getDisplayName();

        if (answerList.length > 1 && answerList[1] != null)
        {
            symbol = answerList[1].getValue();
        }

        return symbol;
    }


    /**
     * Builds the hint from the bounds. Both set give a range, one set gives only that bound, and
     * no bounds or an older survey give the plain tap-to-enter hint. For example min 5 with max 0
     * gives the min-only text with "5".
     */
    private String getMinMaxText()
    {
        String minMaxText;
        if (isSurveyAfterDBUpdate())
        {
            if (getMinChars() > 0 && getMaxChars() > 0)
            {
                minMaxText = getResources().getString(R.string.element_number_min_max_validation, Integer.toString(getMinChars()), Long.toString(getMaxChars()));
            }
            else if (getMinChars() > 0)
            {
                minMaxText = getResources().getString(R.string.element_number_min_validation, Integer.toString(getMinChars()));
            }
            else if (getMaxChars() > 0)
            {
                minMaxText = getResources().getString(R.string.element_number_max_validation, Long.toString(getMaxChars()));
            }
            else
            {
                minMaxText = getResources().getString(R.string.hint_tap_to_enter);
            }
        }
        else
        {
            minMaxText = getResources().getString(R.string.hint_tap_to_enter);
        }
        return minMaxText;
    }

    private boolean isSurveyAfterDBUpdate()
    {
        // Without a container or a current survey the element counts as older, so the max check
        // and the bound hints are off.
        if (mSurveyContainerFrag != null && mSurveyContainerFrag.getCurrentSurvey() != null)
        {
            // surveys modified at or after this time use the min/max validation
            return mSurveyContainerFrag.getCurrentSurvey().getLastModified() >= 1468515600000L;
        }
        return false;
    }

    @Override
    public void initInputFieldInElementView(View fragmentView)
    {
        super.initInputFieldInElementView(fragmentView);
        // Clears the length limit and the filters set by the parent, because min and max here are
        // values, not character counts.
        mTextField.setMaxCharacters(0);
        mTextField.setFilters(new InputFilter[0]);
        int subType = mElement.getSubType();
        switch (subType)
        {
            // integer
            case ElementConstants.ELEMENTSUBTYPE_INTEGER:
                 mTextField.setInputType(InputType.TYPE_CLASS_NUMBER);
                 break;
            // decimal
            case ElementConstants.ELEMENTSUBTYPE_FLOAT:
                mTextField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            // currency
            case ElementConstants.ELEMENTSUBTYPE_CURRENCY:
                mTextField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Replaces the empty filter array, so currency is the only subtype that gets an
                // input filter.
                mTextField.setFilters(new InputFilter[] { new DecimalLimitInputFilter() });

                TextView currencySymbolView = (TextView) fragmentView.findViewById(R.id.currency_symbol);

                currencySymbolView.setVisibility(View.VISIBLE);

                currencySymbolView.setText(getChosenCurrencySymbol());
                // Measuring with 0, 0 (unspecified) gives the symbol's natural width before
                // layout; the text then starts 16 px past that width.
                currencySymbolView.measure(0, 0);
                int padding = currencySymbolView.getMeasuredWidth();

                mTextField.setPaddings(padding + 16,
                        0,
                        mTextField.getPaddingRight(),
                        mTextField.getInnerPaddingBottom());
                break;
            default:
                 break;
        }

        // Set last, for every subtype, so the hint reflects the current bounds.
        mTextField.setHint(getMinMaxText());
    }

    @Override
    public void setMaxChars(long maxChars)
    {
        // Stored as a plain numeric bound; no length limit on the text field is set here.
        mMaxChars = maxChars;
    }

    /**
     * An empty response passes, which leaves emptiness to the mandatory check. Text that does not
     * parse counts as 0, so it fails whenever a minimum is set. For example with min 10 and max
     * 100, "5" fails and "50" passes, while "150" fails only for surveys past the cutoff.
     */
    @Override
    public boolean isValid()
    {
        // if the response value is null or the answer field was left blank
        if (mElement.getResponseValue() == null || mElement.getResponseValue().isEmpty())
        {
            // it's perfect! return 'yes, it's valid'
            return true;
        }

        double value = 0;
        try
        {
            value = Double.parseDouble(mElement.getResponseValue());
        }
        catch (NumberFormatException e)
        {
            value = 0;
        }

        // if the value is below the min char limit...
        if ((getMinChars() > 0 && value < getMinChars()))
        {
            // hmmm... something isn't right
            return false;
        }
        if (isSurveyAfterDBUpdate())
        {
            if ((getMaxChars() > 0 && value > getMaxChars()))
            {
                return false;
            }
        }
        // phew, it passed; it's valid!
        return true;
    }

    @Override
    public String getValidationFailedMessage()
    {
        // With no text field yet the message is empty. Empty text gives the mandatory message, and
        // anything else repeats the bounds hint.
        if (mTextField == null)
        {
            return "";
        }

        if (mTextField.getText().length() == 0)
        {
            if (null != rootActivity) {
                return rootActivity.getResources().getString(R.string.mandatory_enter_answer);
            } else {
                return QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer);
            }
        }
        else
        {
            return getMinMaxText();
        }
    }
}
