/*
 * Stores surveys, their elements, answers, metadata, end screens, collected responses, feedback,
 * the current user and system properties in a local SQLCipher database through ORMLite, behind one
 * shared helper instance. getInstance opens the helper once and caches one DAO per entity, and
 * every other method reads or writes through those DAO fields, so getInstance must run before any
 * instance method is used. Survey definitions arrive in bulk through batchInsertSurveyList, which
 * replaces existing surveys and upserts the new ones. Responses are written by saveResponse, and
 * the per-survey counters completed, sent, unsent and unfinish are changed with SQL arithmetic in
 * the database.
 */
package com.velnodex.qts.androidapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;
import com.velnodex.qts.androidapp.data.dao.Feedback;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.data.dao.SurveyElementResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyEndScreen;
import com.velnodex.qts.androidapp.data.dao.SurveyMetaData;
import com.velnodex.qts.androidapp.data.dao.SurveyMetaDataResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.data.dao.SystemProperties;
import com.velnodex.qts.androidapp.elements.phone.PhoneBaseElementFragment;
import com.velnodex.qts.androidapp.protocol.response.SurveyDetailResponse;
import com.velnodex.qts.androidapp.utils.DateUtil;
import com.velnodex.qts.androidapp.utils.helpers.DemoUserNameSaver;

