/*
 * ORMLite entity for one row of the Feedback table, holding a message and an integer source, with
 * toJSON building a text form of the row by hand.
 */
package com.velnodex.qts.androidapp.data.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Feedback")
public class Feedback {

    /**
     * The database assigns the id on insert; transient keeps it out of Java serialization.
     */
    @DatabaseField(generatedId = true, columnName = "id", canBeNull = false, dataType = DataType.INTEGER)
    private transient int id;

    @DatabaseField(columnName = "message", dataType = DataType.STRING)
    private String message = "";

    @DatabaseField(columnName = "feedbackSource", dataType = DataType.INTEGER)
    private int feedbackSource;


    public Feedback() { }

    public int getId() {

        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public String getMessage() {

        return message;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    public int getFeedbackSource() {

        return feedbackSource;
    }

    public void setFeedbackSource(int feedbackSource) {

        this.feedbackSource = feedbackSource;
    }

    public String toJSON() {
        // Every value is written in quotes. For example, id 3, message hi and source 2 give
        // {'id'='3','message'='hi','feedbackSource'='2'}.
        String s = "{";
        s += "'id'='" + String.valueOf(id) + "',";
        s += "'message'='" + message.replaceAll("'", "'") + "',";
        s += "'feedbackSource'='" + String.valueOf(feedbackSource) + "'";
        s += "}";
        return s;
    }
}
