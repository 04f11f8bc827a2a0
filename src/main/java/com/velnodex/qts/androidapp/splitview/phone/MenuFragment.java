/*
 * Shows the survey list as a tabbed, swipe-to-refresh pager and runs a sync of login,
 * pending-response upload and survey download. onShow of a progress dialog, tryAgain and the
 * demo-button case of onCreate call performLogin. performLogin logs in only when ConnectionManager
 * has no session, then hands the login result to performSendReceive. That method reports login or
 * connectivity errors through DialogUtil, reloads the survey list from the database, then chains
 * upload and download Completables in the inherited disposable container and refreshes the pager
 * when the download ends. The errorOccurred and supportedWithWarningOccurred flags carry each
 * run's outcome to the download's terminate handler and to afterAlertDialogDismiss, which update
 * the demo page fragment.
 */
package com.velnodex.qts.androidapp.splitview.phone;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnodex.qts.androidapp.MainActivity;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.CustomSwipeToRefresh;
import com.velnodex.qts.androidapp.common.view.SlidingTabLayout;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.enums.FeedbackSource;
import com.velnodex.qts.androidapp.interfaces.IMainPresenter;
import com.velnodex.qts.androidapp.interfaces.RetryLoadDemoSurveyInterface;
import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivity;
import com.velnodex.qts.androidapp.managers.SurveyManager;
import com.velnodex.qts.androidapp.presenters.MainPresenter;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.protocol.response.LoginResponse;
import com.velnodex.qts.androidapp.protocol.response.ResponseHandler;
import com.velnodex.qts.androidapp.splitview.BaseMenuFragment;
import com.velnodex.qts.androidapp.splitview.CustomProgressDialog;
import com.velnodex.qts.androidapp.splitview.CustomSlidingPaneLayout;
import com.velnodex.qts.androidapp.splitview.MasterFragment;
import com.velnodex.qts.androidapp.splitview.MenuActionItem;
import com.velnodex.qts.androidapp.splitview.demos.DemoSurveyPageWithButtonFragment;
import com.velnodex.qts.androidapp.utils.ConnectionUtil;
import com.velnodex.qts.androidapp.utils.DialogUtil;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.UserUtil;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

/**
 * Implements three callbacks: MasterFragmentListener for the two-pane master list, ErrorCallback
 * for dismissal of the error dialogs it shows, and RetryLoadDemoSurveyInterface, which reruns the
 * whole sync.
 */
public class MenuFragment extends BaseMenuFragment implements MasterFragment.MasterFragmentListener, DialogUtil.ErrorCallback, RetryLoadDemoSurveyInterface {
    private static final String MENU_FRAGMENT_DEBUG_TAG = "MenuFragment";

    /**
     * Set in onCreateView; refreshSurveyList checks it for null, so a refresh before the view
     * exists does nothing.
     */
    private ViewPager mViewPager;

    /**
     * Bundle key under which onSaveInstanceState stores ConnectionManager's last LoginResponse and
     * onActivityCreated reads it back.
     */
    private static final String KEY_LOGIN_RESPONSE = "key_login_response";

