package com.velnodex.qts.androidapp.landscape.views.base;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.custom.FitText;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base for landscape survey pages. The constructor inflates getViewID() into this frame, and
 * renderElement binds a survey element and its controller.
 */
public abstract class BaseView<T extends ABaseInputController> extends FrameLayout {

    protected static final int IMAGE_SAMPLE_SIZE = 4;
    protected Survey currentSurvey;
    protected int currentSurveyID = 0;
    protected int elementID;
    private boolean gotMeasure = false;
    protected SurveyElement element; // survey element passed in renderElement

    /** Title View */
    protected View topView;
    protected FitText topTitle;
    private String pageTitle = "";

    /** Body & Content View */
    public ViewGroup bottomView;
    protected ViewGroup childBottomView;
    public T controller;

    protected CompositeDisposable disposableBag = new CompositeDisposable();
    /**
     * Check is view has called viewRendered method
     */
    protected boolean viewDidRender = false;
    /**
     * Check is view is active and aren't any UI on top
     */
    protected boolean viewActive = false;

    protected ViewGroup view;


    /**
     * Constructor
     */
    public BaseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init runs during the superclass constructor, so subclass overrides of getViewID or
        // getBottomView run before the subclass's own fields are initialized.
        init();
    }

    /**
     * Constructor
     */
    public BaseView (Context context) {
        this(context, null);
    }

    /**
     * Constructor
     */
    public BaseView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Nullable
    public SurveyLandscapeActivity getSurveyActivity() {
        if (getContext() == null) {
            return null;
        }
        // The context must be a SurveyLandscapeActivity, or this cast throws.
        return (SurveyLandscapeActivity) getContext();
    }

    /**
     * Initiate default data and functionality of a view
     */
    private void init() {
        // Inflated unattached, then added with MATCH_PARENT so the page fills the frame.
        view = (ViewGroup) LayoutInflater.from(getContext()).inflate(getViewID() , this, false);
        addView(view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        topView = findViewById(R.id.landscape_top_view);
        if (topView != null) {
            topTitle = (FitText) findViewById(R.id.landscape_top_title_txt);
        }
        getBottomView();
        if (bottomView != null) {
            bottomView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Layout passes with zero width return early and keep the listener
                            // registered until a measured pass arrives.
                            if (bottomView.getWidth() == 0) {
                                return;
                            }

                            if (!gotMeasure) {
                                viewRendered();
                                gotMeasure = true;
                                // A title set before measurement was only stored in pageTitle; it
                                // is applied here.
                                setSurveyTitle(pageTitle);
                            }

                            // Removed after the first pass with a real width, so viewRendered runs
                            // at most once.
                            bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }

    protected void getBottomView(){
        bottomView = (ViewGroup)findViewById(R.id.landscape_bottom_view);
    }

    protected void addSurveyView(int id) {
        // bottomView must exist in the inflated layout.
        childBottomView = (ViewGroup) LayoutInflater.from(getContext()).inflate(id, bottomView, false);
        bottomView.addView(childBottomView);


    }

    /**
     * Return default layout id of this class
     */
    protected int getViewID() {
        return R.layout.landscape_page_layout;
    }

    /**
     * Get controller for this class
     */
    protected abstract T initController();

    /**
     * Create data and display survey
     */
    public void renderElement(Survey survey, final SurveyElement element) {
        this.currentSurvey = survey;
        this.elementID = element.getSurveyElementId();
        this.currentSurveyID = survey.getSurveyId();
        this.element = element;
        // refresh runs before the controller is created, so on a first render controller is still
        // null inside refresh. loadData runs after viewReady.
        this.refresh();
        this.controller = initController();
        if (controller != null) {
            controller.registerView(this);
            controller.viewReady(element);
        }
        loadData();
    }

    /**
     * Refresh Element's data
     */
    protected abstract void refresh();

    /**
     * Show keyboard request focus on its field
     */
    protected void showKeyboard() {
        KeyboardUtil.showKeyboard(getContext(), bottomView);
    }

    /**
     * Called once the bottom view has been laid out
     */
    protected void viewRendered() {
        if (controller != null) {
            controller.viewInit();
        }
    }

    /**
     * Return element's id
     */
    public int getElementID() {
        return this.elementID;
    }

    /**
     * Set current survey's title
     */
    public void setSurveyTitle(String value) {
        pageTitle = value;
        // Stored first so the title can be applied after measurement. A null or empty title hides
        // the whole top bar. A non-empty one reads currentSurvey, so renderElement must have run.
        if (topView == null || topTitle == null || !gotMeasure) {
            return;
        }
        Log.e("VIEW: ", "Set Page title: " + value);
        if (value == null || value.isEmpty()) {
            topView.setVisibility(View.GONE);
        } else {
            topTitle.setHTMLText(value);
            topTitle.setTextColor(SurveyUtility.parseColor(currentSurvey.getTextColour()));
            topTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get text's height and width
     *
     * @param text
     *            need to measure
     * @param textSize
     *            (SP)
     * @return text's size (width, height)
     */
    protected Pair<Float, Float> getTextInPixelWithSize(String text, float textSize) {
        // textSize is in sp and is converted with scaledDensity. Example: 20 sp at 2.0 gives a 40
        // px paint size. Font tags are stripped, but other tags stay in the measured string.
        if (TextUtils.isEmpty(text)) {
            return new Pair<>((float) 0, (float) 0);
        }
        text = removeFontFormat(text);
        Pair<Boolean, Boolean> fontDecore = checkFontDecore(text);
        float scale = getResources().getDisplayMetrics().scaledDensity;
        textSize = textSize * scale;
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        int style = Typeface.NORMAL;
        if (fontDecore.first && fontDecore.second) {
            style = Typeface.BOLD_ITALIC;
        } else if (fontDecore.first) {
            style = Typeface.BOLD;
        } else if (fontDecore.second) {
            style = Typeface.ITALIC;
        }
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return new Pair<>((float) bounds.width(), (float)bounds.height());
    }

    /**
     * Remove all font decorate html
     *
     * @param text source
     * @return clean text
     */
    private String removeFontFormat(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Matches an opening font tag with optional spaces after "<" and any attributes, up to the
        // first ">". Only the exact lowercase closing tag is removed.
        String pattern = "<\\s{0,}font(.*?)>";
        text = text.replaceAll(pattern, "");
        text = text.replaceAll("</font>", "");
        return text;
    }

    /**
     * Check is string has Italic or Bold font style
     *
     * @param text string
     * @return Pair include Bold status and Italic status
     */
    private Pair<Boolean, Boolean> checkFontDecore(String text) {
        if (text == null || text.isEmpty()) {
            return new Pair<>(false, false);
        }
        boolean isBold = false;
        boolean isItalic = false;
        // Case-insensitive. Presence anywhere in the text marks the whole string bold or italic.
        isBold = text.toLowerCase().indexOf("<b>") != -1;
        isItalic = text.toLowerCase().indexOf("<i>") != -1;
        return new Pair<>(isBold, isItalic);
    }

    /**
     * Return a size of text should be displayed
     *
     * @param text source text
     * @param maxWidth text will be displayed
     * @param minSize min of text size
     * @param maxSize max of text size
     * @return text size
     */
    protected int adjustFontSize(String text, int maxWidth, int minSize, int maxSize) {
        // Example: maxSize 30, maxWidth 600, measured width 800 gives scale 0.75. Width becomes
        // 500, so the size is 30 * 500 / 800 = 18.75, truncated to 18 and never below minSize.
        // Text that fits returns maxSize.
        if (TextUtils.isEmpty(text)) {
            return maxSize;
        }
        if (maxWidth < 1) {
            return minSize;
        }
        float fontSize = maxSize;
        Pair<Float, Float> textSize = getTextInPixelWithSize(text, fontSize);
        // Text with no measurable width returns maxSize, which also avoids dividing by zero below.
        if (textSize.first == 0) {
            return maxSize;
        }
        float scale = maxWidth / textSize.first;
        if (scale < 1) {
            maxWidth = maxWidth - 100;
            fontSize = fontSize * maxWidth / textSize.first;
            if(fontSize < minSize){
                fontSize = minSize;
            }
        }
        Log.e("**********", "Text size: " + textSize.first + " - " + scale + " - " + fontSize);
        return (int) fontSize;
    }

    /**
     * Method being called when view is Destroyed
     */
    public void onDestroy() {
        if (controller != null) {
            controller.onDestroy();
        }
        // Clearing the controller makes later lifecycle calls no-ops. clear() disposes the
        // subscriptions but leaves the bag usable.
        controller = null;
        if (disposableBag != null) {
            disposableBag.clear();
        }
    }

    /**
     * Ask the controller to save the current response
     */
    public void shouldSaveResponse() {
        if (controller != null) {
            controller.shouldSaveResponse();
        }
    }

    /**
     * Callback method being called when view is active, call viewRendered method
     */
    public void onViewActive() {
        viewActive = true;
        // Notifies the controller only when viewDidRender is already set; otherwise only the
        // active flag is recorded.
        if (controller != null && viewDidRender) {
            controller.viewRendered();
        }
    }

    /**
     * Method being called after view is resumed
     */
    public void onResume() {
        if (controller != null) {
            controller.onResume();
        }
    }

    /**
     * Method being called when activity is paused
     */
    public void onPause() {
        if (controller != null) {
            controller.onPause();
        }
    }

    /**
     * Check is it possible to keep going on other page
     */
    public boolean canGoForward() {
        // Needs a controller, so it is valid only between renderElement and onDestroy.
        return controller.onGoNext();
    }

    /**
     * If this view show additional data, override this method
     */
    protected void loadData() {
    }

    public boolean shouldHideSoftKeyboard() {
        return false;
    }
}
