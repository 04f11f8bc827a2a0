/*
 * Question view for a YouTube element: an optional tap-to-answer button with a YouTube icon that
 * slides the YouTube answer screen in over the survey container.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.view.View;

import com.velnodex.qts.androidapp.R;

public class PhoneYouTubeElementFragment extends PhoneBaseTapToAnswerElementFragment {

	@Override
	public void initElementView(View v) {
		mElement.setMandatory(false);  // allow user to move on without clicking the button
		
		super.initElementView(v);
	}

	@Override
	protected void initTapToAnswerButtonInElementView(View v) {		
		
		super.initTapToAnswerButtonInElementView(v);
		
		mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_youtube, 0, 0, 0);
	}

	@Override
	protected String getDefaultTapToAnswerButtonText() {
		return getActivity().getResources().getString(R.string.hint_view_youtube);
	}

	@Override
	protected void goToAnswerView() {
		
		final PhoneYouTubeElementAnswerFragment f = new PhoneYouTubeElementAnswerFragment();
		// Set so the answer fragment can read the video link from this fragment's answer list.
		f.setParentElementFragment(this);
		f.setElement(this.getElement());

		// Added over the survey container and pushed on the back stack under its tag, so Back
		// removes it with slide_out_bottom.
		getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
				.add(R.id.survey_container, f, "YouTubeViewerAnswerFragmentTag")
				.addToBackStack("YouTubeViewerAnswerFragmentTag").commit();
	}
}
