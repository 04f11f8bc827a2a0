/*
 * ORMLite entity for one Survey table row: display settings, usage flags, per-survey counters and
 * lazily loaded child collections of elements, metadata, responses and start or end screens. The
 * upload manager in this document reads surveyResponseList, adjusts sent and unsent, and saves the
 * survey back. The counter, state and last-modified accessors are synchronized on the instance, so
 * each single read or write is atomic, while a read followed by a write is not.
 * getSurveyElementList keeps a list copy of the element collection, and the screen getters search
 * the end-screen collection by type.
 */
package com.velnodex.qts.androidapp.data.dao;

import android.support.annotation.Nullable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to store database information about a survey
 */
@DatabaseTable(tableName = "Survey")
public class Survey {
    ;

    /**
     * Primary key supplied by the caller rather than generated, so it must be set before the row
     * is created.
     */
    @DatabaseField(canBeNull = false, columnName = "surveyId", dataType = DataType.INTEGER, id = true)
    private int surveyId = 0;

    @DatabaseField(columnName = "heartbeatInterval", dataType = DataType.INTEGER)
    private int heartBeatInvterval;

    @DatabaseField(columnName = "username", dataType = DataType.STRING)
    private String username = "";

    @DatabaseField(canBeNull = false, columnName = "name", dataType = DataType.STRING)
    private String name = "";

    @DatabaseField(columnName = "btnBgColour", dataType = DataType.STRING)
    private String btnBgColour = "";

    @DatabaseField(columnName = "btnTextColour", dataType = DataType.STRING)
    private String btnTextColour = "";

    @DatabaseField(columnName = "textColour", dataType = DataType.STRING)
    private String textColour = "";

    @DatabaseField(columnName = "completed", dataType = DataType.INTEGER)
    private int completed = 0;

    /**
     * The column name is spelled imcomplete, so raw queries on this field must use that name.
     */
    @DatabaseField(columnName = "imcomplete", dataType = DataType.INTEGER)
    private int incomplete = 0;

    /**
     * sent and unsent move together: each successful upload adds one to sent and takes one from
     * unsent.
     */
    @DatabaseField(columnName = "sent", dataType = DataType.INTEGER)
    private int sent = 0;

    @DatabaseField(columnName = "unsent", dataType = DataType.INTEGER)
    private int unsent = 0;

    @DatabaseField(columnName = "unfinish", dataType = DataType.INTEGER)
    private int unfinish = 0;

    @DatabaseField(columnName = "background", dataType = DataType.STRING)
    private String background = "";

    @DatabaseField(columnName = "logoImage", dataType = DataType.STRING)
    private String logoImage = "";

    @DatabaseField(columnName = "onetime", dataType = DataType.BOOLEAN)
    private boolean onetime = false;

    @DatabaseField(columnName = "pin", dataType = DataType.STRING)
    private String pin = "";

    @DatabaseField(columnName = "state", dataType = DataType.INTEGER)
    private int state = 0; // 0 don't use, 1 use

    @DatabaseField(columnName = "timeout", dataType = DataType.INTEGER)
    private int timeout = 0;

    @DatabaseField (columnName = "lastModified", dataType = DataType.LONG)
    private long lastModified = 0l;

    @DatabaseField(columnName = "orientation", dataType = DataType.INTEGER)
    private int orientation = 0; // 0 is another and 1 is portrait

    @DatabaseField(columnName = "surveyLanguage", dataType = DataType.STRING)
    private String surveyLanguage = "";

    /**
     * eager = false makes ORMLite fetch the children from the database when the collection is
     * iterated, not when the survey is loaded.
     */
    @ForeignCollectionField(columnName = "surveyElementList", eager = false, foreignFieldName = "survey")
    private ForeignCollection<SurveyElement> surveyElementList;

    @ForeignCollectionField(columnName = "surveyMetaDataList", eager = false, foreignFieldName = "survey")
    private ForeignCollection<SurveyMetaData> surveyMetaDataList = null;

    /**
     * Public, and read by the upload manager to find the responses still to send.
     */
    @ForeignCollectionField(columnName = "surveyResponseList", eager = false, foreignFieldName = "survey")
    public ForeignCollection<SurveyResponse> surveyResponseList = null;

    /**
     * Holds both start and end screens, told apart by screen type 1 and 0.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "survey")
    public ForeignCollection<SurveyEndScreen> surveyEndScreenList = null;


    /**
     * Cached copy of surveyElementList; it has no DatabaseField annotation, so it is never stored.
     */
    private List<SurveyElement> elements = null;


    public Survey() {

    }

    public int getSurveyId() {

        return surveyId;
    }

    public void setSurveyId(int surveyId) {

        this.surveyId = surveyId;
    }

