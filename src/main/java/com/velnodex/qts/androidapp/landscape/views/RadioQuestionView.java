/*
 * Renders a single-choice question in one of four fixed layouts chosen by the element's sub type:
 * gender, yes/no, satisfaction faces or true/false. Gender and true/false reuse the yes/no layout
 * with its two buttons registered as indexes 0 and 1, then change their look. Satisfaction shows
 * up to five face buttons driven by the answers' values. The controller drives selection through
 * selectElement, deselectElement and deselectAll, which mark views by alpha: 1.0 for selected, 0.5
 * for not selected. Views are found in viewElement by an Integer tag equal to the requested id.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.BaseRadioController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseSelectTypeInputView;

import java.util.ArrayList;
import java.util.List;

public class RadioQuestionView extends BaseSelectTypeInputView {
    private final float DESELECT_ALPHA = 0.5f;
    private final float SELECT_ALPHA = 1.0f;

    /**
     * Face button slots in display order; slot i shows answer i.
     */
    int[] faceBtnId = new int[] {
            R.id.landscape_smiley_btn_1,
            R.id.landscape_smiley_btn_2,
            R.id.landscape_smiley_btn_3,
            R.id.landscape_smiley_btn_4,
            R.id.landscape_smiley_btn_5
    };

    /**
     * Indexed by answer value minus one. Value 1 picks v8_satisfaction_5_icn and value 5 picks
     * v8_satisfaction_1_icn.
     */
    int[] faceID = new int[] {
            R.drawable.v8_satisfaction_5_icn,
            R.drawable.v8_satisfaction_4_icn,
            R.drawable.v8_satisfaction_3_icn,
            R.drawable.v8_satisfaction_2_icn,
            R.drawable.v8_satisfaction_1_icn
    };

    public RadioQuestionView(Context context) {
        super(context);
    }

    @Override
    protected void refresh() {
        // Without a controller nothing is rendered and viewDidRender stays unchanged.
        if (controller == null) {
            return;
        }

        // Tracked views from a previous render are dropped, so getViewById only matches views of
        // the current layout.
        viewElement.clear();

        // Element sub types: 15 gender, 5 yes/no, 86 satisfaction, 7 true/false
        switch (element.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_GENDER:
                renderGender();
                break;

            case ElementConstants.ELEMENTSUBTYPE_YESNO:
                renderYesNo();
                break;

            case ElementConstants.ELEMENTSUBTYPE_SATISFACTION:
                renderSatisfaction();
                break;

            case ElementConstants.ELEMENTSUBTYPE_TRUEFALSE:
                renderTrueFalse();
                break;

            // An unrecognised sub type renders no buttons but is still marked as rendered.
            default:
                // do nothing
                break;
        }

        viewDidRender = true;
    }

    @Override
    protected void loadData() {
        // Reloading data rebuilds the whole layout from the controller's answers.
        refresh();
    }

    @Override
    protected BaseRadioController initController() {
        return new BaseRadioController();
    }

    @Override
    public void deselectElement(int id) {
        Log.e("RADIOVIEW", "Request DeSelect id: " + id);

        View v = getViewById(id);
        if (v != null) {
            v.setAlpha(DESELECT_ALPHA);
        }
    }

    @Nullable
    private View getViewById(int id) {
        for (View element: viewElement) {
            // Views without a tag are skipped. Each tag is read as an Integer and compared with
            // the id.
            if (element.getTag() != null && ((Integer) element.getTag()).intValue() == id) {
                return element;
            }
        }

        return null;
    }

    @Override
    public void deselectAll() {
        for (View element: viewElement) {
            // Every tracked view is dimmed; the controller then selects the chosen one with
            // selectElement.
            element.setAlpha(DESELECT_ALPHA);
        }
    }

    @Override
    public void selectElement(final int id) {
        Log.e("RADIOVIEW", "Request Select id: " + id);

        View v = getViewById(id);
        if (v != null) {
            v.setAlpha(SELECT_ALPHA);
        }
    }

    private void setFaceImage(int id, int faceId, int index) {
        ImageView faceImg = bottomView.findViewById(id);
        // A missing view leaves the slot unwired and unchanged.
        if (faceImg == null) {
            return;
        }

        faceImg.setImageResource(faceId);

        // The click is registered with the slot index, not the answer value.
        setOnClick(id, index);
    }

    private void hideFaceButton(int id) {
        ImageView faceImg = bottomView.findViewById(id);
        if (faceImg == null) {
            return;
        }

        faceImg.setVisibility(View.GONE);
    }

    private int getFaceType(SurveyElementAnswer answer) {
        if (answer == null) {
            return -1;
        }

        try {
            // The answer's value must parse as an integer. Anything else, such as text, falls
            // through to -1.
            return Integer.valueOf(answer.getValue());
        } catch (Exception ex) {}

        return -1;
    }


    private void renderSatisfaction() {
        addSurveyView(R.layout.landscape_element_satisfaction);

        List<SurveyElementAnswer> answers = new ArrayList<>();
        if (controller != null) {
            answers = controller.getAnswers();
        }

        // A null answer list leaves the satisfaction layout inflated with no faces set.
        if (answers == null) {
            return;
        }

        int answerSize = answers.size();
        for (int i = 0; i < faceBtnId.length; i++) {
            // For example, with 3 answers, slots 0 to 2 get faces and slots 3 and 4 are hidden. An
            // answer whose value is not a number keeps its slot visible but gets no face or click
            // handler.
            if (i < answerSize) {
                int faceType = getFaceType(answers.get(i));
                if (faceType != -1) {
                    // For an answer with value 2 in slot 0, the face is faceID[1] and the click is
                    // registered as index 0.
                    setFaceImage(faceBtnId[i], faceID[faceType - 1], i);
                }

            } else {
                hideFaceButton(faceBtnId[i]);
            }
        }
    }

    private void renderYesNo() {
        addSurveyView(R.layout.landscape_element_yes_no);

        // Yes is registered as index 0 and no as index 1. Gender and true/false inherit this
        // mapping.
        setOnClick(R.id.v8_landscape_button_type_yes, 0);
        setOnClick(R.id.v8_landscape_button_type_no, 1);
    }

    private void renderGender() {
        // The yes/no buttons are reused: for gender, each button's text is hidden and an image is
        // shown over a man or woman circle background.
        renderYesNo();

        TextView yes = bottomView.findViewById(R.id.v8_landscape_button_type_text_yes);
        yes.setVisibility(View.GONE);
        ImageView yesImage = bottomView.findViewById(R.id.v8_landscape_button_type_image_yes);
        yesImage.setVisibility(View.VISIBLE);
        bottomView.findViewById(R.id.v8_landscape_button_type_yes)
                .setBackground(getResources().getDrawable(R.drawable.v8_circle_man));

        TextView no = bottomView.findViewById(R.id.v8_landscape_button_type_text_no);
        no.setVisibility(View.GONE);
        ImageView noImage = bottomView.findViewById(R.id.v8_landscape_button_type_image_no);
        bottomView.findViewById(R.id.v8_landscape_button_type_no)
                .setBackground(getResources().getDrawable(R.drawable.v8_circle_woman));
        noImage.setVisibility(View.VISIBLE);
    }

    private void renderTrueFalse() {
        renderYesNo();

        // The survey language must be non-null, because it is compared below.
        String surveyLanguage = currentSurvey.getSurveyLanguage();

        TextView yesText = bottomView.findViewById(R.id.v8_landscape_button_type_text_yes);
        yesText.setText(R.string.button_true_caps);

        TextView noText = bottomView.findViewById(R.id.v8_landscape_button_type_text_no);
        noText.setText(R.string.button_false_caps);

        // Any survey language other than "en", ignoring case, sets both captions to 28 sp.
        if (!surveyLanguage.equalsIgnoreCase("en")) {
            yesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            noText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        }
    }
}
