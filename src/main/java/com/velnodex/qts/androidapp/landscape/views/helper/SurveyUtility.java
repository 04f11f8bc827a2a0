/*
 * Static helpers for building survey screens. They convert dp to pixels, split text into words,
 * parse hex colours, choose min/max prompt text, read an element's answers and pick the view for a
 * survey element. The two factory methods map an element's subtype to a BaseView subclass and fall
 * back to UnsupportedQuestionView for unknown subtypes. Each renders the element into the new view
 * before returning it. getAnswerList feeds checkForExtension, and parseColor backs
 * getSurveyTextColor.
 */
package com.velnodex.qts.androidapp.landscape.views.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.views.BlankQuestionView;
import com.velnodex.qts.androidapp.landscape.views.DatePickerView;
import com.velnodex.qts.androidapp.landscape.views.GridQuestionView;
import com.velnodex.qts.androidapp.landscape.views.ImageDisplayView;
import com.velnodex.qts.androidapp.landscape.views.LikertScaleView;
import com.velnodex.qts.androidapp.landscape.views.ListQuestionView;
import com.velnodex.qts.androidapp.landscape.views.LocationQuestionView;
import com.velnodex.qts.androidapp.landscape.views.QRBarCodeView;
import com.velnodex.qts.androidapp.landscape.views.RadioQuestionView;
import com.velnodex.qts.androidapp.landscape.views.SignatureCaptureView;
import com.velnodex.qts.androidapp.landscape.views.SlidingScaleView;
import com.velnodex.qts.androidapp.landscape.views.StopWatchQuestionView;
import com.velnodex.qts.androidapp.landscape.views.SummaryView;
import com.velnodex.qts.androidapp.landscape.views.Swipe2RevealView;
import com.velnodex.qts.androidapp.landscape.views.TextDisplayView;
import com.velnodex.qts.androidapp.landscape.views.UnsupportedQuestionView;
import com.velnodex.qts.androidapp.landscape.views.WebQuestionView;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.AlphanumericQuestion;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.EmailQuestion;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.InternationalPhoneQuestion;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.NumberQuestion;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.PhoneNumberQuestion;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.PostalCodeQuestion;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.TextQuestion;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.WebsiteURLQuestion;
import com.velnodex.qts.androidapp.landscape.views.inputTextType.ZipCodeQuestion;
import com.velnodex.qts.androidapp.landscape.views.photo.PhotoCaptureView2;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

public class SurveyUtility {
    private static final String TAG = "[UTILITY]";

