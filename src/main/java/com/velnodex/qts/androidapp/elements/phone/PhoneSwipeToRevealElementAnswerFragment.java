/*
 * Runs the full-screen swipe-to-reveal page for one survey element. When the view is built it
 * picks one answer at random, loads that answer's image scaled to the screen width behind the
 * swipe surface, and records the first touch on that surface. The chosen index survives later view
 * rebuilds through the random flag and winner fields. Pressing Done, or going back, stores the
 * chosen answer's id as the parent element's response, but only once the surface has been touched.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.SwipeToRevealAreaView;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.FileUtil;
import com.velnodex.qts.androidapp.utils.ImageUtil;

public class PhoneSwipeToRevealElementAnswerFragment extends PhoneBaseElementAnswerFragment {
    //Member Variables
    private ImageView mAnswerImage;
    /**
     * Custom view that sits over the answer image; its first touch sets mIsRevealed.
     */
    private SwipeToRevealAreaView mSwipeArea;
    /**
     * Set on the first touch of the swipe area and never cleared; it gates whether a response is
     * written when the page closes.
     */
    private boolean mIsRevealed;
    private PhoneSwipeToRevealElementFragment mSwipeToRevealFragment;
    /**
     * False until a winner has been picked, so a later view rebuild reuses mWinner instead of
     * drawing again.
     */
    private boolean mRandom;
    /**
     * Index into mAnswers of the chosen answer, in the range 0 to mAnswers.length - 1.
     */
    private int mWinner;
    private SurveyElementAnswer[] mAnswers;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup viewArea = (ViewGroup) inflater.inflate(R.layout.element_swipe_to_reveal_answer_fragment, container, false);

        initElementAnswerView(viewArea);
        return viewArea;
    }


    @Override
    protected void initElementAnswerView(View viewArea) {
        super.initElementAnswerView(viewArea);
        initSwipeAreaInView(viewArea);

    }

    @Override
    protected void initBottomToolbarInView(View viewArea) {
        // The reset button is hidden, so the only way out of the page is Done or back, and both
        // record the response.
        Button resetBtn = (Button) viewArea.findViewById(R.id.reset_button);
        Button doneBtn = (Button) viewArea.findViewById(R.id.done_button);

        resetBtn.setVisibility(View.GONE);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //response set on done
                handleBackButtonPress();
            }
        });
    }


    public void initSwipeAreaInView(View element) {
        mAnswerImage = (ImageView) element.findViewById(R.id.landscape_scratch_answer_image);
        mSwipeArea = (SwipeToRevealAreaView) element.findViewById(R.id.landscape_scratch_swipe_area);

        mAnswers = mParentElementFragment.getAnswerListArray();


        //Ensuring default value if mAnswers is not null or empty
        if (mAnswers != null && mAnswers.length > 0) {
            // The random pick depends on this being at least 1, which the enclosing check
            // guarantees.
            int answerArrayLength = mAnswers.length;
            int randomAnswer;

            // Math.random() is in [0, 1), so with 3 answers the product is in [0, 3) and floor
            // gives 0, 1 or 2, always a valid index.
            if (!getRandom()) {  //On starting the answer fragment
                //Pick a random answer
                randomAnswer = (int) Math.floor(Math.random() * answerArrayLength);

            } else {  // Keep the answer picked earlier
                randomAnswer = getWinner();
            }

            // Stores the pick and sets the flag, so later calls take the else branch and show the
            // same image.
            setWinner(randomAnswer);
            setRandom(true);


            //Picks and sets the answer image to be revealed on swipe
            SurveyElementAnswer answer = mAnswers[randomAnswer];
            String surveyImgPath  = FileUtil.getSurveyImagesDirectory(mParentElementFragment.getElement().getSurvey(), getActivity());
            // The answer's stored image path is reduced to its last path component and looked up
            // in the survey's local images directory.
            String revealedImagePath = surveyImgPath + "/" + FileUtil.getLastPathComponent(answer.getImage());

            int screenWidth = DeviceUtil.getScreenInformation(getActivity()).x;
            mAnswerImage.setImageBitmap(ImageUtil.scaleImageToFitWidth(revealedImagePath, screenWidth));

        }


        // Any touch counts as a reveal; the actual swipe is not measured here.
        mSwipeArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //on user interaction with the swipeable surface
                if (!mIsRevealed) {
                    mIsRevealed = true;
                }

                // Returning false leaves the event unconsumed, so the swipe view still gets its
                // own touch handling.
                return false;
            }
        });

    }

    public boolean getRandom() {
        return mRandom;
    }

    public int getWinner() {
        return mWinner;
    }

    @Override
    public void setParentElementFragment(PhoneBaseTapToAnswerElementFragment elementFragment) {
        super.setParentElementFragment(elementFragment);
        mSwipeToRevealFragment = (PhoneSwipeToRevealElementFragment) elementFragment;
    }

    public void setRandom(boolean random) {
        mRandom = random;
    }

    public void setWinner(int answerValue) {
        mWinner = answerValue;
    }


    @Override
    protected void handleBackButtonPress() {
        // A response is recorded only if the surface was touched and answers exist. Closing
        // without a touch leaves the parent's response unchanged.
        if (mIsRevealed && mAnswers != null && mAnswers.length > 0) {
            //after swiping
            int rsp = mAnswers[getWinner()].getSurveyElementAnswerId();  //Sets the value of the surveyElementAnswerId associated with winner answer
            // The id is stored as decimal text, which the parent later reads back with
            // Integer.parseInt.
            mParentElementFragment.setResponseValue(Integer.toString(rsp));
        }
         // Runs even when no response was set, so the page always closes.
         super.handleBackButtonPress();
    }
}
