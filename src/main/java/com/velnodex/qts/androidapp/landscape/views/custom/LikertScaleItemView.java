/*
 * Shows one row of a five-column Likert scale in one of two modes: setLabels fills the column
 * titles, and setAsButtons binds five buttons to a survey element's answers. In button mode, the
 * element's response stored on the hosting activity as a 1-based index string preselects a button.
 * Each hit area carries its answer id as a tag; a tap maps that id back to a column index in
 * setSelection. setSelection toggles highlighting by swapping stroke and fill colors, stores the
 * new 1-based index on the activity and reports deselection and selection to the controller. The
 * three id arrays fix the column count at five.
 */
package com.velnodex.qts.androidapp.landscape.views.custom;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.controller.LikertScaleController;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import java.util.ArrayList;
import java.util.List;

public class LikertScaleItemView extends FrameLayout {

    /**
     * Stored response parsed as a 1-based column number; -1 when there is none or it does not
     * parse.
     */
    private int responseID = -1;
    private FitText label;
    private ViewGroup view;
    private View titleGroup;
    private ConstraintLayout buttonGroup;
    private TextView[] titles;
    private ImageView[] buttons;
    /**
     * Answer ids by column; index i matches button i and is used as its tag.
     */
    private Integer[] ids;
    private int btnBkg;
    private int btnColor;
    private int currentElementID = 0;

    /**
     * Parallel arrays: index i in each names the same column's title, button and hit area.
     */
    private Integer[] titleId = new Integer[]{R.id.landscape_linker_item_title1, R.id.landscape_linker_item_title2, R.id.landscape_linker_item_title3, R.id.landscape_linker_item_title4, R.id.landscape_linker_item_title5 };
    private Integer[] buttonId = new Integer[]{R.id.landscape_linker_item_button1, R.id.landscape_linker_item_button2, R.id.landscape_linker_item_button3, R.id.landscape_linker_item_button4, R.id.landscape_linker_item_button5 };
    private Integer[] btnClickAreas = new Integer[]{R.id.landscape_linker_item_button_hit1, R.id.landscape_linker_item_button_hit2, R.id.landscape_linker_item_button_hit3, R.id.landscape_linker_item_button_hit4, R.id.landscape_linker_item_button_hit5 };
    /**
     * Selected column as a 0-based index, or -1 for none.
     */
    private int currentSelected = -1;
    private LikertScaleController controller;
    private SurveyLandscapeActivity mainActivity;

    public LikertScaleItemView(@NonNull Context context) {
        this(context, null);
    }

