/*
 * Shows the full terms text, taken from the first answer's value, on its own page. It has no
 * toolbar, and back just pops the page without touching the response.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

public class PhoneTermsConditionElementAnswerFragment extends PhoneBaseElementAnswerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup viewArea = (ViewGroup) inflater.inflate(R.layout.element_terms_condition_answer_fragment, container, false);
        initElementAnswerView(viewArea);

        return viewArea;
    }


    @Override
    protected void initElementAnswerView(View view) {
        super.initElementAnswerView(view);

        TextView fullTermsText = (TextView) view.findViewById(R.id.full_terms_condition);
        // The first answer holds the terms text, as on the element page, so the list needs at
        // least one entry.
        SurveyElementAnswer[] answerList = mParentElementFragment.getAnswerListArray();
       fullTermsText.setText(answerList[0].getValue());
    }

    @Override
    protected void initBottomToolbarInView(View view) {
        //not required
    }

    @Override
    protected void handleBackButtonPress() {
        // Pops straight away without calling the base handler, so no response is set from this
        // page.
        getFragmentManager().popBackStack();
    }

}
