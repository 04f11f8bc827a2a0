/*
 * Answer screen for a photo question. It shows the captured photo, stored Base64-encoded in the
 * response, and offers a delete button. Deleting clears the parent's photo path and response, then
 * returns to the question.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velnodex.qts.androidapp.R;

public class PhonePhotoCaptureElementAnswerFragment extends PhoneImageDisplayElementAnswerFragment
{

    @Override
    protected void initElementAnswerView(View answerView)
    {
        super.initElementAnswerView(answerView);
        initDeletePhotoButtonInAnswerView(answerView);
    }

    @Override
    protected void setImageForImageView(ImageView imageView)
    {
        // With an empty response the image view is left as the base class set it.
        if (!TextUtils.isEmpty(mElement.getResponseValue()))
        {
            byte[] decodedBytes = Base64.decode(mElement.getResponseValue().getBytes(), Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, and setting a null
            // bitmap leaves the view blank.
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            imageView.setImageBitmap(bitmap);
        }

    }

    private void initDeletePhotoButtonInAnswerView(View answerView)
    {
        View bottomToolbar = answerView.findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.VISIBLE);

        ImageButton deleteButton =
                (ImageButton) answerView.findViewById(R.id.delete_photo_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PhonePhotoCaptureElementFragment) mParentElementFragment).setCapturedPhotoPath("");
                mParentElementFragment.setResponseValue("");
                handleBackButtonPress();
            }
        });
    }

    @Override
    protected void initBottomToolbarInView(View elementAnswerView)
    {
        // Only shows the toolbar; the delete button's listener is attached by
        // initDeletePhotoButtonInAnswerView.
        View bottomToolbar = elementAnswerView.findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.VISIBLE);
    }

}
