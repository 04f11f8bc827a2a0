/*
 * Hosts the app's main screen. It shows either the launch flow or the menu by reading the stored
 * current user, and it swaps fragments into main_container. On a fresh create, a
 * computation-thread task first opens any existing encrypted database so its cipher format is
 * migrated. It then checks the stored user for a demo account, passes the credentials to
 * ConnectionManager and posts the screen choice back to the UI thread. The static instance and the
 * static HeartbeatManager are shared process-wide, and the heartbeat is stopped only when a
 * finishing activity is destroyed. Back-key releases inspect the current fragments, presenter page
 * state and a sign-up flag to decide whether to pop one level, go back to launch or close every
 * activity in the task.
 */
package com.velnodex.qts.androidapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.j256.ormlite.android.Crypto;
import com.j256.ormlite.android.KeyStore;
import com.velnodex.qts.androidapp.config.ConfigManager;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;
import com.velnodex.qts.androidapp.interfaces.IMainPresenter;
import com.velnodex.qts.androidapp.launch.LaunchFragment;
import com.velnodex.qts.androidapp.launch.LoginFragment;
import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivity;
import com.velnodex.qts.androidapp.presenters.MainPresenter;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.protocol.HeartbeatManager;
import com.velnodex.qts.androidapp.splitview.AppRater;
import com.velnodex.qts.androidapp.splitview.phone.MenuFragment;
import com.velnodex.qts.androidapp.splitview.phone.PhoneHelpFragment;
import com.velnodex.qts.androidapp.splitview.phone.PhoneSurveyListFragment;
import com.velnodex.qts.androidapp.splitview.phone.PhoneSurveySummaryFragment;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.LockPatternUtils;
import com.velnodex.qts.androidapp.utils.ResourcesUtil;
import com.velnodex.qts.androidapp.utils.UserUtil;
import com.velnodex.qts.androidapp.utils.helpers.DemoUserNameSaver;
import com.velnodex.qts.androidapp.views.MainView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class MainActivity extends AppCompatActivity
        implements MainView{

    /**
     * Used as the database password whenever no stored key is found for KEYNAME.
     */
    public static final String DEFAULT_KEYNAME = "DEFAULT_QTSKEY";
    /**
     * Alias looked up in the KeyStore; when its key exists, it encrypts this same alias string to
     * produce the database password.
     */
    private static final String KEYNAME = "QTSKEY";
    private static final String MAIN_ACTIVITY_DEBUG_FLAG = "MainActivity";

    public final static int MINIMUM_SDK_TARGET = 17;

    /**
     * Request codes matched in onActivityResult: a survey result bumps the app-rater launch count,
     * and a sign-up result may open the menu.
     */
    public static final int START_SURVEY_REQUEST = 1;
    private static final int START_SIGN_UP_REQUEST = 2;
    private static final int COMPLETED_SIGN_UP_REQUEST = 3;

    /**
     * Language the UI was last built for. onConfigurationChanged compares against it to detect a
     * locale switch, and onStart applies it to resources; being static, it carries over into the
     * restarted instance.
     */
    public static String appCurrentLang = Locale.getDefault().getLanguage();

    private FrameLayout demoPageContainer;
    private IMainPresenter mainPresenter;

    /**
     * Shared by every instance of the activity; null until the first create or start, and set back
     * to null when a finishing activity is destroyed.
     */
    public static HeartbeatManager heartbeatManager;

    /**
     * Assigned in onCreate only after the duplicate-launcher check, so a duplicate that finishes
     * at once never becomes the instance.
     */
    private static MainActivity instance;

    /**
     * True from a fresh create until the first onStart; read only in log messages.
     */
    private boolean isFirtRun = true;

    /**
     * When true, onKeyUp returns false for the back key before doing any fragment handling; set
     * through setNeedToDisableBackButton.
     */
    private boolean needToDisableBackButton = false;
    /**
     * Set when a sign-up result opens the menu. It makes a top-level back press take the exit or
     * demo-logout path even with entries left on the back stack, and it is cleared on demo logout.
     */
    private boolean launchedSurveyListAfterSignUp = false;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Compares the new configuration's language with the stored one. Example: stored "en" and
        // new "fr" stores the default locale's language, starts a fresh MainActivity with
        // CLEAR_TOP and finishes this one. Equal languages leave the activity as it is.
        if (!newConfig.locale.getLanguage().equals(appCurrentLang)) {
            appCurrentLang = Locale.getDefault().getLanguage();
            final Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns the last instance that got past the duplicate check in onCreate, or null if none
     * has.
     */
    public static MainActivity getInstance(){
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Log.d(MAIN_ACTIVITY_DEBUG_FLAG, "sync.appservice.example");

        //Solve multi activity open when use LAUNCHER intent

        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            // Reached when a MAIN/LAUNCHER intent arrives while this task already has a root
            // activity below. Finishing keeps the existing stack instead of adding a second
            // MainActivity.
            Log.d(MAIN_ACTIVITY_DEBUG_FLAG, "--------------------------- CLOSE ACTIVITY STACK --------------------------------");

            // Returning here skips all setup, including the instance assignment and the database
            // task.
            finish();
            return;
        }
        instance = this;

        // A builder with no detections set, so the installed VM policy detects nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Phones are locked to portrait; tablets keep the orientation the system chooses.
        if (!DeviceUtil.isTablet(this))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Rebuilds the options menu after each back-stack change so its items match the fragment
        // now on top.
        this.getSupportFragmentManager().addOnBackStackChangedListener(this::supportInvalidateOptionsMenu);

        setContentView(R.layout.activity_main);

        DemoUserNameSaver.getInstance().init(this);

        // Must come after setContentView because it looks up demoPageContainer in the inflated
        // layout; the container starts hidden.
        initDemoFrameLayout();

        //init presenter
        mainPresenter = new MainPresenter(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        boolean needToImportData = false;

        try {
            // A true RESTART_AFTER_CRASH extra shows a non-cancelable notice that closes only
            // through its OK button; a missing extra reads as false.
            needToImportData = this.getIntent().getBooleanExtra("RESTART_AFTER_CRASH", false);
        } catch (Exception e) {
            Log.e(MAIN_ACTIVITY_DEBUG_FLAG, e.getMessage(), e);
        }

        if (needToImportData) {

            AlertDialog.Builder crashNoticeBuilder = new AlertDialog.Builder(this);
            crashNoticeBuilder.setTitle(getResources().getString(R.string.dialog_title_info_caps));
            crashNoticeBuilder.setMessage(getResources().getString(R.string.dialog_message_restartfromcrash));
            crashNoticeBuilder.setCancelable(false);

            crashNoticeBuilder.setPositiveButton(
                    getResources().getString(R.string.dialog_button_ok),
                    (dialog, id) -> dialog.dismiss());

            AlertDialog crashNotice = crashNoticeBuilder.create();
            crashNotice.show();

        }

        //Init ConfigManager for server domain
        ConfigManager.getInstance(getApplicationContext().getResources());

        // On API 17 and later, a permit-all thread policy lets disk and network calls on the main
        // thread run without StrictMode penalties.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // A non-null saved state means the activity is being recreated and the fragment manager
        // restores fragments itself. Only the demo name is reset, and a restored LaunchFragment is
        // re-linked to this instance's new presenter.
        if (findViewById(R.id.main_container) != null && savedInstanceState != null) {
            DemoUserNameSaver.getInstance().reset("");
            LaunchFragment launchFragment = (LaunchFragment) getSupportFragmentManager().findFragmentByTag("LaunchContainerFrag");
            if (launchFragment != null) {
                launchFragment.setMainPresenter(mainPresenter);
            }

        } else {

            // Stays 0 if the setting is missing; the value is only logged.
            int autoRotate = 0;
            try {
                autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(MAIN_ACTIVITY_DEBUG_FLAG, e.getMessage(), e);
            }
            Log.d(MAIN_ACTIVITY_DEBUG_FLAG, "ORIENTATION_TEST: + Auto-rotate Screen from Device Settings:" + autoRotate);

            Log.e("MAIN APP", "--------------------------- APP CREATE --------------------------------");
            isFirtRun = true;
            // The order inside this task matters: the database is opened and migrated before
            // DatabaseHelper reads the current user. Each block catches and logs its own
            // exceptions, so a failed migration or user lookup still lets the heartbeat be
            // created.
            Completable.fromAction(() -> {
                        try {
                            Log.e(MAIN_ACTIVITY_DEBUG_FLAG, "--------------------------- UPDATE DATABASE ---------------- " + isFirtRun);

                            updateDatabase();

                        } catch (Exception e) {
                            Log.e(MAIN_ACTIVITY_DEBUG_FLAG, e.getMessage(), e);
                        }

                        try {
                            //Init ConnectionManager for login process
                            ConnectionManager connectionManager = ConnectionManager.getInstance(this);

                            //Get data from current user and go to Launch screen or MenuFrag screen
                            CurrentUser currentUser = checkAndRemoveDemoUser(DatabaseHelper.getInstance(this).getCurrentUser());
                            //set username and password to manager
                            if (currentUser != null && currentUser.getUsername() != null) {
                                // Credentials are copied only when a user with a non-null username
                                // exists, otherwise the manager keeps whatever it held.
                                connectionManager.setUsername(currentUser.getUsername());
                                connectionManager.setPassword(currentUser.getPassword());
                            }
                            //check and show screen, on the main thread as fragment transactions need
                            runOnUiThread(() -> {
                                try {
                                    // Runs on the main thread because fragment transactions must;
                                    // a null user here leads to the launch screen.
                                    startLaunchScreenOrMainScreen(currentUser);
                                } catch (Exception e) {
                                    Log.e(MAIN_ACTIVITY_DEBUG_FLAG, e.getMessage(), e);
                                }
                            });

                        } catch (Exception e) {
                            Log.e(MAIN_ACTIVITY_DEBUG_FLAG, e.getMessage(), e);
                        }

                        //Start heart beat service
                        if (heartbeatManager == null) {
                            // onStart also creates the manager when it is null, so whichever of
                            // the two runs first creates it.
                            heartbeatManager = new HeartbeatManager(this);
                        }
                        Log.e(MAIN_ACTIVITY_DEBUG_FLAG, "--------------------------- DONE UPDATE DATABASE ---------------- " + isFirtRun);
                    }
            )
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    /**
     * Sends an unlock intent for credential storage when a lock password or pattern is set, then
     * loads the SQLCipher native libraries; any exception is logged.
     */
    private void loadSQLDriver() {
        try {
            Log.e(MAIN_ACTIVITY_DEBUG_FLAG, "--------------------------- LOAD SQL DRIVER --------------------------------");
            LockPatternUtils lockPatternUtils = new LockPatternUtils(this);
            if (lockPatternUtils.isLockPasswordEnabled() || lockPatternUtils
                    .isLockPatternEnabled()) {
                startActivity(new Intent("com.android.credentials.UNLOCK"));
            }

            SQLiteDatabase.loadLibs(this); //load lib for encrypted database
        } catch (Exception e) {
            Log.e(MAIN_ACTIVITY_DEBUG_FLAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies the stored language to resources on every start, including after a locale
        // restart.
        ResourcesUtil.setResourcesLocaleForSurveyLanguage(this, appCurrentLang);
        Log.e(MAIN_ACTIVITY_DEBUG_FLAG, "--------------------------- APP START --------------------------------");

        //Recreate the heartbeat manager if it was released
        if (heartbeatManager == null) {
            // Recreates the heartbeat after a finishing destroy has released it.
            heartbeatManager = new HeartbeatManager(this);
        }

        try {
            //Get connectionManager
            ConnectionManager connectionManager = ConnectionManager.getInstance(this);
            //Check current user:
            CurrentUser currentUser = DatabaseHelper.getInstance(this).getCurrentUser();
            // Refreshes the connection credentials from the stored user on every start. Unlike
            // onCreate, no demo-user check runs here.
            if (currentUser != null && currentUser.getUsername() != null) {
                //If there is some user, set it to Manager
                connectionManager.setUsername(currentUser.getUsername());
                connectionManager.setPassword(currentUser.getPassword());
            }

        } catch (Exception e) {
            Log.e(MAIN_ACTIVITY_DEBUG_FLAG, e.getMessage(), e);
        }

        // Marks that at least one start has happened; only the logs read this flag.
        isFirtRun = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(MAIN_ACTIVITY_DEBUG_FLAG, "--------------------------- APP STOP --------------------------------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(MAIN_ACTIVITY_DEBUG_FLAG, "--------------------------- APP DESTROY --------------------------------");
        // Only a finishing destroy stops the heartbeat. A destroy caused by a configuration change
        // keeps the shared manager for the next instance.
        if (heartbeatManager != null && this.isFinishing()) {
            heartbeatManager.appStop();
            heartbeatManager = null;
        }
    }

    private void startLaunchScreenOrMainScreen(CurrentUser currentUser) {
        // A null user goes to the launch flow. Any other user gets a MenuFragment that receives
        // this intent's extras as arguments.
        if (currentUser == null) {
            startLaunchScreen();
        } else {
            MenuFragment menuFragment = new MenuFragment();
            menuFragment.setArguments(getIntent().getExtras());
            // commitAllowingStateLoss avoids the IllegalStateException commit() throws once state
            // is saved, which can happen because this is posted from background work.
            getSupportFragmentManager().beginTransaction().add(R.id.main_container,
                    menuFragment, "MenuFrag").commitAllowingStateLoss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e(MAIN_ACTIVITY_DEBUG_FLAG, "--------------------------- APP RESUME --------------------------------");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each return from a survey counts one launch for the app rater before its experience
        // dialog may show.
        if (requestCode == START_SURVEY_REQUEST) {
            //Show App Experience Survey
            AppRater.incrementLaunchCount(this);
            AppRater.showAppExperienceDialog(this);

        } else if (requestCode == START_SIGN_UP_REQUEST) {

            // Results without the source extra are ignored. Sources other than the launch or demo
            // screen also leave the current screen unchanged.
            if (data != null && data.hasExtra("key_sign_up_source")) {

                int signUpResult = data.getIntExtra("key_sign_up_source", NewSignUpActivity.SIGN_UP_FROM_LAUNCH_SCREEN);
                //Sign-up sources 1 and 2 continue to the survey list
                if ((signUpResult == NewSignUpActivity.SIGN_UP_FROM_LAUNCH_SCREEN || signUpResult == NewSignUpActivity.SIGN_UP_FROM_DEMO_SCREEN)
                        && !isFinishing()) {
                    // Lets onKeyUp treat the next top-level back press as leaving the signed-up
                    // session.
                    launchedSurveyListAfterSignUp = true;
                    MenuFragment menuFragment = new MenuFragment();
                    menuFragment.setMainPresnter(mainPresenter);
                    // Replace removes whatever is in main_container so the menu is the only
                    // fragment there.
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_container,
                            menuFragment, "MenuFrag").commitAllowingStateLoss();

                }
            }

        }
    }

    /**
     * Clears the demo username, then adds a LaunchFragment wired to this presenter. It uses
     * commit(), so it must run before the activity's state is saved.
     */
    public void startLaunchScreen() {
        DemoUserNameSaver.getInstance().reset("");
        LaunchFragment launchFragment = new LaunchFragment();
        launchFragment.setMainPresenter(mainPresenter);
        getSupportFragmentManager().beginTransaction().add(R.id.main_container,
                launchFragment, "LaunchContainerFrag").commit();
    }

    private void startLoginScreen() {
        LoginFragment loginFragment = new LoginFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.main_container,
                loginFragment, "LoginFrag").commit();
    }

    /**
     * Remove the current user and clear the tables if it is a demo user
     *
     * @param currentUser
     * @return the given user, or null if it is null or the removal failed
     */
    private CurrentUser checkAndRemoveDemoUser(CurrentUser currentUser){
        // A null user is passed through as null. A username matching any of the seven demo-user
        // string resources, ignoring case, causes removal; any other user is returned unchanged.
        if (currentUser == null){
            return null;
        }else if (currentUser.getUsername() != null && (
                currentUser.getUsername().equalsIgnoreCase(getResources()
                        .getString(R.string.demouser_username)) ||
                currentUser.getUsername().equalsIgnoreCase(getResources().getString(R.string.demos_user_lead_username)) ||
                currentUser.getUsername().equalsIgnoreCase(getResources().getString(R.string.demos_user_feed_back_username)) ||
                currentUser.getUsername().equalsIgnoreCase(getResources().getString(R.string.demos_user_research_username)) ||
                currentUser.getUsername().equalsIgnoreCase(getResources().getString(R.string.demos_user_audit_username)) ||
                currentUser.getUsername().equalsIgnoreCase(getResources().getString(R.string.demos_user_assessment_username)) ||
                currentUser.getUsername().equalsIgnoreCase(getResources().getString(R.string.demos_user_other_username)))
        ){
            try {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
                // Deletes the user row and then clears the tables. An SQLException at either step
                // returns null instead of the user; after a successful removal the same object is
                // still returned.
                databaseHelper.remove(currentUser);
                databaseHelper.clearTables();
            } catch (SQLException e) {
                Log.e(MAIN_ACTIVITY_DEBUG_FLAG, e.getMessage(), e);
                return null;
            }
        }

        return currentUser;

    }

    private void updateDatabase() {
        KeyStore ks = KeyStore.getInstance();
        // This first lookup sets the store's last-error value, which the check below reads. Only a
        // result of 1 together with a non-null key switches the password away from
        // DEFAULT_KEYNAME.
        ks.get(KEYNAME); //get old key
        String dbPass = DEFAULT_KEYNAME;
        if (ks.getLastError() == 1) {
            if (ks.get(KEYNAME) != null) {
                dbPass = Crypto.encrypt(KEYNAME, new SecretKeySpec(ks.get(KEYNAME), "AES"));
            }

        }

        File databasePath = this.getDatabasePath("qtsandroid.db");

        // A missing file is skipped, so a first install creates no database here.
        if (databasePath.exists()) { //if database existed
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    // migrate from SQLCipher 2.x to 3.x
                    database.rawExecSQL("PRAGMA cipher_migrate");
                    Log.d(MAIN_ACTIVITY_DEBUG_FLAG, "SQLCipher DB migrated");
                }
            };

            Log.d(MAIN_ACTIVITY_DEBUG_FLAG, "--------------------------- OPEN DATABASE ---------------- " + isFirtRun);

            // Opened only so the hook migrates the file; it is closed right away, and later
            // database access opens it again.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databasePath, dbPass, null, hook);

            //Close db
            db.close();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On tablets, back pops the framework fragment manager's back stack, not the support one,
        // when it has entries; otherwise it gets default handling.
        if (DeviceUtil.isTablet(this) && keyCode == KeyEvent.KEYCODE_BACK) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
                return true;
            } else
                return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public IMainPresenter getMainPresenter() {
        return mainPresenter;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Returning false here also skips the menu-key branch and super.onKeyUp.
            if (needToDisableBackButton) {
                return false;
            }

            //get fragment count
            int oldFragmentCount = this.getSupportFragmentManager().getBackStackEntryCount();

            //get fragment name
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

            for (int i = 0; i < fragmentList.size(); i++) {

                // A visible survey summary takes priority: one entry is popped and the press ends.
                // On phones the menu fragment is also rebuilt so it reflects any change.
                if (fragmentList.get(i) instanceof PhoneSurveySummaryFragment) {

                    //Exit from Summary then Reset Menu Phone
                    getSupportFragmentManager().popBackStackImmediate();
                    if (!DeviceUtil.isTablet(QuickTapSurvey.getAppContext()))
                        refreshMenuFragment();
                    return true;
                }

            }

            //Check whether MenuFrag is present
            boolean existMenuFrag = false;
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof MenuFragment) {
                    existMenuFrag = true;
                    break;
                }
            }

            //Check whether LaunchFrag is present
            boolean existLaunchFrag = false;
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof LaunchFragment) {
                    existLaunchFrag = true;
                    break;
                }
            }

            // Help and survey-list screens pop a single level only when neither the menu nor the
            // launch fragment is present; otherwise the whole stack is cleared below.
            if (!existMenuFrag && !existLaunchFrag) {
                for (int i = 0; i < fragmentList.size(); i++) {
                    //Add back feature to Phone
                    if (fragmentList.get(i) instanceof PhoneHelpFragment) {
                        getSupportFragmentManager().popBackStackImmediate();
                        return true;
                    } else if (fragmentList.get(i) instanceof PhoneSurveyListFragment) {
                        getSupportFragmentManager().popBackStackImmediate();
                        return true;
                    }
                }

            }

            // Pops every entry one at a time and hides the demo layout after each pop.
            while (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                this.getSupportFragmentManager().popBackStackImmediate();

                //Hide Demo Layout on Phone
                hideDemoFrameLayout();
            }

            //get fragment count again
            int newfragmentCount = this.getSupportFragmentManager().getBackStackEntryCount();

            /*
            Handle the back press at the top level if one of these conditions is met:
            + old count of backStack > 0 and new count of backStack = 0 (mean back to Launch Screen)
            + Return from SignUp not finish with Survey is loaded
            + demo user is logged in
             */
            if (oldFragmentCount > 0 && newfragmentCount == 0
                    || launchedSurveyListAfterSignUp
                    || UserUtil.isCurrentUserDemoUser(this)) {

                int pageState = mainPresenter.getPageSate();

                // From the login page, only the page state is reset, so the press ends with the
                // launch screen still shown.
                if (pageState == R.id.login_button) {
                    mainPresenter.setPageState(-1);
                    return false;

                } else if (pageState == R.id.view_demo_button) {

                    //Log out before returning to the launch screen
                    ConnectionManager.getInstance(this).logout();

                    try {
                        checkAndRemoveDemoUser(DatabaseHelper.getInstance(this).getCurrentUser());
                    } catch (SQLException e) {
                        Log.e(MAIN_ACTIVITY_DEBUG_FLAG, e.getMessage(), e);
                    }
                    UserUtil.clearCurrentUser(this);

                    //Reset demo username helper
                    DemoUserNameSaver.getInstance().reset("");

                    //Reset flag check user after signup come back
                    launchedSurveyListAfterSignUp = false;

                    mainPresenter.setPageState(-1);

                    startLaunchScreen();
                    return false;
                }

                // Any other page state closes the app. The launch fragment is removed, then
                // finishAffinity finishes every activity in this task.
                mainPresenter.setPageState(-1);

                if (this.getSupportFragmentManager().findFragmentByTag("LaunchContainerFrag") != null) {
                    LaunchFragment launchFragment = (LaunchFragment) this.getSupportFragmentManager().findFragmentByTag("LaunchContainerFrag");
                    this.getSupportFragmentManager().beginTransaction().remove(launchFragment).commitAllowingStateLoss();
                }
                //Exit app
                this.finishAffinity();
                super.onKeyUp(keyCode, event);

            }
        }

        // On phones, the menu key opens the action bar's overflow menu and returns true, even when
        // there is no action bar.
        if (!DeviceUtil.isTablet(this) && keyCode == KeyEvent.KEYCODE_MENU) {
            if (this.getSupportActionBar() != null)
                this.getSupportActionBar().openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /*****************************************
     DEMO FRAME LAYOUT
     ******************************************/

    @Override
    public void initDemoFrameLayout() {
        // Keeps the container transparent and hidden until showDemoFrameLayout is called.
        demoPageContainer = (FrameLayout) findViewById(R.id.demoPageContainer);
        demoPageContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        demoPageContainer.setVisibility(View.GONE);
    }

    @Override
    public void showDemoFrameLayout() {
        // Lazily looks up the container if this runs before initDemoFrameLayout has set it.
        if (demoPageContainer == null) {
            initDemoFrameLayout();
        }
        demoPageContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDemoFrameLayout() {
        if (demoPageContainer == null) {
            initDemoFrameLayout();
        }
        demoPageContainer.setVisibility(View.GONE);
    }

    @Override
    public void setNeedToDisableBackButton(boolean disable) {
        needToDisableBackButton = disable;
    }

    /**
     * Open new  sign up activity
     */
    @Override
    public void openNewSignUpPage(int targetPage) {

        // The target page travels as key_sign_up_source, the same key onActivityResult reads back
        // from the result intent.
        Intent intent = new Intent(this, NewSignUpActivity.class);
        intent.putExtra("key_sign_up_source", targetPage);

        startActivityForResult(intent, START_SIGN_UP_REQUEST);
    }

    public void refreshMenuFragment() {
        try {
            // Detaching and reattaching makes the menu fragment rebuild its view. If no fragment
            // has the MenuFrag tag, the resulting exception is caught and logged.
            MenuFragment fragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag("MenuFrag");
            getSupportFragmentManager().beginTransaction()
                    .detach(fragment)
                    .attach(fragment)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e("MainActivity", e.getMessage(), e);
        }
    }
}
