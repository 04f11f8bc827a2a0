/*
 * An inline tap-to-answer element with a list icon. It opens the list picker answer view over the
 * survey, and its button text is the chosen answer's value.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.view.View;

import com.velnodex.qts.androidapp.R;

/**
 * Display an inline "Tap to answer" button.
 */
public class PhoneListPickerElementFragment
        extends PhoneBaseTapToAnswerElementFragment {

    @Override
    protected void initTapToAnswerButtonInElementView(View elementView) {
        super.initTapToAnswerButtonInElementView(elementView);

        mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_list_picker, 0, 0, 0);
    }
    
    @Override
    protected void goToAnswerView() {
        
        // Create a new answer fragment for this element
        PhoneListPickerElementAnswerFragment answerFragment =
                new PhoneListPickerElementAnswerFragment();
        
        // Both are read while the answer view is built, so they are set before the transaction.
        answerFragment.setParentElementFragment(this);
        answerFragment.setElement(getElement());
        
        // The answer view is added on top, not swapped in, and put on the back stack, so popping
        // it shows this element again. It slides in from the right and slides back out to the
        // right when popped.
        getActivity().
                getSupportFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.slide_in_right,
                        0,
                        0,
                        R.anim.slide_out_right).
                add(R.id.survey_container, answerFragment,
                        "ListPickerAnswerFragmentTag").
                addToBackStack("ListPickerAnswerFragmentTag").
                commit();
        
    }
    
    @Override
    protected String getTapToAnswerButtonText() {
        // The response is a 1-based row number, so "3" picks answer index 2.
        return getAnswerListArray()[Integer.parseInt(
                mElement.getResponseValue()) - 1].getValue();
    }
    
}
