/*
 * Lets the user change account and sync server, then logs in and starts a send/receive.
 * loadSettings, called from onActivityCreated, reads the stored user and system properties into
 * mUsername, mPassword and mServer, and records mServer as mOldServer; these are the values
 * restored on failure. checkCredentials validates the fields; if unsent responses exist and the
 * username differs from the connection manager's, it asks before deleting them. doLogin then saves
 * the server URL, updates the connection manager and calls handleLogin. A successful login stores
 * the user, removes this fragment and calls mMenuFragment.startSendReceive; a failed one rolls
 * back credentials and server.
 */
package com.velnodex.qts.androidapp.splitview;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.dao.ForeignCollection;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.data.dao.SystemProperties;
import com.velnodex.qts.androidapp.managers.SurveyManager;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.protocol.response.ResponseHandler;
import com.velnodex.qts.androidapp.utils.ConnectionUtil;
import com.velnodex.qts.androidapp.utils.DialogUtil;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.UserUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;

public class BaseSettingsFragment extends Fragment {

    protected static final int SERVER_TRIGGER_THRESHOLD = 5;

    private final String TAG = BaseSettingsFragment.class.getName();

    /**
     * Last server known to work; when login fails, handleLogin restores mServer, the stored sync
     * URL and the server field to this value.
     */
    private String mOldServer;

    /**
     * Values read from storage; after a failed login the connection manager's username and
     * password are reset to mUsername and mPassword.
     */
    protected String mServer;
    protected String mUsername;
    protected String mPassword;

    /**
     * Set in doLogin and reused by handleLogin to write mOldServer back, so handleLogin depends on
     * doLogin having assigned it.
     */
    private SystemProperties sysProp;

    protected TextView mUsernameField;
    protected TextView mPasswordField;

    protected EditText mServerField;
    protected EditText mPasswordDialogField;

    protected ProgressDialog mProgress;

    protected int serverTriggerCount = 0;

