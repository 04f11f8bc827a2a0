package com.velnodex.qts.androidapp.landscape.helper.keyboardHelper;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.utils.EmailUtil;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Row of tappable shortcuts shown in the activity's suggestion wrapper above the keyboard. For
 * e-mail questions (subtypes 17, 38) it offers "@domain" endings: the top four domains
 * (email_domain_shortcuts_top4) until a domain is being typed, then the matching ones of the full
 * list; for websites (13) fixed address parts (website_shortcuts); for other text the element's
 * answer values that complete the last word. A tapped shortcut is emitted by
 * {@link #getNotifier()}; the question puts it into its field. Several instances can share the
 * wrapper: the last one given focus owns it.
 */
public class ShortCutView {

    private static final String TAG = "ShortCutView";

    /** Emits true when the row is shown and false when it is hidden. */
    public final PublishSubject<Boolean> sugesstionVisibility = PublishSubject.create();

    private final PublishSubject<String> notifier = PublishSubject.create();
    private final ViewGroup wrapper;
    private final SurveyElement element;
    private final boolean isLandscape;
    private final String[] words;
    private HorizontalScrollView scrollView;
    private LinearLayout row;
    private final List<String> suggestions = new ArrayList<>();
    private String lastText = "";
    private int lastSubType;
    private boolean onlyShowIfValidInput;
    private boolean hideRequested;
    private boolean hiddenTemporarily;
    private boolean shown;

    /**
     * @param wrapper     the activity's suggestion container (a ViewGroup); null turns the view off
     * @param element     the question the field belongs to
     * @param isLandscape true on the tablet landscape screens (larger shortcuts)
     * @param words       the shortcuts to offer (e-mail domains), or null for the defaults above
     */
    public ShortCutView(View wrapper, SurveyElement element, boolean isLandscape, String[] words) {
        this.wrapper = wrapper instanceof ViewGroup ? (ViewGroup) wrapper : null;
        this.element = element;
        this.isLandscape = isLandscape;
        this.words = words;
        if (this.wrapper == null) {
            Log.w(TAG, "No suggestion wrapper; shortcuts are off");
            return;
        }
        Context context = wrapper.getContext();
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(row);
    }

    /** Stream of the tapped shortcuts. */
    public Observable<String> getNotifier() {
        return notifier;
    }

    /**
     * The field got focus: this view takes over the wrapper.
     */
    public void onInputHasFocus() {
        if (wrapper == null) {
            return;
        }
        if (scrollView.getParent() != wrapper) {
            if (scrollView.getParent() != null) {
                ((ViewGroup) scrollView.getParent()).removeView(scrollView);
            }
            wrapper.removeAllViews();
            wrapper.addView(scrollView);
            wrapper.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        refresh(false);
    }

    /** The question became the active page again. */
    public void onActive() {
        onInputHasFocus();
    }

    /** The question went off screen: the row is hidden. */
    public void onPause() {
        setShown(false, false);
    }

    /** Hides the row and gives the wrapper up. */
    public void onDestroy() {
        setShown(false, false);
        if (isAttached()) {
            wrapper.removeView(scrollView);
        }
        notifier.onComplete();
        sugesstionVisibility.onComplete();
    }

    /**
     * Recomputes the shortcuts for the field's current text and shows or hides the row.
     */
    public void updateSuggestion(String text, int subType) {
        lastText = text == null ? "" : text;
        lastSubType = subType;
        hiddenTemporarily = false;
        suggestions.clear();
        if (wrapper == null) {
            return;
        }
        switch (subType) {
            case ElementConstants.ELEMENTSUBTYPE_EMAIL:
            case ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL:
                suggestions.addAll(getEmailSuggestions(lastText));
                break;
            case ElementConstants.ELEMENTSUBTYPE_WEBSITE:
                suggestions.addAll(words != null ? Arrays.asList(words)
                        : Arrays.asList(wrapper.getResources().getStringArray(R.array.website_shortcuts)));
                break;
            default:
                suggestions.addAll(getWordSuggestions(lastText));
                break;
        }
        rebuildRow();
        refresh(false);
    }

    /**
     * When true the row shows only while the text can take a shortcut (non-empty; for e-mail a
     * name before any "@").
     */
    public void setOnlyShowIfValidInput(boolean onlyShowIfValidInput) {
        this.onlyShowIfValidInput = onlyShowIfValidInput;
        refresh(false);
    }

    /** Allows the row again after a hide request and shows it if it has shortcuts. */
    public void requestShowAutoComplete() {
        hideRequested = false;
        hiddenTemporarily = false;
        refresh(false);
    }

    /** Hides the row until {@link #requestShowAutoComplete()}. */
    public void requestHideAutoComplete() {
        hideRequested = true;
        refresh(false);
    }

    /** Hides the row until the next {@link #updateSuggestion(String, int)}. */
    public void requestHideTemporary() {
        hiddenTemporarily = true;
        refresh(false);
    }

    /** Like {@link #requestShowAutoComplete()}, and reports the visibility even if unchanged. */
    public void forceShow() {
        hideRequested = false;
        hiddenTemporarily = false;
        refresh(true);
    }

    /** Top edge of the shortcut row on screen, in pixels. */
    public int getTopMargin() {
        if (wrapper == null) {
            return Integer.MAX_VALUE;
        }
        int[] location = new int[2];
        wrapper.getLocationOnScreen(location);
        return location[1];
    }

    private List<String> getEmailSuggestions(String text) {
        Context context = wrapper.getContext();
        int at = text.indexOf('@');
        String typedDomain = at == -1 ? "" : text.substring(at + 1);
        String[] source = typedDomain.isEmpty() ? EmailUtil.getTop4EmailDomainsArray(context)
                : (words != null ? words : context.getResources().getStringArray(R.array.email_domain_shortcuts_all));
        List<String> result = new ArrayList<>();
        for (String domain : source) {
            String name = domain.startsWith("@") ? domain.substring(1) : domain;
            if (name.isEmpty() || name.equalsIgnoreCase(typedDomain)
                    || !name.toLowerCase().startsWith(typedDomain.toLowerCase())) {
                continue;
            }
            if (!result.contains("@" + name)) {
                result.add("@" + name);
            }
        }
        return result;
    }

    private List<String> getWordSuggestions(String text) {
        List<String> candidates = new ArrayList<>();
        if (words != null) {
            candidates.addAll(Arrays.asList(words));
        }
        List<SurveyElementAnswer> answers = SurveyUtility.getAnswerList(element);
        if (answers != null) {
            for (SurveyElementAnswer answer : answers) {
                if (answer.getValue() != null && !answer.getValue().trim().isEmpty()) {
                    candidates.add(answer.getValue().trim());
                }
            }
        }
        // the word being typed: the text after the last character that is not a letter or digit
        int start = text.length();
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
            start--;
        }
        String prefix = text.substring(start).toLowerCase();
        List<String> result = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate.toLowerCase().startsWith(prefix) && !candidate.equalsIgnoreCase(prefix)
                    && !result.contains(candidate)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private void rebuildRow() {
        row.removeAllViews();
        Context context = row.getContext();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isLandscape ? 20 : 12,
                context.getResources().getDisplayMetrics());
        for (String suggestion : suggestions) {
            TextView button = new TextView(context);
            button.setText(suggestion);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 22 : 16);
            button.setPadding(padding, padding / 2, padding, padding / 2);
            button.setClickable(true);
            button.setOnClickListener(v -> notifier.onNext(suggestion));
            row.addView(button);
        }
        scrollView.scrollTo(0, 0);
    }

    private boolean isAttached() {
        return wrapper != null && scrollView.getParent() == wrapper;
    }

    private boolean isValidInput(String text) {
        if (text.trim().isEmpty()) {
            return false;
        }
        if (lastSubType == ElementConstants.ELEMENTSUBTYPE_EMAIL || lastSubType == ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL) {
            int at = text.indexOf('@');
            String name = at == -1 ? text : text.substring(0, at);
            return !name.isEmpty() && !name.matches(".*\\s.*");
        }
        return true;
    }

    private void refresh(boolean force) {
        boolean show = isAttached() && !hideRequested && !hiddenTemporarily && !suggestions.isEmpty()
                && (!onlyShowIfValidInput || isValidInput(lastText));
        setShown(show, force);
    }

    private void setShown(boolean show, boolean force) {
        // only the owner of the wrapper changes it
        if (!isAttached() || (show == shown && !force)) {
            return;
        }
        shown = show;
        wrapper.setVisibility(show ? View.VISIBLE : View.GONE);
        sugesstionVisibility.onNext(show);
    }
}
