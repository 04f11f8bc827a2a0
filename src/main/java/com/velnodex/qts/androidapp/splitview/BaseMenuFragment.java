/*
 * Runs a send/receive cycle behind a modal progress dialog for the menu side of the app.
 * startSendReceive shows the dialog and registers this fragment as its show listener, so onShow
 * starts work only once the dialog is on screen. onShow logs in if needed, then doSendReceive
 * reports the login outcome and chains uploading stored responses before downloading surveys,
 * updating the dialog text as progress arrives. The isActive flag, true between onAttach and
 * onDetach, keeps login callbacks away from a detached fragment. The shared CompositeDisposable is
 * cleared on detach or when the chain completes.
 */
package com.velnodex.qts.androidapp.splitview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.launch.SignUpSuccessFragment;
import com.velnodex.qts.androidapp.managers.SurveyManager;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.protocol.response.LoginResponse;
import com.velnodex.qts.androidapp.protocol.response.ResponseHandler;
import com.velnodex.qts.androidapp.utils.ConnectionUtil;
import com.velnodex.qts.androidapp.utils.DialogUtil;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Date;

public class BaseMenuFragment extends Fragment implements DialogInterface.OnShowListener {

    /**
     * Result code compared with the login response code in doSendReceive, alongside the
     * ResponseHandler codes.
     */
    public static final int SERVER_RESPONSE_ERROR = -1;

    /**
     * Holds the upload/download chain; a new instance is created on each doSendReceive call, and
     * it is cleared on detach or when the chain completes.
     */
    protected CompositeDisposable disposable;

    public static final String TAG = "BaseMenuFragment";
    /**
     * Skips the database refresh on the first resume, so only a later resume reloads the survey
     * list.
     */
    private boolean isFirstLoad = true;
    private static final int DIALOG_CHECK_VERSION = 0;
    private static final int DIALOG_SEND_RECEIVE = 1;

    /**
     * The login callbacks in onShow check this flag and return early once the fragment has
     * detached.
     */
    private boolean isActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppRater.initLaunchCount(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFirstLoad) {
            isFirstLoad = false;
        } else {
            // Reloads surveys from the local database, then calls refreshSurveyList on the main
            // thread when that completes.
            SurveyManager.INSTANCE.refreshSurveyListFromDB()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> refreshSurveyList());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isActive = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isActive = false;

