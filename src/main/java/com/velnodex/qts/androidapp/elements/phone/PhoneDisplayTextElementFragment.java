/*
 * A read-only survey element that shows the first answer entry's text. It has nothing to answer
 * and is forced non-mandatory. On phones, tapping the title area expands or collapses the text
 * with rotate and slide animations. Once the area is expanded, tapping the text itself collapses
 * it again. On tablets the title area is never wired, and a blank or missing text also disables
 * the toggle and hides its button.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.DeviceUtil;

/**
 * A single onClick serves the title area and, while expanded, the answer area; both toggle.
 */
public class PhoneDisplayTextElementFragment extends PhoneBaseElementFragment implements View.OnClickListener{

    private TextView mDisplayTextView;
    private LinearLayout mAnswerArea;
    private ImageButton mToggleExpandButton;
    private RelativeLayout mQuestionTitleArea;
    private View mTopDivider;

    /**
     * Set in onCreateView. When true, mQuestionTitleArea is never looked up and stays null, so no
     * click ever reaches toggleExpandableArea.
     */
    private boolean isTablet = false;

    public PhoneDisplayTextElementFragment(){}

    /** Scheduling and layout **/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isTablet = DeviceUtil.isTablet(getContext());
        View rootView;
        rootView = inflater.inflate(R.layout.element_displaytext_fragment, container, false);
        if (!isTablet) {
            mQuestionTitleArea = (RelativeLayout) rootView.findViewById(R.id.element_question_title_area);
            mQuestionTitleArea.setOnClickListener(this);
        }
        mAnswerArea = (LinearLayout) rootView.findViewById(R.id.answer_area);
        mTopDivider = rootView.findViewById(R.id.divider_top);
        mDisplayTextView = (TextView) rootView.findViewById(R.id.display_text);
        mToggleExpandButton = (ImageButton) rootView.findViewById(R.id.expand_toggle_button);
        SurveyElementAnswer[] answers = getAnswerListArray();
        // Needs a non-null answer list with at least one entry. Whitespace-only text counts as
        // empty and turns the toggle off.
        if (answers != null && answers[0].getValue() != null && !answers[0].getValue().trim().isEmpty()) {
            mDisplayTextView.setText(answers[0].getValue());
        } else {
            mDisplayTextView.setText("");
            if (!isTablet) {
                mQuestionTitleArea.setOnClickListener(null);
            }
            if (mToggleExpandButton != null) {
                mToggleExpandButton.setVisibility(View.GONE);
            }
        }

        // Forced non-mandatory before the shared view setup runs.
        mElement.setMandatory(false);
        initElementView(rootView);
        return rootView;
    }

    // Expands or collapses the display text area with animations
    private void toggleExpandableArea() {
        mElementDescriptionTextView.requestFocus();
        // GONE means collapsed. Expanding tags the title "sticky", rotates the arrow, shows the
        // area and divider, slides it down, and makes the text clickable so it can collapse
        // itself.
        if (mAnswerArea.getVisibility() == View.GONE) {
            mQuestionTitleArea.setTag("sticky");
            Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_first_one_eighty);
            if (rotateAnimation != null && mToggleExpandButton != null) {
                rotateAnimation.reset();
                mToggleExpandButton.clearAnimation();
                mToggleExpandButton.startAnimation(rotateAnimation);
            }
            mAnswerArea.setVisibility(View.VISIBLE);
            mTopDivider.setVisibility(View.VISIBLE);
            Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.element_expand_slide_down);
            if (slideDown != null) {
                slideDown.reset();
                mAnswerArea.clearAnimation();
                mAnswerArea.startAnimation(slideDown);
            }
            mAnswerArea.setOnClickListener(this);
        } else {
            mAnswerArea.setOnClickListener(null);
            mQuestionTitleArea.setTag("partiallysticky");
            Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_second_one_eighty);
            if (rotateAnimation != null && mToggleExpandButton != null) {
                rotateAnimation.reset();
                mToggleExpandButton.clearAnimation();
                mToggleExpandButton.startAnimation(rotateAnimation);
            }
            Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.element_expand_slide_up);
            if (slideUp != null) {
                slideUp.reset();
                mAnswerArea.clearAnimation();
                mAnswerArea.startAnimation(slideUp);
            }
            mAnswerArea.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the divider's space in the layout while collapsed.
            mTopDivider.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        toggleExpandableArea();
    }

    /**********************************
     * VALIDATION
     *********************************/

    /**
     * @return null, as display text elements take no answer and are never mandatory
     */
    @Override
    public String getMandatoryFailedMessage() {
        return null;
    }
}
