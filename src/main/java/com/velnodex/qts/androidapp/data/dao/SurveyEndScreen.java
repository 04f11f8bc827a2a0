/*
 * Maps the content of a survey's closing screen to an ORMLite row: title, description, image URL,
 * button text, background colour, a timeout and two integer type codes. Each string field starts
 * as an empty string and each int as 0, so a new object holds no nulls until a setter or a loaded
 * row supplies one. The survey link is a foreign reference without auto-refresh, so after a query
 * only its id is filled in.
 */
package com.velnodex.qts.androidapp.data.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class is used to hold the content related to the end of the Qoin.
 */
@DatabaseTable(tableName = "SurveyEndScreen")
public class SurveyEndScreen {

    /**
     * screenType has its own column, separate from type; the class gives neither code a meaning.
     */
    public int getScreenType() {
        return screenType;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }


    @DatabaseField(columnName = "id", dataType = DataType.INTEGER, canBeNull = false, generatedId = true)
    private int id;

    @DatabaseField(columnName = "type", dataType = DataType.INTEGER, canBeNull = true)
    private int type = 0;

    @DatabaseField(columnName = "title", dataType = DataType.STRING)
    private String title = "";

    @DatabaseField(columnName = "description", dataType = DataType.STRING)
    private String description = "";

    /**
     * Defaults to 0; the class defines no unit for this value.
     */
    @DatabaseField(columnName = "timeout", dataType = DataType.INTEGER, canBeNull = true)
    private int timeout = 0;

    @DatabaseField(columnName = "imageURL", dataType = DataType.STRING)
    private String imageURL = "";

    @DatabaseField(columnName = "screenType", dataType = DataType.INTEGER)
    private int screenType = 0;

    @DatabaseField(columnName = "buttonText", dataType = DataType.STRING)
    private String buttonText = "";

    /**
     * Kept as a plain string with no format check.
     */
    @DatabaseField(columnName = "backgroundColour", dataType = DataType.STRING, canBeNull = true)
    private String backgroundColour = "";

    /**
     * Not auto-refreshed, so a loaded end screen's Survey carries only its id until it is
     * refreshed.
     */
    @DatabaseField(columnName = "surveyId", foreign = true)
    private Survey survey;

    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getBackgroundColour() {
        return backgroundColour;
    }

    public void setBackgroundColour(String backgroundColour) {
        this.backgroundColour = backgroundColour;
    }
}
