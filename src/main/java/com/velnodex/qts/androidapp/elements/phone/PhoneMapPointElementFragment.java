/*
 * Survey element whose answer is a map point. Its tap-to-answer button carries a pin icon and
 * shows the chosen value as its text. Tapping opens PhoneMapPointElementAnswerFragment on the
 * survey container, linked back to this fragment so the answer can reach it. The mandatory check
 * only runs while location permission is granted.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.view.View;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.utils.PermissionsUtil;

public class PhoneMapPointElementFragment extends PhoneBaseTapToAnswerElementFragment {

    @Override
    protected void initTapToAnswerButtonInElementView(View elementContentView) {
        super.initTapToAnswerButtonInElementView(elementContentView);
        mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pin_drop_black, 0, 0, 0);
    }

    @Override
    protected void updateUiWithResponseValue(String newValue) {
        mTapToAnswerButton.setText(newValue);
    }

    @Override
    protected void goToAnswerView() {
        PhoneMapPointElementAnswerFragment elementAnswerFragment = new PhoneMapPointElementAnswerFragment();
        elementAnswerFragment.setParentElementFragment(this);
        elementAnswerFragment.setElement(getElement());
        // The same tag names both the fragment and its back-stack entry, so Back pops the answer
        // view with the slide-out animation.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.survey_container, elementAnswerFragment, "MapPointAnswerFragmentTag")
                .addToBackStack("MapPointAnswerFragmentTag").commit();
    }

    @Override
    public String getMandatoryFailedMessage() {
        return getActivity().getResources().getString(R.string.mandatory_map_point);
    }

    @Override
    protected String getDefaultTapToAnswerButtonText() {
        return getActivity().getResources().getString(R.string.hint_select_map_point);
    }

    @Override
    public boolean passMandatoryCheck() {
        // Without location permission the element always passes, whatever has been answered.
        if(PermissionsUtil.locationPermissionGranted(getActivity().getApplicationContext())) {
            return super.passMandatoryCheck();
        } else {
            return true;
        }
    }
}
