/*
 * Logs a user in from a screen with username and password fields and a server URL field, which is
 * revealed after five taps on the password field. Login starts from the toolbar's login item or
 * the Enter key. doLogin checks that both fields are non-empty and that the device is online,
 * resets ConnectionManager, and saves the server URL into SystemProperties; handleLogin then runs
 * the login on an io thread and handles the result on the main thread. The result leads to a
 * dialog, the email-verification screen or the menu. The subscription and the progress dialog are
 * held in fields so that onDestroy can dispose of and dismiss them; configuration changes rebuild
 * the layout in place and keep the typed credentials.
 */
package com.velnodex.qts.androidapp.launch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.LoginData;
import com.velnodex.qts.androidapp.data.dao.SystemProperties;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.protocol.response.LoginResponse;
import com.velnodex.qts.androidapp.protocol.response.ResponseHandler;
import com.velnodex.qts.androidapp.splitview.phone.MenuFragment;
import com.velnodex.qts.androidapp.utils.ConnectionUtil;
import com.velnodex.qts.androidapp.utils.DialogUtil;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;
import com.velnodex.qts.androidapp.utils.UserUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.List;

/**
 * Log in a user to the servers. Includes an option to expand the view to display a server URL
 * text field to establish a connection with a non-public facing server instance.
 */
public class LoginFragment extends Fragment {
    private static final String TAG = LoginFragment.class.getCanonicalName();

    /**
     * Number of password-field taps that reveals the server field.
     */
    private static final int SERVER_TRIGGER_THRESHOLD = 5;

    protected View mLoginView = null;
    private EditText mUsernameField = null;
    private EditText mPasswordField = null;
    private ProgressDialog logInProgress;
    private Disposable mLoginDisposable;

    /**
     * Counts every tap since the fragment was created; setUpViews does not reset it, so the count
     * carries across layout rebuilds.
     */
    private int serverTriggerCount = 0;
    private EditText mServerField = null;
    private ConnectionManager mConnectionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained once here, then used by doLogin and handleLogin.
        mConnectionManager = ConnectionManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LanguageUtil.updateSystemResourceWithCurrentLanguage();

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        mLoginView = inflater.inflate(R.layout.login_fragment, container, false);
        setUpViews();

        // set focus to the username field
        mUsernameField.requestFocus();
        InputMethodManager inputMethodManager;
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for the username field that was just focused.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        return mLoginView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment pauses, so it does not stay open over the next
        // screen.
        KeyboardUtil.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        LanguageUtil.updateSystemResourceWithCurrentLanguage();
        inflater.inflate(R.menu.phone_login_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Set the login item's title from the current language and hide the settings item
        MenuItem settingsItem = menu.findItem(R.id.menu_settings);
        MenuItem loginItem = menu.findItem(R.id.menu_login);
        // Both menu items are null-checked, so a menu without them is left unchanged.
        if (loginItem != null) {
            loginItem.setTitle(QuickTapSurvey.getAppContext().getString(R.string.login_button_text));
        }
        if (settingsItem != null) {
            settingsItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        KeyboardUtil.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
        switch (item.getItemId()) {
            // Up removes only this fragment, in a separate transaction, and does not pop the back
            // stack.
            case android.R.id.home:
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction().remove(LoginFragment.this).commit();
                return true;
            case R.id.menu_login:
                loginUser();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void setUpViews() {

        // The toolbar is optional; when present, it becomes the action bar with no title and an up
        // arrow.
        Toolbar toolbar = mLoginView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextInputLayout usernameInputLayout = mLoginView.findViewById(R.id.username_input_layout);
        usernameInputLayout.setHint(QuickTapSurvey.getAppContext().getString(R.string.username));
        mUsernameField = mLoginView.findViewById(R.id.username);

        TextInputLayout passwordInputLayout = mLoginView.findViewById(R.id.password_input_layout);
        passwordInputLayout.setHint(QuickTapSurvey.getAppContext().getString(R.string.password_without_asterisk));
        mPasswordField = mLoginView.findViewById(R.id.password);

        mServerField = mLoginView.findViewById(R.id.login_fragment_server);
        try {
            // The server field is prefilled from stored SystemProperties. If none are stored, a
            // record with the default URL is created and saved. On SQLException the field shows
            // the default URL and nothing is stored.
            DatabaseHelper dbHelper= DatabaseHelper.getInstance(getActivity());
            SystemProperties syncProp = dbHelper.getSystemProperties();
            if (syncProp == null) {
                syncProp = new SystemProperties();
                syncProp.setSyncUrl("sync.survey.example");
                dbHelper.add(syncProp);
            }
            mServerField.setText(syncProp.getSyncUrl());
        } catch (SQLException e) {
            mServerField.setText("sync.survey.example");
        }


        mPasswordField.setTransformationMethod(new PasswordTransformationMethod());

        // Tapping the password field repeatedly reveals the server field.
        mPasswordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, the fifth tap makes the count 5 and reveals the field; later taps
                // do nothing because the field is already visible.
                serverTriggerCount++;
                if (serverTriggerCount >= SERVER_TRIGGER_THRESHOLD &&
                        mServerField.getVisibility() != View.VISIBLE) {
                    enableServerField();
                }
            }
        });

        addDoneButtonListenerToPasswordField();
    }

