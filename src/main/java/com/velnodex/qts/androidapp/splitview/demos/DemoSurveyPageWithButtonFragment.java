/*
 * Shows the loading page for a chosen demo survey category, then turns its single button into a
 * link to the sample surveys or a retry control once loading ends. onCreateView starts with
 * placeholder texts and a visible progress bar. It then builds the title and description from the
 * arguments on first creation, or restores them from the saved bundle. The outcome is pushed in
 * from outside: the two update methods rewire the button and hide the progress bar. Both use the
 * presenter from setMainPresenter, and the failure path keeps the callback that tryAgain later
 * invokes.
 */
package com.velnodex.qts.androidapp.splitview.demos;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.interfaces.IMainPresenter;
import com.velnodex.qts.androidapp.interfaces.RetryLoadDemoSurveyInterface;
import com.velnodex.qts.androidapp.presenters.MainPresenter;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

public class DemoSurveyPageWithButtonFragment extends Fragment {

    /**
     * Both argument keys must be present for the title and description to be built from the chosen
     * button.
     */
    public static final String KEY_BUTTON_LABEL = "key_button_label";
    public static final String KEY_BUTTON_ID = "key_button_ID";

    /**
     * Bundle keys that carry pageTitle and pageDesc across recreation.
     */
    private static final String KEY_PAGE_DESCRIPTION_AS_SAVED_INSTANCE = "pageDesc";
    private static final String KEY_PAGE_TITLE_AS_SAVED_INSTANCE = "pageTitle";

    /**
     * Device labels placed into the once_loaded_message format for the five named categories.
     */
    private static final String ANDROID_TABLET = "Android Tablet";
    private static final String ANDROID_PHONE = "Android Phone";

    /**
     * Fraction of the screen's smaller side used as the image's width and height on tablets.
     */
    private static final float IMAGE_SCALE_RATIO = 0.33f;

    private ProgressBar progressBar;

    private Button btnLaunchSampleSurveys;

    /**
     * Label of the tapped category button; getTitle and getDescription format it into their text.
     */
    private String selectedSurveyName = "";
    /**
     * Static, so the value belongs to the class rather than to each fragment instance.
     */
    private static String pageTitle;
    private static String pageDesc;

    private IMainPresenter mainPresenter;
    /**
     * Set only in the failure branch without a loaded survey list, and called by tryAgain.
     */
    private RetryLoadDemoSurveyInterface callback;

    @SuppressLint("StringFormatInvalid")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init current language
        LanguageUtil.updateSystemResourceWithCurrentLanguage();

        // Placeholder texts are set here and replaced below once the title and description are
        // known.
        View view = inflater.inflate(R.layout.fragment_demo_survey_page_with_button, container, false);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(QuickTapSurvey.getAppContext().getString(R.string.sample_survey_loading_message_with_type_other));
        TextView tvDesc = view.findViewById(R.id.tvDesc);
        tvDesc.setText(QuickTapSurvey.getAppContext().getString(R.string.once_loaded_message_type_default));

        btnLaunchSampleSurveys = view.findViewById(R.id.btnLaunchSampleSurveys);
        btnLaunchSampleSurveys.setText(QuickTapSurvey.getAppContext().getString(R.string.sample_survey_loading_message));

        progressBar = view.findViewById(R.id.pb);

        // Stays visible until one of the update methods reports a result.
        showProgressbar();

        if (savedInstanceState == null) {
            Bundle arg = getArguments();
            if (arg != null) {
                // If either key is missing, pageTitle and pageDesc keep whatever the static fields
                // already held.
                if (arg.containsKey(KEY_BUTTON_LABEL) && arg.containsKey(KEY_BUTTON_ID)) {
                    selectedSurveyName = arg.getString(KEY_BUTTON_LABEL);
                    int id = arg.getInt(KEY_BUTTON_ID);
                    // selectedSurveyName is assigned first because both helpers format it into
                    // their text.
                    pageTitle = getTitle(id);
                    pageDesc = getDescription(id);
                }
            }
        } else {
            // On recreation the text comes from the bundle, not from the arguments.
            pageTitle = savedInstanceState.getString(KEY_PAGE_TITLE_AS_SAVED_INSTANCE);
            pageDesc = savedInstanceState.getString(KEY_PAGE_DESCRIPTION_AS_SAVED_INSTANCE);
        }

        tvTitle.setText(pageTitle);
        tvDesc.setText(pageDesc);

        // assign the size if Tablet for image
        if (DeviceUtil.isTablet(getActivity())) {
            int width = DeviceUtil.getScreenInformation(getActivity()).x;
            int height = DeviceUtil.getScreenInformation(getActivity()).y;
            // Example: a 1200 x 1920 px screen gives smallerSide 1200 and a square image of
            // (int)(1200 * 0.33f) = 396 px.
            int smallerSide = width >= height ? height : width;

            ImageView ivDemo = view.findViewById(R.id.ivDemo);

            int sizeInPx = (int) (smallerSide * IMAGE_SCALE_RATIO);

            ivDemo.getLayoutParams().width = sizeInPx;
            ivDemo.getLayoutParams().height = sizeInPx;
        }

