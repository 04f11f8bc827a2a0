package com.velnodex.qts.androidapp.managers;

/**
 * Image download progress: count rises by one per survey file batch, up to totalSurvey.
 */
public class FetchEvent {
    public int count = 0;
    public int totalSurvey; // total survey to download image
}
