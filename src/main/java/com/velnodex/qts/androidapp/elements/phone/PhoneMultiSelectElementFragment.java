/*
 * Multi-select version of the multi-choice question. It opens its own answer screen, uses an "any"
 * default hint, and checks the selection count against the min and max limits.
 */
package com.velnodex.qts.androidapp.elements.phone;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;

public class PhoneMultiSelectElementFragment extends PhoneMultiChoiceElementFragment
{

    @Override
    protected void goToAnswerView()
    {
        // The answer fragment gets this fragment as its parent and shares its element, so toggles
        // on that screen edit this fragment's selection.
        PhoneMultiSelectElementAnswerFragment elementAnswerFragment = new PhoneMultiSelectElementAnswerFragment();
        elementAnswerFragment.setParentElementFragment(this);
        elementAnswerFragment.setElement(getElement());

        // Skipped when there is no activity or it is finishing. The answer screen is added over
        // survey_container and put on the back stack, so going back returns to the question.
        // commitAllowingStateLoss lets the commit run even after state has been saved.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                    .add(R.id.survey_container, elementAnswerFragment, "MultiSelectAnswerFragmentTag")
                    .addToBackStack("MultiSelectAnswerFragmentTag")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected String getDefaultSelectNumberText()
    {
        return QuickTapSurvey.getAppContext().getResources().getString(R.string.multi_choice_select_any);
    }

    @Override
    public boolean isValid()
    {
        boolean isValid = true;

        // && binds tighter than ||, so this reads as below the minimum or above the maximum. For
        // example with min 2 and max 4, one answer fails, three pass and five fail.
        if (getMinChars() > 0 && mSelectedAnswers.size() < getMinChars()
                || getMaxChars() > 0 && mSelectedAnswers.size() > getMaxChars())
        {
            // an empty selection is not validated against the limits
            if(mSelectedAnswers.size() > 0)
            {
                isValid = false;
                mErrorMessageView.setText(getValidationFailedMessage());
            }
        }

        return isValid;
    }

    @Override
    public String getValidationFailedMessage()
    {
        String template = QuickTapSurvey.getAppContext().getResources().getString(R.string.validation_multi_select);
        // Only the minimum is formatted into the message template.
        return String.format(template, getMinChars());
    }

    @Override
    public void setColorInfoText(int currentTextColor)
    {
        super.setColorInfoText(currentTextColor);
    }

}
