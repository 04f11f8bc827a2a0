/*
 * Shows an answer image hidden under a swipe-to-reveal area. The controller supplies the answer
 * through loadAnswerImage, which builds the image path and tries to load it. Loading is skipped
 * until bottomView has a width, and viewRendered retries it then. Touching the area or calling
 * revealAnswer sets the flag that hasReveal returns. Every touch also reports answer 1 to the
 * controller.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.SwipeToRevealAreaView;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.Swipe2RevealController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.utils.FileUtil;

import java.io.File;

public class Swipe2RevealView extends BaseView<Swipe2RevealController> {

    private SwipeToRevealAreaView revealArea;
    private ImageView answerImg;
    private String imageLocation = "";
    private boolean userReveal = false ;

    public Swipe2RevealView(Context context) {
        super(context);
    }

    public void loadAnswerImage(SurveyElementAnswer answer) {
        // The path is the survey's images directory plus the last path component of the answer's
        // image name.
        this.imageLocation =
                FileUtil.getSurveyImagesDirectory(element.getSurvey(), (Activity) getContext())
                + "/" + FileUtil.getLastPathComponent(answer.getImage());

        loadImage();
    }

    // hide reveal view when user clicks button
    public void revealAnswer() {
        userReveal = true;
        if (revealArea != null) revealArea.setVisibility(View.GONE);
    }

    public boolean hasReveal(){
    	return this.userReveal;
    }

    // load the answer image scaled to the view, once the view has a size
    private void loadImage() {
        // Resizing needs the target size, so loading waits until the view has a width and
        // viewRendered calls this again.
        if (imageLocation == null || imageLocation.isEmpty() || bottomView == null || bottomView.getWidth() == 0)
            return;

        // The image is scaled to fit inside bottomView and keeps its aspect ratio.
        Picasso.with(getContext())
                .load(new File(imageLocation))
                .resize(bottomView.getWidth(), bottomView.getHeight())
                .centerInside()
                .into(answerImg);
    }

    // this is where the image should be loaded (if views lifecycle calls are present)
    @Override protected void viewRendered() {
        super.viewRendered();
        loadImage();
    }

    @Override
    protected void refresh() {
        // if view needs to be loaded from XML
        addSurveyView(R.layout.landscape_element_scratch_view);

        answerImg = (ImageView) this.findViewById(R.id.landscape_scratch_answer_image);
        revealArea = (SwipeToRevealAreaView) this.findViewById(R.id.landscape_scratch_swipe_area);
        revealArea.setHelpImage(R.drawable.v8_scratch_card_icn);
        // Runs for every touch event, including moves, so the controller may receive index 1 many
        // times. Returning false leaves the touch to the reveal area's own handling.
        revealArea.setOnTouchListener((v, event) -> {
            userReveal = true;
            if (controller != null) controller.onItemSelect(1);
            return false;
        });

        viewDidRender = true;
    }

    @Override protected Swipe2RevealController initController() {
        return new Swipe2RevealController();
    }

}
