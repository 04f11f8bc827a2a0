/*
 * Drives the sign-up flow for its view. It builds the page list, which holds a single step-one
 * page, and shows it. On Next it validates the form client-side, checks the terms box and
 * connectivity, then sends the sign-up request through ConnectionManager with itself as the
 * response handler. serverResponseOnSuccess logs in with the submitted email and password, while
 * serverResponseFailure sends field errors inline and everything else to an alert. Login runs on
 * the io scheduler and is observed on the main thread. Terms and step-three choices arrive through
 * setters and are read when building the request and opening the confirm page.
 */
package com.velnodex.qts.androidapp.launch.signup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.launch.signup.data.NewSignUpData;
import com.velnodex.qts.androidapp.launch.signup.interfaces.INewSignUpPresenter;
import com.velnodex.qts.androidapp.launch.signup.interfaces.ISignUpPage;
import com.velnodex.qts.androidapp.launch.signup.interfaces.ISignUpResponseHandler;
import com.velnodex.qts.androidapp.launch.signup.pages.fragments.StepOneFragment;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.protocol.response.LoginResponse;
import com.velnodex.qts.androidapp.protocol.response.ResponseHandler;
import com.velnodex.qts.androidapp.utils.ConnectionUtil;
import com.velnodex.qts.androidapp.utils.UserUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewSignUpActivityPresenter implements INewSignUpPresenter, ISignUpResponseHandler {

    private final static String NEW_SIGN_UP_DEBUG_TAG = "NSAPresenter";

    private NewSignUpData newSignUpData;
    private ConnectionManager connectionManager;
    /**
     * Ordered sign-up pages. Each must implement ISignUpPage, and the page at index 0 must be a
     * StepOneFragment because code here casts it to that type.
     */
    private List<Fragment> pages;
    /**
     * Index into pages of the page on screen. At PAGE_ONE (0), Next runs validation and
     * submission.
     */
    private int pageIndex = 0;
    /**
     * Static flag shared with NewSignUpActivity, which clears it when the user confirms leaving.
     */
    public static boolean isMetaDataServerResponseWaiting = false;

    public enum PageType {SIGN_STEP_ONE, SIGN_STEP_TWO, SIGN_STEP_THREE}

    /**
     * Returned by getCurrentPageType, which NewSignUpActivity checks on back press.
     */
    public PageType currentPage;
    private static final int PAGE_ONE = 0;

    private final Context context;
    private final NewSignUpActivityView newSignUpActivityView;

    /**
     * Set by the step-one page through checkBoxOnTermsAndPolicy. Next refuses to submit while it
     * is false, and its value is sent as the terms-accepted flag.
     */
    private boolean termsAndPolicyCheckBoxChecked = false;
    /**
     * Passed to the confirm page, where it decides whether the third header is visible.
     */
    private boolean userSelectedUseCaseInStep3 = false;
    private final int signUpSource;
    /**
     * Highest valid index into pages. With the single step-one page it is 0.
     */
    private int lastPageIndex;

    public NewSignUpActivityPresenter(NewSignUpActivityView newSignUpActivityView, int signUpSource) {
        this.newSignUpActivityView = newSignUpActivityView;
        // The view must also be a Context, since it is cast here; doLogin further casts it to
        // Activity.
        this.context = (Context) newSignUpActivityView;
        this.signUpSource = signUpSource;
        connectionManager = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());
        // Building the pages calls back into the view before the view has stored this presenter,
        // so those callbacks must not use it.
        constructPages();
    }

    private void constructPages() {

        if (pages == null) {
            pages = new ArrayList<>();
        }

        // The step-one page gets this presenter through setPresenter here, and through
        // setNewSignUpMainPresenter below as an ISignUpPage.
        pages.add(new StepOneFragment());
        ((StepOneFragment) pages.get(0)).setPresenter(NewSignUpActivityPresenter.this);

        lastPageIndex = pages.size() - 1;

        // Shows the page at pageIndex, which is step one at index 0, and enables Next.
        newSignUpActivityView.showPage(pages.get(pageIndex));
        newSignUpActivityView.enableNextButton();

        ((ISignUpPage) pages.get(pageIndex)).setNewSignUpMainPresenter(this);

    }

    @Override
    public void nextButtonPressed() {
        // Keeps pageIndex within the list. Only page 0 has any handling.
        if (pageIndex <= lastPageIndex) {
            ISignUpPage iSignUpPage = (ISignUpPage) pages.get(pageIndex);
            iSignUpPage.setNewSignUpMainPresenter(this);

            if (pageIndex == PAGE_ONE) {
                if (iSignUpPage != null) {
                    // Client-side validation runs first. A failing form stops here and no request
                    // is sent.
                    boolean isPageOneDataValidated = iSignUpPage.validateFormClientSide();
                    if (!isPageOneDataValidated) {
                        return;
                    }
                }
                // The terms box must be checked. The step-one fragment shows its terms message if
                // not, and hides it if so.
                if (!termsAndPolicyCheckBoxChecked) {
                    ((StepOneFragment) pages.get(pageIndex)).showValidationMsgForTermsAndPolicy();
                    return;
                } else {
                    ((StepOneFragment) pages.get(pageIndex)).hideValidationMsgForTermsAndPolicy();

                }

                // When online, disabling Next and showing the progress dialog are posted to the
                // main looper. Meanwhile the request data is built from the page, tagged with
                // request type, source and terms flag, and sent. When offline, Next is re-enabled
                // and the offline description is shown as an alert.
                if (ConnectionUtil.hasConnectivity(QuickTapSurvey.getAppContext())) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        newSignUpActivityView.disableNextButton();
                        newSignUpActivityView.startSignUpProgressDialog();
                    });
                    // Kept in a field so doLogin can reuse the submitted email and password.
                    newSignUpData = iSignUpPage.getSignUpData(new NewSignUpData(QuickTapSurvey.getAppContext()));
                    newSignUpData.setRequestParam(ConnectionManager.NEW_SIGN_UP_REQUEST_RT);
                    newSignUpData.setSignUpSource(signUpSource);
                    newSignUpData.setTermAccepted(termsAndPolicyCheckBoxChecked);
                    connectionManager.sendNewSignUpRequest(this, newSignUpData);

                } else {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        newSignUpActivityView.enableNextButton();
                        newSignUpActivityView.showErrorAlert(QuickTapSurvey.getAppContext().getString(R.string.result_code_description_cm_offline));
                    });


                }


            }
        }
    }

    @SuppressLint("CheckResult")
    private void doLogin() {
        // Fetches the connection manager again if the field is null.
        if (connectionManager == null)
            connectionManager = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());

        // logout demo user before login with new one
        if (context != null && UserUtil.isCurrentUserDemoUser((Activity) context))
            connectionManager.logout();

        // The credentials just submitted become the login credentials.
        connectionManager.setUsername(newSignUpData.getEmailAddress());
        connectionManager.setPassword(newSignUpData.getPassword());

        // Login runs on the io scheduler and its result arrives on the main thread, so the view
        // can be updated directly.
        connectionManager.login()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            String message;
                            // Only a success leaves the page: every other code frees it again.
                            if (response.getResultcode() != ResponseHandler.LOGIN_SUCCESS) {
                                newSignUpActivityView.dismissSignUpProgressDialog();
                                newSignUpActivityView.enableNextButton();
                            }
                            switch (response.getResultcode()) {
                                // Login Success
                                case ResponseHandler.LOGIN_SUCCESS:
                                    // Store the signed-up user locally
                                    ExecutorService executor = Executors.newCachedThreadPool();
                                    // The local user record is written on a separate thread.
                                    // shutdown still lets this queued task run but accepts no new
                                    // ones.
                                    executor.execute(() -> UserUtil.updateOrCreateCurrentUser(
                                            (Activity) context,
                                            connectionManager.getUsername(),
                                            connectionManager.getPassword(),
                                            connectionManager.getPlan()));
                                    executor.shutdown();

                                    // The screen closes without waiting for the user record write
                                    // to finish.
                                    newSignUpActivityView.dismissSignUpProgressDialog();
                                    newSignUpActivityView.finishSignUpPageAndGoToSurveyList();
                                    break;
                                // Every non-success code shows its localized description.
                                case ResponseHandler.CM_OFFLINE:
                                case ResponseHandler.LOGIN_FAIL: {
                                    message = generateServerResponseMessage(response);
                                    newSignUpActivityView.showErrorAlert(message);

                                }
                                break;
                                // Other Errors
                                default:
                                    // UNSUPPORTED_VERSION and UPGRADE_VERSION take the same path
                                    // as any other code. The localized description goes to
                                    // showErrorAlert, where the unsupported-version text switches
                                    // to the upgrade dialog.
                                    switch (response.getResultcode()) {
                                        case ResponseHandler.UNSUPPORTED_VERSION:
                                        case ResponseHandler.UPGRADE_VERSION:
                                            message = generateServerResponseMessage(response);
                                            newSignUpActivityView.showErrorAlert(message);
                                            break;
                                        default:
                                            newSignUpActivityView.showErrorAlert(generateServerResponseMessage(response));
                                            break;

                                    }

                                    break;
                            }
                        },
                        e -> {
                            // Any error signalled by login is treated as a network failure: the
                            // progress dialog closes, Next is re-enabled and a generic network
                            // alert appears. Failures inside the view are logged.
                            try {
                                newSignUpActivityView.dismissSignUpProgressDialog();
                                newSignUpActivityView.enableNextButton();
                                newSignUpActivityView
                                        .showNetWorkErrorMessage(R.string.net_work_core_error_title, R.string.net_wotk_core_error_message);
                            } catch (Exception auth) {
                                Log.e(NEW_SIGN_UP_DEBUG_TAG, auth.getMessage(), auth);
                            }
                        },
                        () -> {

                        });
    }

    /**
     * The response maps its result code to a string resource id, which is then resolved with the
     * application context.
     */
    private String generateServerResponseMessage(LoginResponse response) {

        // Retrieve the resource id of message
        int descriptionId = response.getResultDescriptionId(response.getResultcode());
        return QuickTapSurvey.getAppContext().getString(descriptionId);
    }

    @Override
    public void serverMetaDataResponseHandler() {
        /*goto complete confirm screen after getting response from the server
         * even if the step3 of the sign up is not selected.
         * */
        newSignUpActivityView.hideProgressbar();
        // Goes to the confirm page whether or not step three was used, passing whether a use case
        // was chosen there.
        newSignUpActivityView.gotoCompleteConfirmPage(userSelectedUseCaseInStep3);
    }

    @Override
    public void checkBoxOnTermsAndPolicy(boolean isChecked) {
        termsAndPolicyCheckBoxChecked = isChecked;
    }

    @Override
    public PageType getCurrentPageType() {
        return currentPage;
    }

    @Override
    public void setUserSelectedUseCaseInStep3(boolean userSelectedUseCaseInStep3) {
        this.userSelectedUseCaseInStep3 = userSelectedUseCaseInStep3;
    }

    @Override
    public int getSignUpSource() {
        return signUpSource;
    }

    @Override
    public void serverResponseOnSuccess() {
        // Sign-up succeeded on the server, so the same credentials are used to log in.
        doLogin();
    }

    @Override
    public void serverResponseFailure(String errorMessage) {

        // Closes the progress dialog and re-enables Next before routing the error, so the user can
        // correct the form and resubmit.
        newSignUpActivityView.dismissSignUpProgressDialog();
        newSignUpActivityView.enableNextButton();

        // 0 = name field, 1 = email field, 2 = password field
        if (errorMessage.equals(QuickTapSurvey.getAppContext().getString(R.string.name_empty_error)) ||
                errorMessage.equals(QuickTapSurvey.getAppContext().getString(R.string.invalid_name))) {
            newSignUpActivityView.showErrorAlertInLine(errorMessage, StepOneFragment.NAME_FIELD);
        } else if (errorMessage.equals(QuickTapSurvey.getAppContext().getString(R.string.email_empty_error)) ||
                errorMessage.equals(QuickTapSurvey.getAppContext().getString(R.string.email_invalid_error)) ||
                errorMessage.equals(QuickTapSurvey.getAppContext().getString(R.string.email_unique_error))) {
            // Email-empty, email-invalid and email-unique texts go inline under EMAIL_FIELD.
            // Matching is exact and case-sensitive against the localized strings, so any text that
            // differs falls through to showErrorAlert.
            newSignUpActivityView.showErrorAlertInLine(errorMessage, StepOneFragment.EMAIL_FIELD);
        } else if (errorMessage.equals(QuickTapSurvey.getAppContext().getString(R.string.password_complexity_error)) ||
                errorMessage.equals(QuickTapSurvey.getAppContext().getString(R.string.password_complexity_error))) {
            newSignUpActivityView.showErrorAlertInLine(errorMessage, StepOneFragment.PASSWORD_FIELD);
        } else
            newSignUpActivityView.showErrorAlert(errorMessage);
    }

}
