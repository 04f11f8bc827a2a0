/*
 * Shows a main number and an extension in two text views. The main number is trimmed to ten digits
 * and rendered into the "(   )    -" mask through displayText. The extension is trimmed to five
 * characters and written to its own view. Both checks edit the Editable they receive before
 * reading it.
 */
package com.velnodex.qts.androidapp.landscape.helper.keyboardHelper;

import android.text.Editable;
import android.widget.TextView;

public class PhoneNumberHelper extends BaseKeyboardHelper {

    /**
     * Until setExtDisplayText is called, extension changes are trimmed but not shown.
     */
    private TextView extText;

    public PhoneNumberHelper() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onInputChanged(Editable editable) {
        displayText(validateMainNumber(editable));
    }

    public void onExtensionTextChange(Editable pendingCode) {
        String text = validateExtension(pendingCode);
        if(extText != null && text != null){
            extText.setText(text);
        }
    }

    private String validateExtension(Editable editable){
        // Only the last character is removed, so this holds the limit only when the text grows by
        // one character at a time.
        if(editable.length() > 5){
            editable.delete(editable.length() - 1, editable.length());
        }
        return editable.toString();
    }



    private String validateMainNumber(Editable editable){
        String defaultText = "(   )    -";
        if (editable.length() == 0) {
            return defaultText;
        } else {
            // A trailing non-digit or an eleventh character is deleted before formatting, so
            // "416a" becomes "416".
            if (!Character.isDigit(editable.charAt(editable.length() - 1)) ||
                    editable.length() > 10) {
                editable.delete(editable.length() - 1, editable.length());
            }
            //formate the text
            String editableText = editable.toString();
            int length = editableText.length();
            if (length < 4) {
                while (editableText.length() < 3) editableText += " ";
                return "(" + editableText + ")    -";
            }
            if (length < 7) {
                String areaCode = editableText.substring(0, 3);
                String phone1 = editableText.substring(3, editableText.length());
                while ((phone1.length()) < 3) phone1 += " ";
                return "(" + areaCode + ") " + phone1 + "-";
            }

            return "(" + editableText.substring(0, 3) + ") " +
                    editableText.substring(3, 6)
                    + "-" + editableText.substring(6, editableText.length());
        }
    }

    public void setExtDisplayText(TextView displayText) {
        extText = displayText;
    }
}
