/*
 * Wraps an inflated layout holding an EditText, an optional masking TextView and a clear button,
 * and funnels every input path through processInput. Those paths are system-keyboard edits via the
 * TextWatcher, custom-keyboard key codes, sendKey, the clear button and updateInput. processInput
 * optionally formats the text, then calls doValidate, which turns the background red or grey, and
 * displayText, which publishes on notifier and fills the mask view. showKeyboard and hideKeyboard
 * pick the custom or the default keyboard by isCustomKeyboard, and isKeyboardShowing stops a
 * repeated show. Rx subscriptions collect in disposableBag, which onDestroy clears. The
 * TextWatcher is attached only when setupCustomKeyboard receives NONE.
 */
package com.velnodex.qts.androidapp.landscape.views.custom;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.helper.inputFormater.BaseFormatter;
import com.velnodex.qts.androidapp.landscape.helper.validator.BaseValidator;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class InputText extends FrameLayout {
    private final String TAG = "[INPUT TEXT]";
    /**
     * Wait between clearing focus and forcing the default keyboard in showDefaultKeyboard.
     */
    private final int SHOW_KEYBOARD_DELAY_MILLISECOND = 150;//150
    private EditText editable;
    private View inputView;
    private TextView viewText;
    private ImageView clearBtn;
    /**
     * Replaced in init by 15 dp converted to pixels; displayText subtracts it from the mask view's
     * width to leave a margin.
     */
    private int TEXT_VIEW_PADDING = 100;
    /**
     * Two input type values the cap-words watcher switches between: UPPER right after whitespace,
     * LOWER otherwise.
     */
    private final int INPUT_TEXT_LOWER = 540673;
    private final int INPUT_TEXT_UPPER = 528385;

    private BaseFormatter formatter;//special formatter to process input to expect string
    private BaseValidator validator;//validator used to validate current input

    /**
     * Debounce window for taps on the mask view; it is read when setMaskInput subscribes, so set
     * it before that call.
     */
    private long inputFieldFocusableDelayTime = 100;
    /**
     * -1 means not yet measured; displayText measures it lazily because the view has no width
     * before layout, and keeps remeasuring until the result is positive.
     */
    private int textViewWidth = -1;
    private String inputID = "";
    private boolean isUseMask;
    private boolean isCustomKeyboard;
    private boolean isCapWords = false;

    private CompositeDisposable disposableBag = new CompositeDisposable();
    private BaseCustomKeyboard keyboard;
    /**
     * notifier emits the EditText's full text after each processed input, onHasFocus emits inputID
     * when the mask view is tapped, and onKeyCode emits every custom-keyboard code, including -1.
     */
    private PublishSubject<String> notifier =PublishSubject.create();
    private PublishSubject<String> onHasFocus = PublishSubject.create();
    private PublishSubject<Integer> onKeyCode = PublishSubject.create();
    /**
     * The one subscription to the keyboard's key stream; null means none, which lets
     * setupCustomKeyboard and setCustomKeyboard avoid subscribing twice.
     */
    private Disposable keyInputMonitor;

    public InputText(@NonNull Context context) {
        this(context, null);
    }

    public InputText(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private TextWatcher editTextWatcher = new TextWatcher() {
        // Length before the change, so onTextChanged can tell a deletion from an insertion.
        private int beforeLen = 0;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeLen = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            processInput(s);
            if(!isCapWords)//do not do the below filter
                return;
            // Index just past the replaced range; typing a space after "ab" gives start 2, before
            // 0, so index 2 holds the space and UPPER is set for the next letter.
            int lastTyped = start + before;
            // Deleting "c" from "ab c" gives start 3, before 1, count 0, so nextCap is 2, the
            // space; UPPER is restored for retyping that word's first letter.
            if(count == 0 && beforeLen > s.length()){
                int nextCap = lastTyped - 2;
                if(nextCap > 0 && nextCap < s.length()){
                    if(Character.isWhitespace(s.charAt(nextCap))){
                        editable.setInputType(INPUT_TEXT_UPPER);
                        return;
                    }
                }
            }
            // After a deletion at the end, lastTyped can reach s.length(), and then the input type
            // is left unchanged.
            if(lastTyped >= 0 && lastTyped < s.length()){
                if(Character.isWhitespace(s.charAt(lastTyped))){
                    editable.setInputType(INPUT_TEXT_UPPER);
                }else{
                    editable.setInputType(INPUT_TEXT_LOWER);
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Set by showKeyboard and cleared by hideKeyboard.
     */
    private boolean isKeyboardShowing = false;

    public void setInputFieldFocusDelayTime(long time){
        inputFieldFocusableDelayTime = time;
    }

    //init all layout components
    private void init(){
        // Inflated without attaching so it can be added explicitly once the child views are
        // configured.
        inputView = LayoutInflater.from(getContext()).inflate(R.layout.landscape_custom_input_text, this, false);
        editable = (EditText) inputView.findViewById(R.id.landscape_cust_input_text);
        viewText = (TextView) inputView.findViewById(R.id.landscape_cust_show_input);
        clearBtn = (ImageView) inputView.findViewById(R.id.landscape_cust_imput_clear_btn);
        TEXT_VIEW_PADDING = SurveyUtility.dpiToPixel(getContext(), 15);
        //Make sure long press won't pop up copy paste stuff
        editable.setLongClickable(false);
        // Every callback returns false, so no selection action mode starts and no copy or paste
        // menu appears.
        editable.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        addView(inputView);
        // The clear button starts hidden.
        setClearBtn(false);
    }

    //get actual input filed
    public EditText getEditable(){
        return editable;
    }

    //Ensure only input capWords
    public void setCapWords(boolean capWord){
        this.isCapWords = capWord;
    }

    //Send keyCode as the input to input widget
    public void sendKey(int keyCode){
        processInput(keyCode);
    }

    //return if the input field is empty
    public boolean isEmpty(){
        return (editable == null || editable.getText().length() == 0);
    }

    //set ID of the input widget.
    public void setInputID(@NonNull String ID){
        // An empty ID is ignored, so the previous inputID stays.
        if(TextUtils.isEmpty(ID))
            return;
        inputID = ID;
        editable.setTag(ID);
    }

    public String getInputID() {
        return inputID;
    }

    /**
     * Wraps text over three visible lines instead of scrolling horizontally.
     */
    public void setMultiline(){
        editable.setHorizontallyScrolling(false);
        editable.setSingleLine(false);
        editable.setLines(3);
        editable.setMinLines(3);
    }

    /**
     * Drops the keyboard and the key subscription; a later setupCustomKeyboard builds a new
     * keyboard and resubscribes because both are null.
     */
    public void onPause(){
        keyboard = null;
        if(keyInputMonitor != null && !keyInputMonitor.isDisposed()){
            keyInputMonitor.dispose();
            keyInputMonitor = null;
        }
    }

    /**
     * Disposes every subscription in the bag; the bag stays usable.
     */
    public void onDestroy(){
        disposableBag.clear();
    }

    public Observable<String> getOnHasFocus(){
        return onHasFocus;
    }

    public Observable<Integer> getOnKeyCode(){
        return onKeyCode;
    }

    //User tap the viewText would enable textView and bring up keyboard
    public void setMaskInput(boolean isUseMask){
        this.isUseMask = isUseMask;
        viewText.setVisibility(this.isUseMask ? VISIBLE : GONE);
        if(this.isUseMask){
            // debounce acts only on the last tap within the window and emits off the main thread,
            // so observeOn brings the focus and keyboard work back to the UI thread.
            disposableBag.add(
                    RxView.clicks(viewText)
                            .debounce(inputFieldFocusableDelayTime, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Object v) ->{
                                editable.setFocusable(true);
                                editable.requestFocus();
                                onHasFocus.onNext(inputID);
                                if(keyboard != null)
                                    keyboard.setFocusOnInput(editable, null);
                                showKeyboard();
                            })
            );
        }
    }

    //Add input Type to inputText editText
    public void addInputType(int type){
        // ORs the flags into the current type instead of replacing it.
        editable.setInputType(editable.getInputType() | type);
    }

    //Set inputText editText's input type
    public void setInputType(int type){
        editable.setInputType(type);
    }

    //Set maximum input number of the input filed
    public void requestSetMaxLength(long max){
        // Values below 1 are ignored; each call appends another LengthFilter to the existing
        // filters, so the smallest limit applies.
        if(max < 1)
            return;
        InputFilter[] filterArray = editable.getFilters();
        if(filterArray == null){
            filterArray = new InputFilter[0];
        }
        filterArray =  Arrays.copyOf(filterArray, filterArray.length + 1);
        filterArray[filterArray.length - 1] = new InputFilter.LengthFilter((int)max);
        editable.setFilters(filterArray);
    }

    //Calls when error detected, change input field color
    public void updateErrorStatus(BaseValidator.InputErrorCode code){
        // Unlike doValidate, REQUIRE falls into default here and shows the error color.
        switch (code){
            case PASS://no error, clear input
                clearInputError();
                break;
            default://input field has an error, change to error status
                showInputError();
                break;
        }
    }

    //Call this whenever the custom keyboard should be used
    public void onActive(){
        if(isCustomKeyboard){
            showCustomKeyboard();
        }
    }

    public void setupCustomKeyboard(BaseCustomKeyboard.KeyboardType type){
        if(type == BaseCustomKeyboard.KeyboardType.NONE){
            isCustomKeyboard =false;
            editable.addTextChangedListener(editTextWatcher);
            return;
        }
        if(keyboard == null) {
            // The context must be an Activity; the keyboard's container is looked up in that
            // activity's layout.
            View customKeyboard = ((Activity) getContext()).findViewById(R.id.landscape_keyboard_container);
            keyboard = new BaseCustomKeyboard(getContext(), customKeyboard, editable, type);
        }
        isCustomKeyboard = true;
        if(keyInputMonitor == null){
            keyInputMonitor = keyboard.getKeyNotifier()
                    .subscribe((Integer keyCode) -> processInput(keyCode));
            disposableBag.add(keyInputMonitor);
        }
    }

    @Nullable
    public BaseCustomKeyboard getKeyboard(){
        return keyboard;
    }

    //change current keyboard to given one
    public void setCustomKeyboard(@NonNull BaseCustomKeyboard customKeyboard){
        // A null keyboard is ignored. A different keyboard first drops the old key subscription so
        // the block below subscribes to the new one.
        if(customKeyboard == null)
            return;
        if(customKeyboard != keyboard)
            clearKeyboardInput();
        keyboard = customKeyboard;
        isCustomKeyboard = true;
        if(keyInputMonitor == null){
            keyInputMonitor = keyboard.getKeyNotifier()
                    .subscribe((Integer keyCode) -> processInput(keyCode));
            disposableBag.add(keyInputMonitor);
        }
    }

    /**
     * Disposes the key subscription and removes it from the bag so the bag keeps no stale entry.
     */
    public void clearKeyboardInput(){
        if(keyInputMonitor != null){
            if(!keyInputMonitor.isDisposed())
                keyInputMonitor.dispose();
            disposableBag.remove(keyInputMonitor);
            keyInputMonitor = null;
        }
    }

    //Focus on the input field to receive key input. If keyboard linked, then set input field as active
    public void setFocus(){
        // Only makes the field focusable; focus is not requested here.
        editable.setFocusable(true);
        if(keyboard != null)
            keyboard.setFocusOnInput(editable, null);
    }

    @Override
    public void clearFocus(){
        editable.clearFocus();
    }

    //get input change notifier to get dynamic update while typing
    public Observable<String> getTextChangeNotifier(){
        return notifier;
    }

    //Set string formatter to parse the input data with special formatter
    public void setFormatter(BaseFormatter formatter1){
        formatter = formatter1;
    }

    //Whether to display clear btn or not
    public void setClearBtn(boolean display){
        if(display){
            clearBtn.setVisibility(VISIBLE);
            // A tap empties the text and runs processInput with "", so validation and the notifier
            // see the empty value.
            disposableBag.add(
                    RxView.clicks(clearBtn)
                            .subscribe((Object v) -> {
                                editable.getText().clear();
                                processInput("");
                            })
            );
            return;
        }
        clearBtn.setVisibility(GONE);
    }

    //replace current input with the given text
    public void updateInput(String text){
        // Formats with key code 0. It validates only non-empty text, so a blank replacement never
        // shows an error, and then updates the display.
        updateEditText(text);
        if(formatter != null)
            text = formatter.processInput(editable.getText(), 0);
        if(editable.length() >0)
            doValidate(text);
        displayText(text);
    }

    /**
     * Keeps the caret where it was: a caret at the end of "hello" moves to the end of the new
     * text, and a caret at 4 with new text "hi" is clamped to 2. setText also fires the
     * TextWatcher when one is attached.
     */
    private void updateEditText(String text){
        int cursorPos = editable.getSelectionStart();
        boolean atEnd = (cursorPos >= editable.length());
        editable.setText(text);
        if(atEnd){
            editable.setSelection(editable.length());
            return;
        }
        if(TextUtils.isEmpty(text))
            return;
        int position = cursorPos;
        if(text.length() < cursorPos)
            position = text.length();
        editable.setSelection(position);
    }

    //Calls everytime the user type on input
    protected void processInput(CharSequence text){
        // The formatter reads the EditText's own content, not the text passed in.
        if(formatter != null){
            text = formatter.processInput(editable.getText());
        }else{
            text = text.toString();
        }
        doValidate((String) text);
        displayText((String) text);
    }

    //Calls everytime user types something from custom keyboard
    protected void processInput(int keyCode){
        // Emitted before handling, so listeners also receive -1.
        onKeyCode.onNext(keyCode);
        //key code -1 closes the keyboard
        if(keyCode == -1){
            hideKeyboard();
            return;
        }
        // Without a formatter, this method does no validation or display for a key code.
        if(formatter != null){
            String text = formatter.processInput(editable.getText(), keyCode);
            doValidate(text);
            displayText(text);
        }
    }

    /**
     * A null validator is a no-op; REQUIRE keeps the current background color.
     */
    private void doValidate(String text){
        if(validator != null){
            BaseValidator.InputErrorCode error = validator.validate(text);
            switch (error){
                case PASS:
                    clearInputError();
                    break;
                case REQUIRE:
                    break;
                default:
                    showInputError();
                    break;
            }
        }
    }

    private void displayText(String text){
        if(notifier != null){
            // Publishes the raw EditText text, not the formatted text given to this method.
            notifier.onNext(editable.getText().toString());
        }

        if(isUseMask){
            if (textViewWidth < 1) {
                textViewWidth = viewText.getWidth() - TEXT_VIEW_PADDING;
            }
            if (textViewWidth > 0) {
                //limit viewText length to textViewWidth.
                float measureText = viewText.getPaint().measureText(text + " ");
                // Drops leading characters until the text plus a trailing space fits the width, so
                // the end of the input stays visible; if "abcdef " is too wide, "bcdef " is
                // measured next.
                while (measureText > textViewWidth) {
                    text = text.substring(1, text.length());
                    if (text.isEmpty())
                        break;
                    measureText = viewText.getPaint().measureText(text + " ");
                }
            }
            viewText.setText(text);
        }
    }

    private void showInputError(){
        inputView.setBackgroundColor(getResources().getColor(R.color.red));
    }

    private void clearInputError(){
        inputView.setBackgroundColor(getResources().getColor(R.color.grey));
    }

    /**
     * While a keyboard is marked showing, repeated calls do nothing until hideKeyboard runs.
     */
    public void showKeyboard(){
        Log.i("INPUT", "request show keyboard");
        if(isKeyboardShowing)
            return;
        Log.i("INPUT", "NOW show keyboard");
        isKeyboardShowing = true;
        if(isCustomKeyboard)
            showCustomKeyboard();
        else {
            showDefaultKeyboard();
        }
    }

    /**
     * Hides whichever keyboard type is active even if none is marked showing, and returns whether
     * one was marked showing.
     */
    public boolean hideKeyboard(){
        if(isCustomKeyboard){
            hideCustomKeyboard();
        }else{
            hideDefaultKeyboard();
        }
        boolean state = isKeyboardShowing;
        isKeyboardShowing = false;
        return state;
    }

    /**
     * Uses the application context; any failure is logged rather than thrown.
     */
    private void hideDefaultKeyboard() {//Hide default input keyboard
        try {
            InputMethodManager imm = (InputMethodManager) QuickTapSurvey.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editable.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error occurred: " + e.getMessage(), e);
        }
    }

    /**
     * Clears focus first, then after the delay regains focus and forces the soft keyboard on the
     * main thread. The timer is in the bag, so onDestroy cancels it if it is still pending.
     */
    private void showDefaultKeyboard(){//show default input keyboard
        editable.clearFocus();
        disposableBag.add(
                Completable.timer(SHOW_KEYBOARD_DELAY_MILLISECOND, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            editable.setFocusable(true);
                            editable.setFocusableInTouchMode(true);
                            editable.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // show or hide keyboard
                                imm.showSoftInput(editable, InputMethodManager.SHOW_FORCED);
                            }
                        })
        );
    }

    /**
     * From KitKat on, the context must be a SurveyLandscapeActivity; the navigation bar is flagged
     * visible while the custom keyboard shows.
     */
    private void showCustomKeyboard(){//Show custom keyboard
        Log.e(TAG, "Custom keyboard show. Show navigation bar");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            ((SurveyLandscapeActivity)getContext()).setNavigationBarStatus(true);
            ((Activity)getContext()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        if(keyboard != null) {
            keyboard.showCustomKeyboard(editable);
            keyboard.setFocusOnInput(editable, null);
        }
    }

    /**
     * Restores immersive mode, hiding the navigation bar, before hiding the keyboard.
     */
    private void hideCustomKeyboard(){//hide customer keyboard
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((SurveyLandscapeActivity)getContext()).setNavigationBarStatus(false);
            Log.e(TAG, "Custom keyboard hide. HIDE navigation bar");
            ((Activity)getContext()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        if(keyboard != null)
            keyboard.hideCustomKeyboard();
    }
}
