/*
 * Shows the element's answers as a single-choice list in a separate answer view opened from the
 * parent element fragment. Tapping a row stores that row's 1-based position as the parent's
 * response and leaves the view at once. Reset clears the response and Done just leaves. The stored
 * response is also read back: when the view is built, a nonempty response is turned into a row
 * index and that row is checked, so reopening shows the earlier choice. mParentElementFragment and
 * mElement are both read while the view is built, so they must be set before the fragment is
 * shown.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

import java.util.ArrayList;
import java.util.List;

/**
 * Display a list of answer choices from which one can be selected.
 */
public class PhoneListPickerElementAnswerFragment
        extends PhoneBaseElementAnswerFragment {
    
    // List holding the answer choices
    private ListView mListView;
    
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        
        View answerView = inflater.inflate(
                R.layout.element_list_picker_answer_fragment,
                container,
                false);
        
        // The shared answer-view setup runs first, then the override below fills the list.
        initElementAnswerView(answerView);
        
        return answerView;
    }
    
    @Override
    protected void initElementAnswerView(View answerView) {
        super.initElementAnswerView(answerView);
        
        initListPickerInView(answerView);
    }
    
    private void initListPickerInView(View answerView) {
        
        // Values are copied in array order, so list position p shows answer p, which is what makes
        // the 1-based response map back to an answer.
        List<String> answerList = new ArrayList<>();
        
        for (SurveyElementAnswer answer :
                mParentElementFragment.getAnswerListArray()) {
            answerList.add(answer.getValue());
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.list_picker_item, answerList);
        
        mListView = answerView.findViewById(R.id.list_view);
        mListView.setAdapter(adapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                
                view.setSelected(true);
                
                // The response is the row number plus one, not an answer id: tapping the third row
                // (position 2) stores "3".
                mParentElementFragment.
                        setResponseValue(String.valueOf(position+1));
                
                // A choice ends the answer view without a separate Done press.
                handleBackButtonPress();
            }
        });
        
        // Check the listView row of the current response
        if (!TextUtils.isEmpty(mElement.getResponseValue())) {
            // Undoes the +1 from the click handler: a stored "3" checks row 2.
            int valueIndex =
                    Integer.parseInt(mElement.getResponseValue()) - 1;
            mListView.setItemChecked(valueIndex, true);
        }
    
    }
    
    @Override
    protected void initBottomToolbarInView(View answerView) {
        View bottomToolbar = answerView.findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.VISIBLE);
        
        Button resetButton =
                answerView.findViewById(R.id.reset_button);
        Button doneButton =
                answerView.findViewById(R.id.done_button);
        
        // Reset acts only when a response exists. It unchecks that row with the same minus-one
        // conversion, then empties the parent's response.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(mElement.getResponseValue())) {
                    int index =
                            Integer.parseInt(mElement.getResponseValue())-1;
                    
                    mListView.setItemChecked(index, false);
                    
                    mParentElementFragment.setResponseValue("");
                    
                }
            }
        });
        // Done leaves the view the same way a back press does, keeping whatever response is set.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackButtonPress();
            }
        });
        
    }
}
