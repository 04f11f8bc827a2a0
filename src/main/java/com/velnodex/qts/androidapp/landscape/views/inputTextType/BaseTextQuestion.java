/*
 * Shared base for single-field text questions: it inflates the text layout and finds the
 * InputText, and subclasses choose the formatting in configInput and the keyboard in
 * configKeyboard. Each text change is sent to the controller as onTextInput, reported to the
 * Activity as user interaction, and then passed to the subclass hook onTextChanged. Rx
 * subscriptions live in one CompositeDisposable that initDisposable creates lazily and onPause
 * disposes and drops, so each resume subscribes afresh. The expected order is refresh, then
 * onViewActive; onPause and onDestroy release the input, the suggestion view and the
 * subscriptions.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.BaseTextController;
import com.velnodex.qts.androidapp.landscape.helper.keyboardHelper.ShortCutView;
import com.velnodex.qts.androidapp.landscape.helper.validator.BaseValidator;
import com.velnodex.qts.androidapp.landscape.views.base.BaseInputView;
import com.velnodex.qts.androidapp.landscape.views.custom.BaseCustomKeyboard;
import com.velnodex.qts.androidapp.landscape.views.custom.InputText;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTextQuestion extends BaseInputView {

    protected CompositeDisposable disposableBag;
    protected InputText inputText;
    protected ShortCutView autoComplete;
    /**
     * When false, updateInputText sets the text but leaves the suggestions as they are.
     */
    protected boolean shouldUpdateAutoComplete = true;

    protected abstract void onTextChanged(String text);
    protected abstract void configInput();

    public BaseTextQuestion(Context context) {
        super(context);
    }

    @Override
    public void showError(BaseValidator.InputErrorCode error) {
        inputText.updateErrorStatus(error);
    }

    protected void setupAutoComplete(String[] words) {
        // we might do this more than once
        if(autoComplete != null)
            return;

        // This needs disposableBag to exist, and the view's context must be an Activity because
        // the suggestion wrapper is looked up on it. The early return keeps one ShortCutView per
        // pause cycle, since onPause sets the field back to null.
        autoComplete = new ShortCutView(
                ((Activity) view.getContext()).findViewById(R.id.landscape_suggestion_wrapper),
                element,
                true,
                words
        );
        autoComplete.onInputHasFocus();
        // Suggestion picks are observed on the main thread, count as user interaction, and are
        // handed to the controller's onAutoComplete.
        disposableBag.add(
                autoComplete.getNotifier().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(value -> {
                            notifyUserInteraction();
                            onAutoSuggestionValue(value);
                        })
        );
    }

    /**
     * extensionText is ignored here; PhoneNumberQuestion uses it for its extension field.
     */
    public void updateInputText(String text, String extensionText) {
        inputText.updateInput(text);
        if(autoComplete != null && shouldUpdateAutoComplete){
            autoComplete.updateSuggestion(text, element.getSubType());
        }
    }

    @Override
    public boolean shouldHideSoftKeyboard() {
        return inputText.hideKeyboard();
    }

    protected void onAutoSuggestionValue(String value) {
        if(controller != null) {
            controller.onAutoComplete(value);
        }
    }

    protected void notifyUserInteraction() {
        ((Activity)getContext()).onUserInteraction();
    }

    protected long getMax() {
        List<SurveyElementAnswer> answerList = new ArrayList<>(element.getSurveyElementAnswerList());
        // The length limit is the first answer's maxChars; with no answers it is 0.
        return (answerList == null || answerList.isEmpty()) ? 0 : answerList.get(0).getMaxChars();
    }

    protected void initDisposable() {
        if(disposableBag != null)
            return;

        disposableBag = new CompositeDisposable();
    }

    @Override
    protected void refresh() {
        Log.i("BESETEXT", "REfresh view");
        addSurveyView(R.layout.landscape_base_custom_text_question);
        inputText = (InputText) bottomView.findViewById(R.id.landscape_text_input);
        initDisposable();
        configInput();
        viewDidRender = true;
    }

    @Override
    public void onViewActive() {
        initDisposable();

        // onViewResume already subscribes to text changes, configures the keyboard and shows it.
        // As a result, configKeyboard, autoComplete.onActive and showKeyboard each run twice on
        // activation, once before super.onViewActive and once after it.
        onViewResume();

        super.onViewActive();
        Log.i("BASETEXT", "View activate. Show keyboard");

        configKeyboard();

        if(autoComplete != null) {
            autoComplete.onActive();
        }

        inputText.showKeyboard();
    }

    public void onViewResume() {
        initDisposable();

        // Each resume adds a new text-change subscription, and onPause disposes the bag so these
        // do not pile up across pause cycles.
        disposableBag.add(inputText.getTextChangeNotifier().subscribe(value -> {
            // send value to controller for handling
            if(controller != null)
                ((BaseTextController) controller).onTextInput(value);
            // notify activity for user interaction
            notifyUserInteraction();
            onTextChanged(value);
        }));

        configKeyboard();

        if(autoComplete != null)
            autoComplete.onActive();

        inputText.showKeyboard();
    }

    protected void configKeyboard() {
        inputText.setupCustomKeyboard(BaseCustomKeyboard.KeyboardType.NONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(inputText != null) {
            inputText.onPause();
        }

        if(autoComplete != null) {
            autoComplete.onPause();
        }

        Log.i("BASETEXT", "View paused. HIDE keyboard");
        // The bag is disposed and nulled, not just cleared, and autoComplete is dropped, so the
        // next onViewResume and setupAutoComplete build new ones.
        if(disposableBag != null) {
            disposableBag.clear();
            disposableBag.dispose();
            disposableBag = null;
        }
        autoComplete = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // inputText becomes null here, so no method that uses it may run after onDestroy.
        if(inputText != null) {
            inputText.onDestroy();
            inputText = null;
        }

        if(autoComplete != null) {
            autoComplete.onDestroy();
            autoComplete = null;
        }

        if(disposableBag != null) {
            disposableBag.clear();
            if(!disposableBag.isDisposed())
                disposableBag.dispose();
            disposableBag = null;
        }
    }

    @Override
    protected BaseTextController initController() {
        BaseTextController baseController = new BaseTextController();
        baseController.setWordsSeparator(getContext().getString(R.string.word_separators));
        return baseController;
    }

    /**
     * Empty by default; NumberQuestion overrides it to show the allowed range.
     */
    public void showRangeInput(int min, long max) {
    }
}
