/*
 * Third signup page: collects the primary use case and the planned device count through two
 * single-choice button groups, plus a free-text comment, and copies them into NewSignUpData.
 * onAttach stores the host activity and setNewSignUpMainPresenter stores the presenter, and
 * onCreateView reads both. Only when the presenter is set and reports the demo-screen source does
 * the page preselect the use case that matches the stored demo type. While the presenter's static
 * isMetaDataServerResponseWaiting flag is true, button clicks are ignored and tapping the feedback
 * box shuts off the comment field. Selections are held in two int fields until getSignUpData
 * writes them out.
 */
package com.velnodex.qts.androidapp.launch.signup.pages.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivity;
import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivityPresenter;
import com.velnodex.qts.androidapp.launch.signup.data.NewSignUpData;
import com.velnodex.qts.androidapp.launch.signup.interfaces.ISignUpPage;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;
import com.velnodex.qts.androidapp.utils.helpers.DemoSurveySelectionHelper;

import java.util.Hashtable;
import java.util.Map;

public class StepThreeFragment extends Fragment implements ISignUpPage {
    /**
     * Upper bound, in characters, that validateFormClientSide allows for the comment, counted
     * before trimming.
     */
    private static final int MAX_LENGTH_USER_COMMENT = 4096;
    private NewSignUpActivityPresenter newSignUpActivityPresenter;
    private static final String STEP_THREE_FRAGMENT_DEBUG_TAG = "StepThreeFragment";
    /**
     * Page-indicator drawables keyed by indicator view id; on this last page all three steps show
     * as active.
     */
    private static final Map<Integer, Integer> pageIndicatorMap = new Hashtable<>();

    static {
        pageIndicatorMap.put(R.id.step_one_indicator, R.drawable.round_active);
        pageIndicatorMap.put(R.id.step_two_indicator, R.drawable.round_active);
        pageIndicatorMap.put(R.id.step_three_indicator, R.drawable.round_active);
    }

    /**
     * Answer codes keyed by button id. The use-case group and the device group both start at "1",
     * which is only safe because each group's code goes into its own field. For example,
     * btnResearch gives "3", which becomes selectedCustomerUsage 3.
     */
    private static final Map<Integer, String> buttonAnswersMap = new Hashtable<>();

    static {
        buttonAnswersMap.put(R.id.btnLeadCapture, "1");
        buttonAnswersMap.put(R.id.btnCustomerFeedback, "2");
        buttonAnswersMap.put(R.id.btnResearch, "3");
        buttonAnswersMap.put(R.id.btnAuditAndInspection, "4");
        buttonAnswersMap.put(R.id.btnAssessment, "5");
        buttonAnswersMap.put(R.id.btnOther, "6");
        buttonAnswersMap.put(R.id.btnNumberOfDevice_1, "1");
        buttonAnswersMap.put(R.id.btnNumberOfDevice2_5, "2");
        buttonAnswersMap.put(R.id.btnNumberOfDevice_6_10, "3");
        buttonAnswersMap.put(R.id.btnNumberOfDevice11_25, "4");
        buttonAnswersMap.put(R.id.btnNumberOfDevice_25_Plus, "5");
    }

    private static final int[] customerUsageButtonIds = new int[]{
            R.id.btnLeadCapture, R.id.btnCustomerFeedback, R.id.btnResearch
            , R.id.btnAuditAndInspection, R.id.btnAssessment, R.id.btnOther
    };

    /**
     * Parallel to customerUsageButtonIds: the label at index i is set on the button at index i, so
     * both arrays must keep the same order and length.
     */
    private static final int[] customUsageButtonLabels = new int[]{
            R.string.lead_capture_acquisition, R.string.customer_feedback, R.string.research
            , R.string.inspection_audit, R.string.assessment_evaluation, R.string.other
    };

