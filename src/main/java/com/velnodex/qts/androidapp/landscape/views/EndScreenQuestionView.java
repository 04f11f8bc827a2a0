/*
 * Renders a survey's start or end screen, chosen by the screenType given to renderElement, as
 * either a full image or HTML header and body text. renderElement fetches the screen from the
 * survey, creates and registers an EndScreenController, and then calls refresh to build the
 * layout. Start screens get either a bordered button or a tap anywhere on the view, and both call
 * onButtonInput. End screens show a timer bar that updateTimerView sizes as a fraction of a
 * measured width. onViewActive and onDestroy switch the host activity's logo and navigation, and
 * isViewed makes onDestroy restore them only for a screen that became active.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyEndScreen;
import com.velnodex.qts.androidapp.enums.EndScreenType;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.controller.EndScreenController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.custom.FitText;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.FileUtil;

import java.io.File;

/**
 * Landscape Survey screen view
 */
public class EndScreenQuestionView extends BaseView<EndScreenController>
{
    private SurveyEndScreen surveyEndScreen;
    /**
     * Set in refresh and read by onViewActive, so onViewActive relies on refresh having run first.
     */
    private boolean isImageType;
    private FrameLayout timerView;
    /**
     * Full width in pixels of the timer bar. It is 0 until the layout listener in refresh or
     * updateTimerView measures it.
     */
    private int width;
    /**
     * Selects which special screen renderElement fetches. It defaults to END_SCREEN and is changed
     * only by the three-argument renderElement.
     */
    private int screenType = END_SCREEN;
    /**
     * Set by onViewActive and cleared by renderElement. onDestroy restores the logo and navigation
     * only when it is true.
     */
    private boolean isViewed = false;

    public static final int END_SCREEN = 0;
    public static final int START_SCREEN = 1;

    private static final String END_SCREEN_DEBUG = "EndScreenQuestionView";
    private static final int BORDER_THICKNESS = 2;

    /**
     * Records that a press began on the start button, so ACTION_UP fires onButtonInput only after
     * an ACTION_DOWN on the button.
     */
    private boolean buttonSelected = false;
    /**
     * Both button colours are parsed from the survey in refresh before the first state is drawn.
     * The selected state swaps them.
     */
    private int buttonTextColor;
    private int buttonBkgColor;

    public EndScreenQuestionView(Context context)
    {
        super(context);
    }

