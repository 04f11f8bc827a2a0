/*
 * Shows a stopwatch element as a tap-to-answer button that displays the recorded time and opens
 * PhoneStopWatchElementAnswerFragment when tapped. A stored response is parsed back into
 * milliseconds and handed to that screen, so timing resumes from it. A response that does not
 * parse is logged, and the screen then opens with no arguments, starting at zero.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velnodex.qts.androidapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PhoneStopWatchElementFragment extends PhoneBaseTapToAnswerElementFragment {
    private static final String TAG = PhoneStopWatchElementFragment.class.getName();
    @Override
    protected void initTapToAnswerButtonInElementView(View view) {
        super.initTapToAnswerButtonInElementView(view);

        mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_timer_black, 0, 0, 0);
    }

    @Override
    protected String getDefaultTapToAnswerButtonText() {
        return getActivity().getResources().getString(R.string.element_stop_watch_hint_text);
    }

    @Override
    protected void updateUiWithResponseValue(String responseValue) {
        // The recorded time replaces the hint on the button itself.
        mTapToAnswerButton.setText(responseValue);
    }

    // launches the answer view of the stop watch
    //if there is a response value entered, pass the value to answerFragment
    //in order to restart the watch where left off
    @Override
    protected void goToAnswerView() {
        PhoneStopWatchElementAnswerFragment phoneStopWatchElementAnswerFragment = new PhoneStopWatchElementAnswerFragment();
        phoneStopWatchElementAnswerFragment.setParentElementFragment(this);
        phoneStopWatchElementAnswerFragment.setElement(getElement());

        String responseVal = mElement.getResponseValue();
        if(responseVal != null && !responseVal.isEmpty()) {
            // Parsing in UTC makes getTime the plain duration, with no time-zone offset added.
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                // "00" is appended before matching mm:ss.SSS; for example "01:05.3" becomes
                // "01:05.300", which parses to 65300 ms.
                Date parsedResponseVal = sdf.parse(responseVal + "00");
                Bundle bundle = new Bundle();
                bundle.putString("stopwatchvalue", responseVal);
                bundle.putLong("stopwatchvaluemilli", parsedResponseVal.getTime());
                phoneStopWatchElementAnswerFragment.setArguments(bundle);
            }
            catch(Exception e) {
                Log.e(TAG, "Error parsing the response value time");
            }
        }

        // Added over survey_container with a back-stack entry, so Back returns to this fragment.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.survey_container, phoneStopWatchElementAnswerFragment, "StopWatchAnswerFragmentTag")
                .addToBackStack("StopWatchAnswerFragmentTag")
                .commit();
    }

    @Override
    public String getMandatoryFailedMessage() {
        return getActivity().getResources().getString(R.string.mandatory_stop_watch);
    }
}
