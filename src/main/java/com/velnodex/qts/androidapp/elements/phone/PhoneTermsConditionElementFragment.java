/*
 * Shows a terms-and-conditions element: the first answer's value is the terms text, and each later
 * answer becomes a choice button. Each button is tagged with its answer id. Tapping a button
 * selects it and stores that id as the response, clearing any other selection, and tapping it
 * again clears the response. The read-more button opens the full text on a separate page pushed
 * onto the back stack. A restored response re-selects the button whose tag matches it.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;

import java.util.ArrayList;

public class PhoneTermsConditionElementFragment extends PhoneBaseTapToAnswerElementFragment {
    //Member Variables
    protected TextView mTermsText;
    /**
     * Holds the choice buttons in answer order, starting from the second answer; used for
     * restoring and clearing the selection.
     */
    protected ArrayList<Button> mButtonArrayList;
    protected ViewGroup viewArea;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewArea = (ViewGroup) inflater.inflate(R.layout.element_terms_condition_fragment, container, false);
        // The list must exist before initElementView, which fills it while building the buttons.
        mButtonArrayList = new ArrayList<>();
        initElementView(viewArea);

        return viewArea;
    }

    @Override
    public void initElementView(View elementView) {
        super.initElementView(elementView);

        mTermsText = (TextView) elementView.findViewById(R.id.terms_and_conditions);
        mTermsText.setText(getAnswerListArray()[0].getValue());

        initTermsConditionButtons(elementView);
    }

    @Override
    protected void updateUiWithResponseValue(String responseValue) {

        for (Button button : mButtonArrayList) {
            // The tag is an Integer answer id; its decimal string matches the value stored by the
            // click handler. Only the first match is selected.
            if (responseValue.equals(button.getTag().toString())) {
                button.setSelected(true);
                button.setTextColor(getResources().getColor(R.color.white));
                break;
            }

        }

    }

    @Override
    protected void goToAnswerView() {
            PhoneTermsConditionElementAnswerFragment mTermsConditionAnswer = new PhoneTermsConditionElementAnswerFragment();
            mTermsConditionAnswer.setParentElementFragment(this);
            mTermsConditionAnswer.setElement(getElement());

            FragmentManager fragMgr = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragMgr.beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
            ft.add(R.id.survey_container, mTermsConditionAnswer, "TermsConditionAnswerFragmentTag");
            ft.addToBackStack("TermsConditionAnswerFragmentTag");
            ft.commit();
    }


    @Override
    protected void initTapToAnswerButtonInElementView(View viewArea) {

        // Replaces the base class's button setup with the read-more button; the fragment itself
        // handles its clicks.
        mTapToAnswerButton = (Button) viewArea.findViewById(R.id.read_more_btn);
        mTapToAnswerButton.setOnClickListener(this);
    }


    protected void initTermsConditionButtons(View viewArea){

        LinearLayout linearLayout = (LinearLayout) viewArea.findViewById(R.id.answer_area);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The card-elevation dimension is reused as the side margin for each button.
        int buttonMargin = (int)getResources().getDimension(R.dimen.terms_condition_card_elevation);

        buttonLayoutParams.setMargins(buttonMargin,0, buttonMargin,
                (int)getResources().getDimension(R.dimen.terms_condition_button_marginBottom));

        //Setting up buttons for each answer after the terms text
        for (int i = 1; i < getAnswerListArray().length  ; i++){

            //Button meta data
            Button button = new Button(getActivity().getApplicationContext());
            button.setText(getAnswerListArray()[i].getValue());
            button.setBackground(getResources().getDrawable(R.drawable.terms_condition_buttons));
            button.setTextColor(getResources().getColor(R.color.qts_gray));
            // setElevation only exists from API 21 (Lollipop), so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button.setElevation(4);
            }
            button.setAllCaps(false);
            linearLayout.addView(button, buttonLayoutParams);
            button.setSelected(false);
            button.setOnClickListener(createOnClickListener());
            mButtonArrayList.add(button);
            // The answer id tag is what both the click handler and updateUiWithResponseValue
            // compare and store.
            button.setTag(getAnswerListArray()[i].getSurveyElementAnswerId());
        }
    }

    //Creating a view.OnClickListener to be used by all buttons to update responses
    protected View.OnClickListener createOnClickListener() {
       return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected button again deselects it and sets the response to null.
                if(v.isSelected()) {
                    setResponseValue(null);
                    ((TextView)v).setTextColor(getResources().getColor(R.color.qts_gray));
                    v.setSelected(false);
                } else {
                    // All buttons are reset before this one is selected, so at most one is ever
                    // selected.
                    clearButtonPress();
                    ((TextView)v).setTextColor(getResources().getColor(R.color.white));
                    setResponseValue(v.getTag().toString());
                    v.setSelected(true);
                    // Status 0 is set only when a choice is made, not when one is cleared.
                    updateViewWithStatus(0);
                }
            }
        };
    }

    private void clearButtonPress(){
        for(int i = 0; i < mButtonArrayList.size(); i++){
            mButtonArrayList.get(i).setSelected(false);
            mButtonArrayList.get(i).setTextColor(getResources().getColor(R.color.qts_gray));
        }
    }
}
