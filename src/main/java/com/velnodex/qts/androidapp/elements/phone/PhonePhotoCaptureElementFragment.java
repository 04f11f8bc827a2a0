/*
 * Lets a survey element be answered with a photo taken by the system camera. Tapping the answer
 * button checks camera permission, deletes any earlier capture, creates a timestamped temp JPEG
 * under external storage and launches the camera, through the parent fragment, with that file as
 * output. onActivityResult shows a screen-width portrait preview and stores an encoded copy of the
 * photo as the response; that response is read back as Base64 when the view is rebuilt without a
 * file path. mCapturedPhotoPath is the shared state: createImageFile or setCapturedPhotoPath sets
 * it, view setup reads it to reload the preview, and its file is deleted before a retake and in
 * onDestroy.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.PermissionConstants;
import com.velnodex.qts.androidapp.container.PhoneSurveyContainerActivity;
import com.velnodex.qts.androidapp.protocol.request.SurveyResponseRequest;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhonePhotoCaptureElementFragment extends PhoneBaseTapToAnswerElementFragment
{

    /*==============================================================================================
     * Member Variables
     *============================================================================================*/

    private final String TAG = getClass().getSimpleName();

    /**
     * Request code the camera activity is launched with; onActivityResult acts only on a result
     * carrying this code.
     */
    private final int REQUEST_PHOTO_CAPTURE = 100;

    /**
     * Absolute path of the temp JPEG handed to the camera. It is assigned in createImageFile
     * before the camera starts, so it names the file whether or not a photo was actually written.
     */
    private String mCapturedPhotoPath;

    private ImageView mCapturedPhotoImageView;

    /**
     * Answer screen opened by tapping the preview; a new instance is created on every tap.
     */
    private PhonePhotoCaptureElementAnswerFragment elementAnswerFragment;

    /**
     * Becomes true as soon as the camera flow is started, even if it stops at a permission
     * request; passMandatoryCheck uses it to decide whether a missing camera permission excuses
     * the answer.
     */
    private boolean answerViewViewed = false;

    /*==============================================================================================
     * Lifecycle
     *============================================================================================*/

    @Override
    public View onCreateView (
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.element_photo_capture_fragment, container, false);

        // When the fragment is recreated without its element, it falls back to the element the
        // activity kept in onSaveInstanceState. If none is found the bare layout is returned,
        // because initElementView reads mElement.
        if (mElement == null)
        {
            mElement = ((PhoneSurveyContainerActivity) getActivity()).surveyElement;
            if (mElement == null)
            {
                Log.e(TAG, "Survey element not found");
                return rootView;
            }
            Log.e(TAG, "Found " + mElement.getDescription());
        }

        initElementView(rootView);

        return rootView;
    }

    /**
     * Parks the element on the activity so a recreated instance can recover it in onCreateView.
     */
    @Override
    public void onSaveInstanceState (@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mElement != null)
        {
            ((PhoneSurveyContainerActivity) getActivity()).surveyElement = mElement;
        }
    }

    /*==============================================================================================
     * UI Methods
     *============================================================================================*/

    @Override
    public void initElementView (View elementView)
    {
        // The image view is assigned before the superclass setup runs, since the tap-to-answer
        // override here reads mCapturedPhotoImageView and would otherwise find it null.
        initImageViewInElementView(elementView);
        super.initElementView(elementView);
    }

    /**
     * A non-empty response is taken to mean a photo exists, so the image replaces the button. The
     * error message is repositioned last because its anchor depends on the visibility just set.
     */
    @Override
    protected void initTapToAnswerButtonInElementView (View elementView)
    {
        super.initTapToAnswerButtonInElementView(elementView);

        mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_camera, 0, 0, 0);

        if (!TextUtils.isEmpty(mElement.getResponseValue()))
        {
            mTapToAnswerButton.setVisibility(View.GONE);
            mCapturedPhotoImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            mTapToAnswerButton.setVisibility(View.VISIBLE);
            mCapturedPhotoImageView.setVisibility(View.GONE);
        }

        repositionErrorMessage();
    }

    @Override
    protected void initTapToAnswerButtonText ()
    {
        mTapToAnswerButton.setText(getActivity().getResources().getString(R.string.hint_take_photo));
    }

    /**
     * Restores the preview from one of two sources. With no local file path it decodes the stored
     * Base64 response into a bitmap; an empty response leaves the view blank. With a path it loads
     * the file through Picasso into a square box of screen-height sides, only shrinking and
     * keeping the aspect ratio.
     */
    private void initImageViewInElementView (View elementView)
    {
        mCapturedPhotoImageView = (ImageView) elementView.findViewById(R.id.answer_area);

        if (TextUtils.isEmpty(mCapturedPhotoPath))
        {
            if (!TextUtils.isEmpty(mElement.getResponseValue()))
            {
                byte[] decodedBytes = Base64.decode(mElement.getResponseValue().getBytes(), Base64.DEFAULT);
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                mCapturedPhotoImageView.setImageBitmap(decodedBitmap);
            }
        }
        else
        {
            int screenHeight = DeviceUtil.getScreenInformation(getActivity()).y;
            Picasso.with(getContext())
                    .load(new File(mCapturedPhotoPath))
                    .resize(screenHeight, screenHeight)
                    .onlyScaleDown()
                    .centerInside()
                    .into(mCapturedPhotoImageView);
        }

        // Tapping the preview opens the answer screen for the captured photo.
        mCapturedPhotoImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                goToCapturedAnswerView();
            }
        });
    }

    /**
     * The fragment registers itself with the container as the active photo capture element after
     * the camera launch is attempted, whether or not the camera actually started.
     */
    @Override
    protected void goToAnswerView ()
    {
        answerViewViewed = true;
        dispatchTakePictureIntent();
        mSurveyContainerFrag.setActivePhotoCaptureElementFragment(this);
    }

    /**
     * Adds the answer fragment over the survey container and puts it on the back stack under the
     * same tag, so pressing back removes it and the slide-out exit animation plays.
     */
    protected void goToCapturedAnswerView ()
    {
        elementAnswerFragment = new PhonePhotoCaptureElementAnswerFragment();
        elementAnswerFragment.setParentElementFragment(this);
        elementAnswerFragment.setElement(getElement());
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
                .add(R.id.survey_container, elementAnswerFragment, "PhotoCaptureAnswerFragmentTag")
                .addToBackStack("PhotoCaptureAnswerFragmentTag")
                .commit();
    }

    /**
     * Any other request code, or a cancelled capture, leaves the preview and response untouched.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PHOTO_CAPTURE && resultCode == Activity.RESULT_OK)
        {
            mTapToAnswerButton.setVisibility(View.GONE);
            // The preview bitmap is scaled to the screen width and rotated to portrait from the
            // file, independently of the smaller copy encoded in updateResponseValue.
            int screenWidth = DeviceUtil.getScreenInformation(getActivity()).x;
            Bitmap bitmap = ImageUtil.scaleImageToFitWidth(mCapturedPhotoPath, screenWidth, true);

            Bitmap rotatedBitmap = ImageUtil.rotateImageToPortrait(mCapturedPhotoPath, bitmap);
            mCapturedPhotoImageView.setImageBitmap(rotatedBitmap);

            mCapturedPhotoImageView.setVisibility(View.VISIBLE);

            updateResponseValue();
        }
    }

    /**
     * Builds the response from the file at mCapturedPhotoPath; without a path the response is
     * cleared to an empty string.
     */
    public void updateResponseValue ()
    {
        if (!TextUtils.isEmpty(mCapturedPhotoPath))
        {
            // A 480-pixel-wide, portrait-rotated copy is encoded first with the default settings.
            Bitmap scaledBitmap = ImageUtil.scaleImageToFitWidth(mCapturedPhotoPath, 480);
            Bitmap rotatedBitmap = ImageUtil.rotateImageToPortrait(mCapturedPhotoPath, scaledBitmap);
            String encodedImageString = ImageUtil.imageToString(rotatedBitmap, false);
            // Estimated memory size of the encoded string, compared against
            // SurveyResponseRequest.MAX_BYTES_PHOTO.
            int encodedImageByteSize = getByteSizeFromStringLength(encodedImageString.length());

            // Each pass re-encodes with the current compression value and then lowers it by
            // COMPRESSION_VALUE_DECREMENT. The loop ends once the estimate fits or the value drops
            // below zero; in that case the last, possibly still oversized, string is kept.
            int compression = SurveyResponseRequest.COMPRESSION_VALUE_START;
            while (encodedImageByteSize > SurveyResponseRequest.MAX_BYTES_PHOTO && compression >= 0)
            {
                Log.d(TAG, "Image too large: " + encodedImageByteSize + " bytes.");
                encodedImageString = ImageUtil.imageToStringCustomCompression(rotatedBitmap, compression);
                encodedImageByteSize = getByteSizeFromStringLength(encodedImageString.length());
                Log.d(TAG, "Compressed image size: " + encodedImageByteSize + " bytes, using compression value: " + compression);
                compression -= SurveyResponseRequest.COMPRESSION_VALUE_DECREMENT;
            }

            setResponseValue(encodedImageString);
            updateViewWithStatus(0);
            // The bitmap is recycled only after the final string is built, so it must not be
            // reused after this call.
            rotatedBitmap.recycle();
        }
        else
        {
            setResponseValue("");
        }
    }

    /**
     * Calculates the approximate size, in bytes, of a String of the given length.
     * @param stringLength The length of a Base64 String
     * @return The approximate size, in bytes, the passed in String would take when stored in memory.
     */
    public int getByteSizeFromStringLength (int stringLength)
    {
        // Two bytes per character plus a fixed 45, rounded down to a multiple of 8 by integer
        // division. For a length of 1000: 1000 * 2 + 45 = 2045, and 2045 / 8 * 8 = 2040.
        int byteSize = stringLength * 2 + 45;
        int paddedByteSize = (byteSize / 8) * 8;
        return paddedByteSize;
    }

    /**
     * Returns null when write permission is missing. On API 23 and later a permission request is
     * made first, and its result handler calls dispatchTakePictureIntent again; below API 23
     * nothing is requested. With permission it creates a uniquely named "JPEG_<timestamp>_….jpg"
     * file in a hidden ".temp" folder at the storage root. A failed mkdir is only logged, so
     * createTempFile then throws an IOException to the caller.
     */
    private File createImageFile () throws IOException
    {
        // Make sure we have permission to write to the external storage.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Request permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionConstants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        else
        {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStorageDirectory();
            File tempDir = new File(storageDir.getAbsolutePath() + "/.temp/");
            if (!tempDir.exists())
            {
                if (!tempDir.mkdir())
                {
                    Log.d(TAG, "Failed to create temp directory");
                }
            }
            File image = File.createTempFile(
                    imageFileName,
                /* prefix */
                    ".jpg",
                /* suffix */
                    tempDir
                /* directory */
            );

            // The path is stored before the camera runs, which lets onActivityResult and
            // updateResponseValue find the photo.
            mCapturedPhotoPath = image.getAbsolutePath();
            return image;
        }

        return null;
    }

    /**
     * Missing camera permission ends the call after requesting it; onRequestPermissionsResult
     * starts this method over once permission is granted.
     */
    private void dispatchTakePictureIntent ()
    {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Request permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PermissionConstants.PERMISSIONS_REQUEST_CAMERA);
            }

            return;
        }

        // If there is already a picture associated with this capture task, delete it from the file system.
        if (!TextUtils.isEmpty(mCapturedPhotoPath))
        {
            // The previous photo is removed before a new file is created, so it is gone even if
            // the new capture is later cancelled.
            deleteCurrentCapturedPhoto();
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that the Intent resolves to an Activity.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                Log.e(TAG, "Error creating photoFile: " + ex.getLocalizedMessage());
            }

            // Continue only if the File was successfully created.
            if (photoFile != null)
            {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                // Launched from the parent fragment rather than this one, so the result is
                // delivered to the parent's onActivityResult.
                getParentFragment().startActivityForResult(takePictureIntent, REQUEST_PHOTO_CAPTURE);
            }
        }
    }

    /**
     * A failed delete is only logged, and mCapturedPhotoPath keeps pointing at the file.
     */
    private void deleteCurrentCapturedPhoto()
    {
        File photoFile = new File(mCapturedPhotoPath);

        if (!photoFile.delete())
        {
            Log.d(TAG, "Failed to delete image: " + photoFile.getAbsolutePath());
        }
    }

    /**
     * If a photo is captured, the error will be displayed below that, otherwise it will display
     * below the "tap to answer" button.
     */
    private void repositionErrorMessage ()
    {
        int anchor = mCapturedPhotoImageView.getVisibility() == View.VISIBLE ? mCapturedPhotoImageView.getId() :
                R.id.tap_to_answer_button;

        // New layout params are applied only when the message view sits in a RelativeLayout,
        // because BELOW is a RelativeLayout rule.
        if (mErrorMessageView != null && mErrorMessageView.getParent() instanceof RelativeLayout)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, anchor);
            params.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.material_text_padding), 0, 0);

            if (mErrorMessageView != null)
            {
                mErrorMessageView.setLayoutParams(params);
            }
        }
    }

    /*==============================================================================================
     * Getters/Setters
     *============================================================================================*/

    @Override
    public String getMandatoryFailedMessage ()
    {
        return getActivity().getResources().getString(R.string.mandatory_photo_capture);
    }

    public void setCapturedPhotoPath (String imagePath)
    {
        mCapturedPhotoPath = imagePath;
    }

    public String getCapturedPhotoPath ()
    {
        return mCapturedPhotoPath;
    }

    /*==============================================================================================
     * Cleanup
     *============================================================================================*/

    @Override
    public void onDestroy ()
    {
        // Deletes the temp photo when the fragment goes away; the response string already holds
        // the encoded copy.
        super.onDestroy();

        if (!TextUtils.isEmpty(mCapturedPhotoPath))
        {
            deleteCurrentCapturedPhoto();
        }
    }

    /**
     * Before the camera flow has been opened, only the base mandatory rule applies.
     */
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

        return super.passMandatoryCheck();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions,
                                            @NonNull int[] grantResults)
    {
        // Both grants restart dispatchTakePictureIntent, which checks camera permission first and
        // then write permission through createImageFile, so the two requests can follow one
        // another.
        switch (requestCode)
        {
            case PermissionConstants.PERMISSIONS_REQUEST_CAMERA:
                // Camera permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted.
                    dispatchTakePictureIntent();
                }
                else
                {
                    // Permission denied.
                    Toast.makeText(getActivity(), getString(R.string.no_camera_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
            case PermissionConstants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted.
                    dispatchTakePictureIntent();
                }
                else
                {
                    // Permission denied.
                    Toast.makeText(getActivity(), getString(R.string.write_storage_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
            // Request codes not handled here go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
