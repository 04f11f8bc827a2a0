package com.velnodex.qts.androidapp.landscape;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.MainActivity;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.PermissionConstants;
import com.velnodex.qts.androidapp.components.KioskService;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.Responses;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.helper.NonSwipeableViewPager;
import com.velnodex.qts.androidapp.landscape.helper.SurveyDialog;
import com.velnodex.qts.androidapp.landscape.helper.SurveyLandscapeAnimation;
import com.velnodex.qts.androidapp.landscape.helper.SurveyLandscapeViewAdapter;
import com.velnodex.qts.androidapp.landscape.helper.SurveyLogic;
import com.velnodex.qts.androidapp.landscape.views.EndScreenQuestionView;
import com.velnodex.qts.androidapp.landscape.views.LocationQuestionView;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.custom.RepeatSurveyEffectView;
import com.velnodex.qts.androidapp.landscape.views.helper.ProgressBarView;
import com.velnodex.qts.androidapp.protocol.KioskReportHelper;
import com.velnodex.qts.androidapp.utils.FileUtil;
import com.velnodex.qts.androidapp.utils.OrientationUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tablet screen for landscape (orientation 0) and kiosk (orientation 2) surveys. It loads the
 * survey named by the survey id extra, shows one pager page per element (page index = element
 * position - 1, the end screen as a last page of type 1000), keeps the answers in a Responses
 * object and asks SurveyLogic which page comes next. When a run ends it is saved by SurveyLogic,
 * and the survey starts over, or the activity finishes for one-time surveys.
 */
public class SurveyLandscapeActivity extends AppCompatActivity {

    private static final String TAG = "SurveyLandscapeActivity";
    private static final String EXTRA_SURVEY_ID = "com.velnodex.qts.androidapp.survey_id";
    /** Orientation value of kiosk surveys (0 is face-to-face landscape). */
    private static final int KIOSK_ORIENTATION = 2;
    /** Element type that SurveyLogic and SurveyLandscapeViewAdapter treat as the end screen. */
    private static final int END_SCREEN_TYPE = 1000;
    private static final int PAGE_SCROLL_DURATION_MS = 500;
    private static final float DISABLED_BUTTON_ALPHA = 0.3f;

    private Survey survey;
    private List<SurveyElement> elements;
    private int questionCount;
    private Responses responses;
    private SurveyLogic surveyLogic;
    private SurveyDialog surveyDialog;
    private SurveyLandscapeViewAdapter adapter;

    private NonSwipeableViewPager pager;
    private View navigationBar;
    private Button previousButton;
    private Button nextButton;
    private ImageView logoView;
    private ProgressBarView progressBar;
    private RepeatSurveyEffectView repeatEffectView;
    private View startScreenContainer;
    private EndScreenQuestionView startScreenView;

    private boolean hasLogo;
    private boolean navigationBarShown;