        // Cancels any send/receive still running; clear disposes the subscriptions but leaves the
        // container usable for later additions.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.clear();
        }
    }

    /**
     * Has no body here; subclasses override it to redraw their survey list after a database reload
     * or a download.
     */
    public void refreshSurveyList() {

    }

    /**
     * Shows a non-cancelable progress dialog but does no transfer itself; because this fragment is
     * set as the show listener before show(), the work begins in onShow.
     */
    public void startSendReceive() {
        Log.d("MenuFragment", "Showing send/receive dialog box");
        final CustomProgressDialog dialog = new CustomProgressDialog(getActivity(), DIALOG_SEND_RECEIVE);
        dialog.setCancelable(false);
        dialog.setTitle(getResources().getString(R.string.dialog_title_info));
        dialog.setMessage(Html.fromHtml("<big>"
                + getResources().getString(R.string.dialog_message_downloading_and_sending)
                + "<big>"));
        dialog.setOnShowListener(this);
        dialog.show();

        /* Make title text black and title divider transparent */
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // The title divider and title text are looked up by name in the android package; when
        // either view is not found, its null check skips the styling.
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        int textViewId = this.getResources().getIdentifier("alertTitle", "id", "android");
        TextView tv = (TextView) dialog.findViewById(textViewId);
        if (tv != null) {
            tv.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * With no current login, logs in on an io thread and handles the result on the main thread. An
     * unverified account closes the dialog and opens the sign-up success screen; any other result
     * goes to doSendReceive. A login error closes the dialog and still calls doSendReceive with a
     * null response, which skips the result messages and goes straight to the transfer. When
     * already logged in, the cached last login response is reused.
     */
    @Override
    public void onShow(DialogInterface dialog) {

        final CustomProgressDialog pd = (CustomProgressDialog) dialog;

        final ConnectionManager cManager = ConnectionManager.getInstance(getActivity());

        if (!cManager.isLoggedIn()) {
            cManager.login().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(loginResponse -> {
                // The login can finish after the fragment detached; returning here avoids using
                // the activity or resources without a host.
                if (!isActive) {
                    return;
                }
                if (loginResponse.isUnverified()) {
                    // Redirect to Sign Up Success
                    pd.dismiss();
                    startSignUpSuccessScreen();
                } else {
                    doSendReceive(pd, cManager, loginResponse);
                }
            }, throwable -> {
                Log.e(TAG, "Fail to login " + throwable.getMessage());
                pd.dismiss();

                if (!isActive) {
                    return;
                }
                this.doSendReceive(pd, cManager, null);
            });
        } else {
            this.doSendReceive(pd, cManager, cManager.getLastLogin());
        }

    }

    /**
     * Reports the login result, then starts the transfer. responseStatus stays 0 when online;
     * offline sets it to 1, shows the offline message and later runs only the survey download
     * without uploading. An unsupported version shows the upgrade dialog and returns with no
     * transfer. A null loginResponse skips all messages.
     */
    public void doSendReceive(final CustomProgressDialog dialog, ConnectionManager cManager, LoginResponse loginResponse) {

        Log.d(TAG, "Starting send and receive...");

        String infoMessage = null;

        int responseStatus = 0;

        if (!ConnectionUtil.hasConnectivity(getActivity())) {
            responseStatus = 1;
            infoMessage = getResources().getString(R.string.result_code_description_cm_offline);
            dialog.dismiss();
            DialogUtil.showInfoDialogWithMessage(getActivity(), infoMessage);

        } else {
            if (loginResponse != null) {
                if (loginResponse.getResultcode() == ResponseHandler.LOGIN_FAIL) {
                    infoMessage = getResources().getString(loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
                } else if (loginResponse.getResultcode() == SERVER_RESPONSE_ERROR) {
                    infoMessage = getResources().getString(loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
                } else if (loginResponse.getResultcode() == ResponseHandler.UNSUPPORTED_VERSION) {
                    infoMessage = getResources().getString(loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
                    dialog.dismiss();
                    DialogUtil.showUpgradeAppDialog(getActivity(), infoMessage);
                    return;
                } else if (loginResponse.getResultcode() == ResponseHandler.LOGIN_SUCCESS) {
                    // On success, a support level of APP_SUPPORTED_WITH_WARNING sets an
                    // upgrade-warning message; any other success level leaves infoMessage null, so
                    // no dialog is shown.
                    if (cManager.isLoggedIn() && loginResponse != null) {
                        if (loginResponse.getAppSupportLevel() == LoginResponse.AppSupportLevel.APP_SUPPORTED_WITH_WARNING) {
                            infoMessage = getResources().getString(R.string.result_code_description_upgrade_version);
                        }
                    }
                } else {
                    infoMessage = getResources().getString(loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
                }

                // In the warning case the progress dialog stays open so the transfer can keep
                // reporting progress; every other message closes it first.
                if (!TextUtils.isEmpty(infoMessage)) {
                    if (loginResponse.getAppSupportLevel() != LoginResponse.AppSupportLevel.APP_SUPPORTED_WITH_WARNING) {
                        dialog.dismiss();
                    }
                    DialogUtil.showInfoDialogWithMessage(getActivity(), infoMessage);
                }
            }
        }

        disposable = new CompositeDisposable();

        Log.e("[SURVEY MANAGER]", "START: " + new Date().toString());

        String messageSending = getResources().getString(R.string.dialog_message_response_send);
        // Wraps the upload so it can be concatenated. Each progress item supplies name, count and
        // total, in that order, as the format arguments of messageSending. Both an upload error
        // and normal completion complete the wrapper, so a failed upload never blocks the download
        // that follows.
        Completable sendCompletable = Completable.create(emitter -> {
            emitter.setDisposable(SurveyManager.INSTANCE.sendAllResponse()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnDispose(() -> Log.e(TAG, "UPload response is DISPOSE ++++++++++++++++"))
                    .subscribe(count -> {
                        Log.e(TAG, "Submit for " + count.name + " -> " + count.count + " of " + count.total);
                        dialog.setMessage(String.format(messageSending, count.name,
                                count.count, count.total));
                    },
                    throwable -> emitter.onComplete(),
                    () -> {
                        Log.e(TAG, "Upload response is DONE ++++++++++++++++");
                        emitter.onComplete();
                    }));
        });

        // Wraps the survey download. Each progress item writes count and totalSurvey into the
        // dialog message. doAfterTerminate closes the dialog and refreshes the list whether the
        // download ends by completion or by error.
        Completable completable = Completable.create(emitter ->
                emitter.setDisposable(SurveyManager.INSTANCE.getSurvey().observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(() -> {
                    Log.e("[SURVEY MANAGER]", "After terminate");
                    dialog.dismiss();
                    refreshSurveyList();
                }).subscribe(count -> {
                    // For example, with totalSurvey 4, items with count 1 to 3 only update the
                    // message and count 4 completes the wrapper; totalSurvey 0 completes it on the
                    // first item.
                    if (count.totalSurvey == 0 || count.totalSurvey == count.count) {
                        Log.e("[SURVEY MANAGER]", "END: " + new Date().toString());
                        refreshSurveyList();
                        dialog.dismiss();

                        emitter.onComplete();
                    }

                    Log.e("[SURVEY MANAGER]", "Got file count " + count.count + " of " + count.totalSurvey);

                    try {
                        dialog.setMessage(String.format(getResources()
                                .getString(R.string.dialog_message_download_survey), count.count, count.totalSurvey));
                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                }, throwable -> {
                    // The error is turned into completion. The retrieval-error message is shown
                    // only while connectivity is present, and its single format argument is 0.
                    dialog.dismiss();

                    if (ConnectionUtil.hasConnectivity(getActivity())) {
                        try {
                            DialogUtil.showInfoDialogWithMessage(getActivity(),
                                    String.format(getResources()
                                                    .getString(R.string.result_code_description_surveydetail_retrieve_error),
                                            0));
                        } catch (Exception e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                        }
                    }

                    emitter.onComplete();
                }, () -> {
                    Log.e("[SURVEY MANAGER]", "Finish refresh surveys list from remote");

                    refreshSurveyList();
                    dialog.dismiss();
                    emitter.onComplete();
                })));

        try {
            // When online (status 0), concat runs the upload and then the download in that order;
            // when offline (status 1), only the download runs. In both cases the error branch
            // closes the dialog and shows the retrieval error.
            if (responseStatus == 0) {
                Log.e("[SURVEY MANAGER]", "Send remain responses" + new Date().toString());

                // Once both steps finish, doOnComplete clears the container, disposing their
                // subscriptions.
                disposable.add(Completable.concat(Arrays.asList(sendCompletable, completable))
                        .doOnComplete(() -> disposable.clear())
                        .subscribe(() -> {

                        }, throwable -> {
                            try {
                                dialog.dismiss();
                                DialogUtil.showInfoDialogWithMessage(getActivity(),
                                        String.format(getResources()
                                                        .getString(R.string.result_code_description_surveydetail_retrieve_error),
                                                0));
                            } catch (Exception e) {
                                Log.e(TAG, String.valueOf(e.getMessage()));
                            }
                        }));
            } else {
                disposable.add(completable.subscribe(() -> {

                }, throwable -> {
                    try {
                        dialog.dismiss();
                        DialogUtil.showInfoDialogWithMessage(getActivity(),
                                String.format(getResources()
                                                .getString(R.string.result_code_description_surveydetail_retrieve_error),
                                        0));
                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                }));
            }
        } catch (Exception e) {
            try {
                dialog.dismiss();
                DialogUtil.showInfoDialogWithMessage(getActivity(),
                        String.format(getResources()
                                .getString(R.string.result_code_description_surveydetail_retrieve_error), 0));
            } catch (Exception e1) {
                Log.e(TAG, String.valueOf(e1.getMessage()));
            }
        }
    }

    /**
     * Clears the fragment manager before adding SignUpSuccessFragment to main_container, so the
     * new screen is not layered over earlier fragments.
     */
    protected void startSignUpSuccessScreen() {
        popFragments();

        SignUpSuccessFragment signUpSuccessFragment = new SignUpSuccessFragment();
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, signUpSuccessFragment, "SignUpSuccessFrag").commit();
    }

    /**
     * popBackStack is asynchronous, so the loop queues one pop per back-stack entry rather than
     * shrinking the count as it goes. Each non-null fragment the manager lists is then removed in
     * its own committed transaction.
     */
    protected void popFragments() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }

        // Pop all fragments off of manager
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
            }
        }
    }
}
