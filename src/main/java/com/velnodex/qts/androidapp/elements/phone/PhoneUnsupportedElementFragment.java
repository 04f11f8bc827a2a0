/*
 * Placeholder question view for element types the phone app cannot render. It inflates a fixed
 * layout, forces the element to be optional and writes a yellow notice into the answer area.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;

public class PhoneUnsupportedElementFragment extends PhoneBaseElementFragment {

	/**
	 * Shows the unsupported type in the answer row or the default
	 * message.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.element_unsupported_fragment,
				container, false);
		// Cleared before initElementView builds the view, so the element is set up as optional;
		// passMandatoryCheck below also returns true unconditionally.
		mElement.setMandatory(false);
		initElementView(v);
		setWarningMessageInElementView(v);
		return v;
	}

	private void setWarningMessageInElementView(View v) {
		TextView answerView = (TextView) v.findViewById(R.id.answer_area);
		// Summary subtypes get their own notice, any subtype above MAX_ELEMENTSUBTYPE is reported
		// as unknown, and every other subtype gets the generic unsupported text; e.g. subtype
		// MAX_ELEMENTSUBTYPE + 1 shows element_unknown.
		answerView
				.setText(mElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_SUMMARY ? 
						getActivity().getResources().getString(R.string.element_unsupported_summary)
						: mElement.getSubType() > ElementConstants.MAX_ELEMENTSUBTYPE ? getActivity().getResources().getString(R.string.element_unknown) 
								: getActivity().getResources().getString(R.string.element_unsupported));
		
		answerView.setTextColor(getActivity().getResources().getColor(R.color.qts_yellow));
	}

	@Override
	public boolean passMandatoryCheck() {
		return true;
	}

	@Override
	public String getMandatoryFailedMessage() {
		return "";
	}
}
