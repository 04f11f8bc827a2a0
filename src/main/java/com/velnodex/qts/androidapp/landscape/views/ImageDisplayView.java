/*
 * Shows the image attached to an element's first answer, centred and scaled into the bottom view,
 * with that answer's value as the page background colour. refresh only marks the view as rendered.
 * The image view is built in viewRendered, once bottomView has a size Picasso can resize to.
 * Tapping the image reports selection 0 to the ButtonController. The host activity's custom logo
 * is hidden in onViewActive and shown again in onPause.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.controller.ButtonController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.FileUtil;
import com.velnodex.qts.androidapp.utils.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays the element's image full screen; tapping the image selects it
 */
public class ImageDisplayView extends BaseView<ButtonController>
{
    /**
     * @param context Context
     */
    public ImageDisplayView(Context context) {
        super(context);
    }

    /**
     * Binds bottomView to landscape_bottom_view inside the full-page layout returned by getViewID.
     */
    @Override
    protected void getBottomView() {
        bottomView = (ViewGroup)findViewById(R.id.landscape_bottom_view);
    }
    @Override
    protected void refresh() {
        viewDidRender = true;
    }

    @Override
    public void onViewActive()
    {
        super.onViewActive();
        ((SurveyLandscapeActivity)getContext()).setCustomLogoVisibility(false);

    }

    @Override
    protected void viewRendered()
    {
        super.viewRendered();
        Log.e("***********", "ImageView rendered " + bottomView.getWidth());

        // Creating Image View
        final String imageFilePath = getImageFilePath();
        DeviceUtil.getScreenInformation(QuickTapSurvey.getAppContext());

        ImageView imageView = new ImageView(getContext());
        // WRAP_CONTENT with CENTER_IN_PARENT centres the image in bottomView at its loaded size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        bmpFactoryOptions.inSampleSize = IMAGE_SAMPLE_SIZE;
        BitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);

        int imageHeight = bmpFactoryOptions.outHeight;
        int imageWidth = bmpFactoryOptions.outWidth;

        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The image view is added to bottomView before loading, and it stays empty if no image is
        // loaded below.
        bottomView.addView(imageView);

        // Copying into a new ArrayList means list itself is never null. The first answer's value,
        // when not empty, is read as the background colour string.
        List<SurveyElementAnswer> list = new ArrayList<>(element.getSurveyElementAnswerList());

        // Set Background color
        if (list != null && !list.isEmpty() && !TextUtils.isEmpty(list.get(0).getValue()))
        {
            setBackgroundColor(SurveyUtility.parseColor(list.get(0).getValue()));
            Log.e("+++++++++", "Background color set: " + list.get(0).getValue());
        }

        // Loads the image only when a path exists and bottomView has a nonzero size. onlyScaleDown
        // with centerInside shrinks large images to fit: a 4000x3000 image in a 1600x900 area
        // scales by 0.3 to 1200x900. Smaller images keep their size.
        if (imageFilePath != null && bottomView.getHeight() > 0 && bottomView.getWidth() > 0)
        {
            Picasso.with(getContext())
                .load(new File(imageFilePath))
                .resize(bottomView.getWidth(), bottomView.getHeight())
                .onlyScaleDown()
                .centerInside()
                .into(imageView);
        }
        // The tap reports index 0 because this page has a single selectable image.
        imageView.setOnClickListener(v -> {
            if (controller != null) {
                controller.onItemSelect(0);
            }
        });
    }

    /**
     * Helper to get the image for the image view
     * @return the path of the image file
     */
    @Nullable
    private String getImageFilePath()
    {
        // Only the first answer is used, and an empty list or a null first answer gives a null
        // path, which viewRendered treats as no image.
        List<SurveyElementAnswer> list = new ArrayList<>(element.getSurveyElementAnswerList());

        if (list == null || list.isEmpty())
            return null;

        SurveyElementAnswer answer = list.get(0);

        if (answer == null)
            return null;

        // The path joins the answer's survey image directory, a slash, and the last path component
        // of the answer's image value.
        return FileUtil.getSurveyImagesDirectory(answer.getSurvey(), getContext()) +
                "/" +
                FileUtil.getLastPathComponent(answer.getImage());
    }

    @Override
    public void onPause()
    {
        // Restores the custom logo that onViewActive hid, casting the context as onViewActive
        // does.
        super.onPause();
        ((SurveyLandscapeActivity)getContext()).setCustomLogoVisibility(true);
    }

    /**
     * Get the image in built size and set it to the view for visibility
     *
     * @param imageView
     */
    protected void setImageForImageView(ImageView imageView)
    {
        List<SurveyElementAnswer> list = new ArrayList<>(element.getSurveyElementAnswerList());
        if (list == null || list.isEmpty()) return;

        SurveyElementAnswer answer = list.get(0);

        Point screenInformation = DeviceUtil.getScreenInformation(getContext());
        String imagePath = FileUtil.getSurveyImagesDirectory(answer.getSurvey(), (Activity) getContext()) + "/" +
                FileUtil.getLastPathComponent(answer.getImage());

        imageView.setImageBitmap(ImageUtil.scaleImageToFitWidth(imagePath, screenInformation.y));
    }

    @Override
    public void setSurveyTitle(String title) {
        // No title on this view
    }

    @Override
    protected ButtonController initController()
    {
        return new ButtonController();
    }
    @Override
    protected int getViewID() {
        return R.layout.landscape_page_layout_full;
    }
}
