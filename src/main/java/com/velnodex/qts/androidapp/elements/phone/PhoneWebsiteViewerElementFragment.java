/*
 * Question view for website and PDF elements. It shows an optional tap-to-answer button whose icon
 * and text depend on the subtype, and tapping it slides the web viewer answer screen in over the
 * survey.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.view.View;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;

public class PhoneWebsiteViewerElementFragment extends
		PhoneBaseTapToAnswerElementFragment {


	@Override
	public void initElementView(View v) {
		mElement.setMandatory(false);  // allow user to move on without clicking the button
		
		super.initElementView(v);
	}

	@Override
	protected void initTapToAnswerButtonInElementView(View v) {
		super.initTapToAnswerButtonInElementView(v);

		// The website subtype keeps the default button text with a globe icon, PDF swaps in its
		// own icon and text, and any other subtype keeps the base button unchanged.
		switch(mElement.getSubType()) {
			case ElementConstants.ELEMENTSUBTYPE_WEBVIEW_FULLSCREEN: // website element
				mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_public_black, 0, 0, 0);
				break;
			case ElementConstants.ELEMENTSUBTYPE_PDF: // PDF element
				mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pdf, 0, 0, 0);
				mTapToAnswerButton.setText(R.string.hint_view_pdf);
				break;
		}
	}

	@Override
	protected String getDefaultTapToAnswerButtonText() {
		return getActivity().getResources().getString(R.string.hint_view_website);
	}

	@Override
	protected void goToAnswerView() {
		
		final PhoneWebsiteViewerElementAnswerFragment f = new PhoneWebsiteViewerElementAnswerFragment();
		// The answer fragment reads its address from this fragment's answer list in loadWebView,
		// so the parent link must be set before the transaction commits.
		f.setParentElementFragment(this);

		f.setElement(this.getElement());

		// add, not replace, keeps the question beneath, and the back stack entry lets Back pop the
		// viewer with slide_out_bottom.
		getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
				.add(R.id.survey_container, f, "WebsiteViewerAnswerFragmentTag")
				.addToBackStack("WebsiteViewerAnswerFragmentTag").commit();
	}
}
