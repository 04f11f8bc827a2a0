/*
 * Holds a survey's id, heartbeat interval and last-modified time, fixed at construction since
 * there are no setters; unlike Survey, it is not mapped to a table.
 */
package com.velnodex.qts.androidapp.data.dao;

/**
 * Class to store database information about a survey basic data
 */
public class SurveyBasicData {

    private int surveyId;
    private long lastModified;
    private int heartbeatInterval;

    /**
     * Arguments come in the order id, interval, time, which differs from the field order.
     */
    public SurveyBasicData(int surveyId, int heartbeatInterval, long lastModified) {

        this.surveyId = surveyId;
        this.heartbeatInterval = heartbeatInterval;
        this.lastModified = lastModified;
    }

    public int getSurveyId() {

        return this.surveyId;
    }

    public long getLastModified() {

        return this.lastModified;
    }

    public int getHeartbeatInterval() {
        return this.heartbeatInterval;
    }
}
