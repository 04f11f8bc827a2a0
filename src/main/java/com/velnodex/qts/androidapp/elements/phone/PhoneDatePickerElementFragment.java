/*
 * A survey element whose answer is a date picked in a DatePickerDialog. initElementView calls
 * initDatePicker, which builds the display and response formats and the dialog, then reads
 * optional minimum and maximum dates from answer entries 0 and 1. goToAnswerView shows the dialog.
 * The Set button validates the picker against those bounds before forwarding the click. onDateSet
 * then stores the date as yyyy-MM-dd and swaps the Cancel button for a Clear button. The dialog,
 * the two formats and the two bound flags are shared by every later method, so initDatePicker must
 * succeed before any of them runs.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself as the dialog's OnDateSetListener, so a confirmed pick arrives in onDateSet.
 */
public class PhoneDatePickerElementFragment extends PhoneBaseTapToAnswerElementFragment implements DatePickerDialog.OnDateSetListener{

    private static final String TAG = PhoneDatePickerElementFragment.class.getName();

    /**
     * Null until initDatePicker succeeds with a live activity; showDatePickerDialog, isValid, the
     * message builders and setDatePickerNegativeButton all dereference it.
     */
    private DatePickerDialog mDatePicker;
    /**
     * The display format follows the configuration locale for the button label. The response
     * format is fixed to yyyy-MM-dd in US locale so stored answers parse the same way under any
     * locale.
     */
    private SimpleDateFormat mDisplayDateFormat, mResponseDateFormat;

    /**
     * Held only from onAttach to onDestroy; every resource lookup falls back to the application
     * context when it is null.
     */
    private Activity rootActivity;

    /**
     * Set only by setMinAndMaxDateValues; they choose which bound checks isValid makes and which
     * message getValidationFailedMessage builds.
     */
    private boolean mHasMinDate, mHasMaxDate;

    public PhoneDatePickerElementFragment () {}

    /**********************************
     * SCHEDULING AND LAYOUT
     *********************************/

    @Override
    public void initElementView(View rootView) {
        super.initElementView(rootView);
        // Builds the dialog after the base view setup, so initTapToAnswerButtonInElementView has
        // already assigned mTapToAnswerButton.
        initDatePicker();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; any other context leaves rootActivity null and the
        // app-context fallback applies.
        if (context instanceof Activity){
            this.rootActivity = (Activity) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the activity reference so the fragment does not keep a destroyed activity
        // reachable.
        rootActivity = null;
    }

    @Override
    protected void initTapToAnswerButtonInElementView(View rootView) {
        super.initTapToAnswerButtonInElementView(rootView);
        // Puts the event icon at the start of the tap-to-answer button.
        mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_event_black, 0, 0, 0);
    }

