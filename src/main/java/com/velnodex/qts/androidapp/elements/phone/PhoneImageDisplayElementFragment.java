/*
 * A survey element that shows the first answer's image, scaled to the screen, and takes no answer.
 * initElementView forces it non-mandatory, sets up the description and a partially sticky question
 * area, and loads the image with Picasso. A one-shot layout listener tells the survey container
 * when the view has a measured height. goToAnswerView layers a
 * PhoneImageDisplayElementAnswerFragment over the survey container for a full-screen view, on the
 * back stack.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.FileUtil;

import java.io.File;

/**
 * Inherits the tap-to-answer behaviour; goToAnswerView opens the full-screen view instead of an
 * answer editor.
 */
public class PhoneImageDisplayElementFragment extends PhoneBaseTapToAnswerElementFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.element_image_display_fragment, container, false);
        initElementView(rootView);
        return rootView;
    }

    @Override
    public void initElementView(View rootView) {
        // Never mandatory, because there is nothing to answer.
        if(mElement != null)
            mElement.setMandatory(false);
        final View view = rootView;
        // Layout passes can report a height of 0 before measuring. The listener waits for a
        // non-zero height, notifies the container once, then removes itself so elementViewDidLoad
        // is not called again on later passes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Notify the container once the view has been measured
                    if (view != null && view.getMeasuredHeight() != 0) {
                        if (mSurveyContainerFrag != null) {
                            mSurveyContainerFrag.elementViewDidLoad();
                        }
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

        this.initElementDescriptionInElementView(rootView);
        // initialising question area as partially sticky for image question type
        this.initElementQuestionAreaPartiallySticky(rootView);
        this.initImageDisplayInElementView(rootView);

    }

    private void initImageDisplayInElementView(View rootView) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.answer_area);
        // Requires a non-null answer list with at least one entry.
        SurveyElementAnswer answer = getAnswerListArray()[0];
        String answerImage = FileUtil.getSurveyImagesDirectory(answer.getSurvey(), getActivity())
                + "/" + FileUtil.getLastPathComponent(answer.getImage());

        // resizing image to fit the screen
        Point screenSize = DeviceUtil.getScreenInformation(getActivity());
        int width = screenSize.x;
        int height = screenSize.y;

        // The image is shrunk to fit within the screen size, never enlarged, and keeps its aspect
        // ratio.
        Picasso.with(getContext()).load(new File(answerImage)).resize(width, height).onlyScaleDown().centerInside().into(imageView);
        // Clicks on the image go to this fragment's onClick.
        imageView.setOnClickListener(this);
    }

    @Override
    protected void goToAnswerView() {
        PhoneImageDisplayElementAnswerFragment phoneImageDisplayElementAnswerFragment =
                new PhoneImageDisplayElementAnswerFragment();
        // The answer fragment reads the image from this parent's answer list, so both setters must
        // run before it is shown.
        phoneImageDisplayElementAnswerFragment.setParentElementFragment(this);
        phoneImageDisplayElementAnswerFragment.setElement(this.getElement());
        // add rather than replace keeps this element beneath the full-screen view. The slide-in
        // and slide-out animations apply on entry and pop, and the back-stack entry lets back
        // press or a swipe remove it.
        getActivity().getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
                .add(R.id.survey_container, phoneImageDisplayElementAnswerFragment, "ImageDisplayAnswerFragmentTag")
                .addToBackStack("ImageDisplayAnswerFragmentTag").commit();
    }

    /**********************************
     * VALIDATION
     *********************************/

    /**
     * @return null, as image display elements take no answer and are never mandatory
     */
    @Override
    public String getMandatoryFailedMessage() {
        return null;
    }
}
