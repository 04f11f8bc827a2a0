package com.velnodex.qts.androidapp.data.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class is used to store a survey's metadatum (response filter): its server id, its label
 * and the value the user last entered, which is copied into every new response.
 */
@DatabaseTable(tableName = "SurveyMetaData")
public class SurveyMetaData {

    /**
     * Local generated key. SurveyMetaDataResponse's foreign column stores this id.
     */
    @DatabaseField(columnName = "id", dataType = DataType.INTEGER, canBeNull = false, generatedId = true)
    private int id;

    /**
     * The metadatum id from the survey XML, sent back as the id of each uploaded metadatum.
     */
    @DatabaseField(columnName = "surveyMetaDataId", dataType = DataType.INTEGER, canBeNull = false)
    private int metaDataId;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name = "";

    @DatabaseField(columnName = "value", dataType = DataType.STRING)
    private String value = "";

    /**
     * Survey's surveyMetaDataList collection looks up this field by the name survey.
     */
    @DatabaseField(columnName = "surveyId", foreign = true)
    private Survey survey;

    public SurveyMetaData() {

    }

    public int getMetaDataId() {
        return metaDataId;
    }

    public void setMetaDataId(int metaDataId) {
        this.metaDataId = metaDataId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }
}