    private final PublishSubject<Pair<String, Integer>> permissionResults = PublishSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_landscape);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A rotation would rebuild every page and lose the current run, so the orientation the
        // device has now is kept.
        setRequestedOrientation(OrientationUtil.getScreenOrientation(this));

        survey = loadSurvey();
        if (survey == null) {
            finish();
            return;
        }

        pager = findViewById(R.id.landscape_view_pager);
        navigationBar = findViewById(R.id.landscape_navigation_bar);
        previousButton = findViewById(R.id.landscape_previous_button);
        nextButton = findViewById(R.id.landscape_next_button);
        logoView = findViewById(R.id.landscape_custom_logo);
        progressBar = findViewById(R.id.landscape_progress_bar);
        repeatEffectView = findViewById(R.id.landscape_repeat_effect);
        startScreenContainer = findViewById(R.id.landscape_start_screen_container);

        surveyDialog = new SurveyDialog(this);
        responses = new Responses(this, survey);

        // A copy, so the end screen page is not added to the survey's own element list.
        elements = new ArrayList<>(survey.getSurveyElementList());
        questionCount = elements.size();
        if (survey.getSurveyEndScreen() != null) {
            SurveyElement endScreen = new SurveyElement(survey);
            endScreen.setType(END_SCREEN_TYPE);
            endScreen.setSubType(END_SCREEN_TYPE);
            endScreen.setPosition(questionCount + 1);
            elements.add(endScreen);
        }

        showSurveyImages();
        setupStartScreen();

        surveyLogic = new SurveyLogic(this, survey, elements, responses);
        disposables.add(surveyLogic.getTimeoutNotification()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimeoutNotification));

        adapter = new SurveyLandscapeViewAdapter();
        adapter.setSurvey(survey, elements);
        pager.setPageTransformer(false, new SurveyLandscapeAnimation());
        pager.setDurationScroll(PAGE_SCROLL_DURATION_MS);
        pager.setAdapter(adapter);
        // The adapter activates the first page itself once the pager has laid it out.
        pager.post(() -> requestPermissionsFor(adapter.getView(0)));

        progressBar.setMaxValue(questionCount);
        previousButton.setOnClickListener(v -> onPreviousClicked());
        nextButton.setOnClickListener(v -> onNextClicked());
        setPreviousButtonState(false, true);

        startReporting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideStatusBar();
        if (MainActivity.heartbeatManager != null) {
            MainActivity.heartbeatManager.appActive();
        }
    }

    @Override
    protected void onPause() {
        // Pages are paused and activated only when the pager leaves or shows them: a permission
        // dialog also pauses the activity, and the pages wait for its answer while active.
        if (MainActivity.heartbeatManager != null) {
            MainActivity.heartbeatManager.appBackground();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        if (surveyLogic != null) {
            surveyLogic.onDestroy();
        }
        if (surveyDialog != null) {
            surveyDialog.onDestroy();
        }
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                BaseView page = adapter.getView(i);
                if (page != null) {
                    page.onDestroy();
                }
            }
        }
        if (startScreenView != null) {
            startScreenView.onDestroy();
        }
        if (survey != null) {
            stopReporting();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideStatusBar();
        }
    }

    /**
     * Any touch, and any typing that the text pages report, restarts the survey timeout.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (surveyLogic != null) {
            surveyLogic.onUserPresent();
        }
    }

    /**
     * Leaving asks for the survey's PIN, or for a confirmation when it has none. A confirmed exit
     * saves the answers given so far.
     */
    @Override
    public void onBackPressed() {
        if (surveyLogic == null) {
            super.onBackPressed();
            return;
        }
        if (TextUtils.isEmpty(survey.getPin())) {
            surveyDialog.showDialog(R.string.landscape_activity_exit_survey, false, type -> exitSurvey());
        } else {
            surveyDialog.askForExitPin(survey.getPin(), type -> exitSurvey());
        }
    }

    /**
     * Passes one (permission, result) pair per permission to the pages waiting on
     * {@link #getRequestObservable()}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            permissionResults.onNext(new Pair<>(permissions[i], grantResults[i]));
        }
    }

    /**
     * Permission results as (permission name, PackageManager.PERMISSION_* value) pairs, one per
     * permission, from the time of subscription on.
     */
    public Observable<Pair<String, Integer>> getRequestObservable() {
        return permissionResults;
    }

    public Responses getResponses() {
        return responses;
    }

    public void setResponseForId(int surveyElementId, String response) {
        responses.setResponse(surveyElementId, response);
    }

    /**
     * @return the answer for the element, or "" when there is none
     */
    public String getResponseForId(int surveyElementId) {
        return responses.getResponse(surveyElementId);
    }

    public void saveRandomizeAnswer(int surveyElementId, List<SurveyElementAnswer> answers) {
        responses.setRandomizeAnswer(surveyElementId, answers);
    }

    @Nullable
    public List<SurveyElementAnswer> getRandomizeAnswer(int surveyElementId) {
        return responses.getRandomizeAnswer(surveyElementId);
    }

    /**
     * @return the start screen layer, or null when the survey has no start screen
     */
    @Nullable
    public View getStartScreenView() {
        return startScreenView != null ? startScreenContainer : null;
    }

    /**
     * Moves on: closes the start screen, or shows the page SurveyLogic picks. Past the last page
     * the run has been saved and reset by SurveyLogic, and the survey restarts or, when it is a
     * one-time survey, the activity finishes.
     */
    public void goNextQuestion() {
        if (startScreenView != null && startScreenContainer.getVisibility() == View.VISIBLE) {
            startScreenContainer.setVisibility(View.GONE);
            showPage(0);
            return;
        }
        int next = surveyLogic.getNextSurveyElementIndexAndGo();
        if (next >= 1) {
            showPage(next - 1);
        } else if (next == SurveyLogic.ACTION_EXIT_SURVEY) {
            finishSurvey();
        } else if (next == SurveyLogic.ACTION_BACK_TO_BEGIN_SURVEY) {
            restartSurvey();
        } else if (next == -2) {
            // Every element has been shown.
            if (survey.getOnetime()) {
                finishSurvey();
            } else {
                restartSurvey();
            }
        } else {
            // -1: a required answer is missing, so the page stays.
            Log.d(TAG, "No answer to go on with");
        }
    }

    public void setNextButtonState(boolean enable) {
        setButtonEnabled(nextButton, enable);
    }

    public void setPreviousButtonEnable(boolean enable) {
        setButtonEnabled(previousButton, enable);
    }

    /**
     * Shows or hides the previous button. With fromPosition, enable is ignored and the button is
     * shown on every page but the first.
     */
    public void setPreviousButtonState(boolean enable, boolean fromPosition) {
        boolean show = fromPosition ? pager.getCurrentItem() > 0 : enable;
        previousButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows or hides the navigation bar (previous and next buttons).
     */
    public void setNavigationStatus(boolean enable) {
        navigationBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Records whether the system navigation bar is wanted (while a custom keyboard is up), so
     * hideStatusBar leaves it in place.
     */
    public void setNavigationBarStatus(boolean shown) {
        navigationBarShown = shown;
    }

    /**
     * Shows the survey logo, if the survey has one.
     */
    public void setCustomLogoVisibility(boolean visible) {
        logoView.setVisibility(visible && hasLogo ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the status bar, and the system navigation bar unless a custom keyboard needs it.
     */
    public void hideStatusBar() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (!navigationBarShown) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Nullable
    private Survey loadSurvey() {
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras == null || !extras.containsKey(EXTRA_SURVEY_ID)) {
            return null;
        }
        int surveyId = extras.getInt(EXTRA_SURVEY_ID);
        try {
            return DatabaseHelper.getInstance(this).getSurvey(surveyId);
        } catch (SQLException e) {
            Log.w(TAG, "Failed to get survey: " + surveyId, e);
            return null;
        }
    }

    /**
     * Shows the logo and background images that the sync downloaded for the survey.
     */
    private void showSurveyImages() {
        File logo = getSurveyImage(survey.getLogoImage());
        hasLogo = logo != null;
        if (hasLogo) {
            Picasso.with(this).load(logo).into(logoView);
        }
        setCustomLogoVisibility(true);

        File background = getSurveyImage(survey.getBackground());
        if (background != null) {
            Picasso.with(this).load(background).into((ImageView) findViewById(R.id.landscape_survey_background));
        }
    }

    /**
     * @return the downloaded file for the image URL, or null when there is none
     */
    @Nullable
    private File getSurveyImage(String url) {
        String name = FileUtil.getLastPathComponent(url);
        if (name == null) {
            return null;
        }
        File file = new File(FileUtil.getSurveyImagesDirectory(survey, this), name);
        return file.exists() ? file : null;
    }

    private void setupStartScreen() {
        if (survey.getSurveyStartScreen() == null) {
            return;
        }
        startScreenView = new EndScreenQuestionView(this);
        startScreenView.renderElement(survey, null, EndScreenQuestionView.START_SCREEN);
        ((ViewGroup) startScreenContainer).addView(startScreenView);
        showStartScreen();
    }

    private void showStartScreen() {
        startScreenContainer.setVisibility(View.VISIBLE);
        startScreenView.onViewActive();
    }

    @Nullable
    private BaseView getCurrentPage() {
        return adapter == null ? null : adapter.getView(pager.getCurrentItem());
    }

    /**
     * Hides the keyboard of the current page and pauses it, resets the navigation to its
     * defaults, moves the pager and activates the new page, which then adjusts the navigation to
     * its needs.
     */
    private void showPage(int pageIndex) {
        BaseView current = getCurrentPage();
        if (current != null) {
            current.shouldHideSoftKeyboard();
            current.onPause();
        }
        setNavigationStatus(true);
        setCustomLogoVisibility(true);
        setNextButtonState(true);
        setPreviousButtonEnable(true);

        pager.setCurrentItem(pageIndex, true);
        setPreviousButtonState(false, true);
        progressBar.setCurrentValue(Math.min(pageIndex, questionCount));

        BaseView page = adapter.getView(pageIndex);
        if (page != null) {
            activatePage(page);
        } else {
            // The pager builds the page on its next layout pass.
            pager.post(() -> {
                BaseView built = adapter.getView(pageIndex);
                if (built != null && pager.getCurrentItem() == pageIndex) {
                    activatePage(built);
                }
            });
        }
    }

    private void activatePage(BaseView page) {
        page.onViewActive();
        requestPermissionsFor(page);
    }

    /**
     * The map page builds its map only after a location permission result; Android answers at
     * once when the permission is already granted.
     */
    private void requestPermissionsFor(@Nullable BaseView page) {
        if (page instanceof LocationQuestionView) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, PermissionConstants.PERMISSIONS_REQUEST_LOCATION);
        }
    }

    private void onNextClicked() {
        saveCurrentPage();
        goNextQuestion();
    }

    private void onPreviousClicked() {
        saveCurrentPage();
        int previous = surveyLogic.getPreviousSurveyIndexAndGo();
        if (previous >= 1) {
            showPage(previous - 1);
        }
    }

    /** Has the page on screen store the answer typed or chosen on it. */
    private void saveCurrentPage() {
        BaseView current = getCurrentPage();
        if (current != null) {
            current.shouldSaveResponse();
        }
    }

    private static void setButtonEnabled(View button, boolean enable) {
        button.setEnabled(enable);
        button.setAlpha(enable ? 1f : DISABLED_BUTTON_ALPHA);
    }

    /**
     * Starts the survey over with empty answers. The first page (and the start screen) comes back
     * once the restart effect covers the screen.
     */
    private void restartSurvey() {
        surveyLogic.requestResetSurvey();
        surveyDialog.dismiss();
        disposables.add(repeatEffectView.start().subscribe(covered -> {
            progressBar.reset();
            showPage(0);
            if (startScreenView != null) {
                showStartScreen();
            }
        }, error -> Log.w(TAG, "Restart effect failed: " + error.getMessage(), error)));
    }

    /**
     * Timeout 1 warns, timeout 2 ends the run: the answers given so far are saved, then the
     * survey restarts or, for a one-time survey, the activity finishes.
     */
    private void onTimeoutNotification(int notification) {
        if (notification == 1) {
            surveyDialog.showDialogWithOneButton(R.string.landscape_activity_timeout_warning, false,
                    type -> surveyLogic.onUserPresent());
        } else if (notification == 2) {
            surveyDialog.dismiss();
            SurveyLogic.RequestExitCode exitCode = surveyLogic.requestToExitSurvey();
            if (exitCode != SurveyLogic.RequestExitCode.JUST_EXIT && !isEndScreenShown()) {
                saveCurrentPage();
                surveyLogic.requestSaveSurvey();
            }
            if (exitCode == SurveyLogic.RequestExitCode.RESTART) {
                restartSurvey();
            } else {
                finishSurvey();
            }
        }
    }

    /**
     * Saves the answers given so far (a run on the end screen is saved already) and closes.
     */
    private void exitSurvey() {
        if (!isEndScreenShown()) {
            saveCurrentPage();
            surveyLogic.requestSaveSurvey();
        }
        finishSurvey();
    }

    private boolean isEndScreenShown() {
        return elements.get(pager.getCurrentItem()).getType() == END_SCREEN_TYPE;
    }

    private void finishSurvey() {
        setResult(RESULT_OK);
        finish();
    }

    private boolean isKiosk() {
        return survey.getOrientation() == KIOSK_ORIENTATION;
    }

    /**
     * Heartbeats for the survey; a kiosk survey also sends kiosk reports while it is open.
     */
    private void startReporting() {
        if (MainActivity.heartbeatManager != null) {
            MainActivity.heartbeatManager.setCurrentSurvey(survey);
        }
        if (isKiosk()) {
            KioskReportHelper.getInstance().init(survey.getSurveyId(), survey.getHeartBeatInvterval());
            startService(new Intent(this, KioskService.class));
        }
    }

    private void stopReporting() {
        if (MainActivity.heartbeatManager != null) {
            MainActivity.heartbeatManager.clearCurrentSurvey();
        }
        if (isKiosk()) {
            KioskReportHelper.getInstance().stopSendKioskReport();
            stopService(new Intent(this, KioskService.class));
        }
    }
}