    private static final int[] deviceUsageButtonIds = new int[]{
            R.id.btnNumberOfDevice_1, R.id.btnNumberOfDevice2_5, R.id.btnNumberOfDevice_6_10
            , R.id.btnNumberOfDevice11_25, R.id.btnNumberOfDevice_25_Plus
    };

    private NewSignUpActivity newSignUpActivity;

    @SuppressWarnings ("FieldCanBeLocal")
    private View rootView;

    /**
     * Both selections start as UNSELECTED_STATE and keep that value in getSignUpData if the user
     * never taps a button in the group.
     */
    private int selectedCustomerUsage = NewSignUpData.UNSELECTED_STATE;
    private int selectedNumberOfDevice = NewSignUpData.UNSELECTED_STATE;
    private EditText etTellUs;
    private View feedbackBox;
    private ScrollView etTellUsScrollView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        LanguageUtil.updateSystemResourceWithCurrentLanguage();
        rootView = inflater.inflate(R.layout.step_three_fragment, container, false);

        ((TextView) rootView.findViewById(R.id.tvTitle1))
                .setText(QuickTapSurvey.getAppContext().getString(R.string.what_is_your_primary_reason_for_capturing_data));

        ((TextView) rootView.findViewById(R.id.tvTitle2))
                .setText(QuickTapSurvey.getAppContext().getString(R.string.how_many_devices_are_you_planning_to_use));

        ((TextView) rootView.findViewById(R.id.tvTitle3))
                .setText(QuickTapSurvey.getAppContext().getString(R.string.tell_us_more_about_what_you_re_looking_to_achieve));


        // Labels are set in code from the app context so they follow the language applied just
        // above, and every use-case button gets the same click handler.
        for (int i = 0; i < customUsageButtonLabels.length; i++) {
            ((Button) rootView.findViewById(customerUsageButtonIds[i]))
                    .setText(QuickTapSurvey.getAppContext().getString(customUsageButtonLabels[i]));

            rootView.findViewById(customerUsageButtonIds[i]).setOnClickListener(this::customerUsageButtonClicked);
        }

        for (int i : deviceUsageButtonIds) {
            rootView.findViewById(i).setOnClickListener(this::deviceUsageButtonClicked);
        }

        etTellUs = rootView.findViewById(R.id.etTellUs);
        feedbackBox = rootView.findViewById(R.id.feedbackBox);
        etTellUsScrollView = rootView.findViewById(R.id.etTellUsScrollView);

        initializeFeedbackBox();

        // Relies on onAttach having already stored the activity. Without a presenter, the demo
        // preselection below is skipped.
        if (newSignUpActivity.isFinishing() || newSignUpActivityPresenter == null)
            return rootView;