    /**
     * Set the button normal state
     */
    private void setButtonNormalState(TextView button) {
        buttonSelected = false;
        button.setBackgroundColor(buttonBkgColor);
        button.setTextColor(buttonTextColor);
        // The GradientDrawable replaces the plain colour set just above, adding a border
        // BORDER_THICKNESS pixels wide in the text colour.
        GradientDrawable gdDefault = new GradientDrawable();
        gdDefault.setColor(buttonBkgColor);
        gdDefault.setStroke(BORDER_THICKNESS, buttonTextColor);

        // setBackground exists only from API 16 (JELLY_BEAN), so older devices take the
        // setBackgroundDrawable branch.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(gdDefault);
        } else {
            button.setBackground(gdDefault);
        }
    }

    /**
     * Set the button selected state
     */
    private void setButtonSelectState(TextView button) {
        buttonSelected = true;
        // The selected look inverts the normal one: the text colour fills the background, and the
        // background colour draws the text and the border.
        button.setBackgroundColor(buttonTextColor);
        button.setTextColor(buttonBkgColor);
        GradientDrawable gdSelected = new GradientDrawable();
        gdSelected.setColor(buttonTextColor);
        gdSelected.setStroke(BORDER_THICKNESS, buttonBkgColor);

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(gdSelected);
        } else {
            button.setBackground(gdSelected);
        }
    }

    @Override
    protected int getViewID() {
        return R.layout.landscape_element_end_screen;
    }

    @Override
    protected void refresh() {
        isImageType = surveyEndScreen.getType() == EndScreenType.IMAGE.getValue();

        FitText header = (FitText)findViewById(R.id.landscape_endscreen_item_header_text);
        FitText body = (FitText) findViewById(R.id.landscape_endscreen_body_txt);
        TextView button = (TextView) findViewById(R.id.landscape_endscreen_button);

        // set text color for textview
        int textColor = SurveyUtility.parseColor(currentSurvey.getTextColour());
        header.setTextColor(textColor);
        body.setTextColor(textColor);

        timerView = (FrameLayout)findViewById(R.id.landscape_endscreen_timer);
        // The button starts invisible and is shown only for a start screen whose button text is
        // not blank.
        button.setVisibility(View.INVISIBLE);

        // Start, not displaying the timer
        if (surveyEndScreen.getScreenType() == START_SCREEN) {
            timerView.setVisibility(View.GONE);
            // The text is trimmed before the check, so text made only of spaces counts as no
            // button.
            if (!TextUtils.isEmpty(surveyEndScreen.getButtonText().trim())) {
                button.setVisibility(View.VISIBLE);
                button.setText(surveyEndScreen.getButtonText());

                buttonBkgColor = SurveyUtility.parseColor(currentSurvey.getBtnBgColour());
                buttonTextColor = SurveyUtility.parseColor(currentSurvey.getBtnTextColour());

                setButtonNormalState(button);

                // The listener returns true for every event, so it alone handles the button.
                // onButtonInput runs on ACTION_UP only if ACTION_DOWN set buttonSelected, while
                // cancel or outside events reset the look without firing.
                button.setOnTouchListener((view, event) -> {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            setButtonSelectState(button);
                            break;
                        case MotionEvent.ACTION_UP:
                            if (controller != null && buttonSelected)
                            {
                                controller.onButtonInput();
                            }
                            setButtonNormalState(button);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            setButtonNormalState(button);
                            break;
                    }
                    return true;
                });
            } else {
                // With no button text, the whole view becomes the tap target for onButtonInput.
                setOnClickListener(v -> {
                    if (controller != null) {
                        controller.onButtonInput();
                    }
                });
            }
        } else {
            timerView.setVisibility(View.VISIBLE);
        }

        if (isImageType) {
            // An image start screen hides the activity's custom logo so the image has the screen.
            // onViewActive hides it again when the view becomes active.
            if (surveyEndScreen.getScreenType() == START_SCREEN && getContext() != null && getContext() instanceof SurveyLandscapeActivity) {
                ((SurveyLandscapeActivity)getContext()).setCustomLogoVisibility(false);
            }

            ImageView imageView = (ImageView) findViewById(R.id.landscape_endscreen_image);
            imageView.setVisibility(View.VISIBLE);
            header.setVisibility(View.GONE);
            body.setVisibility(View.GONE);

            // The path joins the survey's image directory and the last path component of the image
            // URL, so the file is looked up under its URL file name.
            String imageFileName = FileUtil.getSurveyImagesDirectory(currentSurvey, QuickTapSurvey.getAppContext())
                    + "/"
                    + FileUtil.getLastPathComponent(surveyEndScreen.getImageURL());

            Point screen = DeviceUtil.getScreenInformation(QuickTapSurvey.getAppContext());

            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the size into outWidth and outHeight, without loading
            // pixels. If the file cannot be decoded, both are -1, which takes the fill branch
            // below.
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFileName, bmpFactoryOptions);

            int imageHeight = bmpFactoryOptions.outHeight;
            int imageWidth = bmpFactoryOptions.outWidth;

            imageView.setAdjustViewBounds(true);

            // A screen-sized image is needed in both dimensions to take the fit branch. For
            // example, an 800x600 image on a 1280x800 screen is smaller, so the view width becomes
            // 1280 and adjustViewBounds keeps the aspect ratio.
            if (imageWidth <  screen.x || imageHeight < screen.y)
            {
                // image is lower than the screen, fill up the screen
                imageView.getLayoutParams().width = screen.x;
            } else {
                // image is larger than the screen, fit in
                bmpFactoryOptions.inSampleSize = IMAGE_SAMPLE_SIZE;
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            // Picasso loads the file asynchronously into the image view. The scaling chosen above
            // applies only to the view's layout.
            Picasso.with(QuickTapSurvey.getAppContext())
                    .load(new File(imageFileName))
                    .into(imageView);

            // An empty background colour leaves the view's existing background unchanged.
            if (!TextUtils.isEmpty(surveyEndScreen.getBackgroundColour())) {
                setBackgroundColor(SurveyUtility.parseColor(surveyEndScreen.getBackgroundColour()));
            }

            // Image start screens make the whole view tappable as well, in addition to or instead
            // of the button wiring above.
            if (surveyEndScreen.getScreenType() == START_SCREEN) {
                setOnClickListener(v -> {
                    if (controller != null) {
                        controller.onButtonInput();
                    }
                });
            }
        }
        // Text type
        else {
            // Text screens render the title and description as HTML in the two FitText views.
            header.setHTMLText(surveyEndScreen.getTitle());
            body.setHTMLText (surveyEndScreen.getDescription());
        }

        // End screens measure the timer container once after layout. The listener then removes
        // itself so later layouts don't overwrite width.
        if (surveyEndScreen.getScreenType() != START_SCREEN) {
            final RelativeLayout timerContainer = (RelativeLayout)findViewById(R.id.landscape_endscreen_timer_view);
            timerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    width = timerContainer.getWidth();
                    timerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        viewDidRender = true;
    }

    /**
     * Order matters here: the screen must be fetched before the controller receives it and before
     * refresh reads it. A null element gives elementID 0.
     */
    @Override
    public void renderElement(Survey parent, SurveyElement element) {
        currentSurvey = parent;

        elementID = element != null ? element.getSurveyElementId() : 0;

        currentSurveyID = parent.getSurveyId();
        // getSpecialSurveyScreen uses screenType, so a start screen needs the three-argument
        // overload, which sets it first.
        surveyEndScreen = parent.getSpecialSurveyScreen(screenType);
        controller = initController();

        if (controller != null) {
            controller.registerView(this);
            controller.setSurveyEndScreen(surveyEndScreen);
        }

        // Cleared on each render, so a re-rendered screen restores activity state on destroy only
        // after it becomes active again.
        isViewed = false;

        refresh();
    }

    /**
     * Render Element for End/Start Screen type
     *
     * @param parent The parent survey
     * @param element Element
     * @param screenType Type of screen to render: START_SCREEN | END_SCREEN
     */
    public void renderElement(Survey parent, SurveyElement element, int screenType)
    {
        // The new screenType stays in the field and also applies to later calls of the
        // two-argument renderElement.
        this.screenType = screenType;
        renderElement(parent, element);
    }

    @Override
    public void onDestroy()
    {
        // Any exception here, including a failed cast of the context to SurveyLandscapeActivity,
        // is logged at debug level instead of propagating.
        try {
            super.onDestroy();

            SurveyLandscapeActivity activity = (SurveyLandscapeActivity) getContext();

            if (timerView != null) {
                // Resets the timer bar to full width and visible, so the layout does not keep the
                // last shrunken width.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                timerView.setLayoutParams(params);
                timerView.setVisibility(View.VISIBLE);
            }

            if (activity == null) {
                return;
            }

            // Only a screen that onViewActive marked as viewed undoes what that method did: it
            // shows the logo, enables navigation and updates the previous button.
            if (isViewed) {
                // Show the logo again, allow going back to the previous page and update the button state
                activity.setCustomLogoVisibility(true);
                activity.setNavigationStatus(true);
                activity.setPreviousButtonState(false, true);
            }

        } catch (Exception e) {
            Log.d(END_SCREEN_DEBUG, "Error occurred: " + e.getMessage());
        }

    }

    /**
     * Update the timer fraction
     * @param fraction fraction to update the timer view
     */
    public void updateTimerView(double fraction)
    {
        // Calls that arrive before refresh has found the timer view are ignored.
        if (timerView == null)
            return;

        // Falls back to the timer view's own width if the container measurement hasn't arrived.
        // After the first nonzero value, width stays fixed.
        if (width == 0) {
            width = timerView.getWidth();
        }

        Log.e(END_SCREEN_DEBUG, width + "px -- " + fraction);
        if (timerView.getVisibility() != View.VISIBLE)
        {
            timerView.setVisibility(View.VISIBLE);
        }

        // For example, a width of 1000 px and a fraction of 0.25 give a bar 250 px wide. It is
        // anchored to the right edge, so it shrinks toward the right.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(width * fraction), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        timerView.setLayoutParams(params);
    }

    @Override
    public void onViewActive() {
        if (getContext() == null) {
            return;
        }
        SurveyLandscapeActivity activity = (SurveyLandscapeActivity) getContext();
        if (activity == null) {
            return;
        }
        // surveyEndScreen and isImageType come from renderElement and refresh, so this must run
        // after them.
        if (surveyEndScreen.getScreenType() == START_SCREEN && isImageType) {
            // remove the logo properly
            activity.setCustomLogoVisibility(false);
        }
        // Navigation stays disabled while a start or end screen is active, and onDestroy
        // re-enables it because isViewed is set here.
        activity.setNavigationStatus(false);
        isViewed = true;
        super.onViewActive();
    }

    @Override
    protected EndScreenController initController() {
        return new EndScreenController();
    }
}
