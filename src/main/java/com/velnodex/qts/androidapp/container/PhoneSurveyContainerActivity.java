/*
 * Hosts a survey on a phone screen and keeps the display awake. When the launching intent carries
 * a survey ID, it looks up that survey's unfinished responses on an I/O thread, then on the main
 * thread shows either the survey fragment or a listing of unfinished responses.
 * setUnfinishedResponse2Load switches to the survey, adding the chosen response ID to the intent
 * extras that become the fragment's arguments.
 */
package com.velnodex.qts.androidapp.container;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.WindowManager;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.container.phone.PhoneSurveyContainerFragment;
import com.velnodex.qts.androidapp.container.phone.UnfinishedResponseListing;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class PhoneSurveyContainerActivity extends AppCompatActivity {

    private List<SurveyResponse> unfinisheds;
    public SurveyElement surveyElement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null || getIntent() == null) {

            // close this activity if it is recreated or not called with an intent
            finish();
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_phone_survey_container);

        // keep screen from sleeping
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // check if the intent for this activity exists and contains a survey ID
        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey("com.velnodex.qts.androidapp.survey_id")) {

            int surveyID = getIntent().getExtras().getInt("com.velnodex.qts.androidapp.survey_id");

            // The query runs off the main thread; a failed query is treated like having no
            // unfinished responses, so the survey loads directly.
            Completable.fromAction(() -> {
                try {
                    unfinisheds = DatabaseHelper.getInstance(PhoneSurveyContainerActivity.this)
                            .getUnfinishedSurveyResponseBySurveyID(surveyID);
                } catch (Exception e) {
                    unfinisheds = null;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        // For example, two unfinished responses show the listing; none, or an
                        // error, starts the survey fresh.
                        if (unfinisheds == null || unfinisheds.isEmpty()) {
                            loadSurveyView();
                        } else {
                            loadUnfinishedSurveyView();
                        }
                    });
        }
    }

    public void setUnfinishedResponse2Load(final int id) {

        // A negative id closes the activity instead of loading a survey.
        if (id < 0) {
            finish();
            return;
        }

        if (getIntent() != null) {
            // Kept in the intent extras so loadSurveyView hands it to PhoneSurveyContainerFragment
            // with the rest of its arguments.
            getIntent().putExtra("com.velnodex.qts.androidapp.unfinished_response_id", id);
        }

        loadSurveyView();
    }

    private void loadSurveyView() {

        // The database callback can arrive after the activity has begun closing; returning here
        // skips the fragment transaction in that case.
        if (isFinishing() || isDestroyed())
            return;

        PhoneSurveyContainerFragment fragment = new PhoneSurveyContainerFragment();
        Bundle args = getIntent().getExtras();
        fragment.setArguments(args);
        // Using the same container and tag as the listing makes this fragment take its place;
        // commitAllowingStateLoss lets the commit run even after state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.survey_container, fragment,
                "SurveyContainer").commitAllowingStateLoss();
    }

    private void loadUnfinishedSurveyView() {

        if (isFinishing() || isDestroyed())
            return;

        UnfinishedResponseListing fragment = new UnfinishedResponseListing();
        Bundle args = getIntent().getExtras();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.survey_container, fragment,
                "SurveyContainer").commitAllowingStateLoss();

    }


}
