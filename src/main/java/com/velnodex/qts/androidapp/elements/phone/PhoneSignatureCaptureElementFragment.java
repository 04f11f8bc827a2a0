/*
 * Shows a signature question as either a tap-to-answer button or, once a response exists, the
 * decoded signature image, and opens a separate answer screen when either is tapped. The image
 * comes from mRawImageString, which setRawImageString fills, or else from the element's stored
 * response. Both are read as Base64 after their first 22 characters are dropped. initElementView
 * chooses which view is visible, and repositionErrorMessage then anchors the error text under
 * whichever one is shown, so visibility must be settled before it runs.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnodex.qts.androidapp.R;

public class PhoneSignatureCaptureElementFragment extends PhoneBaseTapToAnswerElementFragment {
    /**
     * Shows the decoded signature; tapping it reopens the answer screen, the same as tapping the
     * button.
     */
    private ImageView mSignatureImage;
    /**
     * Signature text set through setRawImageString; when non-empty it takes precedence over the
     * element's stored response in both positionSignatureImage and goToAnswerView.
     */
    private String mRawImageString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.element_signature_capture_fragment, container, false);
        initElementView(view);
        return view;
    }

    @Override
    public void initElementView(View view) {
        super.initElementView(view);

        initSignatureImageInElementView(view);

        // A non-empty stored response means there is a signature to draw, so the image replaces
        // the button; otherwise the button shows and the image is hidden.
        if (!TextUtils.isEmpty(mElement.getResponseValue())) {
            positionSignatureImage();
        } else {
            mTapToAnswerButton.setVisibility(View.VISIBLE);
            mSignatureImage.setVisibility(View.GONE);
        }
        // Runs after visibility is decided because the anchor it picks depends on whether the
        // image is visible.
        repositionErrorMessage();
    }

    @Override
    protected void initTapToAnswerButtonInElementView(View view) {
        super.initTapToAnswerButtonInElementView(view);

        // Puts the signature icon at the start (left) of the button text.
        mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signature_black, 0, 0, 0);
    }

    @Override
    protected void initTapToAnswerButtonText() {
        // Always shows the hint rather than a response value, because an answered element shows
        // the image instead of the button.
        mTapToAnswerButton.setText(getDefaultTapToAnswerButtonText());
    }

    public void initSignatureImageInElementView(View view) {
        mSignatureImage = view.findViewById(R.id.signature_image);
        mSignatureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToAnswerView();
            }
        });
    }

    @Override
    protected String getDefaultTapToAnswerButtonText() {
        return getActivity().getResources().getString(R.string.element_signature_capture_hint_text);
    }

    @Override
    protected void goToAnswerView() {
        PhoneSignatureCaptureElementAnswerFragment signatureCaptureElementAnswerFragment = new PhoneSignatureCaptureElementAnswerFragment();
        signatureCaptureElementAnswerFragment.setParentElementFragment(this);
        signatureCaptureElementAnswerFragment.setElement(getElement());

        // A signature captured in this session, or else the stored response, is passed to the
        // answer screen under the "signature" key, with its first 22 characters removed. With
        // neither, no arguments are sent.
        String signatureRawImage = (TextUtils.isEmpty(mRawImageString)) ? mElement.getResponseValue() : mRawImageString;
        if (!TextUtils.isEmpty(signatureRawImage)) {
            String rawImage = signatureRawImage.substring(22);
            Bundle bundle = new Bundle();
            bundle.putString("signature", rawImage);
            signatureCaptureElementAnswerFragment.setArguments(bundle);
        }

        // The answer screen is added on top of survey_container rather than replacing this
        // fragment, and the back-stack entry lets Back pop it and return here.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.survey_container, signatureCaptureElementAnswerFragment, "SignatureCaptureAnswerFragmentTag")
                .addToBackStack("SignatureCaptureAnswerFragmentTag")
                .commit();
    }

    @Override
    public String getMandatoryFailedMessage() {
        return getActivity().getResources().getString(R.string.mandatory_signature_capture);
    }

    /**
     * Requires a non-empty source string of at least 22 characters; a shorter one makes substring
     * throw StringIndexOutOfBoundsException. BitmapFactory returns null for bytes it cannot
     * decode, which leaves the image view empty.
     */
    protected void positionSignatureImage() {
        mTapToAnswerButton.setVisibility(View.GONE);
        mSignatureImage.setVisibility(View.VISIBLE);

        String signatureRawImage = (TextUtils.isEmpty(mRawImageString)) ? mElement.getResponseValue() : mRawImageString;
        String imageString = signatureRawImage.substring(22);
        byte[] image = Base64.decode(imageString.getBytes(), Base64.DEFAULT);
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        mSignatureImage.setImageBitmap(decodedBitmap);

        // The new params carry RelativeLayout rules, so they are only applied when the parent is a
        // RelativeLayout. They replace any layout set in XML, placing the image full width below
        // the question title with a top margin of material_text_padding.
        if (mSignatureImage.getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.material_text_padding), 0, 0);
            params.addRule(RelativeLayout.BELOW, R.id.element_question_title_area);
            mSignatureImage.setLayoutParams(params);
        }
    }

    private void repositionErrorMessage() {
        int viewId;

        // Anchor choice: the image if it is showing, otherwise the tap-to-answer button.
        if(mSignatureImage != null && mSignatureImage.getVisibility() == View.VISIBLE) {
            viewId = mSignatureImage.getId();
        } else {
            viewId = R.id.tap_to_answer_button;
        }

        // The error view gets fresh params placing it full width below the chosen anchor, with the
        // same top margin as the image.
        if(mSignatureImage.getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, viewId);
            params.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.material_text_padding), 0, 0);
            mErrorMessageView.setLayoutParams(params);
        }
    }

    /**
     * Only stores the string for later draws; it does not refresh the view by itself.
     */
    public void setRawImageString(String rawImageString) {
        mRawImageString = rawImageString;
    }
}
