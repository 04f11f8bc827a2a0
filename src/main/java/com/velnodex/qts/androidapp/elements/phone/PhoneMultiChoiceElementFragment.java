/*
 * Survey element for a multi-choice question. It keeps the chosen answer ids in mSelectedAnswers,
 * which PhoneMultiChoiceElementAnswerFragment edits in place, and turns them into a
 * comma-separated response in which the other answer is written as the other key plus its escaped
 * text. updateUiWithResponseValue parses such a string back into ids. In a phone survey a
 * tap-to-answer button stands in until something is chosen; after that a flexbox of checked chips
 * lists the choices, and other surveys show the chip area straight away. Pressing a chip opens the
 * answer view, clearing one removes its id and rebuilds both response and view, and validation
 * compares the selection count with limits read from the first answer.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.helper.MultiChoiceButtonEventHandler;
import com.velnodex.qts.androidapp.common.view.MultiChoiceButton;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.interfaces.ISurveyElement;
import com.velnodex.qts.androidapp.utils.TextUtil;

import java.util.ArrayList;

public class PhoneMultiChoiceElementFragment extends PhoneBaseTapToAnswerElementFragment implements MultiChoiceButtonEventHandler, ISurveyElement {

    private static final String TAG = "PMCEF";
    protected ArrayList<MultiChoiceButton> mButtonList;
    protected FlexboxLayout mButtonArea;
    protected TextView infoText;

    /**
     * Chosen ids in selection order. getSelectedAnswers hands out this same list, so the answer
     * view's edits land here.
     */
    protected ArrayList<Integer> mSelectedAnswers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedAnswers = new ArrayList<>();
        mButtonList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.element_multi_choice_fragment, container, false);
        initElementView(view);
        return view;
    }

    @Override
    public void initElementView(View elementContentView) {
        super.initElementView(elementContentView);
        initHelpTextInView(elementContentView);
        // Phone surveys show chips only once an answer is chosen. Until then the tap button shows
        // and any old chip area is hidden.
        if (isPhoneSurvey()) {
            initTapToAnswerButtonInElementView(elementContentView);
            if (!mSelectedAnswers.isEmpty()) {
                initButtonAreaInView(elementContentView);
                initSelectedAnswerButtons();
            } else {
                mTapToAnswerButton.setVisibility(View.VISIBLE);
                if (mButtonArea != null) {
                    mButtonArea.setVisibility(View.GONE);
                }
            }
        } else {
            initButtonAreaInView(elementContentView);
            initSelectedAnswerButtons();
        }
    }

    @Override
    protected void initTapToAnswerButtonText() {
        //do Nothing
    }

    protected void initHelpTextInView(View view) {
        infoText = view.findViewById(R.id.multi_choice_info_text);
        infoText.setText(getSelectNumberInfoText());
        // Outside phone surveys the hint is drawn grey at 16sp.
        if(!isPhoneSurvey()) {
            infoText.setTextColor(ContextCompat.getColor(QuickTapSurvey.getAppContext(), R.color.grey));
            infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    /**
     * Emptying the previous area first lets initElementView run again, as after a clear, without
     * stacking duplicate chips.
     */
    protected void initButtonAreaInView(View view) {
        if (mTapToAnswerButton != null) {
            mTapToAnswerButton.setVisibility(View.GONE);
        }
        if (mButtonArea != null) {
            mButtonArea.removeAllViews();
        }
        mButtonArea = view.findViewById(R.id.multi_choice_button_area);
        mButtonArea.setVisibility(View.VISIBLE);
    }

    @Nullable
    private SurveyElementAnswer getAnswerWithID(int answerID) {
        final SurveyElementAnswer[] surveyElementAnswers = getAnswerListArray();
        // Returns null for a missing or empty answer list as well as for an unknown id.
        if(surveyElementAnswers == null || surveyElementAnswers.length == 0) {
            return null;
        }
        for (SurveyElementAnswer answer: surveyElementAnswers) {
            if(answer.getSurveyElementAnswerId() == answerID) {
                return answer;
            }
        }
        return null;
    }

    private boolean passMinMax(int numberOfSelection) {
        SurveyElementAnswer[] surveyElementAnswers = getAnswerListArray();
        boolean passMinMax = true;
        // Limits come from the first answer's min and max chars, and a max of 0 means no upper
        // bound: with min 2 and max 0, three picks pass and one fails. With no answers every count
        // passes.
        if(surveyElementAnswers.length > 0) {
            int minChars = getAnswerListArray()[0].getMinChars();
            int maxChars = (int) getAnswerListArray()[0].getMaxChars();
            if(maxChars == 0) maxChars = Integer.MAX_VALUE;
            if(numberOfSelection >= minChars && numberOfSelection <= maxChars)  {
                passMinMax = true;
            } else {
                passMinMax = false;
            }
        }

        return passMinMax;
    }

    @Override
    public boolean passMandatoryCheck() {
        int numberOfSelection = getUserResponseCount();
        // No picks fail a mandatory element and pass an optional one. Any other count must fit the
        // limits, so an optional element with min 2 still fails with one pick.
        if(mElement.getMandatory()) {
            if(numberOfSelection == 0) {
                return false;
            } else  {
                return passMinMax(numberOfSelection);
            }
        } else {
            if(numberOfSelection == 0) {
                return true;
            } else  {
                return passMinMax(numberOfSelection);
            }
        }
    }

    protected int getUserResponseCount() {
        // Counts 0 until onCreate has made the list.
        if (mSelectedAnswers == null) {
            return 0;
        }
        return mSelectedAnswers.size();
    }

    protected void initSelectedAnswerButtons() {
        // Rebuilds the chips from scratch in selection order, skipping ids that no answer matches.
        // Callers empty the area first through initButtonAreaInView.
        mButtonList.clear();
        for (int i = 0; i < mSelectedAnswers.size(); i++) {
            final int answerId = mSelectedAnswers.get(i);
            SurveyElementAnswer answer = getAnswerWithID(answerId);
            if(answer != null) {
                String answerText = answer.getValue();
                // For the other answer the chip shows the inherited otherText minus its key. It
                // falls back to the generic other label when nothing was typed.
                if(answerText.equalsIgnoreCase("surveyelementsubtype.multichoice.other_answer_key")) {
                    answerText = otherText.replace("surveyelementsubtype.multichoice.other_answer_key", "");
                    if (TextUtils.isEmpty(answerText)) {
                        answerText = getResources().getString(R.string.element_multi_choice_other_answer);
                    }
                }
                // Chips are built already checked, since each one stands for a chosen answer.
                final MultiChoiceButton button = new MultiChoiceButton(getActivity(), answer.getSurveyElementAnswerId(), answerText, this, true, false);
                button.setId(View.generateViewId());
                mButtonArea.addView(button);
                mButtonList.add(button);
            }
        }
    }

    @Override
    protected void updateUiWithResponseValue(String newValue) {
        // Parses only while nothing is chosen, so a response arriving after a selection exists
        // never adds duplicate ids.
        if(mSelectedAnswers.isEmpty()) {
            final String[] response = newValue.split(",");

            for (String value : response) {
                // A part holding the other key selects the last answer in the list and keeps the
                // unescaped text as otherText. For example, 3, 7 and an other part yield ids 3, 7
                // and the last answer's id.
                if (value.contains("surveyelementsubtype.multichoice.other_answer_key")) {
                    SurveyElementAnswer[] surveyElementAnswers = getAnswerListArray();
                    SurveyElementAnswer answer = surveyElementAnswers[surveyElementAnswers.length - 1];
                    mSelectedAnswers.add(answer.getSurveyElementAnswerId());
                    otherText = TextUtil.unEscapeOther(value);
                } else {
                    // Parts that are not numbers are skipped, such as the single empty part that
                    // an empty response splits into.
                    try {
                        mSelectedAnswers.add(Integer.parseInt(value));
                    } catch(NumberFormatException nfe) {
                        // skip values that are not answer ids
                    }
                }
            }
            initButtonAreaInView(getView());
            initSelectedAnswerButtons();
        }
    }

    @Override
    protected void goToAnswerView() {
        PhoneMultiChoiceElementAnswerFragment elementAnswerFragment = new PhoneMultiChoiceElementAnswerFragment();
        elementAnswerFragment.setParentElementFragment(this);
        elementAnswerFragment.setElement(getElement());
        // Commits only while the activity is alive, and allows state loss so that a commit after
        // the state is saved does not throw.
        if(getActivity() != null && !getActivity().isFinishing()) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
            fragmentTransaction.add(R.id.survey_container, elementAnswerFragment, "MultiChoiceAnswerFragmentTag");
            fragmentTransaction.addToBackStack("MultiChoiceAnswerFragmentTag");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void handleToggleButtonPress(View view, int answerId) {
        // Any chip press, whatever its id, opens the full answer view.
        goToAnswerView();
    }

    @Override
    public void handleClearButtonPress(int answerId) {
        // Boxed so remove deletes the id by value rather than by index. Rebuilding the view then
        // brings back the tap button once the last chip is cleared in a phone survey.
        mSelectedAnswers.remove(new Integer(answerId));
        updateResponseValue();
        initElementView(getView());
    }

    protected void positionButtonArea() {
        //Do nothing
    }

    @Nullable
    private SurveyElementAnswer getAnswerFromID(int answerID) {
        SurveyElementAnswer[] list = getAnswerListArray();
        // Linear search by id; returns null when no answer matches.
        for (SurveyElementAnswer answer : list) {
            if (answer.getSurveyElementAnswerId() == answerID) {
                return answer;
            }
        }
        return null;
    }

    public void updateResponseValue() {
        StringBuilder responseBuilder = new StringBuilder();
        //add each selected answer to the response value string
        for (Integer answerId : mSelectedAnswers) {

            SurveyElementAnswer answer = getAnswerFromID(answerId);
            // An answer counts as other when its value contains the other key. Its slot gets the
            // escaped otherText instead of the id.
            if (answer != null && answer.getValue().contains("surveyelementsubtype.multichoice.other_answer_key")) {
                String otherAnswer = TextUtil.escapeOther(otherText);
                // The key is added only if missing, so text already stored with it is not prefixed
                // twice.
                if(!otherAnswer.startsWith("surveyelementsubtype.multichoice.other_answer_key")) {
                    otherAnswer = "surveyelementsubtype.multichoice.other_answer_key" + otherAnswer;
                }
                responseBuilder.append(otherAnswer);
                responseBuilder.append(",");
            } else {
                responseBuilder.append(answerId);
                responseBuilder.append(",");
            }
        }

        // remove trailing comma
        if (responseBuilder.length() > 1) {
            responseBuilder = new StringBuilder(responseBuilder.substring(0, responseBuilder.length() - 1));
        } else {
            responseBuilder = new StringBuilder();
        }
        setResponseValue(responseBuilder.toString());
    }

    public String getSelectNumberInfoText() {
        String infoText;
        // Both limits set gives an exact count when they are equal, else a range: min 2 and max 4
        // fill the range string with 2 and 4. Only max gives an or-less hint, only min gives an
        // or-more hint, and neither falls back to one.
        if(getMinChars() != 0 && getMaxChars() != 0) {
            if (getMinChars() == getMaxChars()) {
                infoText = String.format(getResources().getString(R.string.multi_choice_select_number), getMinChars());
            } else {
                infoText = String.format(getResources().getString(R.string.multi_choice_select_number_range), getMinChars(), getMaxChars());
            }
        } else if(getMaxChars() != 0) {
            infoText = String.format(getResources().getString(R.string.multi_choice_select_number_or_less), getMaxChars());
        } else if(getMinChars() != 0) {
            infoText = String.format(getResources().getString(R.string.multi_choice_select_number_or_more), getMinChars());
        } else {
            infoText = getDefaultSelectNumberText();
        }
        return infoText;
    }

    protected String getDefaultSelectNumberText() {
        return String.format(getResources().getString(R.string.multi_choice_select_number), 1);
    }

    public ArrayList<Integer> getSelectedAnswers(){
        // Returns the live list, not a copy; callers add, remove and clear through it.
        return mSelectedAnswers;
    }

    @Override
    public void setColorInfoText(int color) {
        // infoText stays null until initHelpTextInView runs, so a call before then is logged and
        // ignored.
        try {
            infoText.setTextColor(color);
        } catch (Exception e) {
            Log.d(TAG, "Error occurred: " + e.getMessage());
        }
    }
}
