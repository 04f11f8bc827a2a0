/*
 * Replaces the system soft keyboard for one EditText with an in-app KeyboardView that slides in
 * and out of a container view, and republishes each key code through a PublishSubject. The
 * constructor picks a keyboard XML layout from the KeyboardType, makes this object the view's
 * action listener, hides the system keyboard for the Activity window, and attaches focus, click
 * and touch listeners so that using the field shows the custom keyboard. showCustomKeyboard and
 * hideCustomKeyboard share the container and the two mask flags: hiding records whether each mask
 * overlay was visible, and showing turns it back on. The views become GONE and disabled only in
 * the end listener of the slide-out animation. The field's text is not changed here; key codes
 * reach callers only through getKeyNotifier.
 */
package com.velnodex.qts.androidapp.landscape.views.custom;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velnodex.qts.androidapp.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Custom keyboard shown in place of the system keyboard; key presses are published through {@link #getKeyNotifier()}.
 */

public class BaseCustomKeyboard implements KeyboardView.OnKeyboardActionListener {




    /**
     * NONE is the one value without a case in the constructor's switch, so it leaves kbId at 0 and
     * no Keyboard is assigned to the view.
     */
    public enum KeyboardType {
        ALPHANUMERIC, PHONE, PHONEPLUS, NUMBER,ZIP,POSTALCODE,FRACTION,NONE
    }

    private final Context context;
    private Keyboard keyboard;
    private KeyboardView keyboardView;
    private EditText editText;
    private View keyboardContainer;
    private Animation keyboardIn,keyboardOut;
    private KeyboardType keyboardType;
    //mask visibility is remembered on hide and restored on the next show
    private boolean numberMaskOn = false;
    private boolean letterMaskOn = false;

    /**
     * A PublishSubject only emits to observers subscribed at the time of the key press, so keys
     * pressed before a subscription are not replayed.
     */
    private PublishSubject keyInputNotifier = PublishSubject.create();

    /**
     * Exposed as an Observable so callers can subscribe but cannot push values; onKey is the only
     * place that emits.
     */
    public Observable<Integer> getKeyNotifier(){
        return keyInputNotifier;
    }


    /**
     * Create a (module level) instance of the custom Keyboard
     */

    public BaseCustomKeyboard(Context context,  View keyboardContainer, EditText editText, KeyboardType keyboardType) {
        // With a null container the constructor returns right after storing the context, so
        // keyboardView, editText and both animations stay null and no listeners are attached. The
        // context is cast to Activity further down, so it must be one.
        this.context = context;
        // Create the Keyboard
        if(keyboardContainer == null)
            return;
        this.keyboardContainer = keyboardContainer;
        this.keyboardType = keyboardType;

        // The KeyboardView is looked up inside the container, so the container's layout must hold
        // that id; every later step dereferences it.
        keyboardView = keyboardContainer.findViewById(R.id.landscape_keyboard);
        keyboardIn = AnimationUtils.loadAnimation(context,R.anim.v8_keyboard_in);
        keyboardIn.setDuration(150);
        keyboardIn.setInterpolator(new FastOutSlowInInterpolator());
        keyboardOut = AnimationUtils.loadAnimation(context,R.anim.v8_keyboard_out);
        keyboardOut.setDuration(150);
        keyboardOut.setInterpolator(new LinearOutSlowInInterpolator());
        // Fill-after keeps the slid-out end state on screen until onAnimationEnd sets the views to
        // GONE, so the container does not flash back in between. hideCustomKeyboard also compares
        // the container's current animation to keyboardOut to ignore repeat hides.
        keyboardOut.setFillEnabled(true);
        keyboardOut.setFillAfter(true);
        keyboardOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility and enabled state change here rather than in hideCustomKeyboard, so
                // the slide-out stays visible while it plays.
                keyboardContainer.setVisibility(View.GONE);
                keyboardView.setEnabled(false);
                keyboardView.setVisibility(View.GONE);
                keyboardView.setFocusable(false);
                keyboardView.setFocusableInTouchMode(false);
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        //Assign keyboard to edittext
        this.editText = editText;
        this.editText.setFocusable(false);
        // kbId 0 means no layout was chosen. ALPHANUMERIC and POSTALCODE share the alphanumeric
        // layout, NUMBER and ZIP share the number layout.
        int kbId = 0;
        switch (keyboardType){
            case ALPHANUMERIC:
            case POSTALCODE:
                kbId = R.xml.alpha_numeric;
                break;
            case NUMBER:
            case ZIP:
                kbId = R.xml.number_keyboard;
                break;
            case FRACTION:
                kbId = R.xml.decimal_keyboard;
                break;
            case PHONE:
                kbId = R.xml.v8_phone_keyboard;
                break;
            case PHONEPLUS:
                kbId = R.xml.v8_phone_international_keyboard;
                break;
        }
        if(kbId != 0){
            keyboard = new Keyboard(context, kbId);
            keyboardView.setKeyboard(keyboard);
        }

        // onKey is the only listener callback that does anything; it forwards the pressed key's
        // primary code.
        keyboardView.setOnKeyboardActionListener(this);
        // Do not show the preview balloons
        keyboardView.setPreviewEnabled(false);
        // Hide the standard keyboard initially
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Registration comes last because the listeners call showCustomKeyboard, which needs the
        // container, view and animations set above.
        registerEditText2CustomKeyboard(editText);
    }

    /**
     * Register the <EditText> to the custom keyboard.
     *
     * A registered <EditText> gets these features:
     * - The custom keyboard is made visible when the <EditText> gets the focus or is clicked.
     * - Touches on the <EditText> do not bring up the standard keyboard.
     *
     */

    private void registerEditText2CustomKeyboard(final EditText editText) {
        // A null field gets no listeners.
        if(editText == null)
            return;

        // The listeners act on the field stored in this object rather than the parameter, because
        // setFocusOnInput can replace that stored field with the touched view.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {

                if( hasFocus) {
                    BaseCustomKeyboard.this.editText.requestFocus();
                    showCustomKeyboard(view);
                } else {
                    BaseCustomKeyboard.this.editText.clearFocus();
                }
            }
        });
        // prevent the standard keyboard from showing up when clicking on the <EditText>.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                BaseCustomKeyboard.this.editText.requestFocus();
                setFocusOnInput(view, null);
                showCustomKeyboard(view);

            }
        });
        // Returning true consumes every touch, so the EditText's own touch handling never runs.
        // The keyboard is shown only on ACTION_UP, once per tap rather than on each move event.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                BaseCustomKeyboard.this.editText.requestFocus();
                setFocusOnInput(view,motionEvent);
                if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                    showCustomKeyboard(view);
                return true;
            }
        });


    }


    /**
     * The view must be an EditText, because it is cast without a check. If it differs from the
     * tracked field, the old field loses focus and the touched one becomes the field the listeners
     * act on.
     */
    public void setFocusOnInput(View view, MotionEvent motionEvent){
        if(view == null)
            return;
        EditText edit = (EditText)view;
        int inType = edit.getInputType();       // Backup the input type
        edit.setInputType(InputType.TYPE_NULL); // Disable standard keyboard

        edit.setInputType(inType);              // Restore input type
        if(editText != edit){
            editText.clearFocus();
            editText = edit;
        }
    }
    /**
     * Requires a non-null container, so it must not be called on an instance built with a null
     * container. The system keyboard is dismissed only when a view is given, using that view's
     * window token.
     */
    public void showCustomKeyboard( View v ) {
        keyboardContainer.startAnimation(keyboardIn);
        keyboardContainer.setVisibility( View.VISIBLE);
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setFocusable(true);
        keyboardView.setFocusableInTouchMode(true);
        keyboardView.setEnabled(true);
        if( v != null)
            ((InputMethodManager)  context.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Masks are only turned on here. When a flag is false, the mask keeps whatever visibility
        // it already has; both flags start false.
        if(numberMaskOn){
            View maskView = keyboardContainer.findViewById(R.id.landscape_keyboard_number_mask);
            if(maskView != null)
                maskView.setVisibility(View.VISIBLE);
        }
        if(letterMaskOn){
            View maskView = keyboardContainer.findViewById(R.id.landscape_keyboard_letter_mask);
            if(maskView != null)
                maskView.setVisibility(View.VISIBLE);
        }
    }

    public void hideCustomKeyboard() {
        // Without this guard, a second hide during the slide-out would read the masks as GONE (the
        // first call hid them) and overwrite both flags with false.
        if(keyboardContainer.getVisibility() == View.GONE || keyboardContainer.getAnimation() == keyboardOut)
            return;

        // Each mask's visibility is saved before it is hidden, so the next show can restore the
        // overlay the user last saw.
        View maskView = keyboardContainer.findViewById(R.id.landscape_keyboard_number_mask);
        if(maskView != null){
            numberMaskOn = maskView.getVisibility() == View.VISIBLE;
            maskView.setVisibility(View.GONE);
        }

        maskView = keyboardContainer.findViewById(R.id.landscape_keyboard_letter_mask);
        if(maskView != null){
            letterMaskOn = maskView.getVisibility() == View.VISIBLE;
            maskView.setVisibility(View.GONE);
        }
        keyboardContainer.startAnimation(keyboardOut);

    }

    @Override public void onPress(int arg0) {
    }

    @Override public void onRelease(int primaryCode) {
    }

    /**
     * Only the primary code is emitted; the alternative codes in keyCodes are dropped.
     */
    @Override public void onKey(int primaryCode, int[] keyCodes) {
        keyInputNotifier.onNext(primaryCode);
    }

    @Override public void onText(CharSequence text) {
    }

    @Override public void swipeLeft() {
    }

    @Override public void swipeRight() {
    }

    @Override public void swipeDown() {
    }

    @Override public void swipeUp() {
    }
}
