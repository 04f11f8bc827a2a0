/*
 * Shows a dialog with one text field for free "other" text and reports the outcome through an
 * optional callback. onCreateDialog inflates the layout, fills the field from otherText, and wires
 * up OK, Cancel and a live character counter. The callback is read only when a button is pressed,
 * so setOnOk just needs to run before a click. OK passes the typed text, while Cancel, or
 * confirming a discard, passes an empty string; with no callback set, the buttons only close the
 * dialog.
 */
package com.velnodex.qts.androidapp.elements.mobileform

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.velnodex.qts.androidapp.R

// Dialog to ask for 'other' text
class OtherInputDialog : DialogFragment() {
    /**
     * Null until setOnOk runs; both buttons check it, so a dialog without a callback just closes.
     */
    private var callback : ((String) -> Unit)? = null
    private var otherText : String = ""
    /**
     * Assigned in onCreateDialog; every listener below finds its views through it.
     */
    private lateinit var dialogView : View

    /**
     * Replaces any earlier callback; the same function receives the OK text and the empty string
     * from cancelling.
     */
    fun setOnOk(callback : (String) -> Unit) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)
        // Inflated with no parent because the AlertDialog builder, not a container, hosts the
        // view.
        dialogView = inflater.inflate(R.layout.portrait_other_input_dialog, null)

        builder.setView(dialogView)

        dialogView.findViewById<EditText>(R.id.otherTextInput).setText(otherText)
        dialogView.findViewById<EditText>(R.id.otherTextInput).setHint(R.string.other_dialog_hint_text)
        // Hands over the field's current text, which may be empty, then closes.
        dialogView.findViewById<TextView>(R.id.okButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (callback != null) {
                    this@OtherInputDialog.callback!!(dialogView.findViewById<EditText>(R.id.otherTextInput).text.toString())
                }
                dismiss()
            }
        })
        // With text entered, Cancel opens a stacked confirmation; only its Discard button reports
        // "" and closes this dialog, while its Cancel closes just the confirmation and keeps the
        // text.
        dialogView.findViewById<TextView>(R.id.cancelButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Ask before discarding text that was already entered
                if (dialogView.findViewById<EditText>(R.id.otherTextInput).text.toString().length > 0) {
                    AlertDialog.Builder(activity,R.style.StackedAlertDialogStyle)
                        .setTitle(R.string.discard_answer)
                        .setMessage(R.string.discard_answer_text).setPositiveButton(R.string.discard_button,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, i: Int) {
                                    // Closes the confirmation, then this dialog, then reports the
                                    // empty answer.
                                    di.dismiss()

                                    dismiss()
                                    callback?.invoke("")
                                }

                            }
                        ).setNegativeButton(R.string.dialog_button_cancel, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.dismiss()
                            }
                        })
                        .show()
                } else {
                    // An empty field loses nothing, so the empty answer is reported at once
                    // without asking.
                    callback?.invoke("")
                    dismiss()
                }
            }
        })
        dialogView.findViewById<EditText>(R.id.otherTextInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                var len = 0
                if (editable != null) {
                    len = editable.length
                }
                // Shows the remaining characters; for example, 10 typed gives "246 / 256", and a
                // null editable counts as 0.
                dialogView.findViewById<TextView>(R.id.charCount).setText((256 - len).toString() + " / " + 256)
                // Turns red only at exactly 256; every other length uses the normal colour.
                if (len == 256) {
                    dialogView.findViewById<TextView>(R.id.charCount).setTextColor(ContextCompat.getColor(activity, R.color.qts_red))
                } else {
                    dialogView.findViewById<TextView>(R.id.charCount).setTextColor(ContextCompat.getColor(activity, R.color.qts_mobileform_help_title_color))
                }
            }

            // Only afterTextChanged does work; TextWatcher requires these two, which do nothing.
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        // Create the dialog
        return builder.create()
    }
}
