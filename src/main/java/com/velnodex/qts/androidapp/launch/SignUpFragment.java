/*
 * Collects name, username, email and password for a new account, checks them on the device, then
 * sends them to the server through ConnectionManager and handles the reply. The request runs on a
 * new thread and its result comes back on the main thread. A success code stores the credentials
 * in ConnectionManager and UserUtil, saves the user to the local database in the background and
 * swaps in SignUpSuccessFragment. Any other code puts server validation errors on the matching
 * input fields or shows an alert. The four input fields are rebound whenever the layout is
 * inflated again on a configuration change, and the typed text is carried over.
 */
package com.velnodex.qts.androidapp.launch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.SignUpData;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.protocol.response.ResponseHandler;
import com.velnodex.qts.androidapp.protocol.response.SignUpResponse;
import com.velnodex.qts.androidapp.utils.ConnectionUtil;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.UserUtil;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;

/**
 * Handles the server request to sign up a new user
 */
public class SignUpFragment extends Fragment {
    /**
     * Values read from the form when the last request was built; success() takes the username,
     * password and email from here rather than reading the fields again.
     */
    private SignUpData mSignUpData;
    private TextInputLayout mNameTextInput;
    private TextInputLayout mUserNameTextInput;
    private TextInputLayout mEmailTextInput;
    private TextInputLayout mPasswordTextInput;
    private ProgressDialog mProgress;
    /**
     * Root of the inflated layout; every findViewById in setUpViews goes through it, so it must be
     * assigned before setUpViews runs.
     */
    protected View mSignUpView;
    /**
     * Set by the owner through setSigningUpFromMenuScreen and read only in success().
     */
    private boolean mSigningUpFromMenuScreen = false;
    /**
     * Copied into every SignUpData built from the fields; stays 0 unless setSignUpSource is
     * called.
     */
    private int signUpSource;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        mSignUpView = inflater.inflate(R.layout.sign_up_fragment, container, false);
        setUpViews();

        // Lets the window resize around the keyboard while the form is shown; onStop switches back
        // to pan mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return mSignUpView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.phone_signup_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in setUpViews, leaves the form by popping the back
            // stack.
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                Log.d(getClass().toString(), "back pressed");
                KeyboardUtil.hideKeyboard(getActivity(), getView());
                return true;
            // The sign-up menu action runs the same path as pressing Enter in the password field.
            case R.id.menu_signup:
                createUser();
                KeyboardUtil.hideKeyboard(getActivity(), getView());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        KeyboardUtil.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
        // Undoes the resize mode set in onCreateView, so the activity's other screens get pan
        // behaviour again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @SuppressLint("ShowToast")
    protected void setUpViews() {
        Toolbar toolbar = mSignUpView.findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it the activity keeps its current action
        // bar.
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mNameTextInput = mSignUpView.findViewById(R.id.name_input_layout);
        mEmailTextInput = mSignUpView.findViewById(R.id.email_input_layout);
        mUserNameTextInput = mSignUpView.findViewById(R.id.username_input_layout);
        mPasswordTextInput =  mSignUpView.findViewById(R.id.password_input_layout);

        mPasswordTextInput.getEditText().setTransformationMethod(new PasswordTransformationMethod());

        // Rejects an edit outright if any inserted character is whitespace. Returning "" drops the
        // whole inserted text, so pasting "a b" inserts nothing, while returning null keeps the
        // input as typed.
        InputFilter whitespaceFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        mEmailTextInput.getEditText().setFilters(new InputFilter[] { whitespaceFilter });

        KeyboardUtil.showKeyboard(getActivity(), mNameTextInput.getEditText());

        // A new dialog is created on each inflation and is non-cancelable, so the user cannot
        // dismiss it while the request is pending; the success, error and failure paths each
        // dismiss it.
        this.mProgress = new ProgressDialog(getActivity());
        this.mProgress.setCancelable(false);
        String message = this.getResources().getString(R.string.sign_up_progress_dialog_msg);
        this.mProgress.setMessage(message);

        addDoneButtonListenerToPasswordField();

        // terms of use text
        TextView text = mSignUpView.findViewById(R.id.terms_and_conditions);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml turns the resource string's markup into spans, and LinkMovementMethod
        // makes any links in it clickable.
        text.setText(Html.fromHtml(getResources().getString(R.string.terms_and_conditions)));
    }


    private boolean validateFormClientSide() {
        // The non-short-circuit & runs all four validators even after one fails, so every invalid
        // field shows its error at once; with && only the first bad field would be marked.
        return validateName() & validateEmail() & validateUserName() & validatePassword();
    }

