/*
 * Runs the sign-up screen. It inflates the layout, reads the launch source from the intent and
 * builds a NewSignUpActivityPresenter, then acts as the passive view that the presenter drives
 * through NewSignUpActivityView. The presenter decides which fragment is shown, when Next is
 * enabled and when progress or error dialogs appear. This activity renders those requests and
 * forwards each Next tap to the presenter. On success it returns RESULT_OK with the sign-up
 * source, either directly or after opening SignUpCompleteConfirmActivity. Back on steps two or
 * three asks for confirmation first, and a locale change restarts the activity.
 */
package com.velnodex.qts.androidapp.launch.signup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.launch.signup.interfaces.INewSignUpPresenter;
import com.velnodex.qts.androidapp.launch.signup.pages.fragments.StepOneFragment;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.DialogUtil;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

import java.util.Locale;

public class NewSignUpActivity extends AppCompatActivity implements NewSignUpActivityView {

    /**
     * Intent extra key for the boolean handed to SignUpCompleteConfirmActivity, which decides
     * whether that screen shows its third header.
     */
    public static final String KEY_SIGN_UP_STEP_3_STATE = "key_sign_up_step_3_state";
    /**
     * One key serves both directions: onCreate reads the launch source under it, and the result
     * intents built here send the same source back.
     */
    public static final String KEY_SIGN_UP_SOURCE = "key_sign_up_source";

    /**
     * Sign-up launch source
     */
    public static final int SIGN_UP_FROM_DEMO_SCREEN = 1;
    public static final int SIGN_UP_FROM_LAUNCH_SCREEN = 2;
    public static final int SIGN_UP_FROM_MARKETING = 3;

    /**
     * Defaults to SIGN_UP_FROM_LAUNCH_SCREEN when the intent has no source extra. It is passed to
     * the presenter and copied into the result intents of gotoCompleteConfirmPage and
     * finishSignUpPageAndGoToSurveyList.
     */
    private int signUpSource;
    /**
     * Sets the close icon's side as a fraction of screen width. On a 1080-pixel-wide screen, 1080
     * * 0.042 = 45.36, which is truncated to 45 pixels.
     */
    private static final float CLOSE_BUTTON_SCALE_RATIO = 0.042f;

    /**
     * Set by showPage only when the displayed page is a StepOneFragment, so inline server errors
     * can reach the fragment only while step one is on screen.
     */
    private StepOneFragment stepOneFragment;
    private ProgressBar progressBar;

    private final static String NEW_SIGN_UP_DEBUG_TAG = "NewSignUpActivity";

    /**
     * Replaced by every startSignUpProgressDialog or startProgressDialog call, so
     * dismissSignUpProgressDialog closes only the most recently created dialog.
     */
    private ProgressDialog mProgress;
    private Button btnNext;
    private INewSignUpPresenter newSignUpPresenter;

    private ScrollView mainScrollView;
    /**
     * Locale the activity started with. onConfigurationChanged compares the new locale with it to
     * decide whether to relaunch.
     */
    private Locale startLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before setContentView and before
        // LanguageUtil.updateSystemResourceWithCurrentLanguage runs.
        startLocale = getResources().getConfiguration().locale;
        setContentView(R.layout.new_sign_up_activity);

        if (getWindow() != null) {
            getWindow().setSoftInputMode(240);
        }
        LanguageUtil.updateSystemResourceWithCurrentLanguage();

        // The launch screen is the default source, and an extra under KEY_SIGN_UP_SOURCE overrides
        // it.
        signUpSource = SIGN_UP_FROM_LAUNCH_SCREEN;

        if (getIntent().hasExtra(KEY_SIGN_UP_SOURCE)) {
            signUpSource = getIntent().getIntExtra(KEY_SIGN_UP_SOURCE, -4);
        }

        ((TextView) findViewById(R.id.signup_title)).setText(QuickTapSurvey.getAppContext().getString(R.string.start_your_free_trial));

        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setText(QuickTapSurvey.getAppContext().getString(R.string.create_my_account));

        progressBar = (ProgressBar) findViewById(R.id.signUpProgressBar);
        mainScrollView = (ScrollView) findViewById(R.id.main_scroll_view);

        // Sizes the close icon and wires it to exitSignUp. It looks up close_btn, so it must run
        // after setContentView.
        addListenerOnCloseButton();

