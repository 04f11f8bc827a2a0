/*
 * Shows a satisfaction element as a grid of answer icons and turns taps into the element's
 * response value. setupGridView builds the adapter, which onItemClick and
 * updateUiWithResponseValue then use to move the highlight. Tapping an answer stores its value.
 * Tapping the already chosen answer again clears the response, but only on a non-mandatory
 * element. Each setResponseValue call also sets the element status from whether the response is
 * empty. Error messages come from the attached activity, or from the app context when none is
 * attached.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.elements.landscape.helper.SatisfactionBaseAdapter;

/**
 * Satisfaction element view.
 */
public class PhoneSatisfactionElementFragment extends PhoneBaseElementFragment implements AdapterView.OnItemClickListener{
    /* Activity that provides localized error messages */
    private Activity rootActivity;
    /**
     * Created in setupGridView, so initElementView must run before any tap or response update uses
     * it.
     */
    private SatisfactionBaseAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View controlView = inflater.inflate(R.layout.element_satisfaction_fragment, container, false);

        initElementView(controlView);

        return controlView;
    }

    @Override
    public void initElementView(View elementView) {
        super.initElementView(elementView);

        setupGridView(elementView);
    }

    private void setupGridView(View elementView) {
        GridView satisfactionGridView = (GridView) elementView.findViewById(R.id.satisfaction_grid_view);
        // One column per answer keeps every answer in a single row; five answers give five
        // columns.
        satisfactionGridView.setNumColumns(getAnswerListArray().length);

        adapter = new SatisfactionBaseAdapter(QuickTapSurvey.getAppContext(), R.dimen.portrait_smiley_size, getAnswerListArray());
        satisfactionGridView.setAdapter(adapter);

        satisfactionGridView.setOnItemClickListener(this);
    }

    @Override
    protected void updateUiWithResponseValue(String responseValue){
        // The loop does not stop at a match, so if two answers share a value the later one stays
        // highlighted; with no match the highlight is left as it was.
        for(int i = 0; i < getAnswerListArray().length; i++){
            if(getAnswerListArray()[i].getValue().equals(responseValue)){
                adapter.setSelectedPosition(i);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // On a mandatory element, tapping the chosen answer again goes to the else branch and
        // selects it again rather than clearing it.
        if(mElement != null && mElement.getResponseValue() != null && !isMandatory() && mElement.getResponseValue().equals(getAnswerListArray()[position].getValue())) {
            adapter.setSelectedPosition(null);

            // The empty string marks "no answer", which setResponseValue maps to the error status.
            setResponseValue("");
        }
        else {
            adapter.setSelectedPosition(position);

            setResponseValue(getAnswerListArray()[position].getValue());
        }

        // Called once after either branch so the grid redraws the changed highlight.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setResponseValue(String responseValue) {
        super.setResponseValue(responseValue);

        // element status: 8 for an empty response, 9 otherwise
        if(responseValue != null && responseValue.isEmpty()){
            updateViewWithStatus(ElementConstants.ELEMENT_STATUS_ERROR_OF_SATISFACTION_RATE);
        }
        else {
            updateViewWithStatus(ElementConstants.ELEMENT_INIT_OF_SATISFACTION_RATE);
        }

    }

    @Override
    public String getMandatoryFailedMessage() {
        String errorMessage;
        // rootActivity is set in onAttach and cleared in onDestroy, so outside that span the app
        // context is used.
        if(rootActivity != null) { // fall back to app context when not attached
            errorMessage = rootActivity.getResources().getString(R.string.mandatory_select_answer);
        } else {
            errorMessage = QuickTapSurvey.getAppContext().getString(R.string.mandatory_select_answer);
        }

        return errorMessage;
    }

    @Override
    public String getValidationFailedMessage() {
        String errorMessage;
        if(rootActivity != null) { // fall back to app context when not attached
            // Validation failure shows the same text as a mandatory failure.
            errorMessage = rootActivity.getResources().getString(R.string.mandatory_select_answer);
        } else {
            errorMessage = QuickTapSurvey.getAppContext().getString(R.string.mandatory_select_answer);
        }

        return errorMessage;
    }

    /*
     * Ensures availability of rootActivity for localized error messages.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves the field null, so the app-context fallback
        // applies.
        if (context instanceof Activity){
            rootActivity = (Activity) context;
        }
    }

    /*
     * Prevents memory leak.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        rootActivity = null;
    }
}
