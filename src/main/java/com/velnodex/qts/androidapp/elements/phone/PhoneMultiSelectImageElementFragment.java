/*
 * Image-button version of multi-select: each tap toggles one answer without clearing the others,
 * and the default hint uses the "any" text.
 */
package com.velnodex.qts.androidapp.elements.phone;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.MultiChoiceImageButton;

public class PhoneMultiSelectImageElementFragment extends PhoneMultiChoiceImageElementFragment
{

    /**
     * Unlike the single-choice parent, adding an answer keeps the earlier selections, and no
     * maximum is checked here. The list keeps tap order, which sets the order of ids in the
     * response.
     */
    @Override
    public void handleButtonPress(int answerId)
    {
        int answerIndex = getAnswerIndexFromId(answerId);

        if (answerIndex == -1)
        {
            return;
        }

        MultiChoiceImageButton button = mButtonList.get(answerIndex);

        if (mSelectedAnswers.contains(answerId))
        {
            int indexOfAnswer = mSelectedAnswers.indexOf(answerId);
            mSelectedAnswers.remove(indexOfAnswer);
            button.setSelectedState(false);
        }
        else
        {
            mSelectedAnswers.add(answerId);
            button.setSelectedState(true);
        }

        updateResponseValue();
    }

    @Override
    protected String getDefaultSelectNumberText()
    {
        return getActivity().getResources().getString(R.string.multi_choice_select_any);
    }

}