    /**
     * Creates server connection to post user data
     */
    protected void createUser() {
        // Nothing is sent while any field fails its local check; the failing fields already show
        // their errors.
        if (!validateFormClientSide()) {
            return;
        }

        KeyboardUtil.hideKeyboard(getActivity(), getActivity().getCurrentFocus());

        // Checked after validation, so field errors still appear when offline; the progress dialog
        // is not shown in this case.
        if (!ConnectionUtil.hasConnectivity(getActivity())) {
            showAlert(getString(R.string.not_connected_signup_text));
            return;
        }
        mProgress.show();

        mSignUpData = loadSignUpDataFromFields();

        // The request is subscribed on a new thread, and the callbacks run on the main thread
        // because they touch views and dialogs.
        ConnectionManager.getInstance(getActivity()).sendSignUpRequest(mSignUpData)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            if (response.getResultcode() == ResponseHandler.SIGNUP_SUCCESS) {
                                final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
                                // Captured in a local so the background save uses this request's
                                // data even if a later call replaces mSignUpData.
                                final SignUpData signUpData = mSignUpData;
                                // The database save runs on an io thread and is not awaited:
                                // success() continues at once, and a failure is only logged.
                                Completable.fromAction(() ->
                                    saveUserToDatabase(databaseHelper, signUpData))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(Schedulers.io())
                                    .subscribe(() -> {}, e -> Log.d("SIGN UP", "Saving user failed", e));
                                success(response);
                            } else {
                                error(response);
                            }
                        },
                        throwable -> {
                            // A failed request, unlike a result code other than success, gets only
                            // the generic failure alert; no server field errors are applied.
                            mProgress.dismiss();
                            showAlert(getString(R.string.sign_up_failed));
                        }
                );
    }


    /**
     * Reuses the current user row if the database has one, otherwise creates a new one, and
     * overwrites only its username and password. An SQLException is logged and swallowed here, so
     * it never reaches the Completable's error handler.
     */
    private void saveUserToDatabase(DatabaseHelper databaseHelper, SignUpData signUpData) {
        try {
            CurrentUser currentUser = databaseHelper.getCurrentUser();
            if (currentUser == null) {
                currentUser = new CurrentUser();
            }

            currentUser.setUsername(signUpData.getUserName());
            currentUser.setPassword(signUpData.getPassword());

            databaseHelper.add(currentUser);

        } catch (SQLException e) {
            Log.d("SIGN UP", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Shows a non-cancelable dialog whose OK button does nothing beyond closing it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder alert_box_dialog = new AlertDialog.Builder(getActivity());
        String ok_button = getString(R.string.dialog_button_ok);
        alert_box_dialog.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ok_button,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {}
                });
        AlertDialog alert = alert_box_dialog.create();
        alert.show();
    }

    /**
     * Server codes are read as positions in SignUpResponse.Error.values(), and codes outside that
     * range are skipped. Returns true when at least one code is in range, even if it maps to no
     * field here; for example, a code that resolves to NAME_EMPTY sets nothing but still counts. A
     * null list, an empty list or a list such as [-1] returns false, so error() falls back to the
     * generic alert.
     */
    private boolean isServerValidationErrors(ResponseHandler handler) {
        if (handler.getValidationErrorList() != null && !handler.getValidationErrorList().isEmpty()) {
            boolean handled = false;
            for (int errorCode : handler.getValidationErrorList()) {
                if (errorCode < 0 || errorCode >= SignUpResponse.Error.values().length) continue;
                handled = true;
                SignUpResponse.Error error = SignUpResponse.Error.values()[errorCode];
                if (error == SignUpResponse.Error.EMAIL_NOT_UNIQUE || error == SignUpResponse.Error.EMAIL_INVALID) {
                    mEmailTextInput.setError(getErrorString(error));
                } else if (error == SignUpResponse.Error.USERNAME_NOT_UNIQUE
                        || error == SignUpResponse.Error.USERNAME_INVALID) {
                    mUserNameTextInput.setError(getErrorString(error));
                } else if (error == SignUpResponse.Error.PASSWORD_COMPLEXITY_FAIL) {
                    mPasswordTextInput.setError(getErrorString(error));
                }
            }
            return handled;
        }

        return false;
    }

    /**
     * Runs on the main thread after a success code. The credentials come from mSignUpData, the
     * values actually sent, and are stored in ConnectionManager and through UserUtil before the
     * screen changes.
     */
    public void success(ResponseHandler response) {
        mProgress.dismiss();
        ConnectionManager connectionManager = ConnectionManager.getInstance(getActivity());
        // When started from the menu screen, the current session is logged out and the stored
        // current user cleared before the new credentials are set.
        if (isSigningUpFromMenuScreen()) {
            connectionManager.logout();
            UserUtil.clearCurrentUser(getActivity());
        }
        connectionManager.setUsername(mSignUpData.getUserName());
        connectionManager.setPassword(mSignUpData.getPassword());
        connectionManager.setEmail(mSignUpData.getEmailAddress());

        UserUtil.updateCurrentUser(getActivity(), mSignUpData.getUserName(), mSignUpData.getPassword());

        // destroy fragment after success
        clearFragmentManagerBackStack();

        // open sign up success fragment
        SignUpSuccessFragment signUpSuccessFragment = new SignUpSuccessFragment();
        // Replaces the content of main_container with the success screen after the back stack pops
        // queued just above.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, signUpSuccessFragment, "MenuContainerFrag")
                .commit();
    }

    /**
     * Server field errors are applied first. An unsupported-version code then takes precedence for
     * the alert, and the generic failure alert appears only when no in-range validation code was
     * found.
     */
    public void error(ResponseHandler response) {
        mProgress.dismiss();
        boolean isServerValidationErrors = isServerValidationErrors(response);
        if (response.getResultcode() == ResponseHandler.UNSUPPORTED_VERSION) {
            showAlert(getString(R.string.result_code_description_unsupported_version));
        } else if (!isServerValidationErrors) {
            showAlert(getString(R.string.sign_up_failed));
        }
    }


    /**
     * A key-down of Enter in the password field submits the form; returning true consumes that
     * event so the default Enter action is skipped.
     */
    private void addDoneButtonListenerToPasswordField() {
        mPasswordTextInput.getEditText().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if ( (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    createUser();
                    return true;
                }
                return false;
            }

        });
    }

    // Rebuilds the view for the new orientation, keeping the entered data
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup container = (ViewGroup)getView();
        populateViewForOrientation(inflater, container);
    }

    // Modifies current view to work in current orientation
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
        // The order matters here. The new layout is inflated into the same container, and the text
        // is read while the input-field members still point at the old views. Then setUpViews
        // rebinds them to the new views and the saved text is written back. Reading after
        // setUpViews would return the empty new fields.
        container.removeAllViewsInLayout();
        mSignUpView = inflater.inflate(R.layout.sign_up_fragment, container);
        SignUpData signUpData = loadSignUpDataFromFields();
        setUpViews();
        loadSignUpDataIntoFields(signUpData);
    }

    /**
     * Reads the raw field text without trimming; the name is trimmed only for validation, so the
     * sent name keeps any surrounding spaces.
     */
    private SignUpData loadSignUpDataFromFields() {
        return new SignUpData(mNameTextInput.getEditText().getText().toString(),
                mUserNameTextInput.getEditText().getText().toString(),
                mEmailTextInput.getEditText().getText().toString(),
                mPasswordTextInput.getEditText().getText().toString(), this.signUpSource);
    }

    private void loadSignUpDataIntoFields(SignUpData signUpData) {
        mNameTextInput.getEditText().setText(signUpData.getName());
        mUserNameTextInput.getEditText().setText( signUpData.getUserName());
        mEmailTextInput.getEditText().setText(signUpData.getEmailAddress());
        mPasswordTextInput.getEditText().setText(signUpData.getPassword());
    }

    private boolean validateName() {
        // Clearing the previous error first means a field that now passes shows no stale message.
        mNameTextInput.setErrorEnabled(false);
        mNameTextInput.setError("");

        // Trimmed so a name of only spaces counts as empty; the regex below then rejects any name
        // containing <, > or ".
        String name = mNameTextInput.getEditText().getText().toString().trim();

        if (name.isEmpty()) {
            mNameTextInput.setError(getErrorString(SignUpResponse.Error.NAME_EMPTY));
            return false;
        }

        if (!matchRegex(name, "^((?![<>\"]).)*$")) {
            mNameTextInput.setError(getErrorString(SignUpResponse.Error.NAME_INVALID));
            return false;
        }
        return true;
    }

    private boolean validateEmail() {
        mEmailTextInput.setErrorEnabled(false);
        mEmailTextInput.setError("");

        // Not trimmed; the whitespace filter set in setUpViews keeps typed or pasted whitespace
        // out of this field.
        String email = mEmailTextInput.getEditText().getText().toString();

        if (email.isEmpty()) {
            mEmailTextInput.setError(getErrorString(SignUpResponse.Error.EMAIL_EMPTY));
            return false;
        }

        if (!matchRegex(email,
                "^[-!#$%&'*+/0-9=?A-Z^_a-z{|}~](\\.?[-!#$%&'*+/0-9=?A-Z^_a-z{|}~])*@[a-zA-Z0-9](-?[a-zA-Z0-9])*(\\.[a-zA-Z0-9](-?[a-zA-Z0-9])*)+$")) {
            mEmailTextInput.setError(getErrorString(SignUpResponse.Error.EMAIL_INVALID));
            return false;
        }
        return true;
    }

    private boolean validateUserName() {
        mUserNameTextInput.setErrorEnabled(false);
        mUserNameTextInput.setError("");

        // Not trimmed, so a leading or trailing space fails the character check below.
        String userName = mUserNameTextInput.getEditText().getText().toString();

        if (userName.isEmpty()) {
            mUserNameTextInput.setError(getErrorString(SignUpResponse.Error.USERNAME_EMPTY));
            return false;
        }

        // A-Z, a-z, 0-9, _ and - chars only
        if (!matchRegex(userName, "^[_A-Za-z0-9-]+$")) {
            mUserNameTextInput.setError(getErrorString(SignUpResponse.Error.USERNAME_INVALID));
            return false;
        }
        return true;
    }

    private boolean validatePassword() {
        mPasswordTextInput.setErrorEnabled(false);
        mPasswordTextInput.setError("");

        String password = mPasswordTextInput.getEditText().getText().toString();

        // An empty password gets the same complexity message as a weak one; see getErrorString.
        if (password.isEmpty()) {
            mPasswordTextInput.setError(getErrorString(SignUpResponse.Error.PASSWORD_EMPTY));
            return false;
        }

        // Requires at least 8 characters with at least one uppercase letter, one lower case letter,
        // and one number. The characters <>" are rejected by the check below.
        if (!matchRegex(password, "^.*(?=.{8,32})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[^<>\"]).*$")) {
            mPasswordTextInput.setError(getErrorString(SignUpResponse.Error.PASSWORD_INVALID));
            return false;
        }

        if (matchRegex(password, ".*[\"<>]+.*")) {
            mPasswordTextInput.setError(getErrorString(SignUpResponse.Error.PASSWORD_INVALID));
            return false;

        }
        return true;
    }

    /**
     * Maps each listed error to its string resource. The three password errors share one message,
     * and any value not listed gives an empty string.
     */
    private String getErrorString(SignUpResponse.Error error) {
        switch (error) {
            case NAME_EMPTY:
                return getResources().getString(R.string.name_empty_error);
            case NAME_INVALID:
                return getResources().getString(R.string.name_invalid_error);
            case USERNAME_EMPTY:
                return getResources().getString(R.string.username_empty_error);
            case USERNAME_INVALID:
                return getResources().getString(R.string.username_invalid_error);
            case USERNAME_NOT_UNIQUE:
                return getResources().getString(R.string.username_unique_error);
            case EMAIL_EMPTY:
                return getResources().getString(R.string.email_empty_error);
            case EMAIL_INVALID:
                return getResources().getString(R.string.email_invalid_error);
            case EMAIL_NOT_UNIQUE:
                return getResources().getString(R.string.email_unique_error);
            case PASSWORD_INVALID:
            case PASSWORD_COMPLEXITY_FAIL:
            case PASSWORD_EMPTY:
                return getResources().getString(R.string.password_complexity_error);
        }
        return "";
    }

    /**
     * String.matches requires the whole input to match the pattern, not just a part of it.
     */
    public boolean matchRegex(String input, String regex) {
        return input.matches(regex);
    }


    public boolean isSigningUpFromMenuScreen() {
        return mSigningUpFromMenuScreen;
    }

    public void setSigningUpFromMenuScreen(boolean signingUpFromMenuScreen) {
        this.mSigningUpFromMenuScreen = signingUpFromMenuScreen;
    }


    /**
     * Must be called before createUser, since the value is copied into SignUpData when the request
     * is built.
     */
    public void setSignUpSource(int signUpSource) {
        this.signUpSource = signUpSource;
    }

    /**
     * popBackStack only queues the pop, so the count read in the loop condition does not fall as
     * the loop runs; one pop is queued per entry present when the loop starts.
     */
    public void clearFragmentManagerBackStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

    }

}