        // The progress bar starts hidden until showProgressbar is called.
        hideProgressbar();

        // The presenter's constructor immediately calls showPage and enableNextButton on this
        // activity. btnNext must therefore already be looked up, and newSignUpPresenter is still
        // null during those callbacks.
        newSignUpPresenter = new NewSignUpActivityPresenter(this, signUpSource);

        // Taps on the root view, and on tablets also on the scroll view, dismiss the soft
        // keyboard.
        addTouchEventListener(findViewById(R.id.rootView));
        if (DeviceUtil.isTablet(QuickTapSurvey.getAppContext()))
            addTouchEventListener(findViewById(R.id.main_scroll_view));
    }

    /**
     * To hide the keyboard on tap event outside the editable fields of the new signup activity.
     */

    private void addTouchEventListener(final View view) {

        if (view != null) {
            // Returning false leaves the touch unconsumed, so child views and scrolling still
            // receive it. The keyboard is hidden only while the activity is not finishing.
            view.setOnTouchListener((v, event) -> {
                if (!isFinishing()) {
                    KeyboardUtil.hideKeyboard(NewSignUpActivity.this);
                }
                return false;
            });
        }
    }

    @Override
    public void enableNextButton() {
        // Any exception from the button, for example when btnNext is still null, is logged and
        // swallowed instead of propagating to the presenter.
        try {
            btnNext.setEnabled(true);
        } catch (Exception e) {
            Log.e(NEW_SIGN_UP_DEBUG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void disableNextButton() {
        try {
            btnNext.setEnabled(false);
        } catch (Exception e) {
            Log.e(NEW_SIGN_UP_DEBUG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void showPage(Fragment page) {

        // Keeps the step-one reference in step with what is displayed. Any other page clears it,
        // which turns showErrorAlertInLine into a no-op.
        if (page instanceof StepOneFragment)
            stepOneFragment = (StepOneFragment) page;
        else
            stepOneFragment = null;

        // replace removes whatever page the container held, so only one sign-up page is attached
        // at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.signUpPageContainer, page).commit();
    }

    @Override
    public void gotoCompleteConfirmPage(boolean isStep3UseCaseAreaSelected) {

        // Opens the confirm screen, then finishes this one with RESULT_OK and the source so the
        // caller learns where sign-up was entered from.
        Intent intent = new Intent(this, SignUpCompleteConfirmActivity.class);
        intent.putExtra(KEY_SIGN_UP_STEP_3_STATE, isStep3UseCaseAreaSelected);
        startActivity(intent);

        // returning sign up source to the caller
        Intent resultIntent = new Intent();
        resultIntent.putExtra(KEY_SIGN_UP_SOURCE, signUpSource);
        setResult(Activity.RESULT_OK, resultIntent);

        finish();

    }

    @Override
    public void showErrorAlert(String message) {

        // When the message matches the localized unsupported-version description, ignoring case,
        // the upgrade dialog is shown instead of a plain warning. message must not be null.
        if (message.equalsIgnoreCase(QuickTapSurvey.getAppContext().getString(R.string.result_code_description_unsupported_version))) {
            DialogUtil.showUpgradeAppDialog(NewSignUpActivity.this, message);
            return;
        }

        DialogUtil.showWarningDialogWithMessage(this, message);

    }

    @Override
    public void showErrorAlertInLine(String message, int fieldIndex) {

        // Inline errors need the step-one fragment. While any other page is showing, the message
        // is dropped.
        if (stepOneFragment != null) {
            stepOneFragment.showValidationMessageFromServer(message, fieldIndex);
        }

    }

    @Override
    public void startSignUpProgressDialog() {
        //progress dialog
        mProgress = new ProgressDialog(this);

        // The dialog cannot be cancelled by the user, so it stays up until
        // dismissSignUpProgressDialog closes it.
        mProgress.setCancelable(false);
        mProgress.setMessage(QuickTapSurvey.getAppContext().getString(R.string.create_account_progress_dialog_msg));
        mProgress.show();
    }

    @Override
    public void startProgressDialog(String message) {
        //progress dialog
        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mProgress.setMessage(message);
        mProgress.show();
    }

    @Override
    public void dismissSignUpProgressDialog() {
        try {
            // Failures are logged and swallowed. This includes the null pointer thrown when no
            // progress dialog was ever started.
            mProgress.dismiss();
        } catch (Exception e) {
            Log.e(NEW_SIGN_UP_DEBUG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void showNetWorkErrorMessage(final int title, final int message) {

        // title and message are string resource ids, resolved here through the application
        // context.
        String alert_title = QuickTapSurvey.getAppContext().getString(title);
        String alert_message = QuickTapSurvey.getAppContext().getString(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StackedAlertDialogStyle);
        builder.setTitle(alert_title);
        // The OK listener is empty, so the button only closes the dialog. setCancelable(false)
        // means back and outside taps do not dismiss it.
        builder.setMessage(alert_message).setCancelable(false).setPositiveButton("OK", (dialog, id) -> {

        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public void showProgressbar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressbar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void disableMainScrollView() {
        // Returning true consumes every touch, which stops the scroll view from scrolling.
        mainScrollView.setOnTouchListener((view, motionEvent) -> true);
    }

    @Override
    public void exitSignUp() {
        finish();
    }

    @Override
    public void addListenerOnCloseButton() {
        // setting up close button
        ImageView button = (ImageView) findViewById(R.id.close_btn);

        // The icon is square, with side screen width * CLOSE_BUTTON_SCALE_RATIO. For example, 720
        // * 0.042 = 30.24, which becomes 30 pixels.
        Point screenSize = DeviceUtil.getScreenInformation(QuickTapSurvey.getAppContext());
        int imageSize = (int)(screenSize.x * CLOSE_BUTTON_SCALE_RATIO);

        button.getLayoutParams().width = imageSize;
        button.getLayoutParams().height = imageSize;


        if (button != null) {
            if (!isFinishing()) {
                // Tapping close finishes the activity through exitSignUp without setting a result.
                button.setOnClickListener(v -> exitSignUp());
            }
        }
    }

    @Override
    public void finishSignUpPageAndGoToSurveyList() {
        // The work is posted to the main looper, so this method may be called from any thread. The
        // result intent carries the source back before the activity finishes.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent();
            intent.putExtra(KEY_SIGN_UP_SOURCE, signUpSource);

            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    /**
     * Hides the keyboard first, then hands the tap to the presenter, which validates and submits
     * the current page.
     */
    public void nextButtonPressed(View view) {
        // to hide the keyboard before pressing the next signup button.
        KeyboardUtil.hideKeyboard(NewSignUpActivity.this);
        newSignUpPresenter.nextButtonPressed();
    }

    @Override
    public void onBackPressed() {
        // Leaving step two or three goes through a yes/no confirmation. Any other page type,
        // including null, uses the default back handling.
        if ((newSignUpPresenter.getCurrentPageType() == NewSignUpActivityPresenter.PageType.SIGN_STEP_TWO)
                || (newSignUpPresenter.getCurrentPageType() == NewSignUpActivityPresenter.PageType.SIGN_STEP_THREE)) {
            showConfirmationDialog();
        } else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //AppCompatActivity to be launched only in portrait mode in mobiles and in all orientations in the tablets.
        if (!DeviceUtil.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //restarting the same activity will update resources for the current language.
        if (!newConfig.locale.equals(startLocale)) {
            // On a locale change the activity relaunches itself with CLEAR_TOP and finishes this
            // instance, so the new one inflates text in the new language. The new intent carries
            // no source extra, so the source falls back to the launch-screen default.
            Intent intent = new Intent(this, NewSignUpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }


    }

    private void showConfirmationDialog() {

        // Choosing Yes sets RESULT_OK with no data intent, clears the presenter's static waiting
        // flag and finishes the activity.
        DialogUtil.showWarningDialogWithMessage(
                this,
                QuickTapSurvey.getAppContext().getString(R.string.are_you_sure_you_want_to_leave_title),
                QuickTapSurvey.getAppContext().getString(R.string.are_you_sure_you_want_to_leave_message),
                QuickTapSurvey.getAppContext().getString(R.string.dialog_button_yes),
                (dialog, which) -> {
                    setResult(Activity.RESULT_OK);
                    // The flag is static and outlives this activity, so it is reset before
                    // leaving.
                    NewSignUpActivityPresenter.isMetaDataServerResponseWaiting = false;
                    finish();
                    dialog.dismiss();
                },
                QuickTapSurvey.getAppContext().getString(R.string.dialog_button_no)
        );

    }

}
