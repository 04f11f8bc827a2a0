/*
 * A full-screen view of an image display element's picture, opened from the element fragment. The
 * image named by the parent's first answer is loaded from the survey's local image directory into
 * a Fresco SimpleDraweeView. Swiping always dismisses, and every dismissal ends in the same
 * back-button handling as a back press. No bottom toolbar is shown.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.helper.SwipeToDismissTouchListener;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.FileUtil;

import java.io.File;

/**
 * Needs setParentElementFragment before its view is created, since the image comes from the
 * parent's answer list.
 */
public class PhoneImageDisplayElementAnswerFragment extends PhoneBaseElementAnswerFragment {

    /**
     * Assigned in initImageDisplayInElementView before setImageForImageView, which writes to this
     * field.
     */
    protected SimpleDraweeView mImageView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.element_image_display_answer_fragment, container, false);
        initElementAnswerView(rootView);
        return rootView;
    }

    @Override
    protected void initElementAnswerView(View view) {
        // The back button and the swipe both close the view through the same back handling.
        setBackButtonHandlerForView(view);
        this.initImageDisplayInElementView(view);
    }

    @Override
    protected void initBottomToolbarInView(View rootView) {
        // no toolbar for image display element
    }

    private void initImageDisplayInElementView(View rootView) {
        mImageView = (SimpleDraweeView) rootView.findViewById(R.id.image_display_image);
        this.setImageForImageView(mImageView);

        // Swipe to dismiss gesture
        rootView.setOnTouchListener(new SwipeToDismissTouchListener(
                rootView,
                1,
                null,
                new SwipeToDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        // Every swipe is allowed to dismiss.
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        if(view != null){
                            // The swiped view is detached from its parent before the back handling
                            // runs.
                            ViewGroup parent = (ViewGroup) view.getParent();
                            parent.removeView(view);
                        }
                        else{
                            LayoutInflater inflater = (LayoutInflater) QuickTapSurvey.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (inflater != null){
                                View rootImageDisplayView = inflater.inflate(R.layout.element_image_display_answer_fragment, null, false);
                                RelativeLayout rootImageDisplayViewLayout = (RelativeLayout) rootImageDisplayView.findViewById(R.id.root_view);
                                if(rootImageDisplayViewLayout != null){
                                    rootImageDisplayViewLayout.removeView(rootImageDisplayView);
                                }
                            }
                        }
                        //Back button press effect
                        handleBackButtonPress();
                    }
                }));
    }

    protected void setImageForImageView(ImageView imageView) {
        // Requires a non-null answer list with at least one entry.
        SurveyElementAnswer[] answers = mParentElementFragment.getAnswerListArray();
        SurveyElementAnswer answer = answers[0];

        // With no image name, the view is left empty.
        if (TextUtils.isEmpty(answer.getImage())) {
            return;
        }
        String answerImage = FileUtil.getSurveyImagesDirectory(answer.getSurvey(), getActivity())
                + "/" + FileUtil.getLastPathComponent(answer.getImage());
        mImageView.setImageURI(Uri.fromFile(new File(answerImage)));
    }
}
