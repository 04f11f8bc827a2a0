/*
 * Builds one selectable answer chip for a multiple-choice question: a toggle button showing the
 * answer text, sized to that text, with an optional clear button beside it. Presses are not
 * resolved here; a toggle click hands this view and the answer id to the event handler, and a
 * clear press hands over the id alone. The checked-change listener only restyles the toggle and
 * this container, so the look follows whatever checked state the handler or setChecked applies. An
 * answer whose text is the other-answer key becomes an "Other" button whose label can later be
 * replaced by typed text.
 */
package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.helper.MultiChoiceButtonEventHandler;

/**
 * RelativeLayout-extended class that creates a toggle button for a multi choice answer object.
 * The button may also show other text inside the button.
 */
public class MultiChoiceButton extends RelativeLayout
{
	private Context mContext;
	private ToggleButton mToggleButton;
	private ImageButton mClearButton;
	private String mButtonText;
	private int mAnswerId;
	private MultiChoiceButtonEventHandler mEventHandler;

	/**
	 * Indicates if this is a button for inputting text for an "Other" answer.
	 */
	private boolean mOther;

	public MultiChoiceButton(Context context)
	{
		super(context);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.multi_choice_button, this, true);
		// With splitting off, later pointers go to the child that took the first touch, so the
		// toggle and the clear button cannot be pressed at the same time.
		setMotionEventSplittingEnabled(false);
	}

	public MultiChoiceButton(
			Context context,
			int answerId,
			String buttonText,
			MultiChoiceButtonEventHandler eventHandler,
			boolean checked)
	{
		this(context);
		mEventHandler = eventHandler;
		mAnswerId = answerId;
		mButtonText = buttonText;
		mClearButton = (ImageButton) findViewById(R.id.multi_choice_clear_button);
		mClearButton.setVisibility(View.GONE);

		// Styling runs before setChecked and before the check listener exists, so the initial
		// state is applied once here and setChecked fires no callback.
		initToggleButton();
		updateButtonForSelectedState(checked);
		mToggleButton.setChecked(checked);
		initToggleButtonOnCheckListener();
	}

	public MultiChoiceButton(
			Context context,
			int answerId,
			String buttonText,
			MultiChoiceButtonEventHandler eventHandler,
			boolean checked,
			boolean showClearButton
	)
	{
		this(context, answerId, buttonText, eventHandler, checked);
		mClearButton = (ImageButton) findViewById(R.id.multi_choice_clear_button);
		// When the clear button shows, the toggle is forced checked; the listener attached by the
		// delegated constructor restyles it as selected if it started unchecked.
		if (showClearButton)
		{
			mToggleButton.setChecked(true);
			mClearButton.setVisibility(View.VISIBLE);
			initClearButton();
		}
		else
		{
			mClearButton.setVisibility(View.GONE);
			initToggleButtonOnCheckListener();
		}
	}

	/**
	 * Initialize the toggle button with the text.
	 */
	private void initToggleButton()
	{
		initToggleButtonText();
		initToggleButtonOnClickListener();
	}

	private void initToggleButtonText()
	{
		// The match ignores case; the key is swapped for the localized "Other" label, and mOther
		// stays true for the life of the view.
		if (mButtonText.equalsIgnoreCase("surveyelementsubtype.multichoice.other_answer_key"))
		{
			mOther = true;
			mButtonText = mContext.getResources().getString(R.string.element_multi_choice_other_answer);
		}

		mToggleButton = (ToggleButton) findViewById(R.id.multi_choice_toggle_button);
		mToggleButton.setText(mButtonText);
		mToggleButton.setTextOn(mButtonText);
		mToggleButton.setTextOff(mButtonText);
		// The fixed width is the text width plus both paddings, with 0.5 added before the int cast
		// truncates, e.g. 100.7 + 0.5 + 16 + 16 = 133.2 becomes 133 px.
		float textWidth = mToggleButton.getPaint().measureText(mButtonText);
		textWidth += 0.5F; // add 0.5 to offset rounding
		textWidth += mToggleButton.getPaddingLeft();
		textWidth += mToggleButton.getPaddingRight();
		RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams((int) textWidth,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mToggleButton.setLayoutParams(toggleParams);
	}

	private void initToggleButtonOnCheckListener()
	{
		mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateButtonForSelectedState(isChecked);
			}
		});
	}

	private void initToggleButtonOnClickListener()
	{
		// The ToggleButton flips its own checked state on click; the handler receives this view
		// and the answer id to react to it.
		mToggleButton.setOnClickListener(v -> mEventHandler.handleToggleButtonPress(this, mAnswerId));
	}

	/**
	 * Initialize the clear button with the X
	 */
	private void initClearButton()
	{
		mClearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mEventHandler.handleClearButtonPress(mAnswerId);
			}
		});

		// Measuring with 0, 0 (unspecified) yields the toggle's natural width, which is compared
		// with the screen width less the side padding on both sides.
		mToggleButton.measure(0, 0);
		float screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		float sidePaddingPx = getContext().getResources().getDimension(R.dimen.material_side_padding);
		float sidePaddingTotal = 2 * sidePaddingPx;
		float maxMultiChoiceButtonWidth = screenWidth - sidePaddingTotal;

		// Adjust width if the toggle button cannot fit on the screen automatically.
		if (mToggleButton.getMeasuredWidth() > maxMultiChoiceButtonWidth) {
			mClearButton.measure(0, 0);
			// E.g. a 1080 px screen with 16 px side padding gives a 1048 px limit; with a 96 px
			// clear button and 16 px right padding the toggle is set to 936 px.
			float width = maxMultiChoiceButtonWidth - mClearButton.getMeasuredWidth() - mToggleButton.getPaddingRight();
			RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams((int) width,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mToggleButton.setLayoutParams(toggleParams);
		}
	}

	/**
	 * Change the color of the text (and background of the text underneath) based on
	 * whether the button is selected.
	 *
	 * @param isSelected If the button is checked.
	 */
	private void updateButtonForSelectedState(boolean isSelected)
	{
		if (isSelected)
		{
			// Make the toggle button text white on the selected background.
			mToggleButton.setBackgroundColor(Color.TRANSPARENT);
			mToggleButton.setTextColor(Color.WHITE);
			this.setBackgroundResource(R.drawable.toggle_button_selected);
		}
		else
		{
			// Change to white background and qts gray text
			mToggleButton.setBackgroundColor(Color.WHITE);
			mToggleButton.setTextColor(mContext.getResources().getColor(R.color.qts_gray));
			this.setBackgroundResource(R.drawable.toggle_button_unselected_gray);
		}
	}

	public void setChecked(boolean isChecked)
	{
		// Unchecking an Other button also drops its typed text; the empty string makes
		// setOtherButtonText restore the default label.
		if (isOther() && !isChecked)
		{
			setOtherButtonText("");
		}

		mToggleButton.setChecked(isChecked);
	}

	public int getAnswerId()
	{
		return mAnswerId;
	}

	@Override
	public void setEnabled(boolean isEnabled)
	{
		// Only the toggle changes; the container's own enabled state and the clear button are left
		// as they were.
		mToggleButton.setEnabled(isEnabled);
	}

	public boolean isChecked()
	{
		return mToggleButton.isChecked();
	}

	public boolean isOther()
	{
		return mOther;
	}

	public void setOtherButtonText(String otherText)
	{
		// Null or empty text falls back to the localized Other label; text, textOn and textOff are
		// all set so the label is the same in either checked state, and the width set at
		// construction is not recomputed.
		if (TextUtils.isEmpty(otherText))
		{
			mButtonText = mContext.getResources().getString(R.string.element_multi_choice_other_answer);
		}
		else
		{
			mButtonText = otherText;
		}

		mToggleButton.setText(mButtonText);
		mToggleButton.setTextOn(mButtonText);
		mToggleButton.setTextOff(mButtonText);
	}
}
