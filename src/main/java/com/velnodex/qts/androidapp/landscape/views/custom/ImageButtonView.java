package com.velnodex.qts.androidapp.landscape.views.custom;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.views.base.BaseGridItemView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.utils.FileUtil;

import java.io.File;

/**
 * Grid cell showing the answer image from the survey image directory in a bordered button, with
 * the answer text under it after showText. Selected, the colours are swapped.
 */
public class ImageButtonView extends BaseGridItemView {
    private static final int PADDING_DIPS = 6;

    private final ImageView mImageView;
    private final TextView mTextView;

    public ImageButtonView(Context context) {
        super(context);
        int padding = SurveyUtility.dpiToPixel(context, PADDING_DIPS);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        column.addView(mImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setVisibility(View.GONE);
        column.addView(mTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the answer text under the image.
     */
    public void showText() {
        mTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void render() {
        SurveyElementAnswer answer = getAnswer();
        if (answer == null) {
            return;
        }
        mTextView.setText(Html.fromHtml(answer.getValue() == null ? "" : answer.getValue()));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
        if (!TextUtils.isEmpty(answer.getImage()) && getCellWidth() > 0 && getCellHeight() > 0) {
            File image = new File(getImagePath() + "/" + FileUtil.getLastPathComponent(answer.getImage()));
            Picasso.with(getContext())
                    .load(image)
                    .resize(getCellWidth(), getCellHeight())
                    .centerInside()
                    .into(mImageView);
        }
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
