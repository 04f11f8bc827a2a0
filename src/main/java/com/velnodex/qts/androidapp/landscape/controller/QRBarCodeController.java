/*
 * Controller for photo-capture and QR/barcode questions. result holds the scanned text or the
 * photo path, and getUserResponses returns it. The view feeds it through setQRBarcodeResult or
 * setPhotoCapturePath. Each of these enables Next when the element needs no answer (not mandatory,
 * no basic or complex skip logic on Next), and otherwise only when result is non-empty.
 * parseResponses restores a stored answer to the matching view type or, when none is stored, sets
 * the starting Next state. processCaptureBitmap turns a bitmap into Base64 and recompresses it
 * until it fits a size limit.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.QRBarCodeView;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.photo.PhotoCaptureView2;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ImageUtil;

public class QRBarCodeController extends ABaseInputController<BaseView> {

    private String result = "";
    private boolean isPhotoCapture = false;

    @Override
    public void onItemSelect(int id) {

    }

    @Override
    public void viewInit() {
    }

    public void setQRBarcodeResult(String result){
        this.result = result;

        boolean hasCSLOnNext = ComplexSkipLogicUtil.hasCSLOnNext(element);
        BasicSkipLogicUtil.HasBSLStatus hasBSLonNext = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
        // When no answer is required, this branch always ends by enabling Next, because
        // hasCSLOnNext is false here.
        if(element.getMandatory() != true
                && hasBSLonNext != BasicSkipLogicUtil.HasBSLStatus.YES
                && !hasCSLOnNext){
            if(TextUtils.isEmpty(this.result) && hasCSLOnNext){
                setNextButtonState(false);
            }
            else setNextButtonState(true);
        }
        else if(TextUtils.isEmpty(this.result)){
            setNextButtonState(false);
        }
        else setNextButtonState(true);
    }

    public void setPhotoCapturePath(String result){
        this.result = result;
        BasicSkipLogicUtil.HasBSLStatus hasBSLonNext = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
        // Not mandatory and no basic skip logic: Next is disabled only when the path is empty and
        // complex skip logic applies on Next.
        if(element.getMandatory() != true
                && hasBSLonNext != BasicSkipLogicUtil.HasBSLStatus.YES){
            boolean hasCSLOnNext = ComplexSkipLogicUtil.hasCSLOnNext(element);
            if(element.getMandatory() == false && TextUtils.isEmpty(this.result)
                    && hasCSLOnNext){
                setNextButtonState(false);
            }
            else setNextButtonState(true);
        }
        else{
            setNextButtonState(!TextUtils.isEmpty(this.result));
        }
    }

    @Override
    protected void parseResponses(String responses) {
        // Set from the subtype first, so this stays right even when the empty-response path
        // returns early.
        isPhotoCapture = element.getSubType() == ElementConstants.ELEMENTSUBTYPE_PHOTO;
        // With no stored answer, Next starts enabled only for an optional photo or QR element;
        // other subtypes leave it unchanged.
        if(TextUtils.isEmpty(responses)){
            if(element.getSubType() == ElementConstants.ELEMENTSUBTYPE_PHOTO || element.getSubType() == ElementConstants.ELEMENTSUBTYPE_QRCODE) {
                boolean canGoNext = false;
                BasicSkipLogicUtil.HasBSLStatus hasBSLonNext = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
                boolean hasCSLOnNext = ComplexSkipLogicUtil.hasCSLOnNext(element);
                if (
                        (element == null || element.getMandatory() == false)
                                && hasBSLonNext != BasicSkipLogicUtil.HasBSLStatus.YES
                                && !hasCSLOnNext
                )
                    canGoNext = true;
                setNextButtonState(canGoNext);
            }
            return;
        }

        // 14: photo capture, 43: QR / barcode
        switch (element.getSubType()){
            case ElementConstants.ELEMENTSUBTYPE_PHOTO:
                isPhotoCapture = true;
                // The path becomes result, so getUserResponses returns it unchanged, and the view
                // shows the image.
                if(!TextUtils.isEmpty(responses)) {
                    result = responses;
                    ((PhotoCaptureView2) view.get()).setImageAnswer(responses);
                }
                break;
            // The view must be a QRBarCodeView for this subtype, or the cast fails.
            case ElementConstants.ELEMENTSUBTYPE_QRCODE:
                ((QRBarCodeView)view.get()).setBarCodeResult(responses);
                break;
        }

    }

    @Override
    protected String getUserResponses() {
        return result;
    }


    private String processCaptureBitmap(Bitmap capturedImage){
        // A null bitmap gives the empty string.
        if(capturedImage == null) return "";
        String base64Image = ImageUtil.imageToString(capturedImage,false);

        int byteSize = ImageUtil.getByteSizeFromStringLength(base64Image.length());

        int compressionValue = 95;

        // Compression quality runs 95, 90, … 0, so there are at most 20 re-encodes. If the image
        // is still too large at quality 0, the last result is returned anyway.
        while(byteSize > 999500 && compressionValue >= 0){   //keep the image under about 1 MB
            Log.d("PHOTO CONTROLLER", "Image too large: " + byteSize + " bytes.");
            base64Image = ImageUtil.imageToStringCustomCompression(capturedImage, compressionValue);
            byteSize = ImageUtil.getByteSizeFromStringLength(base64Image.length());
            Log.d("PHOTO CONTROLLER", "Compressed image size: " + byteSize + " bytes, using compression value: " + compressionValue);
            compressionValue -= 5;  //lower the image quality
        }
        return base64Image;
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
