/*
 * Maps one answer option for a survey element to an ORMLite table row, holding its value text, an
 * image string, character limits, and links to the element it belongs to, the element that follows
 * it, and the survey. The element links exist twice, once as plain integer ids and once as foreign
 * object references, and setting one does not change the other. Both element references and the
 * survey reference use foreignAutoRefresh, so reading an answer also loads those rows.
 */
package com.velnodex.qts.androidapp.data.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class is used to store an acceptable answer to a SurveyElement in the Qoin database.
 */
@DatabaseTable(tableName = "SurveyElementAnswer")
public class SurveyElementAnswer {

    /**
     * The database assigns this on insert; a newly built object holds 0 until it is saved or
     * loaded.
     */
    @DatabaseField(columnName = "id", dataType = DataType.INTEGER, canBeNull = false, generatedId = true)
    private int id;

    @DatabaseField(columnName = "nextSurveyElementId", dataType = DataType.INTEGER)
    private int nextSurveyElementId;

    @DatabaseField(columnName = "surveyElementId", dataType = DataType.INTEGER)
    private int surveyElementId;

    /**
     * Marked not-null, but as a primitive int it always has a value and defaults to 0 when never
     * set.
     */
    @DatabaseField(columnName = "surveyElementAnswerId", dataType = DataType.INTEGER, canBeNull = false)
    private int surveyElementAnswerId;

    @DatabaseField(columnName = "value", dataType = DataType.STRING)
    private String value;

    @DatabaseField(columnName = "image", dataType = DataType.STRING)
    private String image;

    /**
     * Stored in a LONG column while minChars uses INTEGER; both default to 0 when unset.
     */
    @DatabaseField(columnName = "maxChars", dataType = DataType.LONG)
    private long maxChars;

    @DatabaseField(columnName = "minChars", dataType = DataType.INTEGER)
    private int minChars;

    //FOREIGN OBJECT REFERENCES
    @DatabaseField(columnName = "surveyElement", foreign = true, foreignAutoRefresh = true)
    private SurveyElement surveyElement;

    /**
     * Saved as the id of the referenced element; a null reference leaves the column null.
     */
    @DatabaseField(columnName = "nextSurveyElement", foreign = true, foreignAutoRefresh = true)
    private SurveyElement nextSurveyElement;

    /**
     * The surveyId column holds the id of the referenced Survey row.
     */
    @DatabaseField(columnName = "surveyId", foreign = true, foreignAutoRefresh = true)
    private Survey survey;

    /**
     * ORMLite builds instances through this no-argument constructor when it reads rows.
     */
    public SurveyElementAnswer() {
    }

    /**
     * Sets only the survey and owning element; ids, value, image and limits keep their defaults
     * until their setters are called.
     */
    public SurveyElementAnswer(Survey survey, SurveyElement surveyElement) {
        this.survey = survey;
        this.surveyElement = surveyElement;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSurveyElementAnswerId() {
        return surveyElementAnswerId;
    }

    public void setSurveyElementAnswerId(int surveyElementAnswerId) {
        this.surveyElementAnswerId = surveyElementAnswerId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getMaxChars() {
        return maxChars;
    }

    public void setMaxChars(long maxChars) {
        this.maxChars = maxChars;
    }

    public int getMinChars() {
        return minChars;
    }

    public void setMinChars(int minChars) {
        this.minChars = minChars;
    }

    public SurveyElement getSurveyElement() {
        return surveyElement;
    }

    public void setSurveyElement(SurveyElement surveyElement) {
        this.surveyElement = surveyElement;
    }

    public SurveyElement getNextSurveyElement() { return nextSurveyElement; }

    public void setNextSurveyElement(SurveyElement nextSurveyElement) { this.nextSurveyElement = nextSurveyElement; }

    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public int getSurveyElementId() {
        return surveyElementId;
    }

    public void setSurveyElementId(int surveyElementId) {
        this.surveyElementId = surveyElementId;
    }

    public int getNextSurveyElementId() { return nextSurveyElementId; }

    public void setNextSurveyElementId(int nextSurveyElementId) { this.nextSurveyElementId = nextSurveyElementId; }
}
