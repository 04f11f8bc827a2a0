/*
 * Supplies square smiley image cells for a grid, one per survey answer, and picks one of five
 * drawables from each answer's value. Cell size comes from a single dimension resource used for
 * both sides. Once a selected position is set, that cell is drawn fully opaque and the others
 * faded; clearAnswers goes back to all opaque and redraws. setLandscape must be called before
 * cells are built, because padding is applied only when a cell is first created.
 */
package com.velnodex.qts.androidapp.elements.landscape.helper;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

public class SatisfactionBaseAdapter extends BaseAdapter {

    private SurveyElementAnswer[] surveyElementAnswers;
    private Context context;
    private final int[] imageArray = {R.drawable.ic_satisfaction_smiley_1, R.drawable.ic_satisfaction_smiley_2, R.drawable.ic_satisfaction_smiley_3, R.drawable.ic_satisfaction_smiley_4, R.drawable.ic_satisfaction_smiley_5};
    private Integer selectedPosition;
    private boolean isLandscape = false;
    private final int GRID_VIEW_CELL_HEIGHT;
    private final int GRID_VIEW_CELL_WIDTH;

    public SatisfactionBaseAdapter(Context context, int dimenHw,
            SurveyElementAnswer[] elementAnswers) {
        this.context = context;
        this.surveyElementAnswers = elementAnswers;
        // The same pixel size serves as width and height, so every cell is square.
        GRID_VIEW_CELL_HEIGHT = this.context.getResources().getDimensionPixelSize(dimenHw);
        GRID_VIEW_CELL_WIDTH = GRID_VIEW_CELL_HEIGHT;
    }

    public int getCount() {
        return surveyElementAnswers.length;
    }

    public Object getItem(int position) {
        // Answers are not returned as items; a cell is identified only by its position.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AppCompatImageView gridImageView;
        if (convertView == null) {
            gridImageView = new AppCompatImageView(context);
            gridImageView.setLayoutParams(new AbsListView.LayoutParams(GRID_VIEW_CELL_HEIGHT, GRID_VIEW_CELL_WIDTH));
            gridImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (isLandscape) {
                // 8 dp is converted to pixels with the screen density, so a density of 2.0 gives
                // 16 px on every side. Recycled cells keep whatever padding they were created
                // with.
                int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
                gridImageView.setPaddingRelative(padding, padding, padding, padding);
            }
        } else {
            gridImageView = (AppCompatImageView) convertView;
        }
        // Set on every call, as a recycled cell may have shown another answer. Answer values are
        // read as 1-based indexes into the five smileys, so "1" gives the first and "5" the fifth.
        // A non-numeric value or one outside 1..5 throws.
        int answerValue = Integer.parseInt(surveyElementAnswers[position].getValue()) - 1;
        gridImageView.setImageResource(imageArray[answerValue]);
        // Null means nothing is selected, so every cell is drawn at full opacity.
        if (selectedPosition == null) {
            gridImageView.setAlpha(1f);
        } else {
            //If this is the item that they clicked set it to 100% otherwise 20%
            if (position == selectedPosition) {
                gridImageView.setAlpha(1f);
            } else {
                gridImageView.setAlpha(0.2f);
            }
        }
        return gridImageView;
    }

    /**
     * Does not call notifyDataSetChanged, so visible cells keep their old alpha until the grid
     * redraws. clearAnswers does notify.
     */
    public void setSelectedPosition(Integer selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
    }

    public void clearAnswers() {
        selectedPosition = null;
        notifyDataSetChanged();
    }
}
