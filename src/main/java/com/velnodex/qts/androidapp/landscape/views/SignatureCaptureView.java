/*
 * Captures a signature drawn on a SignatureAreaView and reports to the controller whether one
 * exists. refresh inflates the layout. The clear button empties the area and reports 0, and any
 * drawing event reports 1. A saved bitmap given through setSignatureBitmap is kept and drawn only
 * once bottomView has a non-zero width, which viewRendered rechecks. getSignature returns whatever
 * the area saves, or null before the layout exists.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.SignatureAreaView;
import com.velnodex.qts.androidapp.landscape.controller.SignatureCaptureController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;

import io.reactivex.annotations.Nullable;

public class SignatureCaptureView extends BaseView<SignatureCaptureController> {
    private TextView helpTxt;
    private ImageView clearBtn;
    private SignatureAreaView signArea;
    private Bitmap signatureBitmap;

    public SignatureCaptureView(Context context) {
        super(context);
    }

    /**
     * This must be called after refresh, because helpTxt is used directly. A null signature just
     * shows the help text and keeps any earlier bitmap.
     */
    public void setSignatureBitmap(@Nullable Bitmap signature) {
        if (signature == null) {
            helpTxt.setVisibility(View.VISIBLE);
            return;
        }

        signatureBitmap = signature;
        updateSignatureImage();
    }

    @Nullable
    public String getSignature() {
        if (signArea == null) {
            return null;
        }

        // signArea stays null until refresh has inflated the layout.
        return signArea.save();
    }

    private void updateSignatureImage() {
        // A width of 0 means bottomView has not been laid out yet. The bitmap is kept and applied
        // from viewRendered instead.
        if (signatureBitmap == null || bottomView.getWidth() == 0) {
            return;
        }

        signArea.setBitmap(signatureBitmap);
        helpTxt.setVisibility(View.GONE);
    }

    @Override
    protected void viewRendered() {
        super.viewRendered();

        // This is the second chance to apply a bitmap that arrived before layout.
        updateSignatureImage();
    }

    @Override
    protected void refresh() {
        addSurveyView(R.layout.landscape_element_signature_view);

        helpTxt = bottomView.findViewById(R.id.landscape_signature_help_txt);
        clearBtn = bottomView.findViewById(R.id.landscape_signature_clear_btn);
        signArea = bottomView.findViewById(R.id.landscape_signature_area);

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing reports 0 to the controller, the same channel that drawing uses to
                // report 1.
                signArea.clear();
                if (controller != null) {
                    controller.onItemSelect(0);
                }
            }
        });

        // Each event from the signature area reports 1, meaning a signature is present; the
        // emitted value itself is ignored.
        signArea.getObservableEvents().subscribe(integer -> {
            if (controller != null) {
                controller.onItemSelect(1);
            }
        });

        viewDidRender = true;
    }

    @Override
    protected SignatureCaptureController initController() {
        return new SignatureCaptureController();
    }
}
