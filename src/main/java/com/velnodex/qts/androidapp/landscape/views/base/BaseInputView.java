package com.velnodex.qts.androidapp.landscape.views.base;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import com.velnodex.qts.androidapp.landscape.controller.baseInput.BaseTextController;
import com.velnodex.qts.androidapp.landscape.helper.validator.BaseValidator;

public abstract class BaseInputView extends BaseView<BaseTextController> {
    protected EditText textInput;
    public BaseInputView(Context context) {
        super(context);
    }

    /**
     * Build the input field's filters with the given filter appended
     * @param filter input filter
     * @return filters of the input field followed by the new filter
     */
    protected InputFilter[] addInputFilter(InputFilter filter) {
        // Example: with two existing filters the result has length 3, copies both, and puts the
        // new filter at index 2. The array is only returned, so the caller must pass it to
        // setFilters.
        int count = 1;
        if(textInput.getFilters() != null) {
            count = textInput.getFilters().length + 1;
        }

        InputFilter[] newFilters = new InputFilter[count];
        if (textInput.getFilters() != null) {
            System.arraycopy(textInput.getFilters(), 0, newFilters, 0, count - 1);
        }
        newFilters[count - 1] = filter;
        return newFilters;
    }

    public abstract void showError(BaseValidator.InputErrorCode error);
}