        // Only sign-ups that start from the demo screen get a preselected use case.
        if (newSignUpActivityPresenter.getSignUpSource() == NewSignUpActivity.SIGN_UP_FROM_DEMO_SCREEN)
            updateCustomUsageButtonTheme();

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof NewSignUpActivity)
            newSignUpActivity = (NewSignUpActivity) context;
    }

    private void initializeFeedbackBox() {
        try {
            feedbackBox.setOnClickListener(this::makeEtTellUsToBeFocused);
        } catch (Exception e) {
            Log.e(STEP_THREE_FRAGMENT_DEBUG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Click handler for the feedback box around the comment field. It focuses the field and opens
     * the keyboard, unless the server wait is in progress.
     */
    private void makeEtTellUsToBeFocused(View view) {
        // While waiting, the comment area is locked for the life of this view: the scroll view
        // swallows touches, this click listener is removed and the field is disabled, and nothing
        // here turns them back on.
        if (NewSignUpActivityPresenter.isMetaDataServerResponseWaiting) {
            disableCommentBox();
            feedbackBox.setOnClickListener(null);
            etTellUs.setEnabled(false);
            return;
        }

        try {
            etTellUs.requestFocus();

            makeEtTellUsTobeScrollable();

            KeyboardUtil.showKeyboard(getContext(), etTellUs);

        } catch (Exception e) {
            Log.e(STEP_THREE_FRAGMENT_DEBUG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Second guard on the same wait flag: it strips input from the field, hides the keyboard and
     * removes the field from the layout (GONE), so it no longer takes up space.
     */
    @SuppressLint ("ClickableViewAccessibility")
    private void makeEtTellUsTobeScrollable() {
        if (NewSignUpActivityPresenter.isMetaDataServerResponseWaiting) {
            etTellUs.setCursorVisible(false);
            etTellUs.setFocusable(false);
            etTellUs.setInputType(InputType.TYPE_NULL);
            etTellUs.setKeyListener(null);
            etTellUs.setOnTouchListener(null);
            KeyboardUtil.hideKeyboard(getContext(), etTellUs);
            etTellUs.setVisibility(View.GONE);
            return;
        }

        // Keep the parent from stealing the touch so the text box scrolls, until the finger lifts
        etTellUs.setOnTouchListener((view, event) -> {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }

                    // Returning false lets the EditText still handle the event itself, for cursor
                    // placement and its own scrolling.
                    return false;
                }
        );
    }

    /**
     * Ignores taps while waiting. Otherwise it restyles the group so only this button is
     * highlighted, stores its code and tells the presenter a use case was chosen.
     */
    private void customerUsageButtonClicked(View view) {
        if (NewSignUpActivityPresenter.isMetaDataServerResponseWaiting) return;

        updateCustomerUsageButtonTheme(view);

        switch (view.getId()) {
            case R.id.btnLeadCapture:
            case R.id.btnCustomerFeedback:
            case R.id.btnResearch:
            case R.id.btnAuditAndInspection:
            case R.id.btnAssessment:
            case R.id.btnOther:
                // The answer string is parsed to an int, for example btnOther gives "6", which
                // becomes 6.
                selectedCustomerUsage = Integer.valueOf(
                                    buttonAnswersMap.get(view.getId()));
                newSignUpActivityPresenter.setUserSelectedUseCaseInStep3(true);
                break;
        }
    }

    /**
     * Same flow as the use-case group but for device count, for example btnNumberOfDevice_6_10
     * gives 3. It does not notify the presenter.
     */
    private void deviceUsageButtonClicked(View view) {
        if (NewSignUpActivityPresenter.isMetaDataServerResponseWaiting)
            return;

        updateDeviceUsageButtonTheme(view);

        switch (view.getId()) {
            case R.id.btnNumberOfDevice_1:
            case R.id.btnNumberOfDevice2_5:
            case R.id.btnNumberOfDevice_6_10:
            case R.id.btnNumberOfDevice11_25:
            case R.id.btnNumberOfDevice_25_Plus:
                selectedNumberOfDevice = Integer.valueOf(
                                    buttonAnswersMap.get(view.getId()));
                break;
        }
    }

    /**
     * Preselects the use-case button that matches the demo chosen earlier. The helper returns a
     * string resource id, which picks the button. An unmatched id leaves demoButton null, so
     * nothing is selected.
     */
    private void updateCustomUsageButtonTheme() {
        Button demoButton = null;
        int demoButtonID = -1;

        DemoSurveySelectionHelper.getInstance().init(getActivity());
        int demoType = DemoSurveySelectionHelper.getInstance().retrieve();

        switch (demoType) {
            case R.string.demos_user_assessment_username:
                demoButton = rootView.findViewById(R.id.btnAssessment);
                demoButtonID = R.id.btnAssessment;
                break;
            case R.string.demos_user_audit_username:
                demoButton = rootView.findViewById(R.id.btnAuditAndInspection);
                demoButtonID = R.id.btnAuditAndInspection;
                break;
            case R.string.demos_user_feed_back_username:
                demoButton = rootView.findViewById(R.id.btnCustomerFeedback);
                demoButtonID = R.id.btnCustomerFeedback;
                break;
            case R.string.demos_user_lead_username:
                demoButton = rootView.findViewById(R.id.btnLeadCapture);
                demoButtonID = R.id.btnLeadCapture;
                break;
            case R.string.demos_user_other_username:
                demoButton = rootView.findViewById(R.id.btnOther);
                demoButtonID = R.id.btnOther;
                break;
            case R.string.demos_user_research_username:
                demoButton = rootView.findViewById(R.id.btnResearch);
                demoButtonID = R.id.btnResearch;
                break;
        }

        // Applies the selected style to this button only and records the same code and presenter
        // flag that a real tap would set.
        if (demoButton != null) {
            demoButton.setTextColor(getResources().getColor(android.R.color.white));
            demoButton.setBackgroundResource(R.drawable.survey_list_selected_button_in_sign_up_page);
            selectedCustomerUsage = Integer.valueOf(
                                    buttonAnswersMap.get(demoButtonID));
            newSignUpActivityPresenter.setUserSelectedUseCaseInStep3(true);
        }
    }

    /**
     * Gives the tapped button the selected style and resets every other button in
     * customerUsageButtonIds to the outline style, so at most one looks selected.
     */
    private void updateCustomerUsageButtonTheme(View view) {

        if (NewSignUpActivityPresenter.isMetaDataServerResponseWaiting)
            return;

        ((Button) view).setTextColor(getResources().getColor(android.R.color.white));
        view.setBackgroundResource(R.drawable.survey_list_selected_button_in_sign_up_page);

        for (int id : customerUsageButtonIds) {
            if (view.getId() != id) {
                ((Button) rootView.findViewById(id))
                        .setTextColor(getResources().getColor(R.color.signup_survey_button_outline_color));

                rootView.findViewById(id).setBackgroundResource(R.drawable.survey_list_button_in_sign_up_page);
            }
        }
    }

    /**
     * Device-group version of the single-selection styling, looping over deviceUsageButtonIds.
     */
    private void updateDeviceUsageButtonTheme(View view) {

        if (NewSignUpActivityPresenter.isMetaDataServerResponseWaiting)
            return;

        ((Button) view).setTextColor(getResources().getColor(android.R.color.white));
        view.setBackgroundResource(R.drawable.survey_list_selected_button_in_sign_up_page);

        for (int id : deviceUsageButtonIds) {
            if (view.getId() != id) {
                ((Button) rootView.findViewById(id))
                        .setTextColor(getResources().getColor(R.color.signup_survey_button_outline_color));

                rootView.findViewById(id).setBackgroundResource(R.drawable.survey_list_button_in_sign_up_page);
            }
        }
    }

    @Override
    public Map<Integer, Integer> getPageIndicatorMap() {
        return pageIndicatorMap;
    }

    @Override
    public boolean validateFormClientSide() {
        return etTellUs != null && etTellUs.getText().toString().length() <= MAX_LENGTH_USER_COMMENT;
    }

    @Override
    public NewSignUpData getSignUpData(NewSignUpData originalSignUpData) {
        try {
            originalSignUpData.setCustomerUsage(selectedCustomerUsage);
            originalSignUpData.setNumberOfDevice(selectedNumberOfDevice);
            originalSignUpData.setDescription(etTellUs.getText().toString().trim());

            return originalSignUpData;

        } catch (Exception e) {
            Log.e(STEP_THREE_FRAGMENT_DEBUG_TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void setNewSignUpMainPresenter(NewSignUpActivityPresenter newSignUpActivityPresenter) {
        this.newSignUpActivityPresenter = newSignUpActivityPresenter;
        this.newSignUpActivityPresenter.currentPage = NewSignUpActivityPresenter.PageType.SIGN_STEP_THREE;
    }

    private void disableCommentBox() {
        // Consume every touch so the comment box can no longer be used
        etTellUsScrollView.setOnTouchListener((View view, MotionEvent event) -> {
            return true;
        });
    }
}
