/*
 * Maps app-wide settings to an ORMLite row: a rate-reminder flag and a sync URL. Nothing here
 * limits the table to one row, since each saved instance gets its own generated id.
 */
package com.velnodex.qts.androidapp.data.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This is the class that manages the Qoin system settings.
 */
@DatabaseTable(tableName = "SystemProperties")
public class SystemProperties {

    @DatabaseField(columnName = "id", dataType = DataType.INTEGER, canBeNull = false, generatedId = true)
    private int id;

    /**
     * Defaults to false until set or loaded.
     */
    @DatabaseField(columnName = "rateReminder", dataType = DataType.BOOLEAN)
    protected boolean rateReminder;

    /**
     * Stored exactly as given, with no validation, and null until set.
     */
    @DatabaseField(columnName = "syncUrl", dataType = DataType.STRING)
    protected String syncUrl;

    public boolean getRateReminder() {
        return rateReminder;
    }

    public void setRateReminder(boolean rateReminder) {
        this.rateReminder = rateReminder;
    }

    public String getSyncUrl() {
        return syncUrl;
    }

    public void setSyncUrl(String syncUrl) {
        this.syncUrl = syncUrl;
    }
}
