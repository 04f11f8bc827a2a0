/*
 * Shows a placeholder for a survey element whose subtype has no view. It reuses the display-text
 * layout with the buttons hidden, shows a centred message naming the subtype, and sets a fixed
 * title.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.enums.SurveyElementSubType;
import com.velnodex.qts.androidapp.landscape.controller.GenericController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

public class UnsupportedQuestionView extends BaseView<GenericController> {

    public UnsupportedQuestionView(Context context) {
        super(context);
    }

    @Override
    protected void refresh() {
        Log.e("??????????", "LOAD UNSUPPORTED SURVEY VIEW");
        addSurveyView(R.layout.landscape_element_display_text);

        bottomView.findViewById(R.id.landscape_disp_text_button_group).setVisibility(View.GONE);
        TextView text = (TextView) bottomView.findViewById(R.id.landscape_disp_text_text);
        text.setVisibility(View.VISIBLE);
        text.setGravity(Gravity.CENTER);

        String message;
        try {
            // The subtype's display name fills the placeholder in the "unsupported" format string.
            String type =
                    getResources().getString(SurveyElementSubType.convert(element.getSubType()).getDisplayNameId());

            message =
                    String.format(getResources().getString(R.string.element_portrait_description_unsupported_message),
                            type);
        } catch (ArrayIndexOutOfBoundsException ex) {
            message = getResources().getString(R.string.element_portrait_description_unknown);
        }

        text.setText(message);
        text.setTextColor(SurveyUtility.parseColor(currentSurvey.getTextColour()));
        setSurveyTitle(getResources().getString(R.string.element_portrait_description_unsupported_type));
    }

    @Override
    public void onViewActive() {
        super.onViewActive();
        // The title is set again each time the view becomes active, not only when it is built.
        setSurveyTitle(getResources().getString(R.string.element_portrait_description_unsupported_type));
    }

    @Override
    protected GenericController initController() {
        return new GenericController();
    }
}