    public LikertScaleItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikertScaleItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.landscape_item_likert_scale, this, false);
        label = (FitText) view.findViewById(R.id.landscape_linker_item_label);
        titleGroup = view.findViewById(R.id.landscape_linker_item_titles);
        buttonGroup = (ConstraintLayout) view.findViewById(R.id.landscape_linker_item_buttons);
        addView(view);
    }

    /**
     * titleText needs at least five entries; title views are looked up once and cached.
     */
    public void setLabels(String[] titleText, int textColor){
        titleGroup.setVisibility(VISIBLE);
        buttonGroup.setVisibility(GONE);
        label.setVisibility(GONE);
        if(view == null)
            return;
        if(titles == null)
            titles = new TextView[titleId.length];
        for(int i = 0; i < titleId.length; i ++){
            if(titles[i] == null)
                titles[i] = (TextView) view.findViewById(titleId[i]);
            titles[i].setText(titleText[i]);
            titles[i].setTextColor(textColor);
        }
    }

    /**
     * Stroke widths in pixels, converted from dp once per view.
     */
    private final int circleBorderThickness = SurveyUtility.dpiToPixel(getContext(), 2);
    private final int dashLineThickness = SurveyUtility.dpiToPixel(getContext(), 1);

    public void setAsButtons(String labelText, SurveyElement element, int textColor, int btnBkg, int btnColor, double maxHeight, boolean hasDashLine, LikertScaleController controller){
        this.controller = controller;
        this.btnBkg = btnBkg;
        this.btnColor = btnColor;
        currentElementID = element.getSurveyElementId();
        mainActivity = SurveyUtility.getSurveyLandscapeActivity(this);

        String resp = "";
        if(mainActivity != null) {
            resp = mainActivity.getResponseForId(currentElementID);
        }
        responseID = -1;
        // Any non-numeric response, including the "" default, leaves no preselection; "3" gives 3.
        try{
            responseID = Integer.valueOf(resp);
        }catch (Exception e){
            responseID = -1;
        }
        if(labelText == null || labelText.isEmpty()){
            label.setVisibility(GONE);
        }else{
            label.setText(labelText);
            label.setTextColor(textColor);
            label.setVisibility(VISIBLE);
        }

        titleGroup.setVisibility(GONE);
        buttonGroup.setVisibility(VISIBLE);
        if(view == null)
            return;
        if(buttons == null)
            buttons = new ImageView[buttonId.length];
        List<SurveyElementAnswer> answers = new ArrayList<>(element.getSurveyElementAnswerList());
        ids = new Integer[answers.size()];
        // Buttons get this dimension as their height only when maxHeight exceeds it (for example a
        // 60 px dimension with maxHeight 80 gives 60); otherwise 0 is passed, which ConstraintSet
        // treats as match-constraint.
        int maxH = (int)mainActivity.getResources().getDimension(R.dimen.landscape_likert_item_max_height);
        if(!(maxHeight > maxH))
            maxH = 0;
        // Cloned from the current layout so that only the button heights change when it is
        // reapplied.
        ConstraintSet set = new ConstraintSet();
        set.clone(buttonGroup);
        for(int i = 0; i < buttons.length; i ++){
            if(i < answers.size())
                ids[i] = answers.get(i).getSurveyElementAnswerId();
            if(buttons[i] == null)
                buttons[i] = (ImageView) view.findViewById(buttonId[i]);
            View eventArea = view.findViewById(btnClickAreas[i]);
            buttons[i].setTag(ids[i]);
            set.constrainHeight(buttonId[i], maxH);
            // The click listener reads the answer id from the hit area's tag, not from the button.
            eventArea.setTag(ids[i]);
            eventArea.setOnClickListener(buttonClicked);
            setColors(buttons[i], this.btnColor, this.btnBkg);
        }
        set.applyTo(buttonGroup);

        if(hasDashLine){
            View dashLine = view.findViewById(R.id.landscape_linkert_dot_line);
            dashLine.setLayerType(LAYER_TYPE_SOFTWARE, null);
            setDashColors(dashLine, this.btnColor);
            dashLine.setVisibility(VISIBLE);
        }
        // Converts the stored 1-based number to a 0-based index.
        currentSelected = responseID > 0 ? responseID -1 : -1;
        if(responseID != -1)
            selectBtn(responseID -1);
    }

    private View.OnClickListener buttonClicked = (View view) -> {
        if(view == null)
            return;
        setSelection((int)view.getTag());
    };

    /**
     * Takes an answer id, and unknown ids are ignored. The controller hears the old selection's
     * deselection first. Tapping the selected column only clears it and leaves the stored response
     * unchanged. From column 1, tapping column 3 deselects 1, selects 3, stores "4" and reports 3
     * as selected.
     */
    public void setSelection(int id){
        int selectedIndex = -1;
        for(int i = 0; i < ids.length; i ++){
            if(ids[i] == id){
                selectedIndex = i;
                break;
            }
        }
        if(selectedIndex == -1)
            return;
        if(currentSelected != -1)
            controller.onItemSelect(currentElementID, currentSelected, false);
        if(currentSelected == selectedIndex){
            currentSelected = -1;
            deselectBtn(selectedIndex);
            return;
        }
        deselectBtn(currentSelected);
        currentSelected = selectedIndex;
        selectBtn(currentSelected);
        if(mainActivity != null)
            mainActivity.setResponseForId(currentElementID, String.valueOf(selectedIndex +1));
        controller.onItemSelect(currentElementID, currentSelected, true);
    }

    private void deselectBtn(int index){
        if(index < 0 || index >= buttons.length)
            return;
        setColors(buttons[index], btnColor, btnBkg);
    }

    /**
     * The background's current drawable must be a GradientDrawable. An infill of 0 keeps the
     * existing fill. The radii round every corner except the bottom-right, and the stroke has a
     * dash gap of 0, so it is solid.
     */
    private void setColors(View view, int color, int infill){
        if(view == null)return;
        GradientDrawable curDrawable = (GradientDrawable)view.getBackground().getCurrent();
        if(curDrawable == null)return;
        if(infill != 0)
            curDrawable.setColor(infill);
        curDrawable.setCornerRadii(new float[]{30, 30, 30, 30, 0, 0, 30, 30});
        curDrawable.setStroke(circleBorderThickness, color, 1, 0);
    }

    private void setDashColors(View view, int color){
        if(view == null)return;
        GradientDrawable curDrawable = (GradientDrawable)view.getBackground().getCurrent();
        if(curDrawable == null)return;
        // Dashed stroke of 20 px on and 20 px off.
        curDrawable.setStroke(dashLineThickness, color, 20, 20);
    }

    /**
     * Inverts deselectBtn's colors, filling with btnColor and stroking with btnBkg.
     */
    private void selectBtn(int index){
        if(index < 0 || index >= buttons.length)
            return;
        setColors(buttons[index], this.btnBkg, this.btnColor);
    }
}
