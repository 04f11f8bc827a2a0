/*
 * Keeps the signed-in user's record in the local database and the credentials held by
 * ConnectionManager in step, and answers questions about that user. Readers look at the stored
 * CurrentUser first; only isCurrentUserDemoUser falls back to ConnectionManager, and only when no
 * stored username exists. Writers save the record through DatabaseHelper.add before copying its
 * fields into ConnectionManager, so a failed save leaves the session untouched. Every method
 * catches SQLException itself and returns false or makes no further change instead of throwing.
 */
package com.velnodex.qts.androidapp.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;
import com.velnodex.qts.androidapp.enums.Plan;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.utils.helpers.DemoUserNameSaver;

import java.sql.SQLException;

public class UserUtil {

    private static String TAG = UserUtil.class.getSimpleName();

    /**
     * Compares the current user with the name kept by DemoUserNameSaver. A stored username is
     * compared ignoring case, but the session fallback is compared exactly, so "Demo" against a
     * saved "demo" is true from the database but false from ConnectionManager. If the database
     * read fails, currentUser stays null and the fallback decides.
     */
    public static boolean isCurrentUserDemoUser(Activity activity){

        String demoSurveyUsername = DemoUserNameSaver.getInstance().retrieveDemoUserName();
        CurrentUser currentUser = null;

        try {

            currentUser = DatabaseHelper.getInstance(activity).getCurrentUser();

        } catch (SQLException e) {

            Log.d(TAG, "Error with database", e);
        }

        // A stored username settles the answer even when it is false; ConnectionManager is then
        // never consulted.
        if(currentUser != null && currentUser.getUsername() != null)
            return currentUser.getUsername().equalsIgnoreCase(demoSurveyUsername);

        String currentUsername = ConnectionManager.getInstance(activity).getUsername();

        // A null or empty session username never counts as the demo user.
        if (TextUtils.isEmpty(currentUsername)){
            return false;
        }else {
            return currentUsername.equals(demoSurveyUsername);
        }

    }

    /**
     * Builds a new CurrentUser with no plan set, saves it, then pushes its credentials to
     * ConnectionManager. If add throws, ConnectionManager keeps its old values. clearCurrentUser
     * calls this with empty strings to blank the session.
     */
    public static void updateCurrentUser(Activity activity, String username, String password) {
        try{
            CurrentUser currentUser = new CurrentUser();
            currentUser.setUsername(username);
            currentUser.setPassword(password);

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(activity);
            databaseHelper.add(currentUser);

            ConnectionManager connectionManager = ConnectionManager.getInstance(activity);
            connectionManager.setUsername(currentUser.getUsername());
            connectionManager.setPassword(currentUser.getPassword());
        } catch(SQLException e){
            Log.d(TAG, e.toString());
        }

    }

    /**
     * Unlike updateCurrentUser, reuses the stored record when one exists and also sets and
     * forwards the plan id.
     */
    public static void updateOrCreateCurrentUser(Activity activity, String username, String password, int plan) {
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
            CurrentUser currentUser = dbHelper.getCurrentUser();
            if (currentUser == null) {
                currentUser = new CurrentUser();
            }
            currentUser.setUsername(username);
            currentUser.setPassword(password);
            currentUser.setPlan(plan);
            dbHelper.add(currentUser);
            ConnectionManager connectionManager = ConnectionManager.getInstance(activity);
            connectionManager.setUsername(currentUser.getUsername());
            connectionManager.setPassword(currentUser.getPassword());
            connectionManager.setPlan(currentUser.getPlan());
        } catch (SQLException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Order matters: user files are deleted while the stored username can still be read, then
     * tables are cleared, then empty credentials are written. If the first read throws, nothing is
     * deleted or cleared.
     */
    public static void clearCurrentUser(Activity activity) {
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
            CurrentUser currentUser = dbHelper.getCurrentUser();
            if (currentUser != null)
                FileUtil.deleteUserFiles(currentUser.getUsername(), activity);
            dbHelper.clearTables();
            updateCurrentUser(activity, "", "");
        } catch (SQLException e) {
            Log.d(TAG, "Problem clearing tables", e);
        }
    }

    /**
     * Maps the stored plan id through Plan.getPlanById and compares it with the requested plan.
     * Returns false when no user is stored or the read fails.
     */
    public static boolean checkCurrentUserPlan(Activity activity, Plan plan) {
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
            CurrentUser currentUser = dbHelper.getCurrentUser();
            if (currentUser == null)
                return false;

            Log.e("~~~~~~~~~~~~~~~~~~~", "Curretn user: " + currentUser);
            return plan.equals(Plan.getPlanById(currentUser.getPlan()));

        } catch (SQLException e) {
            Log.d(TAG, "Problem checking user plan", e);
        }
        return false;
    }

    /**
     * The username and password arguments are only checked for null, not compared. The stored user
     * is removed and all tables cleared when its username matches any of seven demo names from
     * resources, ignoring case.
     */
    public static void  checkAndRemoveDemoUser(final Context context, final String username, final String password){
        try {
            if(context != null && username != null && password != null){
                DatabaseHelper helper = DatabaseHelper.getInstance(context);
                CurrentUser currentUser = helper.getCurrentUser();
                if(currentUser != null && (
                        currentUser.getUsername().equalsIgnoreCase(context.getString(R.string.demouser_username)) ||
                        currentUser.getUsername().equalsIgnoreCase(context.getString(R.string.demos_user_lead_username)) ||
                        currentUser.getUsername().equalsIgnoreCase(context.getString(R.string.demos_user_feed_back_username)) ||
                        currentUser.getUsername().equalsIgnoreCase(context.getString(R.string.demos_user_research_username)) ||
                        currentUser.getUsername().equalsIgnoreCase(context.getString(R.string.demos_user_audit_username)) ||
                        currentUser.getUsername().equalsIgnoreCase(context.getString(R.string.demos_user_assessment_username)) ||
                        currentUser.getUsername().equalsIgnoreCase(context.getString(R.string.demos_user_other_username))))
                {
                    helper.remove(currentUser);
                    helper.clearTables();
                }
                // Runs whenever the three arguments are non-null, whether or not a demo user was
                // removed.
                DemoUserNameSaver.getInstance().reset("");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