import io.reactivex.Completable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Responsible for creating and accessing database (in a singleton manner).
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
    /**
     * Log tag shared by the messages below; some upgrade messages use a literal tag instead.
     */
    public static final String TAG = DatabaseHelper.class.getName();

    /**
     * Shared helper returned by getInstance; stays null until the first call, and later calls
     * reuse it with its cached DAOs.
     */
    private static DatabaseHelper instance = null;

    private static final String DATABASE_NAME = "qtsandroid.db";
    /**
     * onUpgrade compares the stored version against its gates (below 11, below 12, below 19), so
     * any schema change needs a larger value here plus a matching step there.
     */
    private static final int DATABASE_VERSION = 22;

    /**
     * DAO fields are filled only by getInstance; a helper built with the public constructor alone
     * has them all null.
     */
    private Dao<Survey, Integer> surveyDao;
    private Dao<SurveyElement, Integer> surveyElementDao;
    private Dao<SurveyElementAnswer, Integer> surveyElementAnswerDao;
    private Dao<SurveyElementResponse, Integer> surveyElementResponseDao;
    private Dao<SurveyMetaData, Integer> surveyMetaDataDao;
    private Dao<SurveyMetaDataResponse, Integer> surveyMetaDataResponseDao;
    private Dao<SurveyResponse, Integer> surveyResponseDao;
    private Dao<CurrentUser, Integer> currentUserDao;
    private Dao<SystemProperties, Integer> systemPropertiesDao;
    private Dao<SurveyEndScreen, Integer> surveyEndScreenDao;
    private Dao<Feedback, Integer> feedbackDao;

    /**
     * Builds the shared helper once through OpenHelperManager, using the application context when
     * the caller passes null, then loads one DAO per entity class into the instance fields. Later
     * calls return the same object, whatever context they pass.
     */
    public static DatabaseHelper getInstance(Context context) throws SQLException
    {
        if (instance == null)
        {
            if (context!=null)  instance = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            else    instance = OpenHelperManager.getHelper(QuickTapSurvey.getAppContext(), DatabaseHelper.class);

            instance.surveyDao = instance.getDao(Survey.class);
            instance.surveyElementDao = instance.getDao(SurveyElement.class);
            instance.surveyElementAnswerDao = instance.getDao(SurveyElementAnswer.class);
            instance.surveyElementResponseDao = instance.getDao(SurveyElementResponse.class);
            instance.surveyMetaDataDao = instance.getDao(SurveyMetaData.class);
            instance.surveyMetaDataResponseDao = instance.getDao(SurveyMetaDataResponse.class);
            instance.surveyResponseDao = instance.getDao(SurveyResponse.class);
            instance.currentUserDao = instance.getDao(CurrentUser.class);
            instance.systemPropertiesDao = instance.getDao(SystemProperties.class);
            instance.surveyEndScreenDao = instance.getDao(SurveyEndScreen.class);
            instance.feedbackDao = instance.getDao(Feedback.class);
        }
        return instance;
    }

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Empties the response tables first, then metadata, answers, elements, surveys, end screens
     * and feedback. CurrentUser and SystemProperties are not touched, so login and settings rows
     * stay.
     */
    public void clearTables() throws SQLException
    {
        TableUtils.clearTable(getConnectionSource(), SurveyElementResponse.class);
        TableUtils.clearTable(getConnectionSource(), SurveyResponse.class);
        TableUtils.clearTable(getConnectionSource(), SurveyMetaDataResponse.class);
        TableUtils.clearTable(getConnectionSource(), SurveyMetaData.class);
        TableUtils.clearTable(getConnectionSource(), SurveyElementAnswer.class);
        TableUtils.clearTable(getConnectionSource(), SurveyElement.class);
        TableUtils.clearTable(getConnectionSource(), Survey.class);
        TableUtils.clearTable(getConnectionSource(), SurveyEndScreen.class);
        TableUtils.clearTable(getConnectionSource(), Feedback.class);
    }

    /**
     * Deletes the logged-in user together with the survey and response tables only when that
     * user's name equals the one kept by DemoUserNameSaver. It returns quietly when nobody is
     * logged in or the stored user has no name, and a database failure is only logged.
     */
    public void checkAndRemoveDemoUser(Context context)
    {
        String usernameToDelete = DemoUserNameSaver.getInstance().retrieveDemoUserName();
        CurrentUser currentUserInDB = this.getCurrentUser();
        if (currentUserInDB == null)  // not logged in
            return;

        if (currentUserInDB.getUsername()==null)
        {
            return;
        }
        if (currentUserInDB.getUsername().equals(usernameToDelete))
        {
            try
            {
                this.remove(currentUserInDB);
                // Resets the saved demo name so a later check does not match again.
                DemoUserNameSaver.getInstance().reset("");  // reset the name saver
                this.clearTables();
            }
            catch (SQLException exception)
            {
                Log.d(TAG, "DB get USER: " + exception.getMessage());
            }
        }
    }

    /**
     * Reloads the response's columns from the database into the given object; failures only print
     * a stack trace.
     */
    public void refreshSurveyResponse(SurveyResponse surveyResponse){
         try {
            surveyResponseDao.refresh(surveyResponse);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    /**
     * Runs on a fresh database and creates every entity table; the checked SQLException is
     * rethrown unchecked because this override cannot declare it, so a failed create stops the
     * open.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource)
    {
        try
        {
            TableUtils.createTable(connectionSource, Survey.class);
            TableUtils.createTable(connectionSource, SurveyElement.class);
            TableUtils.createTable(connectionSource, SurveyElementAnswer.class);
            TableUtils.createTable(connectionSource, SurveyElementResponse.class);
            TableUtils.createTable(connectionSource, SurveyMetaData.class);
            TableUtils.createTable(connectionSource, SurveyMetaDataResponse.class);
            TableUtils.createTable(connectionSource, SurveyResponse.class);
            TableUtils.createTable(connectionSource, CurrentUser.class);
            TableUtils.createTable(connectionSource, SystemProperties.class);
            TableUtils.createTable(connectionSource, SurveyEndScreen.class);
            TableUtils.createTable(connectionSource, Feedback.class);
        }
        catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Upgrades step by step: blocks gated on oldVersion add what older schemas lacked, while the
     * ungated ALTER statements run on every upgrade and rely on the catch when the column already
     * exists, since SQLite rejects adding a duplicate column.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        // Databases older than version 11 lack the end screen and feedback tables; a failed create
        // is ignored.
        if (oldVersion < 11)
        {
            try
            {
                TableUtils.createTable(connectionSource, SurveyEndScreen.class);
                TableUtils.createTable(connectionSource, Feedback.class);
            }
            catch (SQLException ex)
            {
                //nothing
            }
        }
        // These two ALTERs sit outside any try, so an error here ends the upgrade.
        if (oldVersion < 12)
        {
            sqLiteDatabase.execSQL("ALTER TABLE SurveyResponse ADD COLUMN completionStatus INTEGER DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE Survey ADD COLUMN surveyLanguage TEXT DEFAULT ''");
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE SurveyElement ADD COLUMN showText BOOLEAN DEFAULT 0");
        } catch (Exception e) {
            Log.d("DatabaseHelper", "showText column already exists!");
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE SurveyElement ADD COLUMN direction INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.d("DatabaseHelper", "direction column already exists!");
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE Survey ADD COLUMN orientation INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.d("DatabaseHelper", "orientation column already exists!");
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE Survey ADD COLUMN heartbeatInterval INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.d("DatabaseHelper", "orientation column already exists!");
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE SurveyElement ADD COLUMN position INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.d("DatabaseHelper", "position column already exists!");
        }
        try{
            sqLiteDatabase.execSQL("ALTER TABLE SurveyResponse ADD COLUMN dateStarted LONG DEFAULT 0");
        }catch (Exception e){
            Log.d("DatabaseHelper", "dateStarted column already exists!");
        }
        try{
            sqLiteDatabase.execSQL("ALTER TABLE SurveyResponse ADD COLUMN sendAttempts INTEGER DEFAULT 0");
        }catch (Exception e){
            Log.d("DatabaseHelper", "sendAttempts column already exists!");
        }
        try{
            sqLiteDatabase.execSQL("ALTER TABLE CurrentUser ADD COLUMN plan INTEGER DEFAULT 0");
        }catch (Exception e){
            Log.d("DatabaseHelper", "plan column already exists!");
        }
        // Both statements share one try, so if the first fails the second is not attempted.
        try {
            sqLiteDatabase.execSQL("ALTER TABLE SurveyResponse ADD COLUMN latitude DOUBLE DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE SurveyResponse ADD COLUMN longitude DOUBLE DEFAULT 0");
        } catch (Exception e) {
            Log.d("DatabaseHelper", "latitude and longitude column already exists!");
        }
        try{
            sqLiteDatabase.execSQL("ALTER TABLE SurveyElement ADD COLUMN random BOOLEAN DEFAULT 0");
        }catch (Exception e){
            Log.d("DatabaseHelper", "random column already exists!");
        }
        // The three end screen columns share one try; a failure on screenType skips buttonText and
        // backgroundColour.
        try{
            sqLiteDatabase.execSQL("ALTER TABLE SurveyEndScreen ADD COLUMN screenType INTEGER DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE SurveyEndScreen ADD COLUMN buttonText STRING");
            sqLiteDatabase.execSQL("ALTER TABLE SurveyEndScreen ADD COLUMN backgroundColour STRING");
        }catch (Exception e){
            Log.d("DatabaseHelper", "screenType column already exists!");
        }
        try{
            sqLiteDatabase.execSQL("ALTER TABLE SurveyResponse ADD COLUMN savedName STRING");
        }catch (Exception e){
            Log.e("DatabaseHelper", "saveName column already exists!");
        }
        try{
            sqLiteDatabase.execSQL("ALTER TABLE Survey ADD COLUMN unfinish DOUBLE DEFAULT 0");
        }catch (Exception e){
            Log.e("DatabaseHelper", "unfinish column already exists!");
        }
        // Reads the first SystemProperties row's syncUrl and, when it matches one of two known web
        // hosts, writes the matching sync host to every row; any other value, or an empty table,
        // leaves the table unchanged.
        if (oldVersion < 19) {
            // Point the stored web host at the matching sync host
            Cursor cursor = sqLiteDatabase.rawQuery("select syncUrl from SystemProperties", new String[]{});
            String syncUrl = null;
            try {
                if (cursor.moveToFirst()) {
                    syncUrl = cursor.getString(cursor.getColumnIndex("syncUrl"));
                    cursor.close();
                }
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            } finally {
                cursor.close();
            }
            if (syncUrl != null) {
                String newSyncUrl = null;
                if (syncUrl.equals("qa.pollhost.example")) {
                    newSyncUrl = "qa-sync.pollhost.example";
                } else if (syncUrl.equals("www.pollhost.example"))
                    newSyncUrl = "sync.pollhost.example";
                if (newSyncUrl != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("syncUrl", newSyncUrl);
                    // Null where-clause arguments make this update apply to every SystemProperties
                    // row.
                    sqLiteDatabase.update("SystemProperties", cv, null, null);
                }
            }
        }

    }

    /**
     * Wraps the survey replacement in a Completable, so nothing is written until it is subscribed.
     * When both lists are null or empty it completes at once. Otherwise it runs insertSurveys in
     * one transaction; if that throws for any reason it runs insertSurveys again without a
     * transaction and signals an error only when that second attempt throws.
     */
    public Completable batchInsertSurveyList(List<SurveyDetailResponse> surveyDetailResponseList, List<Survey> surveyList)
    {
        return Completable.create(emitter -> {
            if ((surveyDetailResponseList != null && !surveyDetailResponseList.isEmpty()) || (surveyList != null && !surveyList.isEmpty())) {
                try {
                    TransactionManager.callInTransaction(getConnectionSource(),
                            () -> {
                                insertSurveys(surveyDetailResponseList, surveyList);
                                emitter.onComplete();
                                return null;
                            });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Retry without a transaction
                    try {
                        insertSurveys(surveyDetailResponseList, surveyList);
                        emitter.onComplete();
                    } catch (SQLException sqlEx) {
                        emitter.onError(new Exception(sqlEx.getMessage()));
                        sqlEx.printStackTrace();
                    }
                }
            } else {
                emitter.onComplete();
            }
        });
    }

    /**
     * Deletes every survey in surveyList first, each with its child rows, logging and skipping any
     * that fail, then writes each detail response's survey, metadata, elements, answers and end
     * screens. Detail entries that are null or have no elements are skipped entirely, including
     * their survey. Because the writes are upserts, an id already present is overwritten.
     */
    private void insertSurveys(List<SurveyDetailResponse> surveyDetailResponseList, List<Survey> surveyList) throws SQLException {
        for (Survey s : surveyList) {
            try {
                this.remove(s);
            } catch (SQLException ex) {
                Log.e(TAG, "Fail to delete survey: " + s.getName());
                Log.e(TAG, "Fail to delete survey: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        for (SurveyDetailResponse surveyDetailResponse : surveyDetailResponseList) {
            if (surveyDetailResponse == null || surveyDetailResponse.surveyElementList == null || surveyDetailResponse.surveyElementList.size() == 0) {
                continue;
            }
            this.add(surveyDetailResponse.survey);
            for (SurveyMetaData surveyMetaData : surveyDetailResponse.surveyMetaDataList) {
                // Metadata is linked to its survey here before saving; elements, answers and end
                // screens are saved as they arrived.
                surveyMetaData.setSurvey(surveyDetailResponse.survey);
                this.add(surveyMetaData);
            }
            for (SurveyElement surveyElement : surveyDetailResponse.surveyElementList) {
                this.add(surveyElement);
            }

            for (SurveyElementAnswer surveyElementAnswer : surveyDetailResponse.surveyElementAnswerList) {
                this.add(surveyElementAnswer);
            }
            for (SurveyEndScreen surveyEndScreen : surveyDetailResponse.endScreens) {
                this.add(surveyEndScreen);
            }

        }
    }
    // Add methods

    public void add(Survey survey) throws SQLException
    {
        surveyDao.createOrUpdate(survey);
    }

    public void add(SurveyElementAnswer surveyElementAnswer) throws SQLException
    {
        surveyElementAnswerDao.createOrUpdate(surveyElementAnswer);
    }

    public void add(SurveyElement surveyElement) throws SQLException
    {
        surveyElementDao.createOrUpdate(surveyElement);
    }

    /**
     * Response rows use create, so each call inserts a new row rather than matching an existing
     * one.
     */
    public void add(SurveyElementResponse surveyElementResponse) throws SQLException
    {
        surveyElementResponseDao.create(surveyElementResponse);
    }

    public void add(SurveyMetaData surveyMetaData) throws SQLException
    {
        surveyMetaDataDao.createOrUpdate(surveyMetaData);
    }

    public void add(SurveyMetaDataResponse surveyMetaDataResponse) throws SQLException
    {
        surveyMetaDataResponseDao.create(surveyMetaDataResponse);
    }

    public void add(SurveyResponse surveyResponse) throws SQLException
    {
        surveyResponseDao.create(surveyResponse);
    }

    /**
     * An empty username clears the whole CurrentUser table instead of storing a row, which leaves
     * getCurrentUser returning null afterwards.
     */
    public void add(CurrentUser user) throws SQLException
    {
        if (user.getUsername().isEmpty())
            TableUtils.clearTable(getConnectionSource(), CurrentUser.class);
        else
            currentUserDao.createOrUpdate(user);
    }

    public void add(SystemProperties systemProperties) throws SQLException
    {
         systemPropertiesDao.createOrUpdate(systemProperties);
    }

    /**
     * Errors from saving an end screen are swallowed, so callers get no sign of failure.
     */
    public void add(SurveyEndScreen endScreen){
        try
        {
            surveyEndScreenDao.createOrUpdate(endScreen);
        }
        catch (SQLException ex){

        }
    }

    public void add(Feedback feedback) throws SQLException{
        feedbackDao.createOrUpdate(feedback);
    }

    // Remove methods

    public void remove(Survey survey) throws SQLException
    {
        Log.d(TAG, "Remove survey from DB: "+ survey.getName());
        for (SurveyElement surveyElement : survey.getSurveyElementList())
        {
            surveyElementAnswerDao.delete(surveyElement.getSurveyElementAnswerList());
        }

        surveyElementDao.delete(survey.getSurveyElementList());

        for (SurveyResponse response : survey.getSurveyResponseList())
        {
            surveyElementResponseDao.delete(response.getSurveyElementResponseList());
            surveyMetaDataResponseDao.delete(response.getMetaDataForResponse());
        }

        surveyResponseDao.delete(survey.getSurveyResponseList());

        surveyMetaDataDao.delete(survey.getSurveyMetaDataList());

        surveyEndScreenDao.delete(survey.getSurveyEndScreen());
        surveyEndScreenDao.delete(survey.getSurveyStartScreen());
        surveyDao.delete(survey);
    }

    public void remove(SurveyElementAnswer surveyElementAnswer) throws SQLException
    {
        surveyElementAnswerDao.delete(surveyElementAnswer);
    }

    /**
     * Deletes the element's answers before the element row itself.
     */
    public void remove(SurveyElement surveyElement) throws SQLException
    {
        surveyElementAnswerDao.delete(surveyElement.getSurveyElementAnswerList());

        surveyElementDao.delete(surveyElement);
    }

    public void remove(SurveyElementResponse surveyElementResponse) throws SQLException
    {
        surveyElementResponseDao.delete(surveyElementResponse);
    }

    public void remove(SurveyMetaData surveyMetaData) throws SQLException
    {
        surveyMetaDataDao.delete(surveyMetaData);
    }

    public void remove(SurveyMetaDataResponse surveyMetaDataResponse) throws SQLException
    {
        surveyMetaDataResponseDao.delete(surveyMetaDataResponse);
    }

    public void remove(SurveyResponse surveyResponse) throws SQLException
    {
        surveyResponseDao.delete(surveyResponse);
    }

    public void remove(CurrentUser user)  throws SQLException
    {
        currentUserDao.delete(user);
    }

    public void remove(SystemProperties systemProperties) throws SQLException
    {
        systemPropertiesDao.delete(systemProperties);
    }

    /**
     * Any exception from the delete is swallowed.
     */
    public void remove(SurveyEndScreen screen){
        try
        {
            surveyEndScreenDao.delete(screen);
        }
        catch (Exception ex){

        }
    }

    /**
     * Deletes the given feedback rows in one call; an SQLException is swallowed.
     */
    public void remove(List<Feedback> feedbacks){
        try
        {
            feedbackDao.delete(feedbacks);
        }
        catch (SQLException ex)
        {
        }
    }

    /**
     * Walks every survey and deletes, one row at a time, each response's element responses and
     * metadata responses and then the response. It then zeroes the survey's completed, sent and
     * unsent counters in memory and writes them with update; unfinish keeps its stored value.
     */
    public void removeResponsesForAllSurveys() throws SQLException
    {
        List<Survey> surveyList = getSurveyList();

        for (Survey survey : surveyList)
        {
            // Remove response elements + response for each survey

            for (SurveyResponse surveyResponse : survey.getSurveyResponseList())
            {
                // Remove the SurveyElementResponse for each SurveyResponse

                ForeignCollection<SurveyElementResponse> surveyElementResponseList = surveyResponse.getSurveyElementResponseList();
                Log.d(TAG, "Deleting " + surveyElementResponseList.size() + " SurveyElementResponses");
                for (SurveyElementResponse surveyElementResponse : surveyElementResponseList)
                {
                    remove(surveyElementResponse);
                }

                // Remove metaDataResponses for each SurveyResponse

                ForeignCollection<SurveyMetaDataResponse> surveyMetaDataResponseList = surveyResponse.getMetaDataForResponse();
                Log.d(TAG, "Deleting " + surveyMetaDataResponseList.size() + " SurveyMetaDataResponses");

                for (SurveyMetaDataResponse surveyMetaDataResponse : surveyMetaDataResponseList)
                {
                    remove(surveyMetaDataResponse);
                }

                // Remove each SurveyResponse

                Log.d(TAG, "Deleting SurveyResponse");
                remove(surveyResponse);
            }

            Log.d(TAG, "Updating Survey "+survey.getSurveyId() + " after removing its Responses");

            survey.setCompleted(0);
            survey.setSent(0);
            survey.setUnsent(0);

            update(survey);
        }

        Log.d(TAG, "Completed removing all Responses for all Surveys");
    }

    /**
     * Reloads the survey's columns from the database into the passed object, for example after the
     * raw counter updates below, which change only the stored row.
     */
    public void refreshSurvey(Survey survey) throws SQLException
    {
        surveyDao.refresh(survey);
    }

    // Saves a sent response and moves one of its survey's unsent counts to sent
    public void updateSentResponse(final SurveyResponse sentResponse) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Object>() {
                @Override
                public Object call() throws SQLException {

                    update(sentResponse);

                    Survey survey = sentResponse.getSurvey();

                    if (survey != null) {
                        // Refresh so the survey object has the latest state
                        surveyDao.refresh(survey);

                        if (survey.getUnsent() > 0) {
                            moveUnsentToSentForSurvey(survey);
                        }
                    }

                    return null;
                }
            });
        } catch (SQLException e) {
            Log.d(TAG, "Error occurred: " + e.getMessage());
        }
    }

    // Get methods

    public Survey getSurvey(int surveyId) throws SQLException
    {
        Survey survey = new Survey();
        survey.setSurveyId(surveyId);
        return surveyDao.queryForSameId(survey);
    }

    public SurveyResponse getSurveyResponse(int surveyResponseId) throws SQLException
    {
        return surveyResponseDao.queryForId(surveyResponseId);
    }

    // Get all surveys, most recently modified first
    public List<Survey> getSurveyList() throws SQLException
    {
        Log.d("DatabaseHelper", "Retrieving survey list from DB");
        return surveyDao.query(surveyDao.queryBuilder().orderBy("lastModified", false).prepare());
    }

    /**
     * SURVEYSTATE_ALL skips the filter and returns every survey; any other value keeps only
     * surveys whose state column equals it. Either way the list is newest lastModified first.
     */
    public List<Survey> getSurveyListWithState(int state) throws SQLException
    {
        QueryBuilder<Survey, Integer> queryBuilder = surveyDao.queryBuilder().orderBy("lastModified", false);
        if (state != SurveyConstants.SURVEYSTATE_ALL)
        {
            // The where clause is built from a second query builder and then attached to the
            // ordered one, so the ordering is kept.
            Where<Survey, Integer> where = surveyDao.queryBuilder().where();
            where.eq("state", state);
            queryBuilder.setWhere(where);
        }
        return surveyDao.query(queryBuilder.prepare());
    }

    /**
     * Returns the survey's responses whose state is SURVEYRESPONSESTATE_UNFINISHED, newest
     * dateCollected first; an empty list when none match.
     */
    public List<SurveyResponse> getUnfinishedSurveyResponseBySurveyID(int surveyId) throws SQLException{
        QueryBuilder<SurveyResponse, Integer> queryBuilder = surveyResponseDao.queryBuilder().orderBy("dateCollected", false);
        Where<SurveyResponse, Integer> where = surveyResponseDao.queryBuilder().where();
        where.eq("surveyId",surveyId).and().eq("state",SurveyConstants.SURVEYRESPONSESTATE_UNFINISHED);
        queryBuilder.setWhere(where);
        return surveyResponseDao.query(queryBuilder.prepare());
    }

    /**
     * Elements are found by the pair of survey id and element id; returns the first match, or null
     * when nothing matches.
     */
    public SurveyElement getSurveyElement(int surveyId, int surveyElementId) throws SQLException
    {
        // Returns null when getInstance has not loaded the DAOs yet.
        if(surveyElementDao == null)
        {
            return null;
        }
        Map<String, Object> whereMap = new HashMap<>();
        whereMap.put("surveyId", surveyId);
        whereMap.put("surveyElementId", surveyElementId);
        List<SurveyElement> surveyElements = surveyElementDao.queryForFieldValues(whereMap);

        if (surveyElements.size() > 0)
        {
            return surveyElements.get(0);
        }

        return null;
    }

    public List<SurveyElement> getSurveyElementList(int surveyId) throws SQLException
    {
        return surveyElementDao.queryBuilder().where().eq("surveyId", surveyId).query();
    }

    /**
     * Looks up one answer by survey, element and answer id together and returns the first match or
     * null.
     */
    public SurveyElementAnswer getSurveyElementAnswer(int surveyId, int surveyElementId, int surveyElementAnswerId) throws SQLException
    {
        Map<String, Object> whereMap = new HashMap<>();
        whereMap.put("surveyId", surveyId);
        whereMap.put("surveyElementId", surveyElementId);
        whereMap.put("surveyElementAnswerId", surveyElementAnswerId);
        List<SurveyElementAnswer> surveyElementAnswers = surveyElementAnswerDao.queryForFieldValues(whereMap);

        if (surveyElementAnswers.size() > 0)
        {
            return surveyElementAnswers.get(0);
        }

        return null;
    }

    /**
     * Returns every answer of one element within one survey; the list is empty, not null, when
     * there are none.
     */
    public List<SurveyElementAnswer> getSurveyElementAnswerList(int surveyId, int surveyElementId) throws SQLException
    {
        Map<String, Object> whereMap = new HashMap<>();
        whereMap.put("surveyId", surveyId);
        whereMap.put("surveyElementId", surveyElementId);
        return surveyElementAnswerDao.queryForFieldValues(whereMap);
    }

    /**
     * Matches metadata on both survey id and metadata id, returning the first hit or null.
     */
    public SurveyMetaData getSurveyMetaData(int surveyId, int surveyMetaDataId) throws SQLException
    {
        Map<String, Object> whereMap = new HashMap<>();
        whereMap.put("surveyId", surveyId);
        whereMap.put("surveyMetaDataId", surveyMetaDataId);
        List<SurveyMetaData> surveyMetaDatas = surveyMetaDataDao.queryForFieldValues(whereMap);

        if (surveyMetaDatas.size() > 0)
        {
            return surveyMetaDatas.get(0);
        }

        return null;
    }

    public List<SurveyMetaData> getSurveyMetaDataForSurvey(int surveyId) throws SQLException
    {
        return surveyMetaDataDao.queryForEq("surveyId", surveyId);
    }

    /**
     * Finds the value recorded for one metadata field within one response; null when that response
     * has none.
     */
    public SurveyMetaDataResponse getSurveyMetaDataResponse(int surveyMetaDataId, int surveyResponseId) throws SQLException
    {
        Map<String, Object> whereMap = new HashMap<>();
        whereMap.put("surveyMetaDataId", surveyMetaDataId);
        whereMap.put("surveyResponseId", surveyResponseId);
        List<SurveyMetaDataResponse> surveyMetaDataResponse = surveyMetaDataResponseDao.queryForFieldValues(whereMap);

        if (surveyMetaDataResponse.size() > 0)
        {
            return surveyMetaDataResponse.get(0);
        }

        return null;
    }

    public List<SurveyMetaDataResponse> getSurveyMetaDataResponseList(int surveyResponseId) throws SQLException
    {
        return surveyMetaDataResponseDao.queryForEq("surveyResponseId", surveyResponseId);
    }

    public List<SurveyResponse> getSurveyResponseList(int surveyId) throws SQLException
    {
        return surveyResponseDao.queryForEq("surveyId", surveyId);
    }

    /**
     * Returns the first CurrentUser row, or null when the table is empty or the query throws, so
     * null stands for both "not logged in" and a read failure.
     */
    public CurrentUser getCurrentUser(){
        List<CurrentUser> result;
        try {
            result =  currentUserDao.queryForAll();
        } catch (Exception e) {
            return null;
        }
        if (result.size() > 0){
            return result.get(0);
        }

        return null;
    }

    /**
     * Only the first SystemProperties row is returned; null when the table is empty.
     */
    public SystemProperties getSystemProperties() throws SQLException
    {
        List<SystemProperties> list = systemPropertiesDao.queryForAll();

        if (list.size() > 0)
        {
            return list.get(0);
        }

        return null;
    }

    /**
     * Selects responses in the SURVEYRESPONSESTATE_UNSENT state, then refreshes each response's
     * survey so its fields are loaded before the list is returned.
     */
    public List<SurveyResponse> getUnsentSurveyList() throws SQLException
    {
        List<SurveyResponse> unsentResponses = surveyResponseDao.queryForEq("state", SurveyConstants.SURVEYRESPONSESTATE_UNSENT);

        // This should ensure that the foreign field will be populated.
        for (SurveyResponse r : unsentResponses)
        {
            surveyDao.refresh(r.getSurvey());
        }

        return unsentResponses;
    }

    /**
     * Returns the first end screen stored for the survey, or null when there is none or the query
     * fails.
     */
    public SurveyEndScreen getSurveyEndScreen(int surveyId){
        try {
            List<SurveyEndScreen> list= surveyEndScreenDao.queryForEq("surveyId", surveyId);
            if (list.size()>0){
                return list.get(0);
            }else{
                return null;
            }
        }
        catch (SQLException ex){
            return null;
        }


    }

    /**
     * Never returns null: a failed query yields an empty list.
     */
    public List<Feedback> getAllFeedback(){
        List<Feedback> feedbacks = null;
        try {
            feedbacks = feedbackDao.queryForAll();
        }
        catch (SQLException ex){
            feedbacks = new ArrayList<Feedback>();
        }
        return feedbacks;
    }

    // Update methods

    public void update(SurveyElementAnswer surveyElementAnswer) throws SQLException
    {
        surveyElementAnswerDao.update(surveyElementAnswer);
    }

    /**
     * Wraps the single update in a transaction; an SQLException is logged and not rethrown, so
     * callers cannot tell the update failed.
     */
    public void update(final SurveyResponse surveyResponse) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Object>() {
                public Object call() throws SQLException {

                    surveyResponseDao.update(surveyResponse);

                    return null;
                }
            });
        } catch (SQLException e) {
                Log.d(TAG, "Error occurred: " + e.getMessage());
        }
    }

    /**
     * Same pattern as the response update: one transaction, errors logged only.
     */
    public void update(final SurveyElementResponse surveyElementResponse) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Object>() {
                public Object call() throws SQLException {
                    surveyElementResponseDao.update(surveyElementResponse);
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.d(TAG, "Error occurred: " + e.getMessage());
        }
    }

    public void refreshElementResponse(SurveyElementResponse surveyElementResponse){
        try {
            surveyElementResponseDao.refresh(surveyElementResponse);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void refreshResponse(SurveyResponse response){
        try {
            surveyResponseDao.refresh(response);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only this update method is synchronized, so concurrent full-row writes of a Survey through
     * it are serialized.
     */
    public synchronized void update(Survey survey) throws SQLException
    {
        surveyDao.update(survey);
    }

    public void update(SurveyMetaData surveyMetaData) throws SQLException
    {
        surveyMetaDataDao.update(surveyMetaData);
    }

    // Custom method to save a response
    public SurveyResponse saveResponse(PhoneBaseElementFragment[] elementFragmentList, Survey surveyToSave, long startTimestamp, Location lastBestLocation, String saveName, SurveyResponse.SurveyCompletionStatus completionStatus){
        SurveyResponse surveyResponse = new SurveyResponse();
        surveyResponse.setSurvey(surveyToSave);
        surveyResponse.setState(SurveyConstants.SURVEYRESPONSESTATE_UNSENT);
        surveyResponse.setDateCollected(DateUtil.getNowLong());
        surveyResponse.setDateStarted(startTimestamp);
        surveyResponse.setCompletionStatus(completionStatus.getValue());


        if (lastBestLocation!=null){
            // Round coordinates to six decimal places
            surveyResponse.setLatitude(Math.round(lastBestLocation.getLatitude()*1000000d)/1000000d);
            surveyResponse.setLongitude(Math.round(lastBestLocation.getLongitude()*1000000d)/1000000d);
        }
        try{
            // The parent response is inserted before the metadata and element responses that point
            // at it.
            add(surveyResponse);

            // Insert the SurveyMetaData into the database
            for (SurveyMetaData surveyMetaData : surveyToSave.getSurveyMetaDataList())
            {
                SurveyMetaDataResponse metaDataResponse = new SurveyMetaDataResponse();
                metaDataResponse.setSurveyResponse(surveyResponse);
                metaDataResponse.setSurveyMetaData(surveyMetaData);

                // Use the SurveyMetaData's value
                metaDataResponse.setValue(surveyMetaData.getValue());

                add(metaDataResponse);
            }

            // Insert the SurveyElementResponses into the database
            for(int k=0;k<elementFragmentList.length;k++){
                SurveyElementResponse surveyElementResponse = new SurveyElementResponse();
                surveyElementResponse.setResponseForValue(surveyResponse);
                // Each element response links to the fragment's element and copies that element's
                // current response value.
                surveyElementResponse.setQuestionForResponse(elementFragmentList[k].getElement());
                surveyElementResponse.setValue(elementFragmentList[k].getElement().getResponseValue());
                add(surveyElementResponse);
            }

            // We can only increment "completed" if the response has been saved to the database
            incrementCompletedForSurvey(surveyToSave);
            incrementUnsentForSurvey(surveyToSave);

            // Force-update the new surveyResponse object
            surveyResponseDao.refresh(surveyResponse);
        }catch (Exception e){
            // Failure
            Log.d(TAG, "Save response "+e.getMessage());
        }

        return surveyResponse;
    }

    /**
     * Adds one to sent and subtracts one from unsent in a single SQL statement evaluated on the
     * stored values, so the passed Survey object is not changed and needs refreshSurvey to see the
     * result. With sent 5 and unsent 3 stored, the row becomes sent 6, unsent 2.
     */
    public void moveUnsentToSentForSurvey(Survey surveyToUpdate) throws SQLException
    {
        int surveyIdToUpdate = surveyToUpdate.getSurveyId();

        surveyDao.updateRaw("UPDATE Survey SET sent = sent + 1, unsent = unsent - 1 WHERE surveyId = "+surveyIdToUpdate);
    }

    /**
     * Adds one to the stored completed count of the survey with this id; the in-memory object
     * keeps its old value.
     */
    public void incrementCompletedForSurvey(Survey surveyToUpdate) throws SQLException
    {
        int surveyIdToUpdate = surveyToUpdate.getSurveyId();

        surveyDao.updateRaw("UPDATE Survey SET completed = completed + 1 WHERE surveyId = "+surveyIdToUpdate);
    }

    // mark a response as unsent.
    public void incrementUnsentForSurvey(Survey surveyToUpdate) throws SQLException
    {
        int surveyIdToUpdate = surveyToUpdate.getSurveyId();

        surveyDao.updateRaw("UPDATE Survey SET unsent = unsent + 1 WHERE surveyId = "+surveyIdToUpdate);
    }
    // mark a response as unfinished
    public void incrementUnfinishForSurvey(Survey surveyToUpdate) throws SQLException
    {
        int surveyIdToUpdate = surveyToUpdate.getSurveyId();

        surveyDao.updateRaw("UPDATE Survey SET unfinish = unfinish + 1 WHERE surveyId = "+surveyIdToUpdate);
    }

    /**
     * Subtracts one from the stored unfinish count for this survey id; the passed object is not
     * updated.
     */
    public void decrementUnfinishForSurvey(Survey surveyToUpdate) throws SQLException
    {
        int surveyIdToUpdate = surveyToUpdate.getSurveyId();

        surveyDao.updateRaw("UPDATE Survey SET unfinish = unfinish - 1 WHERE surveyId = "+surveyIdToUpdate);
    }
}