    public void setHeartBeatInvterval(int interval) {

        this.heartBeatInvterval = interval;
    }

    public int getHeartBeatInvterval() {

        return this.heartBeatInvterval;
    }

    public String getUsername() {

        return username;
    }

    public void setUsername(String userName) {

        this.username = userName;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public String getBtnBgColour() {

        return btnBgColour;
    }

    public void setBtnBgColour(String btnBgColour) {

        this.btnBgColour = btnBgColour;
    }

    public String getBtnTextColour() {

        return btnTextColour;
    }

    public void setBtnTextColour(String btnTextColour) {

        this.btnTextColour = btnTextColour;
    }

    public String getTextColour() {

        return textColour;
    }

    public void setTextColour(String textColour) {

        this.textColour = textColour;
    }

    /**
     * The synchronized getters and setters lock on the Survey, which also makes a value written on
     * one thread visible to a reader on another.
     */
    public synchronized int getCompleted() {
        return completed;
    }

    public synchronized void setCompleted(int completed) {
        this.completed = completed;
    }

    public int getIncomplete() {

        return incomplete;
    }

    public void setIncomplete(int incomplete) {

        this.incomplete = incomplete;
    }

    public synchronized int getSent() {

        return sent;
    }

    public synchronized void setSent(int sent) {

        this.sent = sent;
    }

    public synchronized int getUnsent() {

        return unsent;
    }

    public synchronized void setUnsent(int unsent) {

        this.unsent = unsent;
    }

    public synchronized int getUnfinish() {
        return unfinish;
    }

    public synchronized void setUnfinish(int unfinish) {
        this.unfinish = unfinish;
    }

    public String getBackground() {

        return background;
    }

    public void setBackground(String background) {

        this.background = background;
    }

    public String getLogoImage() {

        return logoImage;
    }

    public void setLogoImage(String logoImage) {

        this.logoImage = logoImage;
    }

    public boolean getOnetime() {
        return this.onetime;
    }

    public void setOnetime(boolean onetime) {
        this.onetime = onetime;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public synchronized int getState() {
        return this.state;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public int getTimeout() {

        return this.timeout;
    }

    public void setTimeout(int timeout) {

        this.timeout = timeout;
    }

    public synchronized long getLastModified() {
        return lastModified;
    }

    public synchronized void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getOrientation() {

        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getSurveyLanguage() {
        return this.surveyLanguage;
    }

    public void setSurveyLanguage(String surveyLanguage) {
        this.surveyLanguage = surveyLanguage;
    }

    /**
     * The copy is made on the first call and again whenever the cached list is empty, so elements
     * added after an empty read still appear. It requires surveyElementList to be non-null, since
     * the ArrayList copy constructor fails on null.
     */
    public List<SurveyElement> getSurveyElementList() {
        if (elements == null || elements.isEmpty()) {
            elements = new ArrayList<>(surveyElementList);
        }
        return elements;
    }

    public void setSurveyElementList(ForeignCollection<SurveyElement> surveyElementList) {
        this.surveyElementList = surveyElementList;
        // Dropping the cache makes the next getSurveyElementList call copy the new collection.
        this.elements = null;
    }

    public ForeignCollection<SurveyMetaData> getSurveyMetaDataList() {
        return surveyMetaDataList;
    }

    public void setSurveyMetaDataList(ForeignCollection<SurveyMetaData> surveyMetaDataList) {
        this.surveyMetaDataList = surveyMetaDataList;
    }

    /**
     * Returns the live foreign collection itself, unlike getSurveyElementList, which returns a
     * list copy.
     */
    public ForeignCollection<SurveyResponse> getSurveyResponseList() {

        return surveyResponseList;
    }

    public void setSurveyResponseList(ForeignCollection<SurveyResponse> surveyResponseList) {

        this.surveyResponseList = surveyResponseList;
    }


    /**
     * Returns the first screen, in collection order, whose type equals screenType, or null when
     * the collection is unset or nothing matches. The collection is first copied into a list,
     * which the loop then walks.
     */
    @Nullable
    public SurveyEndScreen getSpecialSurveyScreen(int screenType) {

        if (surveyEndScreenList != null) {

            for (SurveyEndScreen surveyEndScreen : new ArrayList<>(this.surveyEndScreenList)) {

                if (surveyEndScreen.getScreenType() == screenType) {

                    return surveyEndScreen;
                }
            }
        }

        return null;
    }

    @Nullable
    public SurveyEndScreen getSurveyEndScreen() {
        // screen type 0: end screen
        return getSpecialSurveyScreen(0);
    }

    @Nullable
    public SurveyEndScreen getSurveyStartScreen() {
        // screen type 1: start screen
        return getSpecialSurveyScreen(1);
    }
}
