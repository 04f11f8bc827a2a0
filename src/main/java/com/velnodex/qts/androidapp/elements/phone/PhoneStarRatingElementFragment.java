/*
 * Shows a survey element as a row of stars, one per answer in the element's answer list, and saves
 * the chosen count as the response. Tablets get the large RatingBar and phones the small one, and
 * the unused bar is hidden. A touch listener and a rating listener work together so that choosing
 * the same star again clears the answer. On release the current rating is recorded in
 * mPreviousRating and the bar is zeroed, and the rating listener compares the next rating against
 * that record. Saving a response also picks the element status from mCurrentRating.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.DeviceUtil;

public class PhoneStarRatingElementFragment extends PhoneBaseElementFragment {
    private static final String DEBUG_TAG = "PSREFragment";

    private RatingBar starRatingBar;
    /**
     * Rating recorded at the last touch release; 0 before any touch.
     */
    private float mPreviousRating = 0.0f;
    /**
     * Rating seen by the latest change callback; setResponseValue uses it to pick the status.
     */
    private float mCurrentRating;

    // attached activity, used for resource lookups
    private Activity rootActivity;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.element_star_rating_fragment, container, false);
        initElementView(view);
        return view;
    }

    @Override
    public void initElementView(View view) {
        super.initElementView(view);
        initStarButtons(view);
    }

    /**
     * Assigns starRatingBar, which initStarButtons and setListeners use afterwards, so this must
     * run first.
     */
    private void setupStarView(View view, boolean isTablet) {
        RatingBar smallStarRatingBar = view.findViewById(R.id.rating_bar_small);
        RatingBar bigStartRatingBar = view.findViewById(R.id.rating_bar_big);

        if (isTablet) {
            starRatingBar = bigStartRatingBar;
            smallStarRatingBar.setVisibility(View.GONE);
        } else {
            starRatingBar = smallStarRatingBar;
            bigStartRatingBar.setVisibility(View.GONE);
        }
    }

    private void initStarButtons(View view) {
        SurveyElementAnswer[] list =  getAnswerListArray();

        boolean isTabletSize = DeviceUtil.isTablet(QuickTapSurvey.getAppContext());
        setupStarView(view, isTabletSize);

        // One star per answer and whole-star steps, so ratings are whole numbers from 0 to the
        // answer count.
        starRatingBar.setNumStars(list.length);
        starRatingBar.setStepSize(1);

        setListeners(starRatingBar);
    }

    @Override
    protected void updateUiWithResponseValue(String rating) {
        try {
            // A response such as "3" lights three stars; text that does not parse is logged and
            // the bar is left as it was.
            float number = Float.parseFloat(rating);
            starRatingBar.setRating(number);
        } catch(Exception e) {
            Log.e(DEBUG_TAG,e.getMessage(),e);
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private void setListeners(final RatingBar starRatingBar) {
        starRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                mCurrentRating = starRatingBar.getRating();

                // A rating equal to the one recorded at release means the same star was picked
                // again, which clears the answer.
                if (mCurrentRating == mPreviousRating) {
                    // same star value selected ==> star must be unselected
                    starRatingBar.setRating(0);
                    setResponseValue("");
                }

                // Any positive rating is saved as a whole-number string, so 4.0 becomes "4".
                if (starRatingBar.getRating() > 0) {
                    int number = (int) starRatingBar.getRating();
                    setResponseValue(String.valueOf(number));
                }
            }
        });
        starRatingBar.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the RatingBar still handle the event after the previous
                // rating is recorded and the bar is zeroed.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mPreviousRating = starRatingBar.getRating();
                    starRatingBar.setRating(0);
                }
                return false;
            }
        });
    }

    @Override
    public void setResponseValue(String responseValue) {
        super.setResponseValue(responseValue);
        // Status follows the last rating seen, not responseValue: 0 selects the star-rate error
        // status, and any other value the star-rate init status.
        if (mCurrentRating == 0)
            updateViewWithStatus(ElementConstants.ELEMENT_STATUS_ERROR_OF_STAR_RATE); // mandatory
        else
            updateViewWithStatus(ElementConstants.ELEMENT_INIT_OF_STAR_RATE); // success
    }

    @Override
    public String getMandatoryFailedMessage() {
        // Uses the attached activity for resources and falls back to the application context when
        // not attached or after onDestroy.
        return rootActivity != null ? rootActivity.getResources().getString(R.string.mandatory_select_answer)
                : QuickTapSurvey.getAppContext().getResources().getString(R.string.mandatory_select_answer);
    }

    @Override
    public String getValidationFailedMessage() {
        // Returns the same message as the mandatory case.
        return rootActivity != null ? rootActivity.getResources().getString(R.string.mandatory_select_answer)
                : QuickTapSurvey.getAppContext().getResources().getString(R.string.mandatory_select_answer);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept only while attached to an Activity, and cleared again in onDestroy.
        if (context instanceof Activity) rootActivity = (Activity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootActivity = null;
    }
}
