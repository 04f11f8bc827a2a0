/*
 * QR code element shown as a tap-to-answer button with a QR icon, whose text becomes the scanned
 * value. Tapping it with no answer opens the scanner screen; with an answer it offers a bottom
 * sheet to rescan or clear. answerViewViewed records that the scanner was opened, and
 * passMandatoryCheck uses it to excuse a missing answer when camera permission is not granted.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;

import com.cocosw.bottomsheet.BottomSheet;
import com.velnodex.qts.androidapp.R;

public class PhoneQRCodeElementFragment extends PhoneBaseTapToAnswerElementFragment
{

    /*==============================================================================================
     * Member Variables
     *============================================================================================*/

    private boolean answerViewViewed = false;

    /*==============================================================================================
     * UI Methods
     *============================================================================================*/

    @Override
    protected void initTapToAnswerButtonInElementView (View elementView)
    {
        super.initTapToAnswerButtonInElementView(elementView);
        mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qr, 0, 0, 0);
    }

    @Override
    protected void updateUiWithResponseValue (String responseValue)
    {
        // Replaces the hint with the scanned value whenever the response is shown.
        mTapToAnswerButton.setText(responseValue);
    }

    @Override
    public void onClick (View v)
    {
        // Focus is moved to the description first, away from any other field.
        mElementDescriptionTextView.requestFocus();

        if (TextUtils.isEmpty(mElement.getResponseValue()))
        {
            goToAnswerView();
        }
        else
        {
            BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).sheet(R.menu.qr_bottom_sheet)
                    .listener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case R.id.rescan:
                                    goToAnswerView();
                                    break;
                                case R.id.clear_answer:
                                    // Clearing empties the response and rebuilds the view from
                                    // getView, so the button shows its default hint again.
                                    setResponseValue("");
                                    initElementView(getView());
                                    break;
                            }
                        }
                    });
            builder.show();
        }
    }

    @Override
    protected void goToAnswerView ()
    {
        // Set before the scanner opens, so a later permission denial still lets passMandatoryCheck
        // pass.
        answerViewViewed = true;
        PhoneQRCodeElementAnswerFragment elementAnswerFragment = new PhoneQRCodeElementAnswerFragment();
        elementAnswerFragment.setParentElementFragment(this);
        elementAnswerFragment.setElement(getElement());
        // The scanner is added over the survey container and put on the back stack, so the back
        // handling that follows a scan removes it and returns here.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.survey_container, elementAnswerFragment, "QRCodeAnswerFragmentTag")
                .addToBackStack("QRCodeAnswerFragmentTag")
                .commit();
    }

    /*==============================================================================================
     * Helpers
     *============================================================================================*/

    @Override
    protected String getDefaultTapToAnswerButtonText ()
    {
        // Hint text shown on the button while there is no answer.
        return getActivity().getResources().getString(R.string.hint_capture_qr);
    }

    /*==============================================================================================
     * Getters/Setters
     *============================================================================================*/

    @Override
    public String getMandatoryFailedMessage ()
    {
        return getActivity().getResources().getString(R.string.mandatory_qr);
    }

    @Override
    public boolean passMandatoryCheck ()
    {
        // Once the answer view has been opened, the check passes if the camera permission
        // is not granted.
        if (answerViewViewed)
        {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }

            return super.passMandatoryCheck();
        }

        // Before the scanner has been opened, only the base mandatory rule applies.
        return super.passMandatoryCheck();
    }
}
