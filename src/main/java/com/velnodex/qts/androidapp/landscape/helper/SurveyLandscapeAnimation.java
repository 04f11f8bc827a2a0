/*
 * Page transformer for the survey pager in which the next page fades in and grows from 70% scale,
 * staying in place instead of sliding.
 */
package com.velnodex.qts.androidapp.landscape.helper;

import android.support.v4.view.ViewPager;
import android.view.View;

public class SurveyLandscapeAnimation
		implements ViewPager.PageTransformer
{
	private static final float MIN_SCALE = 0.7f;

	public SurveyLandscapeAnimation() {
	}

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();
		if (position < -1) {
			view.setAlpha(0);
			view.setVisibility(View.GONE);
		} else if (position <= 0) {
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
			view.setVisibility(View.VISIBLE);
		} else if (position <= 1) {
			view.setAlpha(1 - position);
			// Cancelling the slide keeps the page in place; at position 0.5, alpha is 0.5 and
			// scale is 0.7 + 0.3 × 0.5 = 0.85.
			view.setTranslationX(pageWidth * -position);

			float scaleFactor = MIN_SCALE
					+ (1 - MIN_SCALE) * (1 - Math.abs(position));
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
			view.setVisibility(position < 1 ? View.VISIBLE : View.GONE);
		} else {
			view.setAlpha(0);
			view.setVisibility(View.GONE);
		}
	}
}