    private void enableServerField() {
        mServerField.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = new AlphaAnimation(0F, 1F);
        Interpolator interpolator = new DecelerateInterpolator();
        fadeInAnimation.setInterpolator(interpolator);
        // The field fades in from transparent over two seconds, slowing down as it ends.
        fadeInAnimation.setDuration(2000);
        mServerField.setAnimation(fadeInAnimation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the view inside the existing root instead of relying on fragment recreation.
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup)getView());
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // Credentials are read from the old fields before setUpViews swaps the field references,
        // and then written back. The server field is reloaded from SystemProperties, so an unsaved
        // edit to it is not kept.
        viewGroup.removeAllViewsInLayout();
        mLoginView = inflater.inflate(R.layout.login_fragment, viewGroup);
        LoginData data = loadLoginDataFromFields();
        setUpViews();
        loadLoginDataIntoFields(data);
    }

    private void loadLoginDataIntoFields(LoginData data) {
        // Both values were already trimmed by loadLoginDataFromFields.
        mUsernameField.setText(data.getUserName().trim());
        mPasswordField.setText(data.getPassword().trim());
    }

    protected LoginData loadLoginDataFromFields() {
        // Both values are trimmed, so a field holding only spaces counts as empty in doLogin.
        return new LoginData(mUsernameField.getText().toString().trim(),
                mPasswordField.getText().toString().trim());
    }

    /**
     * Add a listener that handles an Enter key press on the password field as a login action
     * rather than having the keyboard just disappear.
     */
    private void addDoneButtonListenerToPasswordField() {
        mPasswordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN gives one login per Enter press. Other keys and
                // key-up events return false so that normal typing still works.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        loginUser();
                        return true;
                    default:
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Gather credentials from form fields and complete a login transaction.
     */
    protected void loginUser() {
        doLogin(loadLoginDataFromFields());
    }

    public void doLogin(LoginData account) {
        // An empty username or password shows a warning and sends nothing.
        if (account.getUserName().isEmpty() || account.getPassword().isEmpty()) {
            String description = QuickTapSurvey.getAppContext().getString(R.string.result_code_description_login_fail);
            DialogUtil.showWarningDialogWithMessage(getActivity(), description);
        } else {

            // When there is no connectivity, an info dialog is shown, the keyboard is hidden and
            // the method returns before any state changes.
            if (!ConnectionUtil.hasConnectivity(getActivity())) {
                String description = QuickTapSurvey.getAppContext().getString(R.string.result_code_description_cm_offline);
                DialogUtil.showInfoDialogWithMessage(getActivity(), description);
                KeyboardUtil.hideKeyboard(getActivity(), getActivity().findViewById(R.id.username));
                return;
            }

            //Ensure mConnectionManager is in a 'logged out' state
            mConnectionManager.logout();

            // Credentials are put into the connection manager after the logout, and they are later
            // read back from it to create the local user.
            mConnectionManager.setUsername(account.getUserName());
            mConnectionManager.setPassword(account.getPassword());

            KeyboardUtil.hideKeyboard(getActivity(), getActivity().findViewById(R.id.username));

            try {
                DatabaseHelper dbhelper = DatabaseHelper.getInstance(getActivity());
                SystemProperties syncProp = dbhelper.getSystemProperties();
                // The typed server URL is saved before the login attempt. Any exception here,
                // including a missing properties record, is only logged, and the login still goes
                // ahead.
                syncProp.setSyncUrl(mServerField.getText().toString());
                dbhelper.add(syncProp);
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
            handleLogin(account);
        }
    }

    private void handleLogin(LoginData account) {
        // The dialog cannot be cancelled, so only the success or error callback dismisses it. The
        // login itself runs on the io scheduler with the typed server URL, and both callbacks run
        // on the main thread.
        logInProgress = new ProgressDialog(getActivity());
        logInProgress.setCancelable(false);
        String msg = QuickTapSurvey.getAppContext().getString(R.string.sign_in_progress_dialog_msg);
        logInProgress.setMessage(msg);
        logInProgress.show();

        // Execute log in via ConnectionManager, an intermediate layer between the application and
        // local and remote persistence stores.
        mLoginDisposable = mConnectionManager.login(account.getUserName(), account.getPassword(),
                mServerField.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((final LoginResponse loginResponse) -> {
            // Receiving sign in result, dismiss this progress dialog,
            // and show corresponding dialog to inform user regarding different result-code.
            if (logInProgress != null) {
                logInProgress.dismiss();
            }
            // LOGIN_FAIL, CM_OFFLINE and any other code except LOGIN_SUCCESS each show an info
            // dialog with the response's description for that code. UNSUPPORTED_VERSION shows the
            // upgrade dialog instead.
            if (loginResponse.getResultcode() == ResponseHandler.LOGIN_FAIL) {
                String description = QuickTapSurvey.getAppContext().getString(
                        loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
                DialogUtil.showInfoDialogWithMessage(getActivity(), description);
            } else if (loginResponse.getResultcode() == ResponseHandler.CM_OFFLINE) {
                String description = QuickTapSurvey.getAppContext().getString(
                        loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
                DialogUtil.showInfoDialogWithMessage(getActivity(), description);
            } else if (loginResponse.getResultcode() == ResponseHandler.UNSUPPORTED_VERSION) {
                //Advisory to inform user of upgrade need
                String description = QuickTapSurvey.getAppContext().getString(
                        loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
                DialogUtil.showUpgradeAppDialog(getActivity(), description);
            } else if (loginResponse.getResultcode() != ResponseHandler.LOGIN_SUCCESS) {
                //General login failure
                String description = QuickTapSurvey.getAppContext().getString(
                        loginResponse.getResultDescriptionId(loginResponse.getResultcode()));
                DialogUtil.showInfoDialogWithMessage(getActivity(), description);
            }  else {
                //Login success
                if(loginResponse.isUnverified()) {
                    //The account's e-mail address has not been verified yet
                    goToEmailVerification();
                } else {
                    // The local user is created or updated from the values the connection manager
                    // holds after login, including the plan.
                    UserUtil.updateOrCreateCurrentUser(getActivity(), mConnectionManager.getUsername(), mConnectionManager.getPassword(), mConnectionManager.getPlan());
                    goToMenuView();
                }
            }
        }, (Throwable e) -> {
            // Any error from the login stream, whatever its cause, is reported to the user with
            // the timeout message.
            if(logInProgress != null)
                logInProgress.dismiss();
            String description = QuickTapSurvey.getAppContext().getString(R.string.result_code_description_login_timeout);
            DialogUtil.showInfoDialogWithMessage(getActivity(), description);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a pending result from reaching its callbacks after the fragment is
        // destroyed.
        if (mLoginDisposable != null) {
            mLoginDisposable.dispose();
            mLoginDisposable = null;
        }
        if (logInProgress != null && logInProgress.isShowing()) {
            logInProgress.dismiss();
        }
        KeyboardUtil.hideKeyboard(getActivity());
    }

    private void goToEmailVerification() {
        // Nothing happens if the fragment is no longer attached to an activity.
        if ( getActivity() == null ) {
            return;
        }

        FragmentManager fragmentManager;

        fragmentManager = getActivity().getSupportFragmentManager();
        SignUpSuccessFragment signupSuccessFrag = new SignUpSuccessFragment();
        // Replaces the main container without a back-stack entry.
        fragmentManager.beginTransaction().replace(R.id.main_container, signupSuccessFrag, "MenuContainerFrag")
                .commit();
    }

    protected void goToMenuView() {
        if ( getActivity() == null ) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // popBackStack is queued rather than run at once, so the count stays fixed during the loop
        // and one pop is requested for each entry.
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }

        // Then every fragment the manager currently holds, including this one, is removed, each in
        // its own transaction, before a new MenuFragment is added.
        List<Fragment> openFragments = fragmentManager.getFragments();
        for(Fragment fragment : openFragments) {
            if(fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }

        Fragment menuFragment = new MenuFragment();
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, menuFragment, "MenuFrag").commit();
    }
}
