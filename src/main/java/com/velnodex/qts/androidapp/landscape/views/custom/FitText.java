/*
 * A TextView that shrinks its text until the text fits inside its parent's bounds, and that can
 * take HTML whose h1 alignment is applied to the view itself. setText trims whitespace and then
 * calls measureTextSize, which onLayout also calls. measureTextSize reads the parent's size, runs
 * a throwaway MeasureTextView on the computation scheduler to lower the size pixel by pixel, and
 * applies the result on the main thread. inProgress blocks overlapping runs, and alreadyMeasure
 * blocks every later run once a size is applied, so text set afterwards keeps that first fitted
 * size.
 */
package com.velnodex.qts.androidapp.landscape.views.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FitText extends AppCompatTextView {

    private final String TAG = "[AUTO FIT TEXT]";
    /**
     * The group captures what follows "text-align:" and exactly one whitespace character, up to
     * the next ";". For example, <h1 style="text-align: center;"> yields "center".
     */
    private static final String COMPILE_PATTERN = "<h1 style=\"text-align:\\s(.*?);\">", LEFT = "left", CENTER = "center", RIGHT = "right";
    private final float step = 0.5f;
    /**
     * getDimension returns pixels, the same unit used by every setTextSize call with
     * COMPLEX_UNIT_PX.
     */
    private final float minTextSize = getResources().getDimension(R.dimen.landscape_text_title_size_min);
    /**
     * Starts as the size the view was built with and is replaced by the fitted size when the
     * background measurement returns.
     */
    private float defaultTextSize;
    private TextUtils.TruncateAt savedEllipsize;
    private boolean inProgress = false,  alreadyMeasure = false;

    public FitText(Context context) {
        this(context, null, 0);
    }

    public FitText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public FitText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Runs after the super constructor has applied the XML attributes, so getTextSize reflects the
     * size set in the layout.
     */
    private void init() {
        inProgress = false;
        defaultTextSize = getTextSize();        //set defaults for measure
        alreadyMeasure = false;
        Log.d(TAG, "Text size set at: "+defaultTextSize);
    }

    /**
     * The first setText usually happens before the parent has a size. Retrying after each layout
     * lets the measurement start once the parent's width and height are non-zero.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!alreadyMeasure)
            measureTextSize();
    }

    //preprocess partially the html code
    public void setHTMLText(String txt) {
        // The alignment is read before the h1 tags are renamed, because the pattern only matches
        // "<h1".
        if (!TextUtils.isEmpty(txt)) {
            //apply the alignment of the <h1> title, if there is any
            setAlignment(txt);

            //render <h1> titles as paragraphs
            txt = txt.replace("<h1", "<p").replace("</h1>", "</p>");
        }

        super.setText(Html.fromHtml(txt));
    }


    /**
     * Leading characters up to and including space are skipped, then getTrimmedLength gives the
     * count without either end. For "  abc \n", start is 2 and the length is 3, giving "abc".
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (!TextUtils.isEmpty(text)) {
            //skip leading whitespace, getTrimmedLength counts the text without it
            int start = 0;
            while (start < text.length() && text.charAt(start) <= ' ')
                start++;
            int len = TextUtils.getTrimmedLength(text);
            text = text.subSequence(start, start + len);
        }
        Log.e(TAG, "+++++++++ TEXT for FIT TEXT " + text);

        super.setText(text,type);

        if (!alreadyMeasure)
            measureTextSize();
    }

    //check if there is align tag
    private void setAlignment(CharSequence text) {
        //the alignment of the <h1></h1> title is applied to the view itself
        Pattern p = Pattern.compile(COMPILE_PATTERN, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(text);

        if (matcher.find()) {
            if (matcher.groupCount() < 1)
                return;

            //get just the algn
            String ali = matcher.group(1).trim().toUpperCase();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();

            if (ali.equalsIgnoreCase(LEFT)) {
                this.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
                this.setGravity(Gravity.START);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (ali.equalsIgnoreCase(CENTER)) {
                this.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                this.setGravity(Gravity.CENTER);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (ali.equalsIgnoreCase(RIGHT)) {
                this.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
                this.setGravity(Gravity.END);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
            }

            this.setLayoutParams(params);
            Log.e(TAG, matcher.group(1) + " --- " + text);
        } else  {
            Log.e(TAG, "No format found for: " + text);
        }
    }


    /**
     * With no parent, empty text or a run already in flight, nothing happens and alreadyMeasure
     * stays false, so a later layout or setText tries again. A parent of zero width or height also
     * returns without marking anything, for the same retry.
     */
    private void measureTextSize() {
        if (getParent() == null|| TextUtils.isEmpty( getText()) || inProgress)
            return;

        //check if default text size is already at or below the min dimension
        if(defaultTextSize <= minTextSize){
            alreadyMeasure = true;
            return;
        }

        //measure in background
        final int parentWidth = ((View)getParent()).getWidth();
        final int parentHeight = ((View)getParent()).getHeight();

        if(parentWidth == 0 || parentHeight == 0)
            return;

        inProgress = true;
        // The text and max line count are read on the main thread and captured as finals, because
        // the background task must not touch this view.
        final String textToMeasure = getText().toString();
        final int maxLinesToMeasure = getMaxLines();
        // The measuring view is a new instance built inside the task, so layout happens on a
        // separate view rather than on this one.
        Single.create(singleEmitter -> {
            MeasureTextView mTV = new MeasureTextView(getContext());
            float val = mTV.setTextToMeasure(textToMeasure,parentWidth,parentHeight,defaultTextSize, maxLinesToMeasure);

            singleEmitter.onSuccess(val);

        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe( textSize -> {
            // Runs on the main thread. Setting alreadyMeasure here stops every later setText or
            // onLayout from measuring again.
            defaultTextSize = (Float) textSize;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            alreadyMeasure = true;
            inProgress = false;
        });
    }

    /**
     * Off-screen copy used only to compute a size. It is attached to its own detached FrameLayout
     * and never shown.
     */
    private static class MeasureTextView extends AppCompatTextView {
        private final String TAG = "[BKG MEASURE TEXT]";
        private final float step = 0.5f;
        private final float minTextSize = getResources().getDimension(R.dimen.landscape_text_title_size_min);
        private int parentHeight, parentWidth, maxLines = 1;
        private String text;
        private float defaultTextSize;

        public MeasureTextView(Context context) {
            super(context);
        }

        /**
         * Copies the caller's values into fields, sets the text and returns the size
         * doMeasureTextSize settles on.
         */
        public float setTextToMeasure(String txt,int width,int height,float dfltSize, int maLines){
            parentHeight = height;
            parentWidth = width;
            text = txt;
            maxLines = maLines;
            defaultTextSize = dfltSize;
            setText(txt);

            return doMeasureTextSize();
        }



        /**
         * A size already at or below the minimum comes back unchanged without any measuring.
         */
        private float doMeasureTextSize() {

            //check if default text size is already at or below the min dimension
            if(defaultTextSize <= minTextSize){
                return defaultTextSize;
            }
            // Only 95% of the parent width is usable; a 400-pixel parent gives a 380-pixel limit.
            parentWidth = (int) (parentWidth * .95);    //to avoid overflow
            FrameLayout fl = new FrameLayout(getContext());
            fl.setLayoutParams(new FrameLayout.LayoutParams(parentWidth, parentHeight));

            FrameLayout.LayoutParams prop = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The 20-pixel side padding is part of the measured width, so it counts against the
            // limit.
            this.setPadding(20, 0, 20, 0);
            this.setLayoutParams(prop);
            fl.addView(this);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            setEllipsize(null);


            // For one line the width is unspecified, so the text measures its full unwrapped
            // width. For more lines the width is capped at the limit, so long text wraps and shows
            // up as extra height instead.
            int widthMeasureSpec = 0;
            if(maxLines == 1)
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            else
                widthMeasureSpec =  View.MeasureSpec.makeMeasureSpec(parentWidth,View.MeasureSpec.AT_MOST);

            int heightMeasureSpec =    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            measure(widthMeasureSpec,heightMeasureSpec);

            int measuredHeight = getMeasuredHeight(), measuredWidth = getMeasuredWidth();
            Log.e(TAG, getText()+" --- Parent width: " + parentWidth + " - "+getMeasuredWidth());

            // The height must be strictly smaller than the parent's, while the width may equal the
            // limit.
            if(parentHeight > measuredHeight && parentWidth >= measuredWidth){
                return defaultTextSize;
            }

            // Each pass lowers the size by one pixel and measures again. For example, a 30-pixel
            // start with a 20-pixel minimum tries 29, 28 and so on until both dimensions fit or
            // the size is no longer above the minimum. Because the step is a whole pixel, the
            // result can end up to one pixel below a fractional minimum.
            while(defaultTextSize > minTextSize && (measuredHeight > parentHeight || measuredWidth > parentWidth)){
                defaultTextSize -= 1;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
                measure(widthMeasureSpec,heightMeasureSpec);

                measuredHeight = getMeasuredHeight();
                measuredWidth = getMeasuredWidth();
            }
            Log.e(TAG, "For: " + text +" - Size: " + defaultTextSize + " - " +getMeasuredWidth()+"x"+getMeasuredHeight()  + " - "+ parentWidth +"x"+parentHeight);

            return defaultTextSize;
        }
    }
}
