/*
 * Handles a signature question. The saved response is a data URI holding a Base64 image, which
 * parseResponses decodes into a Bitmap and hands to the view. The response sent back is whatever
 * signature string the view produces.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.SignatureCaptureView;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;

public class SignatureCaptureController extends ABaseInputController<SignatureCaptureView> {

    @Override
    public void viewInit() {

    }

    @Override
    public void onItemSelect(int itemIndex) {
        // For mandatory or basic-skip-logic elements, Next is enabled only when the view reports
        // item index 1. Every other element may always move on.
        BasicSkipLogicUtil.HasBSLStatus status = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
        if (element.getMandatory() || status == BasicSkipLogicUtil.HasBSLStatus.YES) {
            setNextButtonState(itemIndex == 1);
        } else {
            setNextButtonState(true);
        }
    }

    @Override
    protected void parseResponses(String response) {
        if(response == null || response.isEmpty()) {
            boolean hasCSL = ComplexSkipLogicUtil.hasCSLOnNext(element);
            BasicSkipLogicUtil.HasBSLStatus status = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);

            // An empty response disables Next for mandatory elements and for elements with basic
            // or complex skip logic.
            if ((element != null && element.getMandatory()) || status == BasicSkipLogicUtil.HasBSLStatus.YES || hasCSL) {
                setNextButtonState(false);
            } else {
                setNextButtonState(true);
            }
            return;
        }

        setNextButtonState(true);

        // Skip the 22-character data URI prefix before decoding the Base64 image
        final byte[] decodedString = Base64.decode(response.substring(22).getBytes(), Base64.DEFAULT);
        // inMutable makes BitmapFactory return a mutable Bitmap, so the view can change it after
        // receiving it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);

        if(view != null && view.get() != null) {
            view.get().setSignatureBitmap(bitmap);
        }
    }

    @Override
    protected String getUserResponses() {
        if(view != null && view.get() != null) {
            // The view's string is returned as is; the result is null once the view reference is
            // gone.
            return view.get().getSignature();
        }
        return null;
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
