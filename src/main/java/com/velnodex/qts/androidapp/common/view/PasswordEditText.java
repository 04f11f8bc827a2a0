/*
 * Draws a show/hide label at the right edge of a text field and toggles whether the typed
 * characters are masked when that label is pressed. onDraw stores the label's position and width
 * in fields, and onTouchEvent hit-tests against those values, so a touch uses the geometry from
 * the most recent draw.
 */
package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

public class PasswordEditText extends EditText
{
	// Padding between right side edge of view and text in dp
	private static final int rightPaddingDp = 32;
	/**
	 * Computed once from the system display density, e.g. 32 dp at density 2.0 is 64 px.
	 */
	private float rightPaddingPx;

	private String showString;
	private String hideString;
	/**
	 * Starts as the show text; after each tap it names the action the next tap will perform.
	 */
	private String showHideString;

	private Paint textPaint;
	private float textXPosition, textYPosition, textWidth;

	PasswordTransformationMethod passwordTransformationMethod;

	public PasswordEditText(Context context)
	{
		super(context);
		init();
	}

	public PasswordEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public PasswordEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		LanguageUtil.updateSystemResourceWithCurrentLanguage();

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setColor(getResources().getColor(R.color.qts_blue));
		textPaint.setTextSize(getTextSize());

		showString = QuickTapSurvey.getAppContext().getString(R.string.password_show);
		hideString = QuickTapSurvey.getAppContext().getString(R.string.password_hide);
		showHideString = showString;

		// Convert dp to pixels.
		rightPaddingPx = rightPaddingDp * Resources.getSystem().getDisplayMetrics().density;

		passwordTransformationMethod = new PasswordTransformationMethod();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Make sure it's vertically centered and right aligned
		textWidth = textPaint.measureText(showHideString);
		textXPosition = canvas.getWidth() - textWidth - rightPaddingPx;
		// Integer division of the canvas height, so a 101 px canvas puts the text baseline at y =
		// 50.
		textYPosition = canvas.getHeight() / 2;

		canvas.drawText(showHideString, textXPosition, textYPosition, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// The hit box spans the label's width horizontally and from 0 to twice the stored y,
			// roughly the canvas height, vertically.
			if (event.getX() >= textXPosition && event.getX() <= textXPosition + textWidth &&
					event.getY() >= 0 && event.getY() <= textYPosition * 2)
			{
				// A null transformation method means the characters are currently visible.
				if (getTransformationMethod() == null)
				{
					// Hide characters
					setTransformationMethod(passwordTransformationMethod);
					showHideString = showString;
				}
				else
				{
					// Show characters
					setTransformationMethod(null);
					showHideString = hideString;
				}

				invalidate();
			}
		}

		// Every event still reaches the superclass so normal editing works, and true is returned
		// whatever it handled.
		super.onTouchEvent(event);
		return true;
	}
}
