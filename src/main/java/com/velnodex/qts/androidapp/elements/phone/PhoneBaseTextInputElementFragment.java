/*
 * Phone-layout base fragment for free-text survey answers. It inflates a layout holding one
 * MaterialEditText, caps its length from getMaxChars(), and writes each edit back through
 * setResponseValue. Gaining focus builds a ShortCutView suggestion helper chosen by element
 * subtype, subscribes on the main thread to its picked values and its visibility, and shows it.
 * Losing focus disposes those subscriptions, destroys the helper and runs validation. A picked
 * suggestion is merged into the current text by a subtype-specific rule before being written back
 * into the field, and initPhase keeps the text watcher silent until the listeners are attached.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.common.view.StickyScrollView;
import com.velnodex.qts.androidapp.elements.CustomEditText;
import com.velnodex.qts.androidapp.landscape.helper.keyboardHelper.ShortCutView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class PhoneBaseTextInputElementFragment extends PhoneBaseElementFragment {

    /**
     * Both flags must be set in the field's input type for Enter to keep focus; the key listener
     * masks the input type with this value and compares the result against the whole value.
     */
    private final static int TYPE_MULTI_LINE_SUPPORT = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    protected MaterialEditText mTextField;
    /**
     * Snapshot of the field text, taken when a suggestion arrives; the merge helpers read this
     * rather than the field.
     */
    protected String textInput = "";
    protected ShortCutView autoComplete;
    protected StickyScrollView scrollView;
    protected View spacer;
    protected Activity rootActivity;
    /**
     * Loaded from resources in onCreateView; processAutoComplete treats input ending in one of
     * these characters as having no partial word to replace.
     */
    private String wordsSeparator = "";
    /**
     * Cleared for text-field and website subtypes, so a picked suggestion does not trigger a new
     * suggestion query with the merged text.
     */
    protected boolean shouldUpdateAutoComplete = true;
    /**
     * Loaded once, on the first focus of an email subtype, and then reused; text and website
     * helpers get this as it stands, which is null unless it was already loaded.
     */
    private String[] defaultEmails = null;
    /**
     * True until initInputFieldInElementView has attached its listeners; while it is set, the text
     * watcher ignores changes.
     */
    protected boolean initPhase = true;
    /**
     * Holds both suggestion subscriptions; it is replaced on each focus and disposed when the
     * helper is dismissed.
     */
    private CompositeDisposable disposableBag = new CompositeDisposable();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View elementView = inflater.inflate(getViewID(), container, false);

        // Sets mTextField and attaches its listeners, so it must run before anything touches the
        // field.
        initElementView(elementView);

        // checkAutoSuggestionCoverInput needs this to scroll the field clear of the suggestion
        // panel.
        getScrollView();

        wordsSeparator = QuickTapSurvey.getAppContext().getString(R.string.word_separators);
        return elementView;
    }

    /**
     * Caches the host activity's survey scroll view on the first successful lookup. It is skipped
     * while the activity is absent or finishing, so scrollView can stay null.
     */
    protected void getScrollView() {
        if (scrollView == null && null != getActivity() && !getActivity().isFinishing()) {
            scrollView = getActivity().findViewById(R.id.survey_element_scroll_view);
        }
    }

    /**
     * Replaces autoComplete with a new helper on each call. Text-field and website subtypes get a
     * plain helper. Email subtypes get the domain shortcuts and show only for valid input. Any
     * other subtype gets null, so the focus handler skips suggestions. If there is no context or
     * it is finishing, the previous value is kept.
     */
    protected void setupAutoComplete() {
        if (null != getContext() && !((Activity) getContext()).isFinishing()) {
            switch (mElement.getSubType()) {
                case ElementConstants.ELEMENTSUBTYPE_TEXTFIELD:
                case ElementConstants.ELEMENTSUBTYPE_WEBSITE:
                    shouldUpdateAutoComplete = false;

                    autoComplete = new ShortCutView(
                        ((Activity) getContext()).findViewById(R.id.landscape_suggestion_wrapper),
                        mElement,
                        false,
                        defaultEmails
                    );

                    break;
                // e-mail subtypes
                case ElementConstants.ELEMENTSUBTYPE_EMAIL:
                case ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL:
                    if (defaultEmails == null) {
                        defaultEmails =
                            QuickTapSurvey
                                .getAppContext()
                                .getResources()
                                .getStringArray(R.array.email_domain_shortcuts_all);
                    }
                    autoComplete = new ShortCutView(
                        ((Activity) getContext()).findViewById(R.id.landscape_suggestion_wrapper),
                        mElement,
                        false,
                        defaultEmails
                    );
                    autoComplete.setOnlyShowIfValidInput(true);

                    break;
                default:
                    autoComplete = null;
                    break;
            }
        }
    }

    /**
     * Disposes any earlier subscriptions first, so refocusing does not stack duplicate callbacks.
     * It then subscribes to picked suggestions and to panel visibility on the main thread. With no
     * helper it does nothing.
     */
    private void setupSuggestionCallback() {
        if (autoComplete == null) {
            return;
        }
        if (disposableBag != null && !disposableBag.isDisposed()) {
            disposableBag.dispose();
        }
        Log.e("TEXT", "Register callback for " + mElement.getDescription());
        disposableBag = new CompositeDisposable();
        autoComplete.onInputHasFocus();

        disposableBag.add(
            autoComplete
                .getNotifier()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    onAutoSuggestionValue(s);
                })
        );

        disposableBag.add(
            autoComplete
                .sugesstionVisibility
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> { checkAutoSuggestionCoverInput(b); })
        );
    }

    /**
     * Merges the picked value s into the current text and puts it in the field. For the text-field
     * subtype, with input "hello wor" and s "world", the last space is at index 5, so the result
     * is "hello " + "world" = "hello world". With no space in the input, s replaces the whole
     * text.
     */
    protected void onAutoSuggestionValue(String s) {
        Log.e("TEXT AUTOSUGGESTION", mElement.getDescription() + " -> " + s);

        textInput = mTextField.getText().toString();
        switch (mElement.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_WEBSITE:
                s = webURLAutoComplete(s);
                break;
            case ElementConstants.ELEMENTSUBTYPE_EMAIL:
            case ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL:
                s = emailAutoComplete(s);
                break;
            case ElementConstants.ELEMENTSUBTYPE_TEXTFIELD:
                // Replace only the part after the last space
                if (!TextUtils.isEmpty(textInput)) {
                    int lastIndexOfSpace = textInput.lastIndexOf(" ");
                    if (lastIndexOfSpace != -1) {
                        s = textInput.substring(0, lastIndexOfSpace + 1) + s;
                    }
                }
                break;
            default:
                s = processAutoComplete(s);
                break;
        }

        mTextField.setText(s);

        // Places the caret at the end, but never past the cap; 0 means no cap. For example, with a
        // cap of 10 and a 14-character s, the selection is 10, so setSelection stays within the
        // length filter's limit.
        int selection = getMaxChars();
        if (selection == 0) selection = Integer.MAX_VALUE;

        selection = s.length() <= selection ? s.length() : selection;
        mTextField.setSelection(selection);

        // Refreshes suggestions with the merged text, except for the subtypes that cleared this
        // flag.
        if (autoComplete != null && shouldUpdateAutoComplete) {
            autoComplete.updateSuggestion(s, mElement.getSubType());
        }
    }

    /**
     * Used for subtypes without their own rule. If the input ends in a separator, the value
     * follows after a space. Otherwise the last word from SurveyUtility.getWords is replaced: if
     * that word is "mor" in "good mor", the result is "good " + value.
     */
    private String processAutoComplete(String value) {
        if (TextUtils.isEmpty(textInput)) {
            return value;
        }
        char lastCharacter = textInput.charAt(textInput.length() - 1);
        if (wordsSeparator.indexOf(lastCharacter) > -1) {
            return textInput + " " + value;
        }

        List<String> parts = SurveyUtility.getWords(textInput);
        String lastWord = parts.get(parts.size() - 1);
        return textInput.substring(0, textInput.length() - lastWord.length()) + value;
    }

    /**
     * Website suggestions are appended as a suffix, e.g. "example" + ".com" gives "example.com".
     */
    private String webURLAutoComplete(String value) {
        return textInput + value;
    }

    private String emailAutoComplete(String value) {
        if (TextUtils.isEmpty(textInput) || TextUtils.isEmpty(value)) {
            return textInput;
        }
        // So the value can be the rest of the word
        int indexOfAt = textInput.indexOf("@");

        if (indexOfAt == -1) {
            return textInput + value;
        } else {
            return textInput.substring(0, indexOfAt) + value;
        }
    }

    /* --- ELEMENT GENERICS --- */

    @Override
    public void initElementView(View elementView) {
        // The base views are set up first, then the input field.
        super.initElementView(elementView);

        initInputFieldInElementView(elementView);
    }

    @Override
    public void setElementDescriptionFocusable() {}

    /* --- INPUT FIELD STUFF --- */

    /**
     * For some elements there is no EditText only a spinner for options. This method initialise the
     * individual input EditTexts so we can apply the differences in validation.
     */
    public void initInputFieldInElementView(View elementView) {
        // When the field is a CustomEditText, dismissing the keyboard also tears down the
        // suggestion helper.
        mTextField = elementView.findViewById(R.id.answer_area);
        if (mTextField instanceof CustomEditText) {
            ((CustomEditText) mTextField).setKeyboardDismissCallback(() -> dismissAutoComplete());
        }
        // Set the field's maximum number of characters

        if (getMaxChars() > 0) {
            if (getMaxChars() > Integer.MAX_VALUE) {
                mTextField.setMaxCharacters(Integer.MAX_VALUE);

                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(Integer.MAX_VALUE);
                mTextField.setFilters(FilterArray);
            } else {
                // The counter and a LengthFilter both use the cap. setFilters replaces any
                // existing filters, so typed or pasted text beyond the cap is cut.
                mTextField.setMaxCharacters(getMaxChars());

                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(getMaxChars());
                mTextField.setFilters(FilterArray);
            }
        }

        // Attach listeners and helpers to the EditText

        setTextChangedListener();

        // On focus gain it shows the keyboard, passes status 1, and builds and subscribes a new
        // helper. On focus loss it hides the keyboard, dismisses the helper and validates the
        // field.
        mTextField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                KeyboardUtil.showKeyboard(QuickTapSurvey.getAppContext(), mTextField);

                updateViewWithStatus(1);

                setupAutoComplete();
                if (autoComplete != null) {
                    setupSuggestionCallback();

                    // Website suggestions start from an empty query; other subtypes start from the
                    // current text.
                    if (mElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_WEBSITE) {
                        autoComplete.updateSuggestion(
                            mTextField.getText().toString(),
                            mElement.getSubType()
                        );
                    } else {
                        autoComplete.updateSuggestion("", mElement.getSubType());
                    }
                    // For email, once some text exists, suggestions are no longer limited to valid
                    // input.
                    if (
                        mElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_EMAIL ||
                        mElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL
                    ) {
                        if (!TextUtils.isEmpty(mTextField.getText().toString())) {
                            autoComplete.setOnlyShowIfValidInput(false);
                        } else {
                            autoComplete.setOnlyShowIfValidInput(true);
                        }
                    } else {
                        autoComplete.requestShowAutoComplete();
                    }

                    autoComplete.forceShow();
                    autoComplete.requestShowAutoComplete();
                }
            } else {
                KeyboardUtil.hideKeyboard(QuickTapSurvey.getAppContext(), mTextField);

                dismissAutoComplete();

                if (!isValid()) {
                    setErrorMessage(getValidationFailedMessage());
                    // On a failed validation it sets the message first, then passes status 2.
                    updateViewWithStatus(2);
                }
            }
        });
        // On key release, Back or Enter hides the suggestions. Back always clears focus, which
        // runs the focus-loss branch. Enter clears focus only when the field lacks the multi-line
        // flags. The release of both keys is consumed.
        mTextField.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (autoComplete != null) {
                        autoComplete.requestHideAutoComplete();
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            || (mTextField.getInputType() & TYPE_MULTI_LINE_SUPPORT) != TYPE_MULTI_LINE_SUPPORT) {
                        mTextField.clearFocus();
                    }
                    return true;
                }
            }

            return false;
        });

        // From here on, edits reach the text watcher.
        initPhase = false;
    }

    /**
     * When the panel shows and the field's top on screen lies below the panel's top margin, the
     * bottom spacer is grown and the view scrolls by the overlap plus a fixed dimension. For
     * example, with a field at y 900, a margin of 600 and a dimension of 48, both become 348. When
     * the panel hides, the spacer is removed.
     */
    private void checkAutoSuggestionCoverInput(boolean isShow) {
        if (null != getActivity() && !getActivity().isFinishing()) {
            mSurveyContainerFrag.adjustSubmitButtonForAutoSuggestion(isShow);
            if (isShow) {
                int[] position = new int[2];
                mTextField.getLocationOnScreen(position);

                if (position[1] > autoComplete.getTopMargin()) {
                    int heightToScroll =
                        (position[1] - autoComplete.getTopMargin()) +
                        QuickTapSurvey
                            .getAppContext()
                            .getResources()
                            .getDimensionPixelSize(R.dimen.portrait_answer_textview_width_large);

                    if (spacer == null) {
                        spacer = getActivity().findViewById(R.id.survey_element_bottom_spacer);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        heightToScroll
                    );
                    spacer.setLayoutParams(params);
                    spacer.setVisibility(View.VISIBLE);
                    scrollView.smoothScrollBy(0, heightToScroll);
                }
            } else {
                if (spacer != null) {
                    spacer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Disposing before onDestroy stops late callbacks from reaching the destroyed helper. Nulling
     * autoComplete makes the text watcher and key listener skip it.
     */
    private void dismissAutoComplete() {
        mSurveyContainerFrag.adjustSubmitButtonForAutoSuggestion(false);
        if (spacer != null) {
            spacer.setVisibility(View.GONE);
        }
        if (autoComplete != null) {
            disposableBag.dispose();
            autoComplete.requestHideAutoComplete();
            autoComplete.onDestroy();
            autoComplete = null;
        }
    }

    /**
     * Hook for subclasses, called on every edit after the init phase and before the response is
     * stored.
     */
    protected void validateKeyInput(Editable editable) {}

    /**
     * Update the UI elements when a value is loaded in from storage
     *
     * @param response survey Element's responseValue from the survey elements HashMap
     */
    @Override
    protected void updateUiWithResponseValue(String response) {
        Log.e("*****", response);
        mTextField.setText(response);

        // Keeps the caret at the end of the restored text.
        mTextField.setSelection(mTextField.getText().length());
    }

    /**
     * After the init phase it runs validateKeyInput and refreshes suggestions; website is skipped
     * because its suggestions started from an empty query. For email, the panel hides on empty
     * text and shows otherwise. Finally it stores the text as the response.
     */
    protected void setTextChangedListener() {
        mTextField.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Ignore the initPhase
                    if (initPhase) return;

                    validateKeyInput(s);

                    if (autoComplete != null) {
                        if (mElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_WEBSITE) {
                            autoComplete.updateSuggestion(s.toString(), mElement.getSubType());
                        }

                        if (
                            mElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_EMAIL ||
                            mElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL
                        ) {
                            if (TextUtils.isEmpty(s.toString())) {
                                autoComplete.requestHideAutoComplete();
                            } else {
                                autoComplete.requestShowAutoComplete();
                            }
                        }
                    }

                    setResponseValue(s.toString());
                }
            }
        );
    }

    /* --- COMMON ERROR MESSAGE STUFF --- */

    @Override
    public boolean isValid() {
        // A cap of 0 means no limit, and a negative cap always fails. For example, with a cap of
        // 5, the response "abcdef" is invalid.
        return (
            0 == getMaxChars() ||
            (0 < getMaxChars() && mElement.getResponseValue().length() <= getMaxChars())
        );
    }

    @Override
    public String getMandatoryFailedMessage() {
        // Prefers the attached activity's resources and falls back to the application context once
        // the fragment is detached.
        return (
            (null != rootActivity) ?
                rootActivity.getResources().getString(R.string.mandatory_enter_answer) :
                QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer)
        );
    }

    @Override
    public String getValidationFailedMessage() {
        return (
            (null != rootActivity) ?
                rootActivity.getResources().getString(R.string.mandatory_enter_answer) :
                QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer)
        );
    }

    /* --- LIFECYCLE TRACKING --- */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Kept only between onAttach and onDestroy, for resource lookups.
            rootActivity = (Activity) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootActivity = null;
    }

    @LayoutRes
    protected int getViewID() {
        // Subclasses may return another layout, but it must contain answer_area, since the field
        // is looked up by that id.
        return R.layout.element_textfield_fragment;
    }
}
