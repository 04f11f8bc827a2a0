package com.velnodex.qts.androidapp.elements.phone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.SignatureAreaView;
import com.velnodex.qts.androidapp.utils.DeviceUtil;

/**
 * Signature capture element answer fragment.
 */
public class PhoneSignatureCaptureElementAnswerFragment extends PhoneBaseElementAnswerFragment
{
  // keys for arguments received
  public static final String ARGS_SIGNATURE = "signature";

  private PhoneSignatureCaptureElementFragment mSignatureCaptureFragment;
  private SignatureAreaView mSignatureArea;
  private TextView mSignatureHint;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
  {
    View elementView = layoutInflater.inflate(R.layout.element_signature_capture_answer_fragment, container, false);

    // set up views
    initElementAnswerView(elementView);

    // custom view: signature area
    mSignatureArea = (SignatureAreaView) elementView.findViewById(R.id.signature_area);
    mSignatureHint = (TextView) elementView.findViewById(R.id.signature_hint);

    // resize signature area
    mSignatureArea.getLayoutParams().height = (int) (DeviceUtil.getScreenInformation(getActivity()).y * 0.45);

    // retrieve arguments
    Bundle args = getArguments();
    // Whenever arguments are set, ARGS_SIGNATURE is expected to hold a Base64 image.
    if (args != null)
    {
      // previously captured signature as Base64 string
      String strSignature = args.getString(ARGS_SIGNATURE);
      // load bitmap from string into view
      byte[] byteArray = Base64.decode(strSignature.getBytes(), Base64.DEFAULT);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inMutable = true; // allows for drawing in bitmap later
      Bitmap signatureBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
      mSignatureArea.setBitmap(signatureBitmap);
      // hide hint that describes what to do
      mSignatureHint.setVisibility(View.GONE);
    }

    // touch listener for signature area
    mSignatureArea.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        if (mSignatureHint.getVisibility() == View.VISIBLE)
        {
          // only hide hint once at the beginning of getting signature
          mSignatureHint.setVisibility(View.GONE);
        }

        // Returning false leaves the event to the signature area, so drawing goes on after the
        // hint is hidden.
        return false;
      }
    });

    return elementView;
  }

  /**
   * Clears and releases the signature area, then drops the reference.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // signature area: clear canvas and clean up resources
    if (mSignatureArea != null)
    {
      mSignatureArea.clear();
      mSignatureArea.onDestroy();
      mSignatureArea = null;
    }
  }

  @Override
  protected void initBottomToolbarInView(View elementView)
  {
    Button resetButton = (Button) elementView.findViewById(R.id.reset_button);
    Button doneButton = (Button) elementView.findViewById(R.id.done_button);

    // reset button deletes signature
    resetButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // clear response value
        mParentElementFragment.setResponseValue("");

        // reset signature image in view
        mSignatureArea.clear();
        // show hint about signature
        if (mSignatureHint.getVisibility() == View.GONE)
        {
          mSignatureHint.setVisibility(View.VISIBLE);
        }
      }
    });

    // done button returns to survey element page, signature is kept
    doneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // returns to signature capture element fragment and saves signature
        handleBackButtonPress();
      }
    });
  }

  @Override
  public void setParentElementFragment(PhoneBaseTapToAnswerElementFragment parentFragment)
  {
    super.setParentElementFragment(parentFragment);
    // The parent must be a PhoneSignatureCaptureElementFragment, or this cast throws.
    mSignatureCaptureFragment = (PhoneSignatureCaptureElementFragment) parentFragment;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Both values are read from the signature area before the base class handles the back press. The
   * raw image is kept for redrawing, and the compressed form becomes the response.
   */
  @Override
  protected void handleBackButtonPress()
  {
    // backup current signature to parent fragment - temporary storage
    mSignatureCaptureFragment.setRawImageString(mSignatureArea.save());

    // response value in parent fragment
    mParentElementFragment.setResponseValue(mSignatureArea.getCompressedSignature());

    super.handleBackButtonPress();
  }
}
