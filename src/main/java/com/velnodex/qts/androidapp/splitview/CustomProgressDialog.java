package com.velnodex.qts.androidapp.splitview;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner progress dialog with a title and a message that the send/receive sync updates while it
 * runs. The sync itself is started by the OnShowListener the caller sets before show().
 */
public class CustomProgressDialog extends ProgressDialog {

    /**
     * @param context  the activity the dialog is shown in
     * @param dialogId which dialog this is (BaseMenuFragment's DIALOG_* constants); it does not
     *                 change how the dialog looks
     */
    public CustomProgressDialog(Context context, int dialogId) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setIndeterminate(true);
    }
}
