/*
 * Presents a survey element as a slider whose positions map onto the element's answer values
 * loaded from the database. The SeekBar always runs from 0 to 100. progress2Index and
 * index2Progress convert between that progress and a 0-based index into mValueList, with maxIndex
 * as the last index. Dragging updates the label and mCurrentAnswer; releasing snaps the thumb to
 * the chosen value and saves it as a 1-based number string, which updateUiWithResponseValue turns
 * back into an index when a saved response is shown.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

import java.util.ArrayList;
import java.util.List;

public class PhoneSliderElementFragment extends PhoneBaseElementFragment implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = PhoneSliderElementFragment.class.getName();

    private TextView mCurrentValueTextView;
    private SeekBar slider;

    /**
     * 0-based index into mValueList of the current choice.
     */
    private int mCurrentAnswer = 0;         // initially value index is zero (0)
    /**
     * Answer values in the order the database returns them; the first and last label the two ends
     * of the slider.
     */
    private List<String> mValueList;

    /**
     * Fixed progress range of the SeekBar, kept as a float so the index conversions divide without
     * integer truncation.
     */
    private final float SCALE_MAX = 100;
    private int maxIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.element_slider_fragment, container, false);
        initElementView(view);
        return view;
    }

    @Override
    public void initElementView(View view) {
        super.initElementView(view);
        initSliderValues(view);
    }

    private void initSliderValues(View view) {
        try {
            List<SurveyElementAnswer> surveyElementAnswerList = DatabaseHelper.getInstance(getActivity()).getSurveyElementAnswerList(
                    getElement().getSurvey().getSurveyId(),
                    getElement().getSurveyElementId());

            mValueList = new ArrayList<>();

            for (SurveyElementAnswer a : surveyElementAnswerList) {
                mValueList.add(a.getValue());
            }
        }
        catch(Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }

        // With n values maxIndex is n - 1; a single value gives 0, which turns off both snapping
        // and index2Progress.
        maxIndex = mValueList.size() - 1;

        mCurrentValueTextView = (TextView) view.findViewById(R.id.current_value_text);
        slider = (SeekBar) view.findViewById(R.id.slider);
        slider.setMax((int)SCALE_MAX);
        // The thumb starts mid-scale with the generic slider title instead of a value until the
        // user drags.
        slider.setProgress(50);
        progress2Index(50);
        mCurrentValueTextView.setText(getResources().getString(R.string.element_slider_title));
        slider.setOnSeekBarChangeListener(this);

        TextView firstValueText = (TextView) view.findViewById(R.id.first_value_text);
        TextView lastValueText = (TextView) view.findViewById(R.id.last_value_text);

        // Needs at least one value; get(0) on an empty list throws IndexOutOfBoundsException.
        firstValueText.setText(mValueList.get(0));
        lastValueText.setText(mValueList.get(maxIndex));
    }

    @Override
    protected void updateUiWithResponseValue(String responseValue) {
        try {
            // restore old value and set slider to the new value
            int newAnswer = Integer.parseInt(responseValue) - 1;
            mCurrentValueTextView.setTextColor(getActivity().getResources().getColor(R.color.qts_blue));
            mCurrentAnswer = newAnswer;
            index2Progress(mCurrentAnswer);
        }
        catch(NumberFormatException nf) {
            // non-numeric response values are ignored
        }
    }

    @Override
    public String getMandatoryFailedMessage() {
        return getActivity().getResources().getString(R.string.mandatory_slide_select_answer);
    }

    @Override
    public void setResponseValue(String responseValue) {
        super.setResponseValue(responseValue);
        // Runs on each release, so updateViewWithStatus receives 0 after every saved answer.
        updateViewWithStatus(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count; the setProgress calls made by snapping or by index2Progress
        // arrive with fromUser false and leave the label and answer alone.
        if (fromUser) {
            int index = progress2Index(progress);

            if (index <= maxIndex) {
                mCurrentValueTextView.setText(mValueList.get(index));
                mCurrentValueTextView.setTextColor(getActivity().getResources().getColor(R.color.qts_blue));
            }

            mCurrentAnswer = index;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (maxIndex != 0) {
            // Snaps to the exact position of the chosen value: with 5 values (maxIndex 4), index 2
            // gives 2 * 25 = 50.
            int progress = Math.round((mCurrentAnswer * (SCALE_MAX / maxIndex)));
            seekBar.setProgress(progress);
        }

        // Saved 1-based, so index 2 is stored as "3".
        setResponseValue(mCurrentAnswer + 1 + "");
    }

    private void index2Progress(int index){
        if (maxIndex != 0) {
            int progress = Math.round((index * (SCALE_MAX / maxIndex)));
            slider.setProgress(progress);
            mCurrentValueTextView.setText(mValueList.get(index));
        }
    }

    private int progress2Index(int progress){
        // Rounds to the nearest value: with maxIndex 4, progress 60 gives 240 / 100 = 2.4, index
        // 2, while progress 63 gives 2.52, index 3.
        return Math.round(progress * maxIndex / SCALE_MAX);
    }

}
