/*
 * Attaches a custom upper-case alphanumeric keyboard to the text answer field. When the field
 * gains focus, a 150 ms timer starts and the keyboard is shown when it fires. A scroll delegate
 * registered on the container cancels that timer if scrolling happens first. Losing focus cancels
 * any pending timer, clears the delegate, hides the keyboard and shows the validation error if the
 * input is invalid. timerDisposable is shared by the focus listener, the scroll delegate and
 * inputHasFocus.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.customcontrol.CustomKeyboard;
import com.velnodex.qts.androidapp.common.helper.CustomKeyboardEventHandler;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class PhoneAlphanumericElementFragment extends PhoneBaseTextInputElementFragment
        implements CustomKeyboardEventHandler {

    private CompositeDisposable timerDisposable;

    /**
     * Delay in milliseconds between gaining focus and showing the keyboard.
     */
    private static final int DELAY_SHOW_KEYBOARD = 150;

    protected CustomKeyboard mCustomKeyboard;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Creates the keyboard and registers it with the text field here. inputHasFocus replaces
        // this instance on each focus.
        mCustomKeyboard = createCustomKeyboard();
        mCustomKeyboard.registerEditText();
        mTextField.setOnFocusChangeListener((focusedView, hasFocus) -> {
            if (hasFocus) {
                if (mSurveyContainerFrag != null) {
                    mSurveyContainerFrag
                            .setScrollEventDelegate(
                                    () -> {
                                        // Reads the field at scroll time, so it cancels whichever
                                        // timer was started most recently.
                                        if (!timerDisposable.isDisposed()) {
                                            timerDisposable.dispose();
                                        }
                                    });
                }
                // A new container is needed for each focus gain, because adding to an already
                // disposed CompositeDisposable disposes the new item at once.
                timerDisposable = new CompositeDisposable();
                Disposable compl = Completable.timer(DELAY_SHOW_KEYBOARD, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> inputHasFocus(focusedView));
                timerDisposable.add(compl);
            } else {
                // The null check covers focus being lost before it was ever gained, when no timer
                // container exists yet.
                if (timerDisposable != null && !timerDisposable.isDisposed()) {
                    timerDisposable.dispose();
                }
                if (mSurveyContainerFrag != null) {
                    mSurveyContainerFrag.setScrollEventDelegate(null);
                }
                inputLostFocus();
            }
        });
        return view;
    }

    protected void inputHasFocus(View focusedView) {
        // Disposes the container and removes the scroll delegate, so a later scroll no longer acts
        // on this finished timer.
        if (!timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        if (mSurveyContainerFrag != null) {
            mSurveyContainerFrag.setScrollEventDelegate(null);
        }
        // Builds a fresh keyboard each time focus arrives, and upper case is set on that new
        // instance before it is shown.
        mCustomKeyboard = createCustomKeyboard();
        mCustomKeyboard.setAllUpperCase();
        mCustomKeyboard.showCustomKeyboard(focusedView);
        updateViewWithStatus(1);
    }

    protected void inputLostFocus() {
        mCustomKeyboard.hideCustomKeyboard();
        // Validation runs only when focus leaves the field, so the error appears after the user
        // moves away.
        if (!isValid()) {
            setErrorMessage(getValidationFailedMessage());
            updateViewWithStatus(2);
        }
    }

    protected CustomKeyboard createCustomKeyboard() {
        return new CustomKeyboard(getActivity(), mTextField, R.id.alphanumeric_keyboard_view,
                R.xml.portrait_alpha_numeric_keyboard, this);
    }

    @Override
    public String getValidationFailedMessage() {
        // Falls back to the application context when the fragment has no root activity.
        return rootActivity != null
                ? rootActivity.getResources().getString(R.string.mandatory_enter_answer)
                : QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer);
    }

    @Override
    public void keyboardWillAppear() {

    }

    @Override
    public void keyboardWillDisappear() {

    }
}
