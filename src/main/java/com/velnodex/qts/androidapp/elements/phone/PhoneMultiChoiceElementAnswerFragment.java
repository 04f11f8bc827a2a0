/*
 * Full-screen answer view for a single-pick multi-choice element, opened over
 * PhoneMultiChoiceElementFragment. It edits the parent's selected-id list in place through
 * getSelectedAnswers, so the parent sees each change without copying. A press on an unselected
 * answer clears the list, stores only that id and rechecks the buttons, while a press on a
 * selected one removes it. Ordinary answers then rebuild the parent's response and close the view
 * at once. The other answer opens a lazily built text field, and its text is handed to the parent
 * with the other key in front when the view closes. setParentElementFragment must run before the
 * view is created.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.helper.MultiChoiceButtonEventHandler;
import com.velnodex.qts.androidapp.common.view.MultiChoiceButton;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

import java.util.ArrayList;

public class PhoneMultiChoiceElementAnswerFragment extends PhoneBaseElementAnswerFragment implements MultiChoiceButtonEventHandler {

    private static final String TAG = "PMCEA";

    private ViewGroup mButtonArea;
    protected ArrayList<MultiChoiceButton> mButtonList;
    protected EditText mOtherTextInput;
    protected PhoneMultiChoiceElementFragment mMultiChoiceElementFragment;
    /**
     * Guards against double presses. It is set on the first press and cleared only when the other
     * input is shown or hidden, since ordinary answers close the view.
     */
    private boolean buttonIsClicked = false;
    protected boolean showOtherOnInit = true;
    /**
     * True while the other input is open; only then does closing the view save its text.
     */
    protected boolean isOtherSelect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mButtonList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.element_multi_choice_answer_fragment, container, false);
        initElementAnswerView(view);
        return view;
    }

    @Override
    protected void initElementAnswerView(View view) {
        try {
            TextView infoText = view.findViewById(R.id.multi_choice_info_text);
            // Reads mMultiChoiceElementFragment, so without a parent set this throws, and the
            // catch logs it and skips the rest of the setup.
            infoText.setText(mMultiChoiceElementFragment.getSelectNumberInfoText());
            super.initElementAnswerView(view);
            initButtonAreaInElementAnswerView(view);
        } catch (Exception e) {
            Log.d(TAG, "Error occurred: " + e.getMessage());
        }
    }

    @Override
    protected void initBottomToolbarInView(View view) {
        View toolbar = view.findViewById(R.id.bottom_toolbar);
        toolbar.setVisibility(View.GONE);
    }

    private void initButtonAreaInElementAnswerView(View view) {
        mButtonArea = view.findViewById(R.id.multi_choice_button_area);
        // With splitting off, a multi-touch gesture is not dispatched to two buttons at once.
        mButtonArea.setMotionEventSplittingEnabled(false);
        initSelectedAnswerButtons();
    }

    protected void initSelectedAnswerButtons() {
        // One button per answer, prechecked when its id is already in the parent's selection.
        for (int i = 0; i < mParentElementFragment.getAnswerListArray().length; i++) {
            SurveyElementAnswer answer = mParentElementFragment.getAnswerListArray()[i];
            boolean selected = false;
            if (mMultiChoiceElementFragment.getSelectedAnswers().contains(answer.getSurveyElementAnswerId())) {
                selected = true;
            }
            final String text = answer.getValue();
            final MultiChoiceButton button = new MultiChoiceButton(getActivity(), answer.getSurveyElementAnswerId(), text, this, selected, false);
            button.setId(View.generateViewId());
            button.setMotionEventSplittingEnabled(false);
            mButtonList.add(button);
            mButtonArea.addView(button);

            // A preselected other answer reopens its text field at start, and only while
            // showOtherOnInit is true.
            if (button.isOther() && selected && showOtherOnInit) {
                showOrHideOtherInputViewForButton(button);
            }
        }
    }

    @Override
    public void handleToggleButtonPress(View view, int answerId) {
        if (!buttonIsClicked) {
            buttonIsClicked = true;
            // Boxed so that remove takes the Integer overload and deletes the value: with id 5,
            // remove(5) as an int would instead drop the sixth entry.
            Integer answerIdValue = new Integer(answerId);
            if(mMultiChoiceElementFragment.getSelectedAnswers().contains(answerIdValue)) {
                mMultiChoiceElementFragment.getSelectedAnswers().remove(answerIdValue);
            } else {
                //Remove All Previous Selected Items
                mMultiChoiceElementFragment.getSelectedAnswers().clear();
                mMultiChoiceElementFragment.getSelectedAnswers().add(answerIdValue);
                //Deselect All Buttons
                for (MultiChoiceButton deSelectButton: mButtonList) {
                    deSelectButton.setChecked(false);
                }
                //Select Current Button
                if(view instanceof MultiChoiceButton) {
                    ((MultiChoiceButton) view).setChecked(true);
                }
            }
            if (view instanceof MultiChoiceButton) {
                MultiChoiceButton button = (MultiChoiceButton) view;

                // The other answer keeps the view open for typing. Any other answer hides the
                // field, rebuilds the response and closes the view.
                if (button.isOther()) {
                    showOrHideOtherInputViewForButton(button);
                } else {
                    isOtherSelect = false;
                    if (mOtherTextInput != null ) {
                        mOtherTextInput.setVisibility(View.GONE);
                    }
                    mMultiChoiceElementFragment.updateResponseValue();
                    handleBackButtonPress();
                }
            }
        }
    }

    @Override
    public void handleClearButtonPress(int answerId) {
        //Do nothing
    }

    @Override
    protected void handleBackButtonPress() {
        if (mOtherTextInput != null && isOtherSelect) {
            // The typed text gets the other key in front, so Blue becomes the key followed by
            // Blue. initOtherTextInput strips the key again when it prefills the field.
            String otherValue = "surveyelementsubtype.multichoice.other_answer_key" + mOtherTextInput.getText().toString();
            mParentElementFragment.setOtherValue(otherValue);
            mMultiChoiceElementFragment.updateResponseValue();
        }
        super.handleBackButtonPress();
    }
    
    protected final void showOrHideOtherInputViewForButton(MultiChoiceButton button) {
        // accept button presses again
        buttonIsClicked = false;
        if (mOtherTextInput == null) {
            initOtherTextInput();
        }
        // Unchecking other empties the field and the parent's other value and rebuilds the
        // response. Checking it shows the field with focus and the keyboard.
        if (!button.isChecked()) {
            isOtherSelect = false;
            KeyboardUtil.hideKeyboard(getActivity(), mOtherTextInput);
            mOtherTextInput.clearFocus();
            mOtherTextInput.setText("");
            mOtherTextInput.setVisibility(View.GONE);
            mMultiChoiceElementFragment.setOtherValue("");
            mMultiChoiceElementFragment.updateResponseValue();
        } else {
            isOtherSelect = true;
            mOtherTextInput.setVisibility(View.VISIBLE);
            mOtherTextInput.requestFocus();
            KeyboardUtil.showKeyboard(getActivity(), mOtherTextInput);
        }
    }

    private void initOtherTextInput() {
        if (getActivity() == null) {
            return;
        }
        mOtherTextInput = new MaterialEditText(getActivity());
        mOtherTextInput.setId(View.generateViewId());
        // Prefills with the earlier text minus the key, so reopening the view shows only what the
        // user typed.
        String enteredValue = (mParentElementFragment.getOtherText().replace("surveyelementsubtype.multichoice.other_answer_key", ""));
        mOtherTextInput.setText(enteredValue);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mOtherTextInput.setLayoutParams(lp);

        // Added to the button area after every answer button.
        mButtonArea.addView(mOtherTextInput);
        mOtherTextInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // back or enter closes the answer view
        mOtherTextInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on key release makes one press close the view once. Other keys fall
                // through and type normally.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        handleBackButtonPress();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void setParentElementFragment(PhoneBaseTapToAnswerElementFragment parentElementFragment) {
        super.setParentElementFragment(parentElementFragment);
        // The parent must be a PhoneMultiChoiceElementFragment; any other type throws
        // ClassCastException here.
        mMultiChoiceElementFragment = (PhoneMultiChoiceElementFragment) parentElementFragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field exists only once other was chosen. Hiding the keyboard on pause keeps it from
        // staying up after the view goes away.
        if (mOtherTextInput != null) {
            KeyboardUtil.hideKeyboard(getActivity(), mOtherTextInput);
        }
    }
}
