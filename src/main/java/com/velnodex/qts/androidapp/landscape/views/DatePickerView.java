/*
 * Shows a date question whose answer is either a date or no answer, with the no-answer state kept
 * as the visibility of a mask view over the picker. refresh inflates the picker layout into
 * bottomView, finds the picker, mask and clear button, and wires their listeners. It must run
 * before setDateRange, setSelectedDate or getUserDateInput, which use the views it finds. Touching
 * the mask hides it and reports 1 to the controller's onItemSelect, and the clear button shows it
 * again and reports 0. getUserDateInput returns null while the mask is visible and otherwise the
 * picker's date.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.landscape.controller.DatePickerController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerView extends BaseView<DatePickerController> {

    // ----------------------------------- Variable Declaration ----------------------------//
    private DatePicker datePicker;
    private View mask;
    private ImageView clearBtn;

    // -------------------------------- Class Methods -------------------------------------//
    public DatePickerView(Context context) {
        super(context);
        // Makes the resource configuration's locale the process default, so the picker and later
        // Calendar.getInstance calls use the same locale as the displayed resources.
        Locale.setDefault(getResources().getConfiguration().locale);
    }

    @Override
    protected void refresh() {

        addSurveyView(R.layout.landscape_element_date_picker);

        clearBtn = (ImageView)bottomView.findViewById(R.id.landscape_date_picker_clear_btn);
        datePicker = (DatePicker)bottomView.findViewById(R.id.landscape_date_picker);
        mask = bottomView.findViewById(R.id.landscape_date_picker_mask);

        ///////////////////////////// Disable user input by prioritize the clear button  ////////////////////
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // The mask's listener returns false, so the touch that hides the mask is not consumed by
        // that listener.
        mask.setOnTouchListener(onTouchHideMask);

        clearBtn.setOnClickListener(v -> {
            // The visibility check means repeated taps on clear report 0 only once, until a touch
            // on the mask hides it again.
            if (mask.getVisibility() != View.VISIBLE){
                mask.setVisibility(View.VISIBLE);
                if (controller != null) {
                    controller.onItemSelect(0);
                }
            }
        });

        viewDidRender = true;
    }

    /**
     * Set Date range
     * @param minDate min date calendar
     * @param maxDate max date calendar
     */
    public void setDateRange(Calendar minDate, Calendar maxDate){

        // Either bound may be null, which leaves that side of the picker's range as it was.
        if (minDate != null)
            datePicker.setMinDate(minDate.getTimeInMillis());
        if (maxDate != null)
            datePicker.setMaxDate(maxDate.getTimeInMillis());

        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        int childCount = datePicker.getChildCount();

        // Turns off wrap-around on each direct NumberPicker child, so scrolling past the last
        // value stops instead of jumping to the first. Pickers nested deeper than one level are
        // not reached by this loop.
        for (int i = 0; i < childCount; i++) {
            View candidate = datePicker.getChildAt(i);
            if (candidate == null) continue;

            if (candidate instanceof NumberPicker) {
                ((NumberPicker) candidate).setWrapSelectorWheel(false);
            }
        }
    }

    /**
     * Set selected date
     * @param selectedDate date to show, or null to show the mask
     */
    public void setSelectedDate(Calendar selectedDate){
        if (selectedDate == null) {
            mask.setVisibility(View.VISIBLE);
        }
        else {
            mask.setVisibility(View.GONE);
            // Calendar.MONTH is zero-based, as is the month argument of DatePicker.updateDate, so
            // the value passes through with no offset.
            datePicker.updateDate(selectedDate.get(selectedDate.YEAR), selectedDate.get(selectedDate.MONTH), selectedDate.get(selectedDate.DAY_OF_MONTH));
        }
    }

    /**
     * Get the selected date
     * @return the selected date, or null while the mask is shown
     */
    @Nullable
    public Calendar getUserDateInput(){

        if (mask.getVisibility() == View.VISIBLE)
            return null;

        // Calendar.getInstance starts at the current time, and only year, month and day are
        // replaced, so the result keeps the current hour, minute and second.
        Calendar retVal = Calendar.getInstance();
        retVal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

        return retVal;
    }

    /**
     * Touch Listener prioritize
     */
    private View.OnTouchListener onTouchHideMask = (view, event) -> {
        hideMask();
        return false;
    };

    /**
     * Helper method to set the selected mask
     */
    private void hideMask(){
        // The guard means only the first touch after the mask appears reports selection 1 to the
        // controller.
        if (mask.getVisibility() == View.VISIBLE){
            mask.setVisibility(View.GONE);
            if (controller != null)
                controller.onItemSelect(1);
        }
    }

    @Override
    protected DatePickerController initController() {
        return new DatePickerController();
    }
}
