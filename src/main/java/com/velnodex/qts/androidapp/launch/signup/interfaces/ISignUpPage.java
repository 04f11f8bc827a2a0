/*
 * Contract for each sign-up step page: validate locally, copy inputs into the shared NewSignUpData
 * and return it, supply an indicator map, accept the main presenter.
 */
package com.velnodex.qts.androidapp.launch.signup.interfaces;

import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivityPresenter;
import com.velnodex.qts.androidapp.launch.signup.data.NewSignUpData;

import java.util.Map;

public interface ISignUpPage {

    boolean validateFormClientSide();

    NewSignUpData getSignUpData(NewSignUpData newSignUpData);

    Map<Integer,Integer> getPageIndicatorMap();

    void setNewSignUpMainPresenter(NewSignUpActivityPresenter mainPresenter);
}