    public void initDatePicker() {
        // Without a usable activity no dialog is built and mDatePicker keeps its previous value,
        // which is null on first use.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Configuration config = (rootActivity != null)? rootActivity.getResources().getConfiguration(): QuickTapSurvey.getAppContext().getResources().getConfiguration();
        Locale curLocale = config.locale;
        // Locale.setDefault changes the process-wide default, so the display format created next
        // and any other default-locale formatting follow the configuration locale.
        Locale.setDefault(curLocale);
        mDisplayDateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        mResponseDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Use the current date as the default date in the date picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Opens on today's date; this fragment receives the picked date through onDateSet.
        mDatePicker = new DatePickerDialog(getActivity(), this, year, month, day);

        // Following code creates the ok button for the date picker dialog
        mDatePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.datepicker_button_set),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (!isValid()) {
                                setErrorMessage(getValidationFailedMessage());
                                updateViewWithStatus(2);
                            } else {
                                setErrorMessage("");
                                updateViewWithStatus(0);
                            }
                            mDatePicker.onClick(dialog, which);
                        }
                    }
                }
        );
        // Bounds can only be applied once the dialog exists, because they are set on its
        // DatePicker.
        setMinAndMaxDateValues();
    }

    @Override
    protected void updateUiWithResponseValue(String value) {
        // Reverses the yyyy-MM-dd response into the display format; an unparseable value leaves
        // the button text unchanged.
        try {
            Date date = mResponseDateFormat.parse(value);
            mTapToAnswerButton.setText(mDisplayDateFormat.format(date));
        } catch (ParseException ex) {
        }
    }

    /**********************************
     * DIALOG CREATION AND MANAGEMENT
     *********************************/

    @Override
    protected void goToAnswerView() {
        // Requires initDatePicker to have created the dialog.
        showDatePickerDialog();
    }

    /**********************************
     * VALIDATION
     *********************************/

    /**
     * Validates the response value based on the date picker's min and max dates.
     * @return false if there's a min and/or max date assigned and the selected date is not within that allowed range, true otherwise
     */
    @Override
    public boolean isValid() {
        // An empty response or no configured bound yields true. The selected Calendar keeps the
        // current time of day, since set only replaces year, month and day. Against a minimum at
        // midnight and a maximum at 23:59:59, a date on either boundary day therefore passes,
        // except in the last second of the maximum day.
        boolean valid = true;
        Calendar selectedDate = Calendar.getInstance();
        if (!mElement.getResponseValue().equalsIgnoreCase("") && (mHasMinDate || mHasMaxDate)) {
            selectedDate.set(mDatePicker.getDatePicker().getYear(), mDatePicker.getDatePicker().getMonth(), mDatePicker.getDatePicker().getDayOfMonth());

            if(mHasMinDate && mHasMaxDate){
                if (selectedDate.getTimeInMillis() < mDatePicker.getDatePicker().getMinDate() || selectedDate.getTimeInMillis() > mDatePicker.getDatePicker().getMaxDate()) {
                    valid = false;
                }
            }
            else if(mHasMinDate) {
                if (selectedDate.getTimeInMillis() < mDatePicker.getDatePicker().getMinDate()) {
                    valid = false;
                }
            }
            else if(mHasMaxDate) {
                if (selectedDate.getTimeInMillis() > mDatePicker.getDatePicker().getMaxDate()) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    @Override
    public String getValidationFailedMessage() {
        // Both bound strings are built up front; the flags below decide which template uses them.
        Calendar minDate = Calendar.getInstance();
        minDate.setTimeInMillis(mDatePicker.getDatePicker().getMinDate());
        String minDateString = mDisplayDateFormat.format(minDate.getTime());

        Calendar maxDate = Calendar.getInstance();
        maxDate.setTimeInMillis(mDatePicker.getDatePicker().getMaxDate());
        String maxDateString = mDisplayDateFormat.format(maxDate.getTime());

        if (mHasMinDate && mHasMaxDate) {
            return (rootActivity != null)? String.format(rootActivity.getResources().getString(R.string.validation_date_minmax), minDateString, maxDateString)
                    : String.format(QuickTapSurvey.getAppContext().getString(R.string.validation_date_minmax), minDateString, maxDateString);
        } else if (mHasMinDate) {
            return (rootActivity != null)? String.format(rootActivity.getResources().getString(R.string.validation_date_min), minDateString)
                    : String.format(QuickTapSurvey.getAppContext().getString(R.string.validation_date_min), minDateString);
        } else if (mHasMaxDate) {
            return (rootActivity != null)? String.format(rootActivity.getResources().getString(R.string.validation_date_max), maxDateString)
                    : String.format(QuickTapSurvey.getAppContext().getString(R.string.validation_date_max), maxDateString);
        } else {
            // With no bound configured, a generic date message is returned.
            return (rootActivity != null)? rootActivity.getResources().getString(R.string.validation_date)
                    : QuickTapSurvey.getAppContext().getString(R.string.validation_date);
        }
    }

    @Override
    public String getMandatoryFailedMessage() {
        return (rootActivity != null)? rootActivity.getResources().getString(R.string.mandatory_date)
                : QuickTapSurvey.getAppContext().getString(R.string.mandatory_date);
    }

    /**********************************
     * HELPERS AND MANAGERS
     *********************************/

    public void showDatePickerDialog() {
        mDatePicker.show();
    }

    public void setMinAndMaxDateValues() {
        // Entries 0 and 1 of a non-null answer list hold the minimum and maximum as MM/dd/yyyy
        // strings, so the array needs at least two entries. A null value means that bound is
        // absent.
        SurveyElementAnswer[] answerListArray = getAnswerListArray();
        if (answerListArray != null){

            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

            long minDate_long, maxDate_long;

            // Default to 0 if a date can't be parsed
            minDate_long = 0;
            maxDate_long = 0;

            // Get min and max date values entered for date picker
            String minDate = answerListArray[0].getValue();
            String maxDate = answerListArray[1].getValue();

            // A minimum that fails to parse still sets a bound of 0 milliseconds and marks
            // mHasMinDate.
            if (minDate != null) {
                try {
                    Date dt = dateFormat.parse(minDate);
                    // Convert date to long on success
                    minDate_long = dt.getTime();
                } catch (ParseException e) {
                    Log.d(TAG, e.getMessage(), e);
                }

                // Set minimum date on date picker
                mDatePicker.getDatePicker().setMinDate(minDate_long);
                // Telling element that this datepicker has a minimum date
                mHasMinDate = true;
            }

            // Unlike the minimum, a maximum that fails to parse sets no bound and leaves
            // mHasMaxDate unchanged.
            if (maxDate != null) {
                try {
                    Date dt = dateFormat.parse(maxDate);
                    // On success we add 23:59:59 onto the date (1 day - 1 second in milliseconds) and convert to long
                    maxDate_long = dt.getTime() + (86400000 - 1000);

                    // Set maximum date on date picker
                    mDatePicker.getDatePicker().setMaxDate(maxDate_long);
                    // Telling element that this datepicker has a maximum date
                    mHasMaxDate = true;
                } catch (ParseException e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        }
    }

    // Adds or removes a clear date button based on boolean.
    public void setDatePickerNegativeButton(boolean addClearButton) {
        // onDateSet passes true to offer Clear once a date exists; the Clear handler passes false
        // to restore Cancel.
        if (addClearButton) {
            // Clear resets the picker to today, restores the grey hint text, empties the response
            // and error, sets the date-error status, switches back to Cancel and closes the
            // dialog.
            mDatePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, QuickTapSurvey.getAppContext().getString(R.string.datepicker_button_clear),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                // Set date to current date
                                Calendar c = Calendar.getInstance();
                                int year = c.get(Calendar.YEAR);
                                int month = c.get(Calendar.MONTH);
                                int day = c.get(Calendar.DAY_OF_MONTH);
                                mDatePicker.updateDate(year, month, day);

                                // Set response value to empty and reset UI components
                                mTapToAnswerButton.setTextColor(getResources().getColor(R.color.qts_gray));
                                mTapToAnswerButton.setText(QuickTapSurvey.getAppContext().getString(R.string.hint_tap_to_select));
                                setResponseValue("");
                                setErrorMessage("");
                                updateViewWithStatus(ElementConstants.ELEMENT_STATUS_ERROR_OF_DATE);
                                // Remove clear button
                                setDatePickerNegativeButton(false);
                                // Close the date picker dialog
                                mDatePicker.dismiss();
                            }
                        }
                    }
            );
            // setButton on an already-created dialog updates the click listener but not the
            // visible label, so the label is also set on the button view. getButton returns that
            // view only after the dialog has been created, which holds when this is called from
            // onDateSet.
            final Button clearButton = mDatePicker.getButton(DatePickerDialog.BUTTON_NEGATIVE);
            clearButton.setText(QuickTapSurvey.getAppContext().getString(R.string.datepicker_button_clear));
        } else {
            mDatePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, QuickTapSurvey.getAppContext().getString(R.string.datepicker_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                mDatePicker.dismiss();
                            }
                        }
                    }
            );
            final Button cancelButton = mDatePicker.getButton(DatePickerDialog.BUTTON_NEGATIVE);
            cancelButton.setText(QuickTapSurvey.getAppContext().getString(R.string.datepicker_button_cancel));
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day matter here, because both formats print no time.
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        // Set response value text color to dark rather than hint color
        mTapToAnswerButton.setTextColor(getResources().getColor(R.color.material_blue_grey_800));
        mTapToAnswerButton.setText(mDisplayDateFormat.format(c.getTime()));
        // Stored in the response format, which updateUiWithResponseValue parses back.
        setResponseValue(mResponseDateFormat.format(c.getTime()));
        setDatePickerNegativeButton(true);
    }
}