        return view;
    }

    private String getTitle(int buttonId) {
        // btnOther gets a fixed title; any other id formats the button label into the typed title.
        return buttonId != R.id.btnOther ?
                String.format(QuickTapSurvey.getAppContext().getString(R.string.sample_survey_loading_message_with_type), selectedSurveyName) :
                QuickTapSurvey.getAppContext().getString(R.string.sample_survey_loading_message_with_type_other);
    }

    private String getDescription(int buttonId) {
        String desc;
        // The five named categories share one format taking the label and a device name, btnOther
        // appends the label after a space, and any other id gets the default text.
        switch(buttonId) {
            case R.id.btnLead:
            case R.id.btnFeadBack:
            case R.id.btnResearch:
            case R.id.btnAuditAndInspection:
            case R.id.btnAssessment:
                String descFormat = QuickTapSurvey.getAppContext().getString(R.string.once_loaded_message);
                String device = DeviceUtil.isTablet(getActivity()) ? ANDROID_TABLET : ANDROID_PHONE;
                desc = String.format(descFormat, selectedSurveyName, device);
                break;
            case R.id.btnOther:
                desc = QuickTapSurvey.getAppContext().getString(R.string.once_loaded_message_type_other)
                        + " " + selectedSurveyName;
                break;
            default:
                desc = QuickTapSurvey.getAppContext().getString(R.string.once_loaded_message_type_default);
                break;
        }

        return desc;
    }

    public void setMainPresenter(IMainPresenter presenter) {
        this.mainPresenter = presenter;
    }

    private void goToSampleSurvey(View view) {
        mainPresenter.setDemoPageState(MainPresenter.SHOWING_DEMO_SURVEY_List);
        mainPresenter.hideDemoFrameLayout();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only title and description are saved, which is all the restore branch of onCreateView
        // reads.
        outState.putString(KEY_PAGE_TITLE_AS_SAVED_INSTANCE, pageTitle);
        outState.putString(KEY_PAGE_DESCRIPTION_AS_SAVED_INSTANCE, pageDesc);

        super.onSaveInstanceState(outState);
    }

    private void hideProgressbar() {
        progressBar.setVisibility(View.GONE);
    }
    private void showProgressbar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the button into the orange link to the sample surveys, hides the progress bar and
     * enables the back button.
     */
    public void updateButtonLaunchSampleSurveyWhenSuccessful() {
        btnLaunchSampleSurveys.setBackgroundColor(QuickTapSurvey.getAppContext().getResources().getColor(R.color.qts_orange));
        btnLaunchSampleSurveys.setText(QuickTapSurvey.getAppContext().getString(R.string.go_to_my_sample_surveys_button_title));
        btnLaunchSampleSurveys.setOnClickListener(this::goToSampleSurvey);

        hideProgressbar();
        mainPresenter.enableBackButton();
    }

    public void updateButtonLaunchSampleSurveyWhenFailure(RetryLoadDemoSurveyInterface callback, boolean hasLoadedSurveyList) {
        // With a survey list already loaded, a failure is handled the same way as success.
        if (hasLoadedSurveyList) {
           btnLaunchSampleSurveys.setBackgroundColor(QuickTapSurvey.getAppContext().getResources().getColor(R.color.qts_orange));
           btnLaunchSampleSurveys.setText(QuickTapSurvey.getAppContext().getString(R.string.go_to_my_sample_surveys_button_title));
           btnLaunchSampleSurveys.setOnClickListener(this::goToSampleSurvey);

           hideProgressbar();
           mainPresenter.enableBackButton();
       } else {
           this.callback = callback;

           if (mainPresenter != null) {
               mainPresenter.setDemoPageState(MainPresenter.SHOWING_DEMO_SURVEY_LOADING_PROGRESS);
               mainPresenter.enableBackButton();
           }

           // changeColorOnStatusBar only sets the button's background, so this paints the button
           // in the error colour.
           changeColorOnStatusBar(QuickTapSurvey.getAppContext().getResources().getColor(R.color.error_in_DemoSurveyWithButtonFragment));
           btnLaunchSampleSurveys.setText(QuickTapSurvey.getAppContext().getString(R.string.alert_demo_login_failed_button_title));
           btnLaunchSampleSurveys.setOnClickListener(this::tryAgain);
           hideProgressbar();
       }
    }

    /**
     * Resets the presenter to the survey-list state, then asks the callback stored by the failure
     * path to reload.
     */
    private void tryAgain(View view) {
       mainPresenter.setDemoPageState(MainPresenter.SHOWING_DEMO_SURVEY_List);
       callback.tryAgain();
    }

    private void changeColorOnStatusBar(int color) {
        btnLaunchSampleSurveys.setBackgroundColor(color);
    }
}
