/*
 * Shows a swipe-to-reveal element on the survey page and opens the answer page on tap. With no
 * stored response, only the tap-to-answer button is visible. With a response, which is the id of
 * the revealed answer, the button is hidden and that answer's image is shown below the question
 * title. The error message is then anchored below whichever of the two is visible, so it must be
 * placed after that visibility has been set.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.FileUtil;
import com.velnodex.qts.androidapp.utils.ImageUtil;

public class PhoneSwipeToRevealElementFragment extends PhoneBaseTapToAnswerElementFragment {

    //Member Variables
    private ImageView mRevealedImage;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewArea = (ViewGroup) inflater.inflate(R.layout.element_swipe_to_reveal_fragment, container, false);

        initElementView(viewArea);

        return viewArea;
    }

    /**
     * The order matters: the image view must be looked up before the response check uses it, and
     * repositionErrorMessage reads the visibility set here.
     */
    @Override
    public void initElementView(View elementView) {
        super.initElementView(elementView);

        initRevealedImageInElementView(elementView);
        String responseValue = mElement.getResponseValue();

        // Any non-empty response is taken to be a numeric answer id, written by the answer page
        // when it closes.
        if (!TextUtils.isEmpty(responseValue)) {
            positionRevealedImage();
        } else {
            mTapToAnswerButton.setVisibility(View.VISIBLE);
            mRevealedImage.setVisibility(View.GONE);
        }

        repositionErrorMessage();

    }




    @Override
    protected void initTapToAnswerButtonInElementView(View viewArea) {
        super.initTapToAnswerButtonInElementView(viewArea);
        // Only the left drawable is replaced; the button's other setup comes from the base class.
        mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_scratch, 0, 0, 0);
    }


    @Override
    protected void initTapToAnswerButtonText() {
        mTapToAnswerButton.setText(getActivity().getResources().getString(R.string.element_swipe_to_reveal_hint_text));
    }


    public void initRevealedImageInElementView(View elementView){
        mRevealedImage = (ImageView) elementView.findViewById(R.id.revealed_image);
    }


    @Override
    protected void goToAnswerView() {
            PhoneSwipeToRevealElementAnswerFragment mSwipeToRevealAnswer = new PhoneSwipeToRevealElementAnswerFragment();
            // The parent is set first because the answer page reads its answer list and survey
            // through it when building its view.
            mSwipeToRevealAnswer.setParentElementFragment(this);
            mSwipeToRevealAnswer.setElement(getElement());

            FragmentManager fragMgr = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragMgr.beginTransaction();

            // The enter animation slides in from the right; the pop-exit animation slides back out
            // to the right when back is pressed.
            ft.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
            ft.add(R.id.survey_container, mSwipeToRevealAnswer, "SwipeToRevealAnswerFragmentTag");
            // Adding the fragment to the back stack lets back or Done pop it and return to this
            // element.
            ft.addToBackStack("SwipeToRevealAnswerFragmentTag");
            ft.commit();
    }


    //Shows the revealed answer image and places it below the question title
    protected void positionRevealedImage() {
        mTapToAnswerButton.setVisibility(View.GONE);
        mRevealedImage.setVisibility(View.VISIBLE);


        // Throws NumberFormatException if the response is not an integer; callers only reach this
        // with a non-empty response.
        int scratchAnswerId = Integer.parseInt(mElement.getResponseValue());

        //Sets imageView from the image path pointing to the image corresponding to the surveyElementAnswerId in responseValue
        SurveyElementAnswer[] answerList = getAnswerListArray();
        // A linear search for the answer with the stored id. If none matches, the image view stays
        // visible but gets no bitmap.
        for (SurveyElementAnswer answer : answerList) {
            if (answer.getSurveyElementAnswerId() == scratchAnswerId) {
                String surveyImgPath  = FileUtil.getSurveyImagesDirectory(getElement().getSurvey(), getActivity());
                String revealedImagePath = surveyImgPath + "/" + FileUtil.getLastPathComponent(answer.getImage());
                int screenWidth = DeviceUtil.getScreenInformation(getActivity()).x;
                mRevealedImage.setImageBitmap(ImageUtil.scaleImageToFitWidth(revealedImagePath, screenWidth));
                break;
            }

        }

        // The layout params are only replaced when the parent is a RelativeLayout, because the
        // BELOW and ALIGN_LEFT rules only work there.
        if (mRevealedImage.getParent() instanceof RelativeLayout) {

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            //left and top margin
                params.setMargins(
                        (int) getActivity().getResources().getDimension(R.dimen.element_id_width),
                        (int) getActivity().getResources().getDimension(R.dimen.material_text_padding),0,0);

            // The image is placed under the question title and lined up with the description's
            // left edge.
            params.addRule(RelativeLayout.BELOW, R.id.element_question_title_area);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.element_description);



            mRevealedImage.setLayoutParams(params);
        }

    }

    /**
     * Anchors the error message below the revealed image when it is visible, or below the
     * tap-to-answer button otherwise.
     */
    private void repositionErrorMessage() {
        int alignBelowWhich = R.id.tap_to_answer_button;
        if (mRevealedImage != null && mRevealedImage.getVisibility() == View.VISIBLE) {
            alignBelowWhich = mRevealedImage.getId();
        }

        // The parent type of the image view is used to decide if RelativeLayout params apply. The
        // error view is assumed to share that layout.
        if (mRevealedImage.getParent() instanceof RelativeLayout) {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, alignBelowWhich);

            //top margin
            params.setMargins(0,
                    (int) getActivity().getResources().getDimension(R.dimen.material_text_padding),0,0);

            if (mErrorMessageView != null) {
                mErrorMessageView.setLayoutParams(params);
            }
        }
    }
}
