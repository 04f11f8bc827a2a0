/*
 * Runs a millisecond stopwatch on a full-screen answer screen and sends its reading back to the
 * PhoneStopWatchElementFragment that opened it. When opened with arguments, the chronometer
 * resumes from the earlier elapsed time and text, and the reset and done buttons start visible.
 * mIsStarted tracks whether the chronometer is running. Start/stop toggles it along with the
 * play/pause icon; reset stops and zeroes it and clears the parent's response; done or Back stop
 * it and send the reading if any time has elapsed.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.MillisecondChronometer;

public class PhoneStopWatchElementAnswerFragment extends PhoneBaseElementAnswerFragment implements View.OnClickListener {

    private ImageButton mResetButton;

    private ImageButton mDoneButton;

    /**
     * True only between a start and the next stop of the chronometer; every path that stops the
     * chronometer clears it.
     */
    private boolean mIsStarted;
    private MillisecondChronometer mChronometer;

    private FloatingActionButton mStartStopButton;

    /**
     * The parent cast to its concrete type so responses can be written straight to it.
     */
    private PhoneStopWatchElementFragment mStopWatchElementFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsStarted = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.element_stopwatch_answer_fragment, container, false);
        initElementAnswerView(view);
        return view;
    }

    @Override
    protected void initElementAnswerView(View view) {
        super.initElementAnswerView(view);
        initChronometerInView(view);
    }

    /**
     * Both argument keys match those set by PhoneStopWatchElementFragment.goToAnswerView. The
     * elapsed milliseconds set where counting resumes, and the text shows that value before any
     * start.
     */
    private void initChronometerInView(View view) {
        mChronometer = (MillisecondChronometer) view.findViewById(R.id.chronometer);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mChronometer.setTimeElapsed(bundle.getLong("stopwatchvaluemilli"));
            mChronometer.setText(bundle.getString("stopwatchvalue"));
        }
    }

    @Override
    protected void initBottomToolbarInView(View view) {

        mStartStopButton = (FloatingActionButton) view.findViewById(R.id.start_stop_button);
        mResetButton = (ImageButton) view.findViewById(R.id.reset_button);
        mDoneButton = (ImageButton) view.findViewById(R.id.done_button);

        mStartStopButton.setOnClickListener(this);
        mResetButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);

        //arguments are only set when a time was recorded before
        Bundle bundle = getArguments();
        if (bundle != null) {
            mResetButton.setVisibility(View.VISIBLE);
            mDoneButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setParentElementFragment(PhoneBaseTapToAnswerElementFragment parentElementFragment) {
        super.setParentElementFragment(parentElementFragment);
        // The parent must be a PhoneStopWatchElementFragment; any other type makes this cast throw
        // ClassCastException.
        mStopWatchElementFragment = (PhoneStopWatchElementFragment) parentElementFragment;
    }

    @Override
    protected void handleBackButtonPress() {
        //stop the watch
        if (mIsStarted) {
            mChronometer.stop();
            mIsStarted = false;
        }

        // A zero elapsed time sends nothing, leaving the parent's response unchanged; the watch is
        // stopped before the reading is taken.
        if (mChronometer.getTimeElapsed() != 0) {
            sendResponseValueToElement();
        }
        super.handleBackButtonPress();
    }

    protected void startOrStopChronometer() {
        if (mIsStarted) {
            mChronometer.stop();
            mStartStopButton.setImageResource(android.R.drawable.ic_media_play);
            mIsStarted = false;
            // Done is offered only while stopped, and Reset stays visible once the watch has run.
            mDoneButton.setVisibility(View.VISIBLE);
        } else {
            mChronometer.start();
            mStartStopButton.setImageResource(android.R.drawable.ic_media_pause);
            mIsStarted = true;
            mResetButton.setVisibility(View.VISIBLE);
            mDoneButton.setVisibility(View.GONE);
        }
    }

    protected void resetChronometer() {
        if (mIsStarted) {
            mChronometer.stop();
            mIsStarted = false;
        }

        // A running watch is stopped first so mIsStarted stays in step with the chronometer.
        mChronometer.reset();

        //send the reset (empty value) to the element fragment and remove button
        mStopWatchElementFragment.setResponseValue("");

        // set the correct buttons
        mStartStopButton.setImageResource(android.R.drawable.ic_media_play);
        mResetButton.setVisibility(View.GONE);
        mDoneButton.setVisibility(View.GONE);
    }

    public String getMandatoryFailedMessage() {
        return null;
    }

    public void sendResponseValueToElement() {
        //remove extra leading characters on the string: 00:
        String result = ((mChronometer.getText().length() > 7) ?
                mChronometer.getText().subSequence(3, mChronometer.getText().length()) :
                mChronometer.getText()).toString();

        // Text longer than 7 characters loses its first three, so a 10-character reading is sent
        // as 7; text of 7 characters or fewer is sent unchanged.
        mStopWatchElementFragment.setResponseValue(result);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_stop_button) {
            startOrStopChronometer();
        } else if (v.getId() == R.id.reset_button) {
            resetChronometer();
        } else if(v.getId() == R.id.done_button) {
            // Done reuses the Back path, so it stops the watch, sends the reading and leaves the
            // screen the same way.
            handleBackButtonPress();
        }
    }
}
