/*
 * ORMLite entity for one element of a survey, with its answers as a lazily loaded child collection
 * and a link back to its Survey. Two fields are not stored: responseValue keeps the answer chosen
 * on screen, and csl caches the skip-logic Expression that getCSL parses from the expression text.
 */
package com.velnodex.qts.androidapp.data.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnodex.qts.androidapp.utils.skiplogic.Expression;

import javax.annotation.Nullable;

/**
 * Class to store database information about a survey element
 */
@DatabaseTable(tableName = "SurveyElement")
public class SurveyElement {
    ;

    /**
     * Generated row id, separate from surveyElementId, which has no unique constraint here.
     */
    @DatabaseField(canBeNull = false, columnName = "id", dataType = DataType.INTEGER, generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, columnName = "surveyElementId", dataType = DataType.INTEGER)
    private int surveyElementId;

    @DatabaseField(canBeNull = false, columnName = "direction", dataType = DataType.INTEGER)
    private int direction = 0;

    @DatabaseField(columnName = "description", dataType = DataType.STRING)
    private String description;

    @DatabaseField(columnName = "expression", dataType = DataType.STRING)
    private String expression;

    /**
     * Public and not stored; only getCSL fills it.
     */
    public Expression csl = null;

    @DatabaseField(columnName = "mandatory", dataType = DataType.BOOLEAN)
    private boolean mandatory;

    @DatabaseField(columnName = "subType", dataType = DataType.INTEGER)
    private int subType; // 0-multi answer  1-single answer 2-scale 3-date/time display format

    @DatabaseField(columnName = "showText", dataType = DataType.BOOLEAN)
    private boolean showText; // only for single answer: 1- show text box 0- display: number align text

    @DatabaseField(columnName = "type", dataType = DataType.INTEGER)
    private int type; // 1-question 2-text 3-start player

    /**
     * foreignAutoRefresh makes ORMLite load the whole Survey row whenever an element is read, so
     * getSurvey returns a filled object rather than one holding only the id.
     */
    @DatabaseField(columnName = "surveyId", foreign = true, foreignAutoRefresh = true)
    private Survey survey;

    @DatabaseField(columnName = "position", dataType = DataType.INTEGER)
    private int position;

    @DatabaseField(columnName = "random", dataType = DataType.BOOLEAN)
    private boolean random;

    /**
     * Has no DatabaseField annotation, so the value is lost when the element is reloaded.
     */
    private String responseValue;  // comma separated string of ID(s) of selected answer(s)

    @ForeignCollectionField(columnName = "surveyElementAnswerList", eager = false, foreignFieldName = "surveyElement")
    private ForeignCollection<SurveyElementAnswer> surveyElementAnswerList;


    public SurveyElement() {

    }

    public SurveyElement(Survey survey) {

        this.survey = survey;
    }

    public int getSurveyElementId() {

        return surveyElementId;
    }

    public void setSurveyElementId(int surveyElementId) {

        this.surveyElementId = surveyElementId;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public String getExpression() {

        return expression;
    }

    public void setExpression(String expression) {

        this.expression = expression;
    }

    public boolean getMandatory() {
        return this.mandatory;
    }

    public void setMandatory(boolean mandatory) {

        this.mandatory = mandatory;
    }

    public int getSubType() {

        return subType;
    }

    public void setSubType(int subType) {

        this.subType = subType;
    }

    public boolean getShowText() {

        return showText;
    }

    public void setShowText(boolean showText) {

        this.showText = showText;
    }

    public int getType() {

        return type;
    }

    public void setType(int type) {

        this.type = type;
    }

    public Survey getSurvey() {

        return survey;
    }

    public void setSurvey(Survey survey) {

        this.survey = survey;
    }

    public int getPosition() {

        return position;
    }

    public void setPosition(int position) {

        this.position = position;
    }

    public int getElementPosition() {
        // A position of 0 counts as unset and falls back to surveyElementId: position 0 with id 17
        // gives 17, while position 3 gives 3 whatever the id.
        return this.position == 0 ? this.surveyElementId : this.position;
    }

    public ForeignCollection<SurveyElementAnswer> getSurveyElementAnswerList() {

        return surveyElementAnswerList;
    }

    public void setSurveyElementAnswerList(
            ForeignCollection<SurveyElementAnswer> surveyElementAnswerList) {

        this.surveyElementAnswerList = surveyElementAnswerList;
    }

    public boolean isRandom() {

        return random;
    }

    public boolean getRandom() {

        return random;
    }

    public void setRandom(boolean random) {

        this.random = random;
    }

    public String getResponseValue() {
        // Never returns null, so callers can split or compare the result directly; an unset value
        // comes back as an empty string.
        return responseValue != null ? responseValue : "";
    }

    public void setResponseValue(String responseValue) {
        this.responseValue = responseValue;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public boolean hasCSL() {

        // TextUtils.isEmpty is true for both null and a zero-length string, so either one means
        // the element has no skip logic.
        return !TextUtils.isEmpty(this.expression);
    }

    @Nullable
    public Expression getCSL() {

        if (!hasCSL()) {

            return null;
        }

        // The Expression is parsed on the first call and reused afterwards; setExpression does not
        // touch csl.
        if (csl == null) {

            csl = new Expression(this.expression);
        }

        return csl;
    }
}
