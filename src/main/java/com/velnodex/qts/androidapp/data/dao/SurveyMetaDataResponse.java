/*
 * Maps the value recorded for one SurveyMetaData item within a SurveyResponse to an ORMLite row.
 * The surveyMetaData reference is auto-refreshed on read, while surveyResponse is the back-link
 * used by SurveyResponse's metaDataForResponse collection.
 */
package com.velnodex.qts.androidapp.data.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class is used to store the response to a SurveyMetaData in the Qoin database.
 */
@DatabaseTable(tableName = "SurveyMetaDataResponse")
public class SurveyMetaDataResponse {

    @DatabaseField(columnName = "id", dataType = DataType.INTEGER, canBeNull = false, generatedId = true)
    private int id;

    /**
     * SurveyResponse names this field in its foreignFieldName, so renaming it breaks that
     * collection; it is not auto-refreshed, so only the id is filled in after a query.
     */
    @DatabaseField(columnName = "surveyResponseId", foreign = true)
    SurveyResponse surveyResponse;

    @DatabaseField(columnName = "surveyMetaDataId", foreign = true, foreignAutoRefresh = true)
    SurveyMetaData surveyMetaData;

    @DatabaseField(columnName = "value", dataType = DataType.STRING)
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public SurveyResponse getSurveyResponse() {
        return surveyResponse;
    }

    public void setSurveyResponse(SurveyResponse surveyResponse) {
        this.surveyResponse = surveyResponse;
    }

    public SurveyMetaData getSurveyMetaData() {
        return surveyMetaData;
    }

    public void setSurveyMetaData(SurveyMetaData surveyMetaData) {
        this.surveyMetaData = surveyMetaData;
    }
}
