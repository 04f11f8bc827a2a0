package com.velnodex.qts.androidapp.common.helper;

/**
 * Receives presses of the image answer buttons of multi-choice/multi-select image questions.
 */
public interface CustomButtonEventHandler {

    /**
     * Called when the button of the answer with the given id is pressed.
     */
    void handleButtonPress(int answerId);
}