    /**
     * Saved list scroll position, exposed through the getters below; a swipe refresh resets both
     * values to 0 so the list starts at the top.
     */
    private int mFirstVisibleListItem;
    private int mTopOfFirstVisibleListItem;
    /**
     * May stay null; it is filled by setMainPresnter or lazily from MainActivity in the
     * create-account click handler, and each use checks it first.
     */
    private IMainPresenter mainPresenter;
    /**
     * Optional; when set, it is told of sync success in the download's terminate handler and of
     * failure in afterAlertDialogDismiss.
     */
    private DemoSurveyPageWithButtonFragment demoSurveyPageWithButtonFragment;
    /**
     * Reset at the start of each performSendReceive run; any login error, offline state or
     * download error sets it, which suppresses the success update to the demo page.
     */
    private boolean errorOccurred = false;
    /**
     * True only when login succeeded with an APP_SUPPORTED_WITH_WARNING support level; passed to
     * the demo page's failure update after the warning dialog closes.
     */
    private boolean supportedWithWarningOccurred = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mainPresenter != null) {
            if (mainPresenter.getPageSate() == R.id.view_demo_button) {
                mainPresenter.setDemoPageState(MainPresenter.SHOWING_DEMO_SURVEY_List);
                performLogin(null);
            } else if (mainPresenter.getPageSate() == R.id.sign_up_button
                    || mainPresenter.getPageSate() == R.id.create_account_button) {
                startSendReceive();
            }
        } else {
            startSendReceive();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        final CustomProgressDialog customProgressDialog = (CustomProgressDialog) dialog;
        performLogin(customProgressDialog);
    }

    /**
     * customProgressDialog may be null, as from onCreate and tryAgain; the dismiss helper ignores
     * null, and progress messages are skipped or their exceptions caught.
     */
    private void performLogin(final CustomProgressDialog customProgressDialog) {
        final ConnectionManager cm = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());
        if (!cm.isLoggedIn()) {

            // Login runs on the io scheduler and its result is handled on the main thread. A login
            // error still continues with a null response, which performSendReceive treats as an
            // unknown result and syncs anyway.
            cm.login()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loginResponse -> {
                        // An unverified account pops fragments, opens the sign-up activity through
                        // the presenter if present, and closes the dialog; no upload or download
                        // happens.
                        if (loginResponse.isUnverified()) {
                            popFragments();
                            if (mainPresenter != null)
                                mainPresenter.openNewSignUpActvity(2);

                            dismissCustomProgressDialog(customProgressDialog);
                            return;
                        } else {
                            performSendReceive(customProgressDialog, cm, loginResponse);
                        }
                    }, throwable -> {
                        // Process on error
                        performSendReceive(customProgressDialog, cm, null);
                    });

        } else {
            // Already logged in: reuse the cached response, which may have been put back from
            // saved instance state in onActivityCreated.
            LoginResponse lastLoginResponse = cm.getLastLogin();
            performSendReceive(customProgressDialog, cm, lastLoginResponse);
        }
    }

    /**
     * Runs the sync after login: it reports problems from the login result or missing
     * connectivity, reloads surveys from the database, then uploads pending responses and
     * downloads surveys. Error dialogs do not stop the sync, except for the upgrade-required
     * codes, which return early.
     */
    private void performSendReceive(final CustomProgressDialog customProgressDialog, ConnectionManager cm, LoginResponse loginResponse) {
        Log.d(MENU_FRAGMENT_DEBUG_TAG, "Starting send and receive...");
        // Cleared so that a previous run's error or warning cannot block this run's success update
        // or change its failure update.
        errorOccurred = false;
        supportedWithWarningOccurred = false;

        // When true, the later branch skips the upload and only runs the survey download.
        boolean isMobileConnectionDisabled = false;

        // Offline: the dialog is closed at once and a warning shows. A null or successful login
        // gets the generic warning title; a failed login gets the login-failure title. Both use
        // the offline description.
        if (!ConnectionUtil.hasConnectivity(QuickTapSurvey.getAppContext())) {
            // No network connection or wifi connection.
            dismissCustomProgressDialog(customProgressDialog);
            errorOccurred = true;
            isMobileConnectionDisabled = true;
            try {
                // Error contents
                if (loginResponse == null || loginResponse.getResultcode() == ResponseHandler.LOGIN_SUCCESS) {
                    // Login OK or unknown, but offline
                    DialogUtil.showErrorInfoWithMessage(this, getActivity(), QuickTapSurvey.getAppContext().getResources().getString(R.string.dialog_title_warning_exclamation), QuickTapSurvey.getAppContext().getResources().getString(R.string.result_code_description_cm_offline));
                } else {
                    // Login failed and offline
                    DialogUtil.showErrorInfoWithMessage(this, getActivity(), QuickTapSurvey.getAppContext().getResources().getString(R.string.result_code_title_login_fail), QuickTapSurvey.getAppContext().getResources().getString(R.string.result_code_description_cm_offline));
                }
            } catch (Exception ex) {
                // Dialog creation errors, such as a null activity, are only logged so the offline
                // download below still runs.
                Log.e(MENU_FRAGMENT_DEBUG_TAG, ex.getMessage(), ex);
            }
        } else if (loginResponse != null) {
            // Evaluate resultcode
            String errorMessage = null;
            // Result codes are checked in order: login failure, CM offline, the upgrade-required
            // codes, any other non-success code, then success with a warning level. The first
            // match sets errorMessage.
            if (loginResponse.getResultcode() == ResponseHandler.LOGIN_FAIL) {
                errorOccurred = true;
                errorMessage = QuickTapSurvey.getAppContext().getResources().getString(R.string.alert_demo_login_failed_message);
            } else if (loginResponse.getResultcode() == ResponseHandler.CM_OFFLINE) {
                errorOccurred = true;
                errorMessage = QuickTapSurvey.getAppContext().getResources().getString(loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
            } else if (loginResponse.getResultcode() == ResponseHandler.UNSUPPORTED_VERSION || loginResponse.getResultcode() == 2 || loginResponse.getResultcode() == 3) {
                // The app must be upgraded before it can go on.
                errorOccurred = true;
                // These codes show the upgrade dialog and return, so no survey reload, upload or
                // download runs for this result.
                errorMessage = QuickTapSurvey.getAppContext().getResources().getString(loginResponse.getResultDescriptionId(loginResponse.getResultcode()));

                DialogUtil.showUpgradeAppDialog(getActivity(), errorMessage);

                // Exit with message about upgrade required.
                return;
            } else if (loginResponse.getResultcode() != ResponseHandler.LOGIN_SUCCESS) {
                errorOccurred = true;
                // This branch reads the application's resources, so it also works when the
                // fragment is detached.
                errorMessage = QuickTapSurvey.getAppContext().getResources().getString(loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
            } else if (cm.isLoggedIn() && loginResponse != null && loginResponse.getAppSupportLevel() == LoginResponse.AppSupportLevel.APP_SUPPORTED_WITH_WARNING) {
                // App supported with warning: show a popup but continue to send and receive.
                errorOccurred = true;
                // Only this branch marks the warning case. The check below keeps the progress
                // dialog open for it, so the sync continues with the dialog visible after the
                // popup.
                supportedWithWarningOccurred = true;
                errorMessage = QuickTapSurvey.getAppContext().getResources().getString(R.string.result_code_description_upgrade_version);
            }

            // Every branch that set a message ends here. Other errors close the progress dialog,
            // and the message is shown only while the activity is alive. This fragment is passed
            // as the ErrorCallback.
            if (!TextUtils.isEmpty(errorMessage)) {
                errorOccurred = true;
                if (loginResponse.getAppSupportLevel() != LoginResponse.AppSupportLevel.APP_SUPPORTED_WITH_WARNING)
                    dismissCustomProgressDialog(customProgressDialog);

                if (getActivity() != null && !getActivity().isFinishing()) {
                    DialogUtil.showErrorInfoWithMessage(this, getActivity(), errorMessage);
                }
            }
        }

        // Reloads the survey list from the database on a separate thread. join blocks the calling
        // thread until that reload finishes, so upload and download always start from the freshly
        // loaded list.
        Thread downloadPendingTask = new Thread(() -> SurveyManager.INSTANCE.refreshSurveyListFromDB());

        downloadPendingTask.start();

        try {
            downloadPendingTask.join();
        } catch (InterruptedException e) {
            Log.e(MENU_FRAGMENT_DEBUG_TAG, e.getMessage(), e);
        }

        // A new container is created on every run. The previous run's container is disposed first.
        if (disposable != null) disposable.dispose();
        // disposable is inherited from the base fragment; it holds the sync chain until the chain
        // completes or the next run disposes it.
        disposable = new CompositeDisposable();

        Log.d("[SURVEY MANAGER]", "START: " + new Date().toString());

        // Format string filled with the survey name, count and total of each upload event.
        final String message = QuickTapSurvey.getAppContext().getResources().getString(R.string.dialog_message_response_send);

        // Wraps the upload as a Completable that completes on both success and error, so an upload
        // failure never stops the download that concat runs next. Progress text is set only when a
        // dialog exists and the activity is alive.
        Completable sendCompletable = Completable.create(emitter -> SurveyManager.INSTANCE.sendAllResponse()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> {
                    Log.d(MENU_FRAGMENT_DEBUG_TAG, "Upload response is DISPOSE ++++++++++++++++");
                })
                .subscribe(event -> {
                    Log.d(MENU_FRAGMENT_DEBUG_TAG, "Submit for " + event.name + " -> " + event.count + " of " + event.total);

                    if (customProgressDialog != null && !(getActivity() == null || getActivity().isFinishing())) {
                        customProgressDialog.setMessage(String.format(message, event.name, event.count, event.total));
                    }
                }, throwable -> {
                    emitter.onComplete();
                }, () -> {
                    Log.d(MENU_FRAGMENT_DEBUG_TAG, "Upload response is DONE ++++++++++++++++");
                    emitter.onComplete();
                })
        );

        // Wraps the survey download as a Completable that completes on the final count, on error
        // or on completion. doAfterTerminate refreshes the pager and, if no error was recorded
        // this run, tells the demo page the sync succeeded.
        Completable downloadSurveyCompletable = Completable.create(emitter -> SurveyManager.INSTANCE.getSurvey()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> {
                    Log.d(MENU_FRAGMENT_DEBUG_TAG, "After terminate");
                    dismissCustomProgressDialog(customProgressDialog);
                    // sync view
                    refreshSurveyList();

                    if (demoSurveyPageWithButtonFragment != null && !errorOccurred) {
                        demoSurveyPageWithButtonFragment.updateButtonLaunchSampleSurveyWhenSuccessful();
                        errorOccurred = false;
                    }
                })
                .subscribe(event -> {
                    // Completion test: with totalSurvey 5, events with counts 1 to 4 only update
                    // the message and count 5 completes; a total of 0 completes on the first
                    // event. The later onComplete calls on the same emitter have no effect.
                    if (event.totalSurvey == 0 || event.totalSurvey == event.count) {
                        Log.d(MENU_FRAGMENT_DEBUG_TAG, "END: " + new Date().toString());
                        // sync view
                        refreshSurveyList();
                        // dismiss
                        dismissCustomProgressDialog(customProgressDialog);
                        emitter.onComplete();
                    }

                    Log.d(MENU_FRAGMENT_DEBUG_TAG, "Got file count " + event.count + " of " + event.totalSurvey);

                    // Formatting or setMessage failures, such as a null dialog from the no-dialog
                    // paths, are logged and do not end the download.
                    try {
                        String msg = QuickTapSurvey.getAppContext().getResources().getString(R.string.dialog_message_download_survey);
                        customProgressDialog.setMessage(String.format(msg, event.count, event.totalSurvey));
                    } catch (Exception ex) {
                        Log.d(MENU_FRAGMENT_DEBUG_TAG, ex.getMessage(), ex);
                    }

                }, throwable -> {
                    // Recording the error makes the terminate handler skip the success update. The
                    // emitter still completes, so the outer chain treats the download as finished
                    // rather than failed.
                    errorOccurred = true;
                    try {
                        dismissCustomProgressDialog(customProgressDialog);
                    } catch (Exception e) {
                        Log.e(MENU_FRAGMENT_DEBUG_TAG, e.getMessage(), e);
                    }
                    emitter.onComplete();
                }, () -> {
                    Log.d(MENU_FRAGMENT_DEBUG_TAG, "Finish refresh surveys list from remote");
                    // sync view
                    refreshSurveyList();
                    // dismiss
                    dismissCustomProgressDialog(customProgressDialog);

                    emitter.onComplete();
                })
        );

        try {
            // Connected: send pending responses, then download surveys
            if (!isMobileConnectionDisabled) {
                Log.d(MENU_FRAGMENT_DEBUG_TAG, "Send remain responses" + new Date().toString());

                // concat runs the upload and then the download, one after the other. On completion
                // the container is cleared, which disposes the finished chain.
                disposable.add(Completable.concat(Arrays.asList(sendCompletable, downloadSurveyCompletable))
                        .doOnComplete(() -> {
                            disposable.clear();
                        })
                        .subscribe(() -> {
                        }, throwable -> {
                            try {
                                dismissCustomProgressDialog(customProgressDialog);
                            } catch (Exception e) {
                                Log.e(MENU_FRAGMENT_DEBUG_TAG, e.getMessage(), e);
                            }
                        })
                );
            } else { // Offline: only download surveys
                // Offline path: no upload is attempted, but the download still runs and refreshes
                // the list.
                disposable.add(downloadSurveyCompletable.subscribe(() -> {
                        }, throwable -> {
                            try {
                                dismissCustomProgressDialog(customProgressDialog);
                            } catch (Exception e) {
                                Log.e(MENU_FRAGMENT_DEBUG_TAG, e.getMessage(), e);
                            }
                        })
                );
            }
        } catch (Exception ex) {
            try {
                dismissCustomProgressDialog(customProgressDialog);
            } catch (Exception e) {
                Log.e(MENU_FRAGMENT_DEBUG_TAG, ex.getMessage(), ex);
            }
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getMainPresenter().setDemoPageState(MainPresenter.SHOWING_DEMO_SURVEY_List);
        }

        if (savedInstanceState != null) {
            ConnectionManager cm = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());
            cm.setLastLogin((LoginResponse) savedInstanceState.getSerializable(KEY_LOGIN_RESPONSE));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        ConnectionManager cm = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());
        outState.putSerializable(KEY_LOGIN_RESPONSE, cm.getLastLogin());
    }

    /**
     * Call back of ErrorCallback interface.
     */
    @Override
    public void afterAlertDialogDismiss() {
        if (demoSurveyPageWithButtonFragment != null) {
            demoSurveyPageWithButtonFragment.updateButtonLaunchSampleSurveyWhenFailure(this, supportedWithWarningOccurred);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.menu_fragment, parent, false);

        MasterFragment masterFragment = (MasterFragment) getChildFragmentManager().findFragmentById(R.id.master_fragment);
        if (masterFragment != null) {
            try {
                setHasOptionsMenu(false);

                masterFragment.setListener(this);

                final CustomSlidingPaneLayout slidingPaneLayout = rootView.findViewById(R.id.menu_fragment_sliding_pane_layout);
                masterFragment.getView().findViewById(R.id.master_fragment_menu_toggle).setOnClickListener(view -> {
                    if (slidingPaneLayout.isOpen()) {
                        slidingPaneLayout.closePane();
                    } else {
                        slidingPaneLayout.openPane();
                    }
                });
            } catch (Exception ex) {
                Log.e(MENU_FRAGMENT_DEBUG_TAG, ex.getMessage(), ex);
            }
        } else
            setHasOptionsMenu(true);


        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        if (toolbar != null && getActivity() != null) {
            toolbar.setTitle(QuickTapSurvey.getAppContext().getResources().getString(R.string.menu_section_surveys));
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        final CustomSwipeToRefresh swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.qts_blue);
        // The spinner is hidden at once, since sync progress is shown elsewhere; the saved scroll
        // position is reset so the refreshed list starts at the top.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Hide the refresh indicator right away
            swipeRefreshLayout.setRefreshing(false);
            startSendReceive();
            setFirstVisibleListItem(0);
            setTopOfFirstVisibleListItem(0);
        });

        // The adapter receives the activity's fragment manager and the swipe layout, and builds
        // the list pages that refreshSurveyList later notifies.
        final SurveyListPagerAdapter pagerAdapter = new SurveyListPagerAdapter(getActivity().getSupportFragmentManager(), getActivity(), swipeRefreshLayout);
        mViewPager = rootView.findViewById(R.id.survey_list_pager);
        mViewPager.setAdapter(pagerAdapter);

        final SlidingTabLayout slidingTabLayout = rootView.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(mViewPager);
        // Only demo users see the create-account view. Its click records create_account_button as
        // the page state, which onCreate checks to start a sync, then opens sign-up.
        if (!UserUtil.isCurrentUserDemoUser(getActivity())) {
            rootView.findViewById(R.id.create_account_view).setVisibility(View.GONE);
        } else {
            Button createAccountButton = rootView.findViewById(R.id.create_account_button);
            createAccountButton.setOnClickListener(view -> {
                try {
                    if (mainPresenter != null) {
                        mainPresenter.setPageState(R.id.create_account_button);
                        mainPresenter.openNewSignUpActvity(NewSignUpActivity.SIGN_UP_FROM_DEMO_SCREEN);
                    } else if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
                        // Without an injected presenter, the one from MainActivity is taken and
                        // cached in the field for later calls.
                        mainPresenter = ((MainActivity) getActivity()).getMainPresenter();
                        mainPresenter.setPageState(R.id.create_account_button);
                        mainPresenter.openNewSignUpActvity(NewSignUpActivity.SIGN_UP_FROM_DEMO_SCREEN);
                    }
                } catch (Exception ex) {
                    Log.d(MENU_FRAGMENT_DEBUG_TAG, ex.getMessage(), ex);
                }
            });
        }

        // Posting defers the first refresh until the view has been attached and the pager adapter
        // is in place.
        rootView.post(() -> {
            refreshSurveyList();
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        setMenuVisibility(false);

        final FragmentManager fm = getChildFragmentManager();

        Fragment masterFragment = fm.findFragmentById(R.id.master_fragment);
        if (masterFragment != null)
            fm.beginTransaction().remove(masterFragment).commitAllowingStateLoss();

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        KeyboardUtil.hideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setMenuVisibility(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setMenuVisibility(false);

        Completable.fromAction(() -> {
                    if (QuickTapSurvey.getAppContext() == null) return;
                    try {
                        DatabaseHelper db = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());

                        db.checkAndRemoveDemoUser(QuickTapSurvey.getAppContext());
                    } catch (SQLException ex) {
                        Log.e(MENU_FRAGMENT_DEBUG_TAG, ex.getMessage(), ex);
                    }

                })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        try {
            menu.clear();

            if (!UserUtil.isCurrentUserDemoUser(getActivity())) {
                inflater.inflate(R.menu.survey_list_menu, menu);
            }
        } catch (Exception ex) {
            Log.e(MENU_FRAGMENT_DEBUG_TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Log.d(MENU_FRAGMENT_DEBUG_TAG, "Show settings view");
                MenuActions.showSettings(getActivity());
                return true;
            case R.id.menu_help:
                Log.d(MENU_FRAGMENT_DEBUG_TAG, "Show help view");
                MenuActions.showHelp(getActivity());
                return true;
            case R.id.menu_send_receive:
                startSendReceive();
                return true;
            case R.id.menu_feedback:
                MenuActions.showFeedback(getActivity(), FeedbackSource.ANDROID_PHONE_APP_MENU.getValue());
                return true;
            case R.id.menu_login:
                MenuActions.doLogout(getActivity());
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(MenuActionItem item) {
        switch (item) {
            case SYNC:
                startSendReceive();
                break;
            case LOGIN:
                MenuActions.doLogout(getActivity());
                break;
            case FEEDBACK:
                MenuActions.showFeedback(getActivity(), FeedbackSource.ANDROID_TABLET_APP_MENU.getValue());
                break;
            case HELP:
                MenuActions.showHelpTablet(getActivity());
                break;
            case SETTINGS:
                MenuActions.showSettings(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.size() > 0)
            menu.getItem(0).setVisible(true);
        if (menu.size() > 1)
            menu.getItem(1).setVisible(true);
    }

    @Override
    public void refreshSurveyList() {
        if (getActivity() == null || getActivity().isFinishing()) return;

        if (mViewPager != null && mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    public void setFirstVisibleListItem(int index) {
        mFirstVisibleListItem = index;
    }

    public void setTopOfFirstVisibleListItem(int top) {
        mTopOfFirstVisibleListItem = top;
    }

    public int getFirstVisibleListItem() {
        return mFirstVisibleListItem;
    }

    public int getTopOfFirstVisibleListItem() {
        return mTopOfFirstVisibleListItem;
    }

    /**
     * Must run before onCreate for onCreate to choose the first sync from the presenter's page
     * state.
     */
    public void setMainPresnter(IMainPresenter presnter) {
        this.mainPresenter = presnter;
    }

    public void setDemoSurveyPageWithButtonFragment(DemoSurveyPageWithButtonFragment demoSurveyPageWithButtonFragment) {
        this.demoSurveyPageWithButtonFragment = demoSurveyPageWithButtonFragment;
    }

    @Override
    public void tryAgain() {
        // Login/Send/Receive
        performLogin(null);
    }

    /**
     * Closes the dialog only when it is a non-null CustomProgressDialog and the activity is still
     * alive; any other argument is ignored.
     */
    private <T> void dismissCustomProgressDialog(T customProgressDialog) {
        if (customProgressDialog == null || !(customProgressDialog instanceof CustomProgressDialog) || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        ((CustomProgressDialog) customProgressDialog).dismiss();
    }
}