    public static int dpiToPixel(Context context, int dp) {
        // Zero returns at once without touching the context.
        if (dp == 0) {
            return 0; // trivial case
        }

        // Scales by the display density, so 16 dp at density 2.0 gives 32 px; the int cast drops
        // any fraction, so 1 dp at density 1.5 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Splits text at word boundaries and keeps only segments that start with a letter or digit,
     * which drops spaces and punctuation. For example, "Hi, there 2!" breaks into "Hi", ",", " ",
     * "there", " ", "2", "!" and returns [Hi, there, 2].
     */
    public static List<String> getWords(String text) {
        List<String> words = new ArrayList<>();
        BreakIterator breakIterator = BreakIterator.getWordInstance();
        breakIterator.setText(text);
        int lastIndex = breakIterator.first();
        while (BreakIterator.DONE != lastIndex) {
            int firstIndex = lastIndex;
            lastIndex = breakIterator.next();
            // For an empty string the first next() is already DONE, so charAt is never reached and
            // the list stays empty.
            if (lastIndex != BreakIterator.DONE && Character.isLetterOrDigit(text.charAt(firstIndex))) {
                words.add(text.substring(firstIndex, lastIndex));
            }
        }

        return words;
    }

    public static int parseColor(String color) {
        // Null or empty input gives transparent instead of an exception, as does any text that
        // Color.parseColor rejects below.
        if (color == null || color.isEmpty()) {
            return Color.TRANSPARENT;
        }

        // add the # if missing...
        String hexColor = color.startsWith("#") ? color : "#" + color;

        int ret;
        try {
            ret = Color.parseColor(hexColor);
        } catch (IllegalArgumentException ex) {
            ret = Color.TRANSPARENT; // just go transparent
        }

        return ret;
    }

    /**
     * Returns a default question text for min/max responses.
     *
     */
    public static String getMinMaxText(Context context, int min, long max) {
        // The checks run in order, so equal bounds win. Min 3 max 3 gives the exact-count text,
        // min 2 max 5 the range text, min 2 max 0 the minimum-only text, min 0 max 4 the
        // maximum-only text, and min 0 max 0 the select-any text.
        if (min == max && max != 0) {
            return context.getResources().getString(R.string.multi_choice_select_number, min);
        } else if (min > 0 && max > 0) {
            return context.getResources().getString(R.string.element_number_min_max_validation, Integer.toString(min), Long.toString(max));
        } else if (min > 0) {
            return context.getResources().getString(R.string.element_number_min_validation, Integer.toString(min));
        } else if (max > 0) {
            return context.getResources().getString(R.string.element_number_max_validation, Long.toString(max));
        }

        return context.getResources().getString(R.string.multi_choice_select_any);
    }

    @Nullable
    public static List<SurveyElementAnswer> getAnswerList(SurveyElement element) {
        if (element == null || element.getSurveyElementAnswerList() == null) {
            return null;
        }

        //Add answers to new list by reference from DB
        List<SurveyElementAnswer> subElementAnswerArray = new ArrayList<>(element.getSurveyElementAnswerList());

        // The copy is a new list holding the same answer objects, so callers may reorder or remove
        // entries without changing the element's list. An empty list becomes null, so callers need
        // only a null check.
        return subElementAnswerArray.isEmpty() ? null : subElementAnswerArray;
    }

    public static int getSurveyTextColor(Survey survey) {
        // A missing survey or blank colour gives transparent; otherwise parseColor's rules apply.
        return survey != null && survey.getTextColour() != null && !survey.getTextColour().isEmpty() ? parseColor(survey.getTextColour()) : Color.TRANSPARENT;
    }

    /**
     * Linear search that returns the index of the first answer with this id, or -1 when none
     * matches or the list is null.
     */
    public static int getSurveyAnswerIndexById(int id, List<SurveyElementAnswer> surveyElementAnswerList) {
        if (surveyElementAnswerList != null) {
            for (int i = 0; i < surveyElementAnswerList.size(); i++) {
                int answerId = surveyElementAnswerList.get(i).getSurveyElementAnswerId();
                if (answerId == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Nullable
    public static SurveyLandscapeActivity getSurveyLandscapeActivity(View view) {
        if (view == null) {
            return null;
        }

        // The activity comes from the application's current-activity tracking, not from the view's
        // own context.
        QuickTapSurvey application = (QuickTapSurvey) view.getContext().getApplicationContext();

        if (application == null) {
            return null;
        }

        Activity currentActivity = application.getCurrentActivity();

        // Any other current activity type yields null, as do a null view and a missing
        // application.
        if (currentActivity != null && currentActivity instanceof SurveyLandscapeActivity) {
            return (SurveyLandscapeActivity) currentActivity;
        }

        return null;
    }

    // Question Types
    @Nullable
    public static BaseView getSubSurveyQuestionType(Context context, Survey survey, SurveyElement cElement) {
        // A null element is the only case that returns null, because every switch branch below
        // creates a view.
        if (cElement == null) {
            return null; // trivial case
        }

        Log.e(TAG, "Sub survey type: " + cElement.getSubType());

        BaseView questionView;

        // Subtypes with shared input behaviour share a view class. Text field and text area use
        // TextQuestion, the numeric kinds use NumberQuestion, fixed-choice kinds use
        // RadioQuestionView, and grid-style choice kinds such as ranking, star rating and net
        // promoter score use GridQuestionView.
        switch (cElement.getSubType()) {

            case ElementConstants.ELEMENTSUBTYPE_TEXTFIELD:
            case ElementConstants.ELEMENTSUBTYPE_TEXTAREA:
                questionView = new TextQuestion(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_INTEGER:
            case ElementConstants.ELEMENTSUBTYPE_FLOAT:
            case ElementConstants.ELEMENTSUBTYPE_CURRENCY:
                questionView = new NumberQuestion(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_YESNO:
            case ElementConstants.ELEMENTSUBTYPE_TRUEFALSE:
            case ElementConstants.ELEMENTSUBTYPE_GENDER:
            case ElementConstants.ELEMENTSUBTYPE_SATISFACTION:
                questionView = new RadioQuestionView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_SLIDER:
                questionView = new SlidingScaleView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_MULTICHOICE:
            case ElementConstants.ELEMENTSUBTYPE_MULTISELECT:
            case ElementConstants.ELEMENTSUBTYPE_MULTISELECTIMAGE:
            case ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE:
            case ElementConstants.ELEMENTSUBTYPE_RANKING:
            case ElementConstants.ELEMENTSUBTYPE_STAR_RATING:
            case ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE:
                questionView = new GridQuestionView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_DATE:
                questionView = new DatePickerView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_WEBSITE:
                questionView = new WebsiteURLQuestion(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_PHOTO:
                questionView = new PhotoCaptureView2(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_TELEPHONE:
                questionView = new PhoneNumberQuestion(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_EMAIL:
            case ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL:
                questionView = new EmailQuestion(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_ALPHANUMERIC:
                questionView = new AlphanumericQuestion(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_ZIPCODE:
                questionView = new ZipCodeQuestion(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_MAPPOINT:
                questionView = new LocationQuestionView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_POSTALCODE:
                questionView = new PostalCodeQuestion(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_LIST_PICKER:
                questionView = new ListQuestionView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_INTERNATIONAL_TELEPHONE:
                questionView = new InternationalPhoneQuestion(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_NOTICE:
                questionView = new TextDisplayView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_QRCODE:
                questionView = new QRBarCodeView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_SWIPETOREVEAL:
                questionView = new Swipe2RevealView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_SIGNATURE:
                questionView = new SignatureCaptureView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_STOP_WATCH:
                questionView = new StopWatchQuestionView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE:
                questionView = new LikertScaleView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM:
                questionView = new BlankQuestionView(context);
                break;

            // Any subtype not listed above still gets a view, one that shows the unsupported
            // message instead of failing.
            default:
                questionView = new UnsupportedQuestionView(context);
                break;
        }

        // render the contents of the question view
        if (questionView != null) {
            // Callers receive a view already filled from the survey and element, so they need not
            // call renderElement themselves.
            questionView.renderElement(survey, cElement);
        }

        return questionView;
    }

    /**
     * True only when the element has at least two answers and the second answer's value is exactly
     * "1". A null element, or one with fewer answers, gives false.
     */
    public static boolean checkForExtension(SurveyElement element) {
        if (element == null) {
            return false;
        }

        List<SurveyElementAnswer> answerList = SurveyUtility.getAnswerList(element);
        if (answerList != null && answerList.size() > 1) {
            return answerList.get(1).getValue() != null && answerList.get(1).getValue().equals("1");
        }
        return false;
    }

    // Display Status
    @Nullable
    public static BaseView getSubSurveyDisplayType(Context context, Survey survey, SurveyElement element) {
        if (element == null) {
            return null; // trivial case
        }

        Log.e(TAG, "Sub survey type: " + element.getSubType());

        BaseView displayView;
        // Only display subtypes are listed here; a subtype handled by getSubSurveyQuestionType but
        // not listed here falls to the default branch.
        switch (element.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_DISPLAYTEXT:
                displayView = new TextDisplayView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_DISPLAYIMAGE:
                displayView = new ImageDisplayView(context);
                break;

            // ==========================================================================
            // The following are intended to just display the site using web...
            // ==========================================================================

            case ElementConstants.ELEMENTSUBTYPE_DISPLAYVIDEO:
            case ElementConstants.ELEMENTSUBTYPE_WEBVIEW_FULLSCREEN:
            case ElementConstants.ELEMENTSUBTYPE_PDF:
                displayView = new WebQuestionView(context);
                break;

            case ElementConstants.ELEMENTSUBTYPE_SUMMARY:
                displayView = new SummaryView(context);
                break;

            // ==========================================================================
            // For everything else that hits here, just show the generic message...
            // ==========================================================================
            default:
                displayView = new UnsupportedQuestionView(context);
                break;
        }

        // render the contents of the display view
        if (displayView != null) {
            // As in getSubSurveyQuestionType, the view is rendered before it is returned.
            displayView.renderElement(survey, element);
        }

        return displayView;
    }

}
