/*
 * Builds a read-only summary of the survey's stored responses each time the view becomes active.
 * refresh only inflates the layout. onViewActive clears the container and walks the survey's
 * elements in order. Each non-empty response becomes a row by subtype: plain text, resolved choice
 * labels, an image, or a grouped Likert block. Rows alternate background colours through a counter
 * that counts only rows actually added. The element's first answer labels a single button. That
 * button inverts its colours while pressed and sends tag 0 to the controller on release.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.glidebitmappool.GlideBitmapFactory;
import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.Responses;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.controller.GenericController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.utils.FileUtil;
import com.velnodex.qts.androidapp.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SummaryView extends BaseView<GenericController> {

    public SummaryView(Context context) {
        super(context);
    }

    private LinearLayout root;
    private static final String SUMMERY_VIEW_DEBUG = "SummaryView";
    /**
     * Number of leading characters dropped from an image response before Base64 decoding; shorter
     * responses produce no row.
     */
    private static final int PNG_DATA_URI_PREFIX_LENGTH = 22;

    /**
     * Indexed by response value minus one: response 1 picks index 0 and 5 picks index 4. Any other
     * value throws, and that row is dropped.
     */
    private final int []faceID = new int[] {
            R.drawable.v8_satisfaction_5_icn, R.drawable.v8_satisfaction_4_icn, R.drawable.v8_satisfaction_3_icn,
            R.drawable.v8_satisfaction_2_icn, R.drawable.v8_satisfaction_1_icn };

    @Override
    protected void refresh() {
        // if view needs to be loaded from XML
        addSurveyView(R.layout.landscape_element_summary);
    }

    @Override
    public void onViewActive() {
        super.onViewActive();

        // The Next button is enabled so the user can move on from the summary.
        if (getSurveyActivity() != null) getSurveyActivity().setNextButtonState(true);

        root = (LinearLayout) bottomView.findViewById(R.id.landscape_summary_container);
        // Clearing first makes each activation rebuild the list instead of appending duplicate
        // rows.
        root.removeAllViews();
        Responses responses = ((SurveyLandscapeActivity) getContext()).getResponses();
        List<SurveyElement> elements = new ArrayList<>(currentSurvey.getSurveyElementList());

        TextView backBtn = (TextView) bottomView.findViewById(R.id.landscape_summary_text_btn1);
        List<SurveyElementAnswer> buttonAnswers = SurveyUtility.getAnswerList(element);

        if (buttonAnswers != null) {
            // The button is given tag 0, which is what the controller receives when it is
            // released.
            styleButton(R.id.landscape_summary_text_btn1, 0, buttonAnswers.get(0).getValue(), true);
        }

        if (elements == null) return;
        int counter = 0;
        // The index i is kept because getLinkertItem reads the elements that follow a scale
        // header.
        for (int i = 0; i < elements.size(); i ++) {
            SurveyElement surveyElement = elements.get(i);

            String input = responses.getResponse(surveyElement.getSurveyElementId());
            // Unanswered elements add no row and do not advance the colour counter.
            if (input == null || input.isEmpty()) continue;

            Log.d(SUMMERY_VIEW_DEBUG, "Question type: " + surveyElement.getSubType());
            Log.d(SUMMERY_VIEW_DEBUG, "Answer: " + input);
            View item = null;
            switch (surveyElement.getSubType()) {
                case ElementConstants.ELEMENTSUBTYPE_YESNO:
                case ElementConstants.ELEMENTSUBTYPE_TRUEFALSE:
                case ElementConstants.ELEMENTSUBTYPE_GENDER:
                    item = get2Choice(surveyElement, input);
                    break;
                case ElementConstants.ELEMENTSUBTYPE_SLIDER:
                case ElementConstants.ELEMENTSUBTYPE_MULTICHOICE:
                case ElementConstants.ELEMENTSUBTYPE_MULTISELECT:
                case ElementConstants.ELEMENTSUBTYPE_MULTISELECTIMAGE:
                case ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE:
                case ElementConstants.ELEMENTSUBTYPE_LIST_PICKER:
                case ElementConstants.ELEMENTSUBTYPE_NOTICE:
                case ElementConstants.ELEMENTSUBTYPE_RANKING:
                case ElementConstants.ELEMENTSUBTYPE_SWIPETOREVEAL:
                    item = getItemWithAnswerIndex(surveyElement, input);
                    break;
                case ElementConstants.ELEMENTSUBTYPE_PHOTO:
                case ElementConstants.ELEMENTSUBTYPE_SIGNATURE:
                case ElementConstants.ELEMENTSUBTYPE_SATISFACTION:
                    item = getImageItem(surveyElement, input);
                    break;
                case ElementConstants.ELEMENTSUBTYPE_TELEPHONE:
                    // value and extension are stored comma separated
                    String[] parts = input.split(",");
                    // For example, "123,45" becomes "123", the extension hint, then "45"; input
                    // without a comma is shown unchanged.
                    if (parts != null && parts.length > 1) {
                        input = parts[0] + " " + getResources().getString(R.string.hint_extension_field) + " "
                                + parts[1];
                    }
                    item = getTextItem(surveyElement, input);
                    break;
                case ElementConstants.ELEMENTSUBTYPE_DISPLAYTEXT:
                case ElementConstants.ELEMENTSUBTYPE_DISPLAYIMAGE:
                case ElementConstants.ELEMENTSUBTYPE_DISPLAYVIDEO:
                case ElementConstants.ELEMENTSUBTYPE_PDF:
                case ElementConstants.ELEMENTSUBTYPE_SUMMARY:
                case ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM:
                    // these types are not shown on their own in the summary,
                    // type 88 is shown as part of the type 87 item
                    continue;
                case ElementConstants.ELEMENTSUBTYPE_CURRENCY:
                    List <SurveyElementAnswer> answers = new ArrayList<>(surveyElement.getSurveyElementAnswerList());
                    String minAnswer = "";
                    if (answers != null && !answers.isEmpty()) {
                        // The last answer's value goes in front of the input, so a last value X
                        // with input 20 shows "X 20".
                        minAnswer = answers.get(answers.size() - 1).getValue();
                    }
                    item = getTextItem(surveyElement, minAnswer + " " + input);
                    break;
                case ElementConstants.ELEMENTSUBTYPE_STAR_RATING:
                    List <SurveyElementAnswer> imageAnswers = new ArrayList<>(surveyElement.getSurveyElementAnswerList());

                    // The response is shown over the answer count, so "3" with five answers reads
                    // "3/5".
                    item = getTextItem(
                            surveyElement, input + "/" + surveyElement.getSurveyElementAnswerList().size());
                    break;
                case ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE:
                    // The block's colour follows the same odd/even rule as single rows, and the
                    // whole group then counts as one row.
                    item = getLinkertItem(
                            elements, surveyElement, i,
                            counter % 2 == 1 ? "#F4F4F4" : "#FFFFFF");
                    break;
                case ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE:
                    // The stored score is one-based, so a response of "8" is shown as 7.
                    item = getTextItem(
                            surveyElement, String.valueOf(Integer.valueOf(input) - 1)
                    );
                    break;
                default:
                    item = getTextItem(surveyElement, input);
                    break;
            }

            // Null means the response could not be turned into a label or image, so nothing is
            // added.
            if (item == null) continue;

            // Odd-numbered rows get the grey background; even ones keep the layout's own
            // background.
            if (counter % 2 == 1) {
                item.setBackgroundColor(Color.parseColor("#F4F4F4"));
            }

            counter ++;
            root.addView(item);
        }
    }

    /**
     * Response 1 maps to the first label (male, true or yes) and any other integer to the second.
     * Non-numeric input, or a subtype other than these three, leaves no resource and returns null.
     */
    @Nullable
    private View get2Choice(SurveyElement element, String input) {
        int index;
        try {
            index = Integer.valueOf(input);
        } catch (Exception e) {
            return null;
        }

        int result = 0;
        switch (element.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_GENDER:
                result = (index == 1) ? R.string.button_male_caps : R.string.button_female_caps;
                break;
            case ElementConstants.ELEMENTSUBTYPE_TRUEFALSE:
                result = (index == 1) ? R.string.button_true_caps : R.string.button_false_caps;
                break;
            case ElementConstants.ELEMENTSUBTYPE_YESNO:
                result = (index == 1) ? R.string.button_yes_caps : R.string.button_no_caps;
                break;
        }
        if (result == 0) { return null; }

        String value = getResources().getString(result);
        return getTextItem(element, value);
    }

    @Nullable
    private View getLinkertItem(List<SurveyElement> questions, SurveyElement matrixHeader, int fromIndex, String color) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        int colorI = Color.parseColor(color);
        root.setBackgroundColor(colorI);

        SurveyElement header = questions.get(fromIndex);

        fromIndex +=1;
        Responses responses = ((SurveyLandscapeActivity) getContext()).getResponses();

        while (fromIndex < questions.size()) {
            SurveyElement element = questions.get(fromIndex);

            if (element.getSubType() != ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM) break;

            String answer = responses.getResponse(element.getSurveyElementId());
            View i = getItemWithAnswerIndex(element, answer);

            if (i != null) {
                i.setBackgroundColor(colorI);
                root.addView(i);
            }
            fromIndex ++;
        }
        if (root.getChildCount() > 0) {
            View i = itemJustLabel(header);
            i.setBackgroundColor(colorI);
            root.addView(i, 0);
            return root;
        }

        return null;
    }

    private View itemJustLabel(SurveyElement element){
        // Inflating against root with attachToRoot false takes the container's layout params
        // without adding the view yet.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.landscape_summary_item, root, false);

        TextView label = (TextView) item.findViewById(R.id.landscape_summary_item_lable);
        TextView txt = (TextView) item.findViewById(R.id.landscape_summary_item_text);
        txt.setVisibility(View.GONE);

        if (element.getDescription() != null) {
            // The HTML description is reduced to plain text for the label.
            label.setText(Html.fromHtml(element.getDescription()).toString());
        }

        return item;
    }

    @Nullable
    private View getItemWithAnswerIndex(SurveyElement element, String input) {
        if (TextUtils.isEmpty(input)) return null;

        String []answerIndex = input.split(",");
        int start = input.indexOf("surveyelementsubtype.multichoice.other_answer_key");

        if (start == 0) {
            answerIndex = input.split(",");
        }

        StringBuilder builder = new StringBuilder();
        List <SurveyElementAnswer> list = new ArrayList<SurveyElementAnswer>(element.getSurveyElementAnswerList());
        if (answerIndex != null && answerIndex.length > 0) {
            for (String index : answerIndex) {
                try {
                    String resultTxt = "";
                    if (index.contains("surveyelementsubtype.multichoice.other_answer_key")) {
                        resultTxt = index.replace("surveyelementsubtype.multichoice.other_answer_key", "");
                        if (resultTxt.isEmpty()) {
                            resultTxt = getResources().getString(R.string.element_multi_choice_other_answer);
                        }
                    }
                    else {
                        int answerPosition = Integer.valueOf(index);

                        // A position past the list is skipped. Position 0 makes get(-1) throw;
                        // that exception is caught, logged, and the entry is skipped.
                        if (list != null && answerPosition <= list.size()) {
                            resultTxt = list.get(answerPosition - 1).getValue();
                        }
                    }

                    if (!resultTxt.isEmpty()) {
                        // A separator is added only once something is already in the builder, so
                        // skipped entries leave no stray comma.
                        if (builder.length() != 0) {
                            resultTxt = ", " + resultTxt;
                        }
                        builder.append(resultTxt);
                    }
                } catch (Exception e) { Log.d(SUMMERY_VIEW_DEBUG, "Error occurred: " + e.getMessage()); }
            }
        }
        else {
            try {
                int value = Integer.valueOf(input);
                if (list != null && value < list.size()) {
                    builder = new StringBuilder(list.get(value).getValue());
                }
            } catch (Exception e){ return null; }
        }

        // An empty result returns null, so the caller adds no row.
        if (!TextUtils.isEmpty(builder.toString()))
        return getTextItem(element, TextUtil.unEscapeOther(builder.toString()));

        return null;
    }

    /**
     * Builds a label-and-text row with the image hidden; the label is the element's description as
     * plain text.
     */
    private View getTextItem(SurveyElement element, String value) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.landscape_summary_item, root, false);

        TextView label = (TextView) item.findViewById(R.id.landscape_summary_item_lable);
        TextView txt = (TextView) item.findViewById(R.id.landscape_summary_item_text);
        ImageView imageView = (ImageView) item.findViewById(R.id.landscape_summary_image);
        imageView.setVisibility(View.GONE);

        if (element.getDescription() != null) {
            label.setText(Html.fromHtml(element.getDescription()).toString());
        }

        txt.setText(value);
        return item;
    }

    @Nullable
    private View getImageItem(SurveyElement element, String input) {
        if (TextUtils.isEmpty(input)) return null;

        View item = LayoutInflater.from(getContext()).inflate(R.layout.landscape_summary_item, root, false);

        TextView label = (TextView) item.findViewById(R.id.landscape_summary_item_lable);
        TextView txt = (TextView) item.findViewById(R.id.landscape_summary_item_text);
        txt.setVisibility(View.GONE);

        final ImageView imageView = (ImageView) item.findViewById(R.id.landscape_summary_image);
        if (element.getDescription() != null) {
            label.setText(Html.fromHtml(element.getDescription()).toString());
        }

        imageView.setVisibility(View.VISIBLE);

        switch (element.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_PHOTO:
                // A photo response is a file path, and Picasso loads it into the row
                // asynchronously.
                Picasso.with(getContext()).load(new File(input)).into(imageView);
                break;

            case ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE:
            case ElementConstants.ELEMENTSUBTYPE_SWIPETOREVEAL:
                List<SurveyElementAnswer> list = new ArrayList<>(element.getSurveyElementAnswerList());
                if (list == null || list.isEmpty()) return null;

                try {
                    int index = Integer.parseInt(input) - 1;
                    if (index < 0 || index >= list.size()) return null;

                    String fileName = list.get(index).getImage();
                    if (TextUtils.isEmpty(fileName)) {
                        return null;
                    } else {
                        // The image file is the last path component of the answer's image name
                        // inside the survey's images directory.
                        String file = FileUtil.getSurveyImagesDirectory(currentSurvey, QuickTapSurvey.getAppContext()) + "/" + FileUtil.getLastPathComponent(fileName);
                        Picasso.with(QuickTapSurvey.getAppContext())
                                .load(new File(file))
                                .into(imageView);
                    }
                } catch (Exception ex) { return null; }
                break;
            case ElementConstants.ELEMENTSUBTYPE_SATISFACTION:
                try {
                    int value = Integer.valueOf(input);
                    // A value outside 1 to 5 throws ArrayIndexOutOfBoundsException, and the row is
                    // dropped.
                    imageView.setImageResource(faceID[value - 1]);
                }
                catch (Exception e) { return null; }
                break;
            default:
                // the response is a data URI prefix followed by base64 image data
                if (input.length() < PNG_DATA_URI_PREFIX_LENGTH) return null;
                try {
                    byte[] data = Base64.decode(input.substring(PNG_DATA_URI_PREFIX_LENGTH).getBytes(), Base64.DEFAULT);
                    Bitmap bitmap = GlideBitmapFactory.decodeByteArray(data, 0, data.length);
                    imageView.setImageBitmap(bitmap);
                } catch(IllegalArgumentException t) { Log.e(SUMMERY_VIEW_DEBUG, "Question type: " + element.getSubType()); }
                break;
        };

        return item;
    }

    private void styleButton(int viewId, int tag, String value, boolean isLeft) {
        // When isLeft is false the button is hidden and no listener is attached.
        final TextView button = (TextView) bottomView.findViewById(viewId);
        if (isLeft == false) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(value);
        button.setTag(tag);

        final int bgColor = SurveyUtility.parseColor(currentSurvey.getBtnBgColour());
        final int textColor = SurveyUtility.parseColor(currentSurvey.getBtnTextColour());

        setButtonStyle(button, textColor, bgColor);

        // invert the colours while pressed, notify the controller on release
        button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setButtonStyle(button, bgColor, textColor);
                    break;
                case MotionEvent.ACTION_UP:
                    setButtonStyle(button, textColor, bgColor);
                    // The tag set above is an Integer, so the cast unboxes it.
                    int buttonTag = (int) v.getTag();
                    if (controller != null) {
                        controller.onItemSelect(buttonTag);
                    }
                    break;
            }
            // Returning true consumes every touch event, so release handling happens only here.
            return true;
        });
    }

    private void setButtonStyle(TextView btn, int fontColor, int bgColor) {
        // The GradientDrawable set below replaces this plain background colour.
        btn.setBackgroundColor(bgColor);

        btn.setTextColor(fontColor);

        GradientDrawable shape = new GradientDrawable();

        shape.setColor(bgColor);
        // A 2-pixel border in the font colour, so the inverted pressed style also swaps the
        // border.
        shape.setStroke(2, fontColor);

        // setBackground exists only from API 16; older devices use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackgroundDrawable(shape);
        } else {
            btn.setBackground(shape);
        }
    }

    @Override protected GenericController initController() {
        return new GenericController();
    }
}
