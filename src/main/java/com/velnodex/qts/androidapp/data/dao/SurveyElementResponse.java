/*
 * Maps one value entered for a survey element within a single survey response to an ORMLite row.
 * The questionForResponse reference is auto-refreshed on read, and responseForValue is the
 * back-link that SurveyResponse's surveyElementResponseList collection is keyed on.
 */
package com.velnodex.qts.androidapp.data.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class is used to store a response to a SurveyElement in the Qoin database.
 */
@DatabaseTable(tableName = "SurveyElementResponse")
public class SurveyElementResponse {

    @DatabaseField(columnName = "id", dataType = DataType.INTEGER, canBeNull = false, generatedId = true)
    private int id;

    @DatabaseField(columnName = "value", dataType = DataType.STRING)
    private String value;

    @DatabaseField(columnName = "questionForResponseId", foreign = true, foreignAutoRefresh = true)
    private SurveyElement questionForResponse;

    /**
     * SurveyResponse names this field in its foreignFieldName, so renaming it breaks that
     * collection.
     */
    @DatabaseField(columnName = "responseForValueId", foreign = true, foreignAutoRefresh = true)
    private SurveyResponse responseForValue;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public SurveyElement getQuestionForResponse() {
        return questionForResponse;
    }

    public void setQuestionForResponse(SurveyElement questionForResponse) {
        this.questionForResponse = questionForResponse;
    }

    public SurveyResponse getResponseForValue() {
        return responseForValue;
    }

    public void setResponseForValue(SurveyResponse responseForValue) {
        this.responseForValue = responseForValue;
    }
}
