/*
 * Controller for questions whose answer arrives as one string set from outside through
 * setResponse, such as a map-point location. Next is enabled only when an answer is present, or
 * when the element needs none.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.text.TextUtils;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.LocationQuestionView;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;

public class GenericController extends ABaseInputController<BaseView> {

    private String response = "";

    @Override
    public void onItemSelect(int id) {
        // A non-negative id enables Next, and moving on is requested at once either way.
        setNextButtonState(id > -1);
        requestGoNext();
    }

    @Override
    public void viewInit() {
    }

    public void setResponse(String response){
        this.response = response;
        BasicSkipLogicUtil.HasBSLStatus hasBSLonNext = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
        // Only the mandatory flag and basic skip logic are checked here; unlike parseResponses,
        // complex skip logic is not.
        if ((element.getMandatory() == true)
                || hasBSLonNext == BasicSkipLogicUtil.HasBSLStatus.YES) {
            setNextButtonState(!TextUtils.isEmpty(response));
        } else {
            setNextButtonState(true);
        }
    }


    @Override
    protected void parseResponses(String responses) {
        response = responses;
        // The stored answer is always kept, but only map-point elements go on to gate Next and
        // restore the location on the view.
        if(element.getSubType() != ElementConstants.ELEMENTSUBTYPE_MAPPOINT) return;
        boolean hasCSLOnNext = ComplexSkipLogicUtil.hasCSLOnNext(element);
        BasicSkipLogicUtil.HasBSLStatus hasBSLonNext = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
        // This path assumes the view is a LocationQuestionView, because the cast below fails for
        // any other view type.
        if ((element.getMandatory() == true)
                || hasBSLonNext == BasicSkipLogicUtil.HasBSLStatus.YES
                || hasCSLOnNext) {
            if(TextUtils.isEmpty(response))  setNextButtonState(false);
            else setNextButtonState(true);
        } else {
            setNextButtonState(true);
        }

        ((LocationQuestionView)view.get()).setUserSetLocation(responses);
    }


    @Override
    protected String getUserResponses() {
        return response;
    }

    @Override
    protected boolean goNextRequest() {
        return false;
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }
}
