/*
 * Lets a survey element be given a colour resource id for its info text.
 */
package com.velnodex.qts.androidapp.interfaces;

public interface ISurveyElement {
    void setColorInfoText(int infoTextColorId);
}
