/*
 * Maps one filled-in survey to an ORMLite row, recording start and collection times, GPS position,
 * a state code, a completion status and a count of send attempts. Its element answers and metadata
 * values are stored in other tables and reached through two lazy foreign collections, whose
 * foreignFieldName values point at SurveyElementResponse.responseForValue and
 * SurveyMetaDataResponse.surveyResponse. Because the collections are not eager, iterating them
 * queries the database. The survey link is a plain foreign reference, so only its id is filled in
 * on load.
 */
package com.velnodex.qts.androidapp.data.dao;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class is used to store a response to a Qoin in the Qoin database.
 */
@DatabaseTable(tableName = "SurveyResponse")
public class SurveyResponse {

    /**
     * The completionStatus column holds these codes as ints, and callers convert with getValue().
     * COMPLETE is 0, so a new response whose status is never set reads back as COMPLETE.
     */
    public enum SurveyCompletionStatus {
        COMPLETE(0), INCOMPLETE(1);

        int value;

        SurveyCompletionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @DatabaseField(columnName = "id", dataType = DataType.INTEGER, canBeNull = false, generatedId = true)
    private int id;

    @DatabaseField(columnName = "savedName", dataType = DataType.STRING)
    private String savedName = "";

    /**
     * dateStarted and dateCollected are LONG columns that default to 0 when never set.
     */
    @DatabaseField(columnName = "dateStarted", dataType = DataType.LONG)
    protected long dateStarted;

    @DatabaseField(columnName = "sendAttempts", dataType = DataType.INTEGER)
    protected int sendAttempts;

    @DatabaseField(columnName = "dateCollected", dataType = DataType.LONG)
    protected long dateCollected;

    @DatabaseField(columnName = "state", dataType = DataType.INTEGER)
    protected int state;

    /**
     * Latitude and longitude default to 0.0 when no position has been stored.
     */
    @DatabaseField(columnName = "latitude", dataType = DataType.DOUBLE)
    protected double latitude;

    @DatabaseField(columnName = "longitude", dataType = DataType.DOUBLE)
    protected double longitude;

    @DatabaseField(columnName = "completionStatus", dataType = DataType.INTEGER)
    private int completionStatus;

    /**
     * Lazy collection: its contents are fetched from the SurveyElementResponse table when it is
     * iterated, not when the response is loaded.
     */
    @ForeignCollectionField(columnName = "surveyElementResponseList", eager = false, foreignFieldName = "responseForValue")
    protected ForeignCollection<SurveyElementResponse> surveyElementResponseList;

    @ForeignCollectionField(columnName = "metaDataForResponse", eager = false, foreignFieldName = "surveyResponse")
    protected ForeignCollection<SurveyMetaDataResponse> metaDataForResponse;

    @DatabaseField(columnName = "surveyId", foreign = true)
    protected Survey survey;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSavedName() {
        return savedName;
    }

    public void setSavedName(String savedName) {
        this.savedName = savedName;
    }


    public long getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(long dateStarted) {
        this.dateStarted = dateStarted;
    }

    public int getSendAttempts() { return sendAttempts; }

    public void setSendAttempts(int sendAttempts) { this.sendAttempts = sendAttempts; }

    /**
     * Changes only the in-memory count, for example from 2 to 3; the new count reaches the
     * database only when the row is updated.
     */
    public void incrementSendAttempts() { this.sendAttempts = this.getSendAttempts() + 1; }

    public long getDateCollected() {
        return dateCollected;
    }

    public void setDateCollected(long dateCollected) {
        this.dateCollected = dateCollected;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getCompletionStatus() {
        return completionStatus;
    }

    public void setCompletionStatus(int completionStatus) {
        this.completionStatus = completionStatus;
    }

    public ForeignCollection<SurveyElementResponse> getSurveyElementResponseList() {
        return surveyElementResponseList;
    }

    /**
     * ORMLite injects this collection when it loads a row; replacing it changes only the reference
     * held by this object.
     */
    public void setSurveyElementResponseList(ForeignCollection<SurveyElementResponse> surveyElementResponseList) {
        this.surveyElementResponseList = surveyElementResponseList;
    }

    public ForeignCollection<SurveyMetaDataResponse> getMetaDataForResponse() {
        return metaDataForResponse;
    }

    public void setMetaDataForResponse(ForeignCollection<SurveyMetaDataResponse> metaDataForResponse) {
        this.metaDataForResponse = metaDataForResponse;
    }

}
