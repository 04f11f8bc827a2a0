/*
 * Asks on leaving a survey what to do with the current answers and reports the choice as an Action
 * through an Observable. checkOnExit quits at once unless the response is new and has answers;
 * then a reusable three-button dialog offers save, discard or cancel, and save opens a naming
 * dialog. The dialog handlers read the Responses passed to checkOnExit and the emitter stored
 * last, so checkOnExit must run first. CANCEL is emitted without completing the stream, while
 * SAVE, DISCARD and QUIT complete it.
 */
package com.velnodex.qts.androidapp.data;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.ResourcesUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class UnSaveResponseManager {

    private final Context context;
    private String lang;
    private AlertDialog quitDialog;
    private ObservableEmitter<Action> quitEmitter;
    private Responses responses;

    public UnSaveResponseManager(Context c, String lang) {
        this.context = c;
        this.lang = lang;
        // Applies the survey language to the context's resources before any dialog text is read
        // from them.
        ResourcesUtil.setResourcesLocaleForSurveyLanguage(c, lang);
    }

    /**
     * Stores responses for the dialog handlers. Without answers the current unsaved response is
     * removed before QUIT; a response that is not new quits without asking.
     */
    public Observable<UnSaveResponseManager.Action> checkOnExit(Responses responses) {
        this.responses = responses;
        return Observable.create(emitter -> {
            if (responses.newResponse && responses.hasResponse()) {
                ask2SaveResponse(emitter);
            } else {
                if (!responses.hasResponse()) {
                    responses.removeCurrentUnSaveResponse();
                }
                emitter.onNext(UnSaveResponseManager.Action.QUIT);
                emitter.onComplete();
            }
        });
    }

    /**
     * emitter will emit result of what user selected
     *
     * @param emitter just pass to the sub dialog
     */
    private void ask2SaveResponse(ObservableEmitter<Action> emitter) {
        KeyboardUtil.hideKeyboard(context, null);
        // The dialog is built once and its buttons read this field, so a reused dialog reports to
        // the latest emitter.
        quitEmitter = emitter;
        if (quitDialog == null) {
            quitDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).create();
            quitDialog.setTitle(R.string.unfinished_response_title);
            String message = context.getString(R.string.dialog_exit_survey_message);
            quitDialog.setMessage(message);
            quitDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.save_response), (d, v) -> {
                quitDialog.dismiss();
                askForSaveResponseName(quitEmitter);
            });
            quitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.button_discard_response), (d, v) -> {
                quitDialog.dismiss();
                deleteUnFinishResponse();
                quitEmitter.onNext(Action.DISCARD);
                quitEmitter.onComplete();
            });
            quitDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.dialog_button_cancel), (d, v) -> {
                quitDialog.dismiss();
                // Cancel leaves the stream open without completing it.
                quitEmitter.onNext(UnSaveResponseManager.Action.CANCEL);
            });
        }

        quitDialog.show();
    }

    private void askForSaveResponseName(ObservableEmitter<Action> emitter) {
        // A new dialog each time, prefilled with the default name and the cursor at its end; focus
        // and the keyboard are requested after show().
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).create();
        dialog.setTitle(R.string.save_response);
        String message = this.context.getString(R.string.save_response_message);
        dialog.setMessage(message);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(600, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(30, 30, 30, 30);
        final EditText input = new EditText(context);
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.LTGRAY);
        input.setSingleLine();
        input.setText(R.string.default_saved_response_name);
        input.setSelection(input.getText().length());
        dialog.setView(input, 40, 30, 50, 40);
        input.setWidth(800);
        input.setLayoutParams(lp);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_save), (d, v) -> {
            KeyboardUtil.hideKeyboard(context, input);
            dialog.dismiss();
            // Saves under the entered name, then emits SAVE and completes even when there was
            // nothing to save.
            saveUnFinishResponse(input.getText().toString());
            emitter.onNext(Action.SAVE);
            emitter.onComplete();
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), (d, v) -> {
            KeyboardUtil.hideKeyboard(context, input);
            dialog.dismiss();
            emitter.onNext(Action.CANCEL);
        });
        dialog.show();

        input.requestFocus();
        KeyboardUtil.showKeyboard(context, input);
    }

    private void saveUnFinishResponse(String name) {
        // Nothing is saved when checkOnExit has not run or there are no answers.
        if (responses == null || !responses.hasResponse())
            return;
        responses.saveUnFinishResponse(name);
    }

    private void deleteUnFinishResponse() {
        responses.removeCurrentUnSaveResponse();
    }

    /**
     * QUIT when leaving without a dialog, SAVE and DISCARD from the dialog buttons, CANCEL when a
     * cancel button was pressed.
     */
    public enum Action {
        SAVE, DISCARD, CANCEL, QUIT
    }
}
