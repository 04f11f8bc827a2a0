/*
 * Shows a survey element as up to four tappable answer buttons, with an optional scrollable
 * question text above them, in the landscape layout. refresh fills the buttons from the element's
 * answer list and stores each answer ID in its button's tag. viewRendered later shrinks the font
 * to fit the longest label. Touches highlight a button and report its tag to the controller.
 * selectElement, deselectElement and deselectAll repaint buttons from outside, and they share
 * currentView and currentID with the touch handler.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.ButtonController;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.BaseRadioController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseSelectTypeInputView;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import java.util.ArrayList;
import java.util.List;

public class TextDisplayView extends BaseSelectTypeInputView {

    /**
     * Stroke width for the button outline, passed to GradientDrawable.setStroke.
     */
    private int BORDER_THICKNESS = 2;
    /**
     * The two survey colours swap roles between the normal state (this fill, text-coloured border)
     * and the selected state (text-colour fill, this-coloured border).
     */
    private int buttonBkgColor;
    private int buttonTextColor;
    private int answerListSize;
    private List<SurveyElementAnswer> list;
    /**
     * Longest button label seen so far, used to fit the font in viewRendered; refresh only ever
     * replaces it with a longer label and never clears it.
     */
    private String maxBtnText = "";

    /**
     * Slot i of btns always holds the view found with btnId[i], so both arrays keep this order and
     * length.
     */
    private Integer btnId[] =
            new Integer[]{R.id.landscape_disp_text_btn1, R.id.landscape_disp_text_btn2, R.id.landscape_disp_text_btn3, R.id.landscape_disp_text_btn4};
    private TextView btns[] = new TextView[4];
    /**
     * Button currently drawn highlighted by a touch or by selectElement; null when none is.
     */
    private TextView currentView = null;
    /**
     * Answer ID currently selected, or -1 when nothing is selected.
     */
    private int currentID = -1;

    public TextDisplayView(Context context) {
        super(context);
    }

    @Override
    public void deselectElement(int answerID) {
        currentID = -1;
        // If no visible button carries this ID, the button is not repainted and currentView is
        // kept, but currentID is still cleared.
        TextView currentButton = getButtonByID(answerID);
        if (currentButton != null) {
            setButtonNormalState(currentButton);
            currentView = null;
        }
    }

    @Override
    public void selectElement(int currentAnswerID) {
        currentID = currentAnswerID;
        TextView currentButton = getButtonByID(currentID);
        if (currentButton != null) {
            currentView = currentButton;
            setButtonSelectState(currentButton);
        }
    }

    @Nullable
    private TextView getButtonByID(int answerID) {
        for (TextView btn : btns) {
            // GONE slots and slots never tagged (hidden by styleButton) are skipped, so an ID only
            // matches a button that shows an answer.
            if (btn != null && (btn.getVisibility() != View.GONE) && btn.getTag() != null && ((Integer) btn.getTag()).intValue() == answerID) {
                return btn;
            }
        }

        return null;
    }

    @Override
    public void deselectAll() {
        currentID = -1;
        currentView = null;
        for (TextView btn : btns) {
            if (btn != null) {
                setButtonNormalState(btn);
            }
        }
    }

    @Override
    protected void refresh() {
        addSurveyView(R.layout.landscape_element_display_text);
        TextView question = (TextView) bottomView.findViewById(R.id.landscape_disp_text_text);

        if (element == null || element.getSurveyElementAnswerList() == null) {
            return;
        }

        buttonBkgColor = SurveyUtility.parseColor(currentSurvey.getBtnBgColour());
        buttonTextColor = SurveyUtility.parseColor(currentSurvey.getBtnTextColour());

        // For a non-summary subtype, entry 0 is the question and must be followed by at least one
        // answer; a summary uses every entry as a button.
        list = new ArrayList<>(element.getSurveyElementAnswerList());

        // Index of the first answer used as a button; otherwise the first answer holds the question text
        int offset = 0;

        if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_SUMMARY) {
            question.setVisibility(View.GONE);
        } else {
            if (list.size() < 2) {
                return;
            }

            String questiontext = list.get(0).getValue();

            if (questiontext == null || questiontext.trim().isEmpty()) {
                question.setVisibility(View.GONE);
            } else {
                question.setVisibility(View.VISIBLE);
                question.setText(list.get(0).getValue());
                question.setMovementMethod(new ScrollingMovementMethod());
                question.setScrollbarFadingEnabled(false);
                question.setTextColor(SurveyUtility.parseColor(currentSurvey.getTextColour()));
            }

            offset = 1;
        }

        answerListSize = list.size();

        // Two entries give a single button in slot 1. Slots 0 and 2 are made INVISIBLE so they
        // still take layout space, and slot 3 is made GONE. For example, [question, "Yes"] puts
        // "Yes" in the second slot with empty space on each side.
        if (2 == answerListSize) {
            TextView btn = (TextView) bottomView.findViewById(btnId[0]);
            btn.setVisibility(View.INVISIBLE);
            btn.setClickable(false);
            btns[0] = btn;

            btn = (TextView) bottomView.findViewById(btnId[2]);
            btn.setVisibility(View.INVISIBLE);
            btn.setClickable(false);
            btns[2] = btn;

            btn = (TextView) bottomView.findViewById(btnId[3]);
            btn.setVisibility(View.GONE);
            btns[3] = btn;


            if (maxBtnText.length() < list.get(1).getValue().length()) {
                maxBtnText = list.get(1).getValue();
            }

            btn = styleButton(btnId[1], list.get(1).getSurveyElementAnswerId(), list.get(1).getValue(), true);
            btns[1] = btn;
        } else {
            // With offset 1 and four entries, slots 0 to 2 get entries 1 to 3, and slot 3 (idx 4)
            // is hidden. Entries past offset + 3 get no button.
            for (int i = 0; i < 4; ++i) {
                int idx = i + offset;

                if (idx < answerListSize && maxBtnText.length() < list.get(idx).getValue().length()) {
                    maxBtnText = list.get(idx).getValue();
                }

                TextView btn =
                        styleButton(btnId[i], answerListSize > idx ? list.get(idx).getSurveyElementAnswerId() : 0, answerListSize > idx ? list.get(idx).getValue() : "",
                                answerListSize > idx);
                btns[i] = btn;
            }
        }

        viewDidRender = true;
    }

    @Override
    protected void viewRendered() {
        // This runs after layout, so the buttons have real widths to measure.
        super.viewRendered();

        final int MIN_FONT_SIZE = 16;
        final int MAX_FONT_SIZE = 32;

        // Slot 0 is unset when refresh returned before building buttons (a question entry alone),
        // and GONE when the loop had no answer for it, so there is no label to measure.
        if (btns[0] == null || btns[0].getVisibility() == View.GONE) {
            return;
        }

        // Slot 0's width is the width used for all four buttons. The result stays between 16 and
        // 32 sp.
        int size = adjustFontSize(maxBtnText, btns[0].getWidth(), MIN_FONT_SIZE, MAX_FONT_SIZE);

        // When the maximum comes back, the font size set by the layout is kept.
        if (MAX_FONT_SIZE != size) {
            for (TextView t : btns) {
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
    }

    private TextView styleButton(int btnId, int answerId, String value, boolean isVisible) {
        TextView btn = (TextView) bottomView.findViewById(btnId);

        // A hidden slot gets no text, tag or listener, so getButtonByID and the touch handler
        // never see it.
        if (!isVisible) {
            btn.setVisibility(View.GONE);
            return btn;
        }

        btn.setText(value);
        btn.setTag(answerId);
        setButtonNormalState(btn);
        btn.setOnTouchListener(buttonOnTouch);
        return btn;
    }

    private View.OnTouchListener buttonOnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int answerID;

            // Returning true for every event keeps this listener receiving the rest of the gesture
            // after ACTION_DOWN.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    if (currentView != null) {
                        setButtonNormalState(currentView);
                    }

                    currentView = (TextView) v;
                    answerID = (Integer) currentView.getTag();

                    // Pressing the button that is already selected shows it in the normal state,
                    // so the press previews a deselection; the controller receives the ID on
                    // release.
                    if (currentID == answerID) {
                        setButtonNormalState(currentView);
                    } else {
                        setButtonSelectState(currentView);
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    // After a cancel, currentView is null, so a later release reports nothing to
                    // the controller.
                    if (currentView != null) {
                        answerID = (Integer) v.getTag();

                        if (controller != null) {
                            controller.onItemSelect(answerID);
                        }
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:

                    if (currentView != null) {
                        setButtonNormalState(currentView);
                    }

                    currentView = null;
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    private void setButtonNormalState(TextView v) {
        v.setBackgroundColor(buttonBkgColor);
        v.setTextColor(buttonTextColor);

        // The drawable set below replaces the plain colour set above, giving both the fill and the
        // border.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(buttonBkgColor);
        shape.setStroke(BORDER_THICKNESS, buttonTextColor);

        // setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(shape);
        } else {
            v.setBackground(shape);
        }
    }

    private void setButtonSelectState(TextView v) {
        v.setBackgroundColor(buttonTextColor);
        v.setTextColor(buttonBkgColor);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(buttonTextColor);
        shape.setStroke(BORDER_THICKNESS, buttonBkgColor);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(shape);
        } else {
            v.setBackground(shape);
        }
    }

    @Override
    protected ABaseInputController<? extends BaseView> initController() {
        // Only the display-text subtype uses button behaviour; every other subtype, including
        // summary, is handled as a radio choice.
        if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_DISPLAYTEXT) {
            return new ButtonController();
        }

        return new BaseRadioController();
    }
}