    /**
     * handleLogin calls startSendReceive on this after a successful login, so it must be set
     * before then.
     */
    protected BaseMenuFragment mMenuFragment;
    private ConnectionManager mConnectionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnectionManager = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadSettings();
    }

    /**
     * No stored user gives empty credentials, and no system properties gives the default server.
     * An exception is logged and leaves the fields as they were; mOldServer is set only after both
     * values are read.
     */
    public void loadSettings() {

        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());

            // This local shadows the sysProp field, so the field stays unassigned until doLogin.
            SystemProperties sysProp = helper.getSystemProperties();
            CurrentUser currentUser = helper.getCurrentUser();

            if (currentUser != null) {
                mUsername = currentUser.getUsername();
                mPassword = currentUser.getPassword();
            } else {
                mUsername = "";
                mPassword = "";
            }

            if (sysProp != null) {
                mServer = sysProp.getSyncUrl();
            } else {
                mServer = "sync.vendor.example";
            }

            mOldServer = mServer;

        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }

    }

    /**
     * Scans every survey's responses and returns true at the first one in the unsent state; an
     * exception is logged and yields false.
     */
    public boolean hasUnsentResponses() {

        boolean unsentExists = false;

        try {

            DatabaseHelper helper = DatabaseHelper.getInstance(getActivity());

            for (Survey survey : helper.getSurveyList()) {

                ForeignCollection<SurveyResponse> surveyResponseList = survey.getSurveyResponseList();

                if (surveyResponseList != null) {

                    for (SurveyResponse surveyResponse : surveyResponseList) {

                        if (surveyResponse.getState() == SurveyConstants.SURVEYRESPONSESTATE_UNSENT) {

                            unsentExists = true;

                            // Returning mid-loop leaves the ForeignCollection's iterator open, so
                            // it is closed first.
                            surveyResponseList.closeLastIterator();
                            return unsentExists;
                        }

                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }

        return unsentExists;
    }

    /**
     * Returns true only when the activity exists and its username field differs from the
     * connection manager's username. A null manager is replaced by the shared instance.
     */
    public boolean switchingUsers(@NonNull ConnectionManager cManager) {

        if (cManager == null) {
            cManager = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());
        }

        if (getActivity() != null && !((EditText) getActivity().findViewById(R.id.username)).getText().toString().equals(cManager.getUsername())) {
            return true;
        }

        return false;

    }

    protected void deleteUnsentResponses() {
        SurveyManager.INSTANCE.deleteAllSurvey();
    }

    /**
     * The blank check runs only when a password dialog field exists; a blank username or password
     * shows a warning and returns false. Otherwise the result comes from the switch-user
     * confirmation.
     */
    protected boolean checkCredentials() {

        String username = mUsernameField.getText().toString();

        String password = null;
        if (mPasswordDialogField != null) {
            password = mPasswordDialogField.getText().toString();
        }

        if (password != null) {

            if (username.isEmpty() || password.isEmpty()) {

                DialogUtil.showWarningDialogWithMessage(getActivity(),
                        getResources().getString(R.string.settings_error_blank_password));
                return false;

            }
        }

        return switchingUsersConfirmation();
    }	// End checkCredentials

    /**
     * Returns false while the confirmation dialog is pending. Yes deletes all surveys through
     * deleteUnsentResponses and logs in; No resets the username and password fields to the
     * connection manager's values. With no unsent responses or the same user, it logs in at once
     * and returns true.
     */
    private boolean switchingUsersConfirmation() {

        if (hasUnsentResponses() && switchingUsers(mConnectionManager)) {

            String message = getResources().getString(R.string.dialog_message_unsent_responses);
            String yesButtonText = getResources().getString(R.string.label_yes_key);
            String noButtonText = getResources().getString(R.string.label_no_key);

            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    deleteUnsentResponses();
                    doLogin();
                    arg0.dismiss();
                }
            };
            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface arg0, int arg1) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        EditText formUsername = ((EditText) getActivity().findViewById(R.id.username));
                        formUsername.setText(mConnectionManager.getUsername());

                        EditText formPassword = ((EditText) getActivity().findViewById(R.id.password));
                        formPassword.setText(mConnectionManager.getPassword());

                        arg0.dismiss();
                    }
                }
            };


            if (getActivity() != null && !getActivity().isFinishing()) {
                DialogUtil.showWarningDialogWithMessage(getActivity(), message, yesButtonText, yesListener,
                        noButtonText, noListener);
            }

            return false;

        } else {
            doLogin();
        }

        return true;
    }

    /**
     * Does nothing without a live activity, and offline it only shows a message. Otherwise it
     * saves mServer as the sync URL, creating system properties if none exist. It then copies the
     * form username, and the dialog password when that field exists, into the connection manager
     * before handleLogin.
     */
    public void doLogin() {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        KeyboardUtil.hideKeyboard(getActivity(), getActivity().findViewById(R.id.username));

        if (!ConnectionUtil.hasConnectivity(QuickTapSurvey.getAppContext())) {

            String result = getResources()
                    .getString(R.string.result_code_description_cm_offline);

            DialogUtil.showInfoDialogWithMessage(getActivity(), result);

        } else {

            try {

                DatabaseHelper helper = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());
                sysProp = helper.getSystemProperties();
                if (sysProp == null) {
                    sysProp = new SystemProperties();
                }

                // Logging out when the URL changed makes the following login go to the new server.
                if (!mServer.equals(sysProp.getSyncUrl())) {
                    mConnectionManager.logout();
                }

                // Update sys prop
                sysProp.setSyncUrl(mServer);
                helper.add(sysProp);

            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }

            // Update connection manager
            mConnectionManager.setUsername(
                    ((TextView) getActivity().findViewById(R.id.username)).getText().toString());

            if (mPasswordDialogField != null) {
                mConnectionManager.setPassword(mPasswordDialogField.getText().toString());
            }

            handleLogin();
        }

    }

    /**
     * Shows a blocking progress dialog and logs in on an io thread, handling results on the main
     * thread. doOnNext runs first: a failure shows its message and rolls back credentials, the
     * stored sync URL and mServer; success saves the current user, removes this fragment, pops the
     * back stack and promotes mServer to mOldServer. The subscriber then resets the server field
     * on failure or starts send/receive on success, and closes the progress dialog in both cases.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    protected void handleLogin() {

        mProgress = ProgressDialog.show(getActivity(), "",
                getResources().getString(R.string.dialog_verify_credentials), true);
        mProgress.setCancelable(false);

        mConnectionManager.login().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(loginResponse -> {
            if (loginResponse.getResultcode() != ResponseHandler.LOGIN_SUCCESS) {

                String infoMessage = getResources()
                        .getString(loginResponse.getResultDescriptionId(
                                loginResponse.getResultcode()));

                DialogUtil.showWarningDialogWithMessage(getActivity(), infoMessage);

                mConnectionManager.setUsername(mUsername);
                mConnectionManager.setPassword(mPassword);

                try {
                    DatabaseHelper helper = DatabaseHelper.getInstance(getActivity());
                    // Uses the system properties instance loaded in doLogin.
                    sysProp.setSyncUrl(mOldServer);
                    helper.add(sysProp);
                } catch (SQLException e) {
                    Log.d(TAG, String.valueOf(e.getMessage()));
                }

                mServer = mOldServer;

            } else {

                try {
                    UserUtil.updateOrCreateCurrentUser(getActivity(),
                            mConnectionManager.getUsername(),
                            mConnectionManager.getPassword(),
                            mConnectionManager.getPlan());

                    // Removing this fragment and popping the back stack returns to the previous
                    // screen once the credentials are stored.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                    Log.d(TAG, "error occurred: " + e.getMessage());
                }

                mOldServer = mServer;
            }
        }).subscribe(loginResponse -> {
            if (loginResponse.getResultcode() != ResponseHandler.LOGIN_SUCCESS) {
                mServerField.setText(mOldServer);
            } else {
                mMenuFragment.startSendReceive();
            }

            if (mProgress != null) {
                mProgress.dismiss();
            }
        }, throwable -> {
            // An error restores the previous credentials and server, and resets the server field text.
            mConnectionManager.setUsername(mUsername);
            mConnectionManager.setPassword(mPassword);
            try {
                DatabaseHelper helper = DatabaseHelper.getInstance(getActivity());
                sysProp.setSyncUrl(mOldServer);
                helper.add(sysProp);
            } catch (SQLException e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
            mServer = mOldServer;
            mServerField.setText(mOldServer);
            if (mProgress != null) {
                mProgress.dismiss();
            }
        }, () -> {
            // Ignore
        });
    }

}
