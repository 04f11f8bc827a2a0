/*
 * Shows a slider question whose seek bar runs from 0 to 100 and maps onto the element's answers by
 * index. refresh inflates the layout, finds and colours the controls, caches the answer list and
 * wires the seek bar listener. While the user drags, the value label shows the nearest answer's
 * text. On release, the rounded answer index goes to the controller. The controller later pushes
 * an index back through setValue, which turns it into a progress value. answers and maxIndex are
 * set in refresh, and every index-to-progress conversion depends on them.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.SeekbarController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import java.util.ArrayList;
import java.util.List;

public class SlidingScaleView extends BaseView<SeekbarController> {

    private SeekBar seekBar;
    private TextView leftLabel, rightLabel, valueTxt;
    /**
     * Copied from the element only on the first refresh and reused on later refreshes.
     */
    private List <SurveyElementAnswer> answers;
    /**
     * Highest answer index, answers.size() - 1; it stays 0 until refresh runs, and setValue then
     * leaves the seek bar alone.
     */
    private int maxIndex = 0;

    // seek bar progress resolution is 0 - 100
    private final float SCALE_MAX = 100.f;

    public SlidingScaleView(Context context) {
        super(context);
    }

    public void setMin(String min) {
        if (leftLabel != null) leftLabel.setText(min);
    }

    public void setMax(int max, String maxTxt) {
        if (rightLabel != null) {
            rightLabel.setText(maxTxt);
            rightLabel.setVisibility(View.VISIBLE);
        }
    }

    public void setValue(int value, String answer) {
        // this will run on update of data from the controller
        if (seekBar != null && maxIndex > 0) {
            // With 5 answers maxIndex is 4, so index 2 becomes round(2 * 25) = 50 and index 4
            // becomes 100.
            int progressValue = Math.round(value * (SCALE_MAX / maxIndex));
            seekBar.setProgress(progressValue);
        }

        // A null or empty answer keeps whatever text the label already shows.
        if (valueTxt != null && answer != null && !answer.isEmpty()) {
            valueTxt.setText(answer);
        }

        int textColor = SurveyUtility.parseColor(currentSurvey.getTextColour());            // TEXT COLOUR
        valueTxt.setTextColor(textColor);
    }

    @Override protected void refresh() {
        addSurveyView(R.layout.landscape_element_slider);

        seekBar = (SeekBar) bottomView.findViewById(R.id.landscape_scale_seekBar);
        valueTxt = (TextView) bottomView.findViewById(R.id.landscape_scale_slider_text);
        leftLabel = (TextView) bottomView.findViewById(R.id.landscape_scale_label_left);
        rightLabel = (TextView) bottomView.findViewById(R.id.landscape_scale_label_right);

        // Both end labels take the survey's text colour.
        int backgroundColor = SurveyUtility.parseColor(currentSurvey.getTextColour());

        LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable();
        // Layer 1 of the seek bar's progress drawable is cast to the ClipDrawable for the filled
        // part; SRC_IN keeps its shape and paints it in the button text colour.
        ClipDrawable progressClip = (ClipDrawable)progressDrawable.getDrawable(1);
        progressClip.setColorFilter(SurveyUtility.parseColor(currentSurvey.getBtnTextColour()), PorterDuff.Mode.SRC_IN);

        // style the fonts for all labels
        leftLabel.setTextColor(backgroundColor);
        rightLabel.setTextColor(backgroundColor);

        valueTxt.setText(R.string.element_slider_title);

        if (answers == null) {
            answers = new ArrayList<>(element.getSurveyElementAnswerList());
        }
        // One answer gives 0, so every progress maps to index 0.
        maxIndex = (answers.size() - 1);

        if (seekBar != null) {
            // Starts at the midpoint until the controller supplies a value through setValue.
            seekBar.setProgress(50);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set by code, as in setValue, is skipped here because setValue
                    // writes the label itself.
                    if (fromUser) {
                        String currentAnswer = getValueFromProgress(seekBar.getProgress());

                        if (!currentAnswer.isEmpty()) {
                            valueTxt.setText(currentAnswer);
                            // refresh ? styles back to valid
                            int textColor = SurveyUtility.parseColor(currentSurvey.getTextColour());
                            valueTxt.setTextColor(textColor);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // update to set the index of the most appropriate answer
                    int newIndex = Math.round(seekBar.getProgress() * maxIndex / SCALE_MAX);
                    // The controller is told only when the drag ends, not on every progress step.
                    if (controller != null) controller.onItemSelect(newIndex);
                }
            });
        }

        viewDidRender = true;
    }

    private String getValueFromProgress(int progress) {
        if (answers == null || answers.isEmpty()) return "";
        else {
            // Uses the same rounding as onStopTrackingTouch, so the label during a drag names the
            // answer that release will select.
            int answerIndex = Math.round(progress * maxIndex / SCALE_MAX);
            if (answerIndex >= answers.size()) return "";
            else return answers.get(answerIndex).getValue();
        }
    }

    @Override protected SeekbarController initController() {
        return new SeekbarController();
    }
}
