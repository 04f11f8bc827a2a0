package com.velnodex.qts.androidapp.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.helper.CustomButtonEventHandler;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.FileUtil;
import com.velnodex.qts.androidapp.utils.ImageUtil;

/**
 * RelativeLayout-extended class that creates a selectable button for a multi choice answer object.
 * Instead of a text button, this button is an image.
 */
public class MultiChoiceImageButton extends RelativeLayout
{
	private SurveyElementAnswer mAnswer;
	private ImageView mImageView;
	private ImageView mSelectedIndicator;
	private Context mContext;
	private CustomButtonEventHandler mEventHandler;
	private boolean mIsSelected;
	private boolean shouldShowText = true;
	private int mButtonWidth;
	private int mButtonHeight;

	public MultiChoiceImageButton(Context context)
	{
		super(context);
		mContext = context;
		mIsSelected = false;

		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated and attached directly to this view.
		inflater.inflate(R.layout.multi_choice_image_button, this, true);
	}

	public MultiChoiceImageButton(Context context, SurveyElementAnswer answer, int buttonWidth,
			boolean showText, CustomButtonEventHandler eventHandler)
	{
		this(context);
		mEventHandler = eventHandler;
		mAnswer = answer;
		// Height is 4 * width / 3 in integer math, multiplying first: 300 gives 400, and 100 gives
		// 133.
		mButtonWidth = buttonWidth;

		// 3:4 width-to-height ratio
		mButtonHeight = 4 * buttonWidth/3;

		shouldShowText = showText;

		initMultiChoiceImageButton();
	}

	private void initMultiChoiceImageButton()
	{
		// Set the layout of this button to wrap the content to the image.
		RelativeLayout.LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);

		initImageView();
		initButtonText();
		initImageButtonOnTouchListener();
	}

	/**
	 * Initialize the top part of the view that contains the image.
	 */
	private void initImageView()
	{
		mSelectedIndicator = (ImageView) findViewById(R.id.multi_choice_image_selected_indicator);
		mImageView = (ImageView) findViewById(R.id.multi_choice_image);
		// The params are edited in place before the first layout. This relies on the inflated XML
		// giving the image view layout params.
		ViewGroup.LayoutParams imageParams = mImageView.getLayoutParams();
		imageParams.width = mButtonWidth;
		imageParams.height = mButtonHeight;

		// Set the image for the button.
		Bitmap buttonImage = ImageUtil.scaleImageToFitWidth(
				FileUtil.getSurveyImagesDirectory(mAnswer.getSurvey(), (Activity) mContext) + "/"
						+ FileUtil.getLastPathComponent(mAnswer.getImage()), mButtonWidth);
		// Only the file name of the answer's image is used, looked up in the survey's images
		// directory. mContext must be an Activity for the cast. If no bitmap comes back, the
		// bundled placeholder is stretched to exactly the button size, ignoring its own aspect
		// ratio.
		if (buttonImage == null)
		{
			buttonImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unavailable);
			buttonImage = Bitmap.createScaledBitmap(buttonImage, mButtonWidth, mButtonHeight, true);
		}

		mImageView.setImageBitmap(buttonImage);
	}

	/**
	 * Initialize the text for the button.
	 */
	private void initButtonText()
	{
		TextView text = (TextView) findViewById(R.id.multi_choice_image_text);

		if (shouldShowText)
		{
			// Set the text below the image to the answer's value.
			text.setText(mAnswer.getValue());
			// Long answer text wraps instead of widening the button past its image.
			text.setMaxWidth(mButtonWidth);
		}
		else
		{
			// Hide the text
			text.setVisibility(View.GONE);
		}
	}

	/**
	 * Initialize the on touch listener for the button that changes appearance of the image for
	 * multiple touch events.
	 */
	private void initImageButtonOnTouchListener()
	{
		mImageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					// Returning true on down is what delivers the matching up or cancel to this
					// listener.
					case MotionEvent.ACTION_DOWN:
					{
						ImageView view = (ImageView) v;
						// A translucent gray tint marks the press until release or cancel.
						view.setColorFilter(Color.argb(150, 100, 100, 100));
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						ImageView view = (ImageView) v;
						view.setColorFilter(null);
						// A release reports a press even if the finger has moved off the image.
						handleTouchUp();
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					{
						ImageView view = (ImageView) v;
						// Cancel only clears the tint; no press is reported.
						view.setColorFilter(null);
						break;
					}
					default:
					{
						// Move and other actions aren't consumed.
						return false;
					}
				}
				return true;
			}
		});
	}

	/**
	 * Handles the touch up event for the image button.  Passes the answer id to the event
	 * handler, which checks or unchecks the button.
	 */
	private void handleTouchUp()
	{
		// The look changes only through setSelectedState, not here.
		mEventHandler.handleButtonPress(mAnswer.getSurveyElementAnswerId());
	}

	/**
	 * Updates the look of the button dependant on selection.  Shows the selected indicator
	 * when the button is selected, and hides it if the button isn't selected.
	 *
	 * @param isSelected The selection state of the button, true if selected.
	 */
	private void updateButtonForSelectedState(boolean isSelected)
	{
		if (isSelected)
		{
			mImageView.setBackgroundResource(R.drawable.solid_border_blue);
			mSelectedIndicator.setVisibility(View.VISIBLE);
		}
		else
		{
			mImageView.setBackgroundResource(R.drawable.solid_border_gray);
			mSelectedIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the selected state for the button.  This changes the look of the button in the view.
	 *
	 * @param isSelected The selected state of the button (true if it's selected).
	 */
	public void setSelectedState(boolean isSelected)
	{
		mIsSelected = isSelected;
		updateButtonForSelectedState(isSelected);
	}
}
