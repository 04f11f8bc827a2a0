package com.velnodex.qts.androidapp.landscape.views.custom;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.views.base.BaseGridItemView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

/**
 * Grid cell showing the answer text in a bordered button. The "other" answer shows the default
 * other label until setText gives the typed text. Selected, the colours are swapped.
 */
public class TextButtonView extends BaseGridItemView {
    private static final int TEXT_PADDING_DIPS = 8;

    private final TextView mTextView;

    public TextButtonView(Context context) {
        super(context);
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        int padding = SurveyUtility.dpiToPixel(context, TEXT_PADDING_DIPS);
        mTextView.setPadding(padding, padding, padding, padding);
        addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the shown text.
     */
    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * Removes the padding around the text, for small cells.
     */
    public void clearPadding() {
        mTextView.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void render() {
        SurveyElementAnswer answer = getAnswer();
        String value = (answer == null || answer.getValue() == null) ? "" : answer.getValue();
        if (value.contains(ElementConstants.MULTICHOICE_OTHER_ANSWER_KEY)) {
            mTextView.setText(R.string.element_multi_choice_other_answer);
        } else {
            mTextView.setText(Html.fromHtml(value));
        }
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
        deselect();
    }

    @Override
    public void select(int rank) {
        super.select(rank);
        mTextView.setTextColor(getBkgColor());
    }

    @Override
    public void deselect() {
        super.deselect();
        mTextView.setTextColor(getTextColor());
    }
}
