/*
 * Shows a survey question's answers as a grid of image buttons and keeps the chosen answer ids as
 * a comma-separated response. onCreate allocates the selection and button lists. onCreateView then
 * inflates the layout, sizes the buttons from the screen width and the answer count, and adds one
 * button per answer in answer-list order, so a button's position in mButtonList equals its
 * answer's index. Presses arrive through handleButtonPress, which maps the id to a button, updates
 * mSelectedAnswers and rebuilds the response through updateResponseValue. A saved response is
 * restored by updateUiWithResponseValue, which needs the buttons to exist already.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.helper.CustomButtonEventHandler;
import com.velnodex.qts.androidapp.common.view.MultiChoiceImageButton;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.DeviceUtil;

import java.util.ArrayList;

public class PhoneMultiChoiceImageElementFragment extends PhoneBaseElementFragment
        implements CustomButtonEventHandler
{
    @SuppressWarnings("WeakerAccess")
    protected ViewGroup         mButtonArea;
    /**
     * Holds the buttons in the same order as getAnswerListArray, which is what lets an index from
     * getAnswerIndexFromId address a button.
     */
    @SuppressWarnings("WeakerAccess")
    protected ArrayList<MultiChoiceImageButton>
                                mButtonList;
    @SuppressWarnings("WeakerAccess")
    protected int               mButtonWidth;
    @SuppressWarnings("WeakerAccess")
    protected int               mButtonHeight;
    /**
     * Answer ids in the order they were selected; getSelectedAnswers hands out this same list
     * object, and other fragments change it in place.
     */
    @SuppressWarnings("WeakerAccess")
    protected ArrayList<Integer>
                                mSelectedAnswers;
    private TextView            infoText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both lists are built here so they exist before onCreateView fills mButtonList and before
        // any response is restored.
        mSelectedAnswers = new ArrayList<>();
        mButtonList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View elementView = inflater.inflate(R.layout.element_multi_choice_image_fragment, container, false);
        initElementView(elementView);
        return elementView;
    }

    @Override
    public void initElementView(View elementView)
    {
        super.initElementView(elementView);
        initHelpTextInView(elementView);
        initButtonAreaInView(elementView);
    }

    @SuppressWarnings("WeakerAccess")
    protected void initHelpTextInView(View elementView)
    {
        infoText = elementView.findViewById(R.id.multi_choice_info_text);
        infoText.setText(getSelectNumberInfoText());
    }

    private void initButtonAreaInView(View elementView)
    {
        mButtonArea = elementView.findViewById(R.id.multi_choice_button_area);
        // Turning off split touch dispatch keeps a multi-finger touch from pressing two buttons at
        // once.
        mButtonArea.setMotionEventSplittingEnabled(false);
        // Sizes must be known before the buttons are created, because each button takes
        // mButtonWidth in its constructor.
        calculateButtonDimensions();
        addMultiChoiceImageButtons();
    }

    @Override
    public void updateViewWithStatus(int state)
    {
        // On tablets only the info text colour reacts: red for state 2, the default colour for any
        // other state. Phones use the base behaviour.
        if (DeviceUtil.isTablet(getContext()))
        {
            int infoTextColour     = mDefaultTextColour;
            int questionTextColour = mDefaultTextColour;

            switch (state)
            {
                // error state
                case 2:
                    infoTextColour     = mRedColour;
                    break;
            }

            if (infoText != null)
            {
                infoText.setTextColor(infoTextColour);
            }
        }
        else
        {
            super.updateViewWithStatus(state);
        }
    }

    @Override
    protected void updateUiWithResponseValue(String responseValue)
    {
        // Each entry is an answer id, mapped to its button through getAnswerIndexFromId. The same
        // number is also recorded as a selected answer. Entries that are not integers or match no
        // answer are skipped.
        String[] list = responseValue.split(",");
        int value;

        // For example "5,x,9" selects the buttons for answers 5 and 9 and skips "x"; a repeated id
        // is stored only once.
        for (int i = 0; i < list.length; i++)
        {
            try
            {
                value = Integer.parseInt(list[i]);
                int answerIndex = getAnswerIndexFromId(value);
                if (answerIndex == -1)
                {
                    continue;
                }
                mButtonList.get(answerIndex).setSelectedState(true);

                if (!mSelectedAnswers.contains(value))
                {
                    mSelectedAnswers.add(value);
                }
            }
            catch (NumberFormatException e) {
                //ignore
            }
        }
    }

    /**
     * Picks a column count from the answer count and divides the padded screen width among the
     * columns, leaving spacing between them. For example a 1080 px screen with 48 px side padding
     * leaves 984 px. With four answers and 16 px spacing, totalSpacing is 48 and each button is
     * (984 - 48) / 4 = 234 px wide and 234 * 4 / 3 = 312 px tall.
     */
    private void calculateButtonDimensions()
    {
        int maxButtonsPerRow;
        int totalSpacing;
        SurveyElementAnswer[] answerList = getAnswerListArray();
        Point screenDimensions = DeviceUtil.getScreenInformation(getActivity());
        int availableWidth = screenDimensions.x;
        int sidePadding = (int) getActivity().getResources().getDimension(R.dimen.material_side_padding);
        availableWidth -= 2 * sidePadding;

        int spacing = (int) getActivity().getResources().getDimension(R.dimen.multi_choice_image_button_spacing);

        switch (answerList.length)
        {
            case 3:
            case 5:
            case 6:
                maxButtonsPerRow = 3;
                break;
            case 7:
            case 4:
            case 8:
                maxButtonsPerRow = 4;
                break;
            // Counts not listed, such as 1, 2 or 9 and above, fall back to two per row.
            default:
                maxButtonsPerRow = 2;
                break;
        }

        totalSpacing  = spacing * (maxButtonsPerRow - 1);
        mButtonWidth  = (availableWidth - totalSpacing) / maxButtonsPerRow;
        // Integer arithmetic keeps a 3:4 width-to-height ratio, rounded down.
        mButtonHeight = mButtonWidth * 4 / 3;
    }

    private void addMultiChoiceImageButtons()
    {
        for (SurveyElementAnswer answer : getAnswerListArray())
        {
            MultiChoiceImageButton button = new MultiChoiceImageButton(getActivity(),
                                                                       answer,
                                                                       mButtonWidth,
                                                                       mElement.getShowText(),
                                                                       this);
            // Set on each button as well, so a multi-finger touch inside one button is not split
            // across its child views.
            button.setMotionEventSplittingEnabled(false);
            mButtonArea.addView(button);
            mButtonList.add(button);
        }
    }

    @Override
    public String getMandatoryFailedMessage()
    {
        return getActivity().getResources().getString(R.string.mandatory_select_answer);
    }

    /**
     * Joins the ids in selection order with commas and drops the trailing comma, so [4, 7] gives
     * "4,7" and an empty list gives "".
     */
    public void updateResponseValue()
    {
        String responseValue = "";

        for (int answerId : mSelectedAnswers)
        {
            responseValue += answerId + ",";
        }

        // Any non-empty result ends with a comma and is at least two characters long, so this test
        // removes that comma and leaves "" untouched.
        if (responseValue.length() > 1)
        {
            responseValue = responseValue.substring(0, responseValue.length() - 1);
        }

        setResponseValue(responseValue);

        // Only a non-empty response calls updateViewWithStatus(0); emptying the selection leaves
        // the shown state as it was.
        if (!TextUtils.isEmpty(responseValue))
        {
            updateViewWithStatus(0);
        }
    }

    /**
     * Linear search that returns the index of the first answer with this id. It returns -1 when
     * the answer list is null or empty, or when no answer matches.
     */
    protected final int getAnswerIndexFromId(int answerId)
    {
        int index = -1;
        SurveyElementAnswer[] answerList = getAnswerListArray();

        if (answerList == null || answerList.length == 0)
        {
            return index;
        }

        for (int i = 0; i < answerList.length; i++)
        {
            if (answerList[i].getSurveyElementAnswerId() == answerId)
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Single-choice behaviour. Tapping the selected answer unselects it. Tapping any other answer
     * clears every selection and every button, then selects only that one. Ids with no matching
     * answer are ignored.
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
            mSelectedAnswers.clear();
            mSelectedAnswers.add(answerId);

            for (MultiChoiceImageButton b : mButtonList)
            {
                b.setSelectedState(false);
            }

            button.setSelectedState(true);
        }

        updateResponseValue();
    }

    /**
     * Builds the hint from the selection limits. Equal min and max give the exact-number text,
     * different nonzero values give a range, a single limit gives the or-less or or-more text, and
     * no limits fall back to getDefaultSelectNumberText. For example min 2 and max 2 give the
     * exact-number text with 2.
     */
    public String getSelectNumberInfoText()
    {
        String infoText;

        if (getMinChars() != 0 && getMaxChars() != 0)
        {
            if (getMinChars() == getMaxChars())
            {
                infoText = String.format(getActivity().getResources().getString(R.string.multi_choice_select_number),
                        getMinChars());
            }
            else
            {
                infoText = String.format(getActivity().getResources().getString(R.string.multi_choice_select_number_range),
                        getMinChars(),
                        getMaxChars());
            }
        }
        else if (getMaxChars() != 0)
        {
            infoText = String.format(getActivity().getResources().getString(R.string.multi_choice_select_number_or_less),
                    getMaxChars());
        }
        else if (getMinChars() != 0)
        {
            infoText = String.format(getActivity().getResources().getString(R.string.multi_choice_select_number_or_more),
                    getMinChars());
        }
        else
        {
            infoText = getDefaultSelectNumberText();
        }

        return infoText;
    }

    protected String getDefaultSelectNumberText()
    {
        // With no limits set, the single-choice default formats the exact-number text with 1.
        return String.format(getActivity().getResources().getString(R.string.multi_choice_select_number), 1);
    }

    public ArrayList<Integer> getSelectedAnswers()
    {
        // Returns the live list, so any change a caller makes alters this fragment's selection
        // directly.
        return mSelectedAnswers;
    }

}
