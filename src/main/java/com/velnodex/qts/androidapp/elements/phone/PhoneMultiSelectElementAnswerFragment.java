/*
 * Answer screen for multi-select questions that lets several answers be checked, up to the
 * parent's maximum. Each toggle changes the selected-answer list owned by
 * mMultiChoiceElementFragment. It then rebuilds that fragment's response and enables or disables
 * unchecked buttons through handleMaxAnswersSelected. A bottom toolbar offers reset, which clears
 * every selection, and done, which goes back.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.view.View;
import android.widget.Button;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.MultiChoiceButton;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

public class PhoneMultiSelectElementAnswerFragment extends PhoneMultiChoiceElementAnswerFragment
{

    @Override
    protected void initElementAnswerView(View answerView)
    {
        showOtherOnInit = false;
        super.initElementAnswerView(answerView);
        // Runs after the buttons exist, so a restored selection that already reaches the maximum
        // disables the remaining buttons.
        handleMaxAnswersSelected();
    }

    @Override
    protected void initBottomToolbarInView(View elementAnswerView)
    {
        elementAnswerView.findViewById(R.id.bottom_toolbar).setVisibility(View.VISIBLE);

        Button resetButton = (Button) elementAnswerView.findViewById(R.id.reset_button);
        Button doneButton  = (Button) elementAnswerView.findViewById(R.id.done_button);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared list in place and rebuilds the response, which becomes empty;
                // the loop then unchecks every button to match.
                mMultiChoiceElementFragment.getSelectedAnswers().clear();
                mMultiChoiceElementFragment.updateResponseValue();

                for (MultiChoiceButton button : mButtonList)
                {
                    button.setChecked(false);
                }
                handleMaxAnswersSelected();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackButtonPress();
            }
        });
    }

    @Override
    public void handleToggleButtonPress(View button, int answerId)
    {
        // Counted before any change, so this is the size that the maximum is checked against.
        int count = mMultiChoiceElementFragment.getSelectedAnswers().size();
        MultiChoiceButton multiButton = (MultiChoiceButton) button;

        // An unchecked answer is added only when no maximum is set or fewer than the maximum are
        // selected. For example with a maximum of 3 and three answers selected, a fourth tap adds
        // nothing.
        if (mMultiChoiceElementFragment.getSelectedAnswers().contains(answerId))
        {
            mMultiChoiceElementFragment.getSelectedAnswers().remove((Integer) answerId);
        }
        else if (mMultiChoiceElementFragment.getMaxChars() == 0 ||
               (mParentElementFragment.getMaxChars() > 0 &&
                count < mParentElementFragment.getMaxChars()))
        {
            mMultiChoiceElementFragment.getSelectedAnswers().add(answerId);
        }

        // For an "other" button the response update is left to showOrHideOtherInputViewForButton.
        // Any other button first hides the other-text input and its keyboard.
        if (multiButton.isOther())
        {
            showOrHideOtherInputViewForButton(multiButton);
        }
        else
        {
            if (mOtherTextInput != null)
            {
                mOtherTextInput.setVisibility(View.GONE);
                KeyboardUtil.hideKeyboard(getActivity(), mOtherTextInput);
            }

            mMultiChoiceElementFragment.updateResponseValue();
            handleMaxAnswersSelected();
        }

    }

    /**
     * When the selection count equals the parent's maximum, every unchecked button is disabled;
     * below the maximum they are enabled again. Checked buttons are never touched, so they stay
     * clickable and can be cleared. Nothing changes when no maximum is set.
     */
    private void handleMaxAnswersSelected()
    {
        if (mParentElementFragment.getMaxChars() > 0)
        {
            boolean maxedOut = mMultiChoiceElementFragment.getSelectedAnswers().size() ==
                               mParentElementFragment.getMaxChars();

            for (MultiChoiceButton button : mButtonList)
            {
                if (!button.isChecked())
                {
                    button.setEnabled(!maxedOut);
                }
            }
        }
    }
}
