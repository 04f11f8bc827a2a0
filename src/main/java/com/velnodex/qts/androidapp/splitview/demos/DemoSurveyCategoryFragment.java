/*
 * Shows six use-case buttons and reports which one the user taps. onCreateView runs the language
 * update, inflates the layout, labels each button from app string resources, sends every button to
 * one shared click handler and initialises the shared DemoSurveySelectionHelper singleton. On a
 * tap, buttonClicked records the button id and then a matching username string id in that helper.
 * It then passes the button's label and both ids to the LaunchFragmentPresenter that setPresenter
 * supplied.
 */
package com.velnodex.qts.androidapp.splitview.demos;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.presenters.LaunchFragmentPresenter;
import com.velnodex.qts.androidapp.utils.LanguageUtil;
import com.velnodex.qts.androidapp.utils.helpers.DemoSurveySelectionHelper;

public class DemoSurveyCategoryFragment extends Fragment {

    /**
     * Read by buttonClicked on every tap, so setPresenter has to run before the first button can
     * be pressed.
     */
    private LaunchFragmentPresenter launchFragmentPresenter;

    private static final String MYDEBUG = "debug";


    /**
     * The language update runs first, before any getString call below, so every label is read
     * after it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init current Language
        LanguageUtil.updateSystemResourceWithCurrentLanguage();

        //inflate the layout for this fragment, and store it in 'view'
        View view = inflater.inflate(R.layout.fragment_demo_survey_category, container, false);

        //show the title of the DemoSurveyCategoryFragment
        ((TextView) view.findViewById(R.id.tvTitle)).
                setText(QuickTapSurvey.getAppContext().getString(R.string.select_use_case_message));
        // Each button gets the same buttonClicked handler, which tells them apart by view id; the
        // pattern repeats for all six buttons below.
        view.findViewById(R.id.btnLead).setOnClickListener(this::buttonClicked);
        ((Button)view.findViewById(R.id.btnLead)).
                setText(QuickTapSurvey.getAppContext().getString(R.string.lead_capture_button_title));
        view.findViewById(R.id.btnFeadBack).setOnClickListener(this::buttonClicked);
        ((Button)view.findViewById(R.id.btnFeadBack)).
                setText(QuickTapSurvey.getAppContext().getString(R.string.feedback_button_title));
        view.findViewById(R.id.btnResearch).setOnClickListener(this::buttonClicked);
        ((Button)view.findViewById(R.id.btnResearch)).
                setText(QuickTapSurvey.getAppContext().getString(R.string.research_button_title));
        view.findViewById(R.id.btnAuditAndInspection).setOnClickListener(this::buttonClicked);
        ((Button)view.findViewById(R.id.btnAuditAndInspection)).
                setText(QuickTapSurvey.getAppContext().getString(R.string.audit_inspection_button_title));
        view.findViewById(R.id.btnAssessment).setOnClickListener(this::buttonClicked);
        ((Button)view.findViewById(R.id.btnAssessment)).
                setText(QuickTapSurvey.getAppContext().getString(R.string.assessment_evaluation_button_title));
        view.findViewById(R.id.btnOther).setOnClickListener(this::buttonClicked);
        ((Button)view.findViewById(R.id.btnOther)).
                setText(QuickTapSurvey.getAppContext().getString(R.string.other_button_title));

        //init DemoSurveySelectionHelper
        DemoSurveySelectionHelper.getInstance().init(QuickTapSurvey.getAppContext());

        return view;
    }

    /**
     * Maps the tapped button to its username string resource id, stores both in the selection
     * helper, and forwards the button's visible label with both ids to the presenter. The cast to
     * Button holds because only the six buttons get this listener.
     */
    private void buttonClicked(View view) {
        // Stays -1 only if the id matches no case; the listener is attached to just the six
        // buttons handled below, so every tap sets a real string id.
        int usernameId = -1;

        switch(view.getId())
        {
            // Each case adds the button id before the username id that follows the switch, so the
            // helper receives the pair in that order, e.g. btnLead then demos_user_lead_username.
            case R.id.btnLead:
                DemoSurveySelectionHelper.getInstance().add(R.id.btnLead);
                usernameId = R.string.demos_user_lead_username;
                break;
            case R.id.btnFeadBack:
                DemoSurveySelectionHelper.getInstance().add(R.id.btnFeadBack);
                usernameId = R.string.demos_user_feed_back_username;
                break;
            case R.id.btnResearch:
                DemoSurveySelectionHelper.getInstance().add(R.id.btnResearch);
                usernameId = R.string.demos_user_research_username;
                break;
            case R.id.btnAuditAndInspection:
                DemoSurveySelectionHelper.getInstance().add(R.id.btnAuditAndInspection);
                usernameId = R.string.demos_user_audit_username;
                break;
            case R.id.btnAssessment:
                DemoSurveySelectionHelper.getInstance().add(R.id.btnAssessment);
                usernameId = R.string.demos_user_assessment_username;
                break;
            case R.id.btnOther:
                DemoSurveySelectionHelper.getInstance().add(R.id.btnOther);
                // No break is needed because control leaves the switch after the last case anyway.
                usernameId = R.string.demos_user_other_username;
        }

        //add the username id to the DemoSurveySelectionHelper after the button id
        DemoSurveySelectionHelper.getInstance().add(usernameId);

        //tell the presenter that a demo survey has been selected
        launchFragmentPresenter.demoSurveySelected(((Button)view).getText().toString(), view.getId(), usernameId);
    }

    //set the Demo Survey category presenter
    public void setPresenter(LaunchFragmentPresenter presenter) {
        // Replaces any earlier presenter, so later taps go to this one.
        this.launchFragmentPresenter = presenter;
    }

}
