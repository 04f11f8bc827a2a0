/*
 * Net Promoter Score question with eleven buttons, whose ids are listed in npsButtonIds. Each
 * click records the current and previous button, swaps their selected look, and stores the
 * button's label plus one as the response. Restoring subtracts one from the stored value to find
 * the button again. The attached activity is kept for message lookup and dropped in onDestroy.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

public class PhoneNetPromoterScoreElementFragment extends PhoneBaseElementFragment {


    private Activity rootActivity;
    /**
     * Index i in this array is the button restored for a stored response of i + 1.
     */
    private static final int[] npsButtonIds = {R.id.nps_button0, R.id.nps_button1, R.id.nps_button2, R.id.nps_button3,
            R.id.nps_button4, R.id.nps_button5, R.id.nps_button6, R.id.nps_button7,
            R.id.nps_button8, R.id.nps_button9, R.id.nps_button10};

    private Button currButtonTouched,
                   prevButtonTouched;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View npsElementView = inflater.inflate(R.layout.element_netpromoterscore, container, false);

        initElementView(npsElementView);
        KeyboardUtil.hideKeyboard(getActivity(), npsElementView);

        final Button[] buttons = new Button[11];

        for (int i = 0; i < npsButtonIds.length; ++i) {
            final Button tempButton = (Button) npsElementView.findViewById(npsButtonIds[i]);

            // Each click moves the current button into prevButtonTouched before recording the new
            // one, which is how a second tap on the same button is detected.
            tempButton.setOnClickListener(
                    (clickedView) -> {
                        prevButtonTouched = currButtonTouched;
                        currButtonTouched = tempButton;
                        setSelectionDeselectionResponse();
                    }
            );
            buttons[i] = tempButton;
        }
        return npsElementView;
    }

    @Override
    protected void updateUiWithResponseValue(String responseValue)
    {
        try
        {
            int responseNumber = Integer.parseInt(responseValue);
            // A stored 8 selects npsButtonIds[7]. Any failure, such as a non-number, an
            // out-of-range value or no view yet, is caught and leaves the buttons as they are.
            Button selection = (Button) getView().findViewById(npsButtonIds[responseNumber - 1]);
            selectButton(selection);

            // Recorded so the next click can deselect this button or detect a repeat tap.
            currButtonTouched = selection;
        }
        catch (Exception e)
        {
            //ignore
        }
    }

    private void setSelectionDeselectionResponse()
    {
        // A repeat tap on the same button unselects it, clears both references and empties the
        // response, so the next tap starts fresh.
        if (prevButtonTouched != null && currButtonTouched.getId() == prevButtonTouched.getId())
        {
            deselectButton(currButtonTouched);
            prevButtonTouched = null;
            currButtonTouched = null;
            setResponseValue("");
        }
        else
        {
            // deselectButton accepts null, which happens on the first tap when there is no
            // previous button.
            deselectButton(prevButtonTouched);
            selectButton(currButtonTouched);
            // The label must parse as an integer; a button labelled 7 stores "8".
            setResponseValue(Integer.toString(Integer.parseInt(currButtonTouched.getText().toString()) + 1));
        }
    }


    private void deselectButton(Button deselection)
    {
        if (null != deselection) {
            deselection.setAlpha(1.0f);
            deselection.setTextColor(getResources().getColor(R.color.nps_button_text));
            deselection.setBackgroundResource(R.drawable.nps_button_portrait);
        }
    }

    private void selectButton(Button selection)
    {
        selection.setAlpha(1.0f);
        selection.setTextColor(getResources().getColor(R.color.white));
        selection.setBackgroundResource(R.drawable.nps_button_portrait_selected);
    }



    @Override
    public String getMandatoryFailedMessage() {
        // Falls back to the application context when no activity is attached; both messages use
        // the same string.
        return null != rootActivity ? rootActivity.getResources().getString(R.string.mandatory_select_answer) :
                                 QuickTapSurvey.getAppContext().getString(R.string.mandatory_select_answer);
    }

    @Override
    public String getValidationFailedMessage() {
        return null != rootActivity ? rootActivity.getResources().getString(R.string.mandatory_select_answer) :
                                QuickTapSurvey.getAppContext().getString(R.string.mandatory_select_answer);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // Kept only when the context is an Activity; otherwise the field stays null and the
            // message lookups use the application context.
            rootActivity = (Activity) context;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        rootActivity = null;
    }

}
