/*
 * Second signup page: shows localized company-name and phone-number fields and copies their
 * trimmed text into NewSignUpData. It also tags that data with the metadata request parameter. The
 * page does no client-side checks, so it always validates. Attaching a presenter marks this step
 * as the presenter's current page.
 */
package com.velnodex.qts.androidapp.launch.signup.pages.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivityPresenter;
import com.velnodex.qts.androidapp.launch.signup.data.NewSignUpData;
import com.velnodex.qts.androidapp.launch.signup.interfaces.ISignUpPage;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

public class StepTwoFragment extends Fragment implements ISignUpPage {
    private static final String STEP_TWO_FRAGMENT_DEBUG_TAG = "StepTwoFragment";
    private NewSignUpActivityPresenter newSignUpActivityPresenter;
    private TextInputLayout company_input_layout;
    private TextInputLayout phone_input_layout;

    /**
     * The first two indicators show as active and the third as not active.
     */
    private static final Map<Integer, Integer> pageIndicatorMap = new Hashtable<>();

    static {
        pageIndicatorMap.put(R.id.step_one_indicator, R.drawable.round_active);
        pageIndicatorMap.put(R.id.step_two_indicator, R.drawable.round_active);
        pageIndicatorMap.put(R.id.step_three_indicator, R.drawable.round_not_active);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LanguageUtil.updateSystemResourceWithCurrentLanguage();
        View fragmentView;
        fragmentView = inflater.inflate(R.layout.step_two_fragment, container, false);

        company_input_layout = fragmentView.findViewById(R.id.company_input_layout);
        company_input_layout.setHint(QuickTapSurvey.getAppContext().getString(R.string.company_name));

        phone_input_layout = fragmentView.findViewById(R.id.phone_input_layout);
        phone_input_layout.setHint(QuickTapSurvey.getAppContext().getString(R.string.phone_number));

        // Opens the keyboard on the company field as soon as the page's view is built.
        KeyboardUtil.showKeyboard(getActivity(), company_input_layout);

        return fragmentView;
    }

    @Override
    public Map<Integer, Integer> getPageIndicatorMap() {
        return pageIndicatorMap;
    }

    @Override
    public boolean validateFormClientSide() {
        return true;
    }

    @Override
    public NewSignUpData getSignUpData(NewSignUpData originalSignUpData) {
        try {
            originalSignUpData.setRequestParam(ConnectionManager.NEW_SIGN_UP_META_DATA_RT);
            // requireNonNull throws if the layout has no EditText. The catch below turns that, or
            // any other failure, into a logged warning and a null result.
            originalSignUpData.setCompanyName(Objects.requireNonNull(
                    company_input_layout.getEditText()).getText().toString().trim());

            originalSignUpData.setPhoneNumber(Objects.requireNonNull(
                    phone_input_layout.getEditText()).getText().toString().trim());

            return originalSignUpData;
        } catch (Exception ex) {
            Log.w(STEP_TWO_FRAGMENT_DEBUG_TAG, "Error occurred: " + ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public void setNewSignUpMainPresenter(NewSignUpActivityPresenter newSignUpActivityPresenter) {
        if (newSignUpActivityPresenter != null) {
            this.newSignUpActivityPresenter = newSignUpActivityPresenter;
            this.newSignUpActivityPresenter.currentPage = NewSignUpActivityPresenter.PageType.SIGN_STEP_TWO;
        }
    }
}
