/*
 * Turns the shared text input into a multi-line field with sentence capitalization, where the
 * Enter key inserts a new line rather than firing an editor action.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

public class PhoneTextAreaElementFragment extends PhoneBaseTextInputElementFragment {


	@Override
	public void initInputFieldInElementView(View v) {
		super.initInputFieldInElementView(v);

		// initPhase is raised only while the field is reconfigured here and lowered once the input
		// settings are applied.
		initPhase = true;
		
		mTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		mTextField.setSingleLine(false);
		
		mTextField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

		initPhase = false;
	}
}
