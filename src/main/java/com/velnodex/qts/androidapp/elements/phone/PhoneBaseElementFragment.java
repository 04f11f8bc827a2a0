/*
 * Base fragment for one survey question on phone layouts: it binds a SurveyElement to its view,
 * tracks validation state and reports back to the owning PhoneSurveyContainerFragment. Subclasses
 * inflate a layout and call initElementView, which fills in the number and description, wires the
 * error message view and tags the sticky area. Status codes passed to updateViewWithStatus drive
 * the error message view's colour and its expand/collapse animation. Answers are ordered once and
 * cached in mAnswerArray. Only the element and survey ids survive recreation; the element itself
 * is reloaded from the database in onCreate.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.container.phone.PhoneSurveyContainerFragment;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.interfaces.ISurveyElement;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.TextUtil;
import com.velnodex.qts.androidapp.utils.qrcode.AnimationUtil;

import java.util.Random;

public abstract class PhoneBaseElementFragment extends Fragment {

	/* logging variables */
	private static final String DEBUG_TAG = "PhoneBaseElementFrag";

	/**
	 * Duration in milliseconds for every expand and collapse of the error message view.
	 */
	private final int ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS = 300;

	/**
	 * Set by the container through setSurveyContainerFrag; error setup, saving responses and
	 * hiding the keyboard all do nothing or stop without it.
	 */
	protected PhoneSurveyContainerFragment mSurveyContainerFrag;
	protected SurveyElement mElement;
	protected View mElementView;
	protected TextView mErrorMessageView;
	protected TextView mElementIdTextView;
	protected TextView mElementDescriptionTextView;
	private String mElementDescription;
	protected long mMaxChars;
	private int mMinChars;
	/**
	 * Starts true, so an element counts as valid until a subclass calls setValid(false).
	 */
	private boolean mValid = true;
	private boolean mMandatory = false;

	/**
	 * Built lazily by getAnswerListArray and then reused, so a shuffled order stays fixed for this
	 * fragment instance.
	 */
	private SurveyElementAnswer[] mAnswerArray;

	protected int mDefaultTextColour;
	protected int mRedColour;

	protected String otherText = "";
	protected int surveyForm = 4;

	private final String ELEMENT_ID_KEY = "elementIDKey";
	private final String SURVEY_ID_KEY = "surveyIDKey";

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the ids are stored; onCreate uses them to fetch the element again rather than
		// keeping it in the bundle.
		if(mElement != null && mElement.getSurvey() != null) {
			outState.putInt(ELEMENT_ID_KEY, mElement.getSurveyElementId());
			outState.putInt(SURVEY_ID_KEY, mElement.getSurvey().getSurveyId());
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// The element is restored before super.onCreate; ids default to 0 when missing, which the
		// > 0 check treats as nothing to restore. A failed database lookup is only logged, so
		// mElement can stay null.
		if( mElement == null && savedInstanceState != null ){
			int elemId = savedInstanceState.getInt(ELEMENT_ID_KEY, 0);
			int surveyID = savedInstanceState.getInt(SURVEY_ID_KEY, 0);

			if(surveyID > 0 && elemId > 0){
				Log.d(DEBUG_TAG, "Load element from DB");

				try {

					DatabaseHelper dbHelper = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());
					mElement = dbHelper.getSurveyElement(surveyID, elemId);
				}
				catch (Exception e) {
					Log.e(DEBUG_TAG, e.getMessage(), e);
				}
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Attempt to update UI with response values
		if(mElement != null && mElement.getResponseValue() != null && !mElement.getResponseValue().isEmpty()){
			updateUiWithResponseValue(mElement.getResponseValue());
		}
	}

	abstract public String getMandatoryFailedMessage();

	/**
	 * Decides from the first answer alone: if its next element id is above 0 there is a following
	 * question. An element with no answers counts as last.
	 */
	public boolean isLast() {
		boolean isLast = true;

		SurveyElementAnswer[] answerList = getAnswerListArray();

		if (answerList.length > 0) {
			if (answerList[0].getNextSurveyElementId() > 0) {
				isLast = false;
			}
		}

		return isLast;
	}

	/**
	 * Reads the mandatory flag from the element itself, not the mMandatory field; a mandatory
	 * element with a null or empty response fails.
	 */
	public boolean passMandatoryCheck() {
		boolean isValid = true;

		if (mElement.getMandatory()) {
			if (TextUtils.isEmpty(mElement.getResponseValue())) {
				isValid = false;
			}
		}

		return isValid;
	}

	public void initElementView(View elementView) {
		ViewTreeObserver vto = elementView.getViewTreeObserver();

		// Global layout can fire several times; the listener waits for a non-zero measured height,
		// tells the container once, and then removes itself so it never fires again.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (elementView == null) return;

				if (elementView.getMeasuredHeight() != 0) {

					if (mSurveyContainerFrag != null) {
						mSurveyContainerFrag.elementViewDidLoad();
					}

					elementView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});

		initElementDescriptionInElementView(elementView);
		initElementQuestionAreaPartiallySticky(elementView);
	}

	public void initElementDescriptionInElementView(View elementView) {
		if (getActivity() == null) return;
		if (mElement == null) return;

		// Colours are cached here because updateViewWithStatus and updateElementIdAsMandatory read
		// them later.
		mDefaultTextColour = QuickTapSurvey.getAppContext().getResources().getColor(R.color.qts_dark_gray);
		mRedColour = QuickTapSurvey.getAppContext().getResources().getColor(R.color.qts_red);

		mElementIdTextView = (TextView) elementView.findViewById(R.id.element_id);
		if (mElement.getMandatory()) {
			updateElementIdAsMandatory();
		} else {
			final String elementIdString = String.valueOf(mElement.getPosition());
			mElementIdTextView.setText(Html.fromHtml(elementIdString));
		}

		final String description;

		mElementDescriptionTextView = (TextView) elementView.findViewById(R.id.element_description);

		String elementDescription = mElement.getDescription();

		// If description has styling tags - just remove them - otherwise display new lines as html breaks.
		if(TextUtil.checkTextForStyling(elementDescription)){
			description = TextUtil.removeAllStyling(mElement.getDescription());
		}else {
			description = elementDescription.replaceAll("(\\\\r|\\\\n|\\\\r\\\\n)+", "<br />");
		}

		mElementDescriptionTextView.setText(Html.fromHtml(description));

		// Must follow the findViewById above, since setElementDescriptionFocusable uses
		// mElementDescriptionTextView directly.
		setElementDescriptionFocusable();

		setupErrorMessageView(elementView);
	}

	@Nullable
	protected TextView getErrorMessageView(View elementView){
		return (TextView) elementView.findViewById(R.id.error_message);
	}

	protected void setupErrorMessageView(View elementView){
		if(mSurveyContainerFrag == null){
			return;
		}

		mErrorMessageView = getErrorMessageView(elementView);

		// The mandatory message wins over the validation message, and it only appears after a
		// failed submit; status 2 shows the error, status 0 clears it.
		if (mElement.getMandatory() && mSurveyContainerFrag.didSurveyFailSubmit() && !passMandatoryCheck()) {
			mErrorMessageView.setText(getMandatoryFailedMessage());
			updateViewWithStatus(2);
		} else if(!isValid()){
			mErrorMessageView.setText(getValidationFailedMessage());
			updateViewWithStatus(2);
		}else {
			updateViewWithStatus(0);
		}
	}

	public String getValidationFailedMessage(){
		return "";
	}

	public void setOtherValue(String text) {
		otherText = text;
	}

	public String getOtherText() {
		return this.otherText;
	}

	/**
	 * Hook for subclasses, called from onStart with a non-empty saved response.
	 */
	protected void updateUiWithResponseValue(String responseValue) {

	}

	/**
	 * Display text elements tag only their title area as "partiallysticky"; every other subtype
	 * tags the whole element view.
	 */
	public void initElementQuestionAreaPartiallySticky(View elementView) {
		if (mElement != null) {
			if (mElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_DISPLAYTEXT) {
				if (elementView != null) elementView.setTag("partiallysticky");
			} else {
				ViewGroup layout = (ViewGroup) elementView.findViewById(R.id.element_question_title_area);
				layout.setTag("partiallysticky");
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void updateViewWithStatus(final int status) {
		if(mErrorMessageView == null){
			return;
		}

		//Need to ensure we are on the UI thread
		Handler uiHandler = new Handler(Looper.getMainLooper());
		// Posting to the main looper means the change runs later even when called from the UI
		// thread. Each case may change textColour, which is applied after the switch.
		uiHandler.post(() -> {
			int textColour = mDefaultTextColour;
		
			switch (status) {
				case 0:
				case 1:
					if (mErrorMessageView.isShown() && mElement != null) {
						// For these subtypes a clear status leaves the message and its height
						// alone.
						if (mElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_RANKING &&
								mElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_GENDER &&
								mElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_SATISFACTION &&
								mElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_STAR_RATING &&
								mElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_NOTICE) {
							mErrorMessageView.setText("");
							AnimationUtil.collapse(mErrorMessageView,
									ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
						}
					}
					break;
				case 2:
					textColour = mRedColour;

					// Multiple choice elements collapse the message on status 2 instead of showing
					// it.
					if (mElement.getSubType() == ElementConstants.ELEMENTSUBTYPE_MULTICHOICE) {
						if (mErrorMessageView.isShown()) {
							mErrorMessageView.setText("");
							AnimationUtil.collapse(mErrorMessageView,
									ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
						}
					} else {
						// Expands only when the view is hidden and already has text, so text must
						// be set before this status is posted.
						if (!mErrorMessageView.isShown() && mErrorMessageView.getText().toString().length() > 0) {
							AnimationUtil.expand(mErrorMessageView,
									ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
						}
					}
					break;

				case 3:
					// The colour set here is overwritten after the switch with textColour, which
					// is still the default colour.
					mErrorMessageView.setTextColor(mDefaultTextColour);
					break;
				case ElementConstants.ELEMENT_INIT_OF_RANK:
					mErrorMessageView.setTextColor(mDefaultTextColour);
					if (!mErrorMessageView.isShown() && mErrorMessageView.getText().toString().length() > 0) {
						AnimationUtil.expand(mErrorMessageView,
								ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
					}
					break;
				case ElementConstants.ELEMENT_STATUS_ERROR_OF_RANK:
					textColour = mRedColour;
					break;
				case 6:
				case ElementConstants.ELEMENT_STATUS_ERROR_OF_SATISFACTION_RATE:
				case ElementConstants.ELEMENT_STATUS_ERROR_OF_DATE:
					textColour = mRedColour;
					if (!mErrorMessageView.isShown() && mErrorMessageView.getText().toString().length() > 0) {
						AnimationUtil.expand(mErrorMessageView,
								ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
					}
					break;
				case 7:
				case ElementConstants.ELEMENT_INIT_OF_SATISFACTION_RATE:
					textColour = mRedColour;
					if (mErrorMessageView.isShown()) {
						mErrorMessageView.setText("");
						AnimationUtil.collapse(mErrorMessageView,
								ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
					}
					break;
				case ElementConstants.ELEMENT_STATUS_ERROR_OF_STAR_RATE:
					textColour = mRedColour;
					if (!mErrorMessageView.isShown() && mErrorMessageView.getText().toString().length() > 0) {
						AnimationUtil.expand(mErrorMessageView,
								ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
					}
					break;
				case ElementConstants.ELEMENT_INIT_OF_STAR_RATE:
					textColour = mRedColour;
					if (mErrorMessageView.isShown()) {
						mErrorMessageView.setText("");
						AnimationUtil.collapse(mErrorMessageView,
								ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
					}
					break;
				case ElementConstants.ELEMENT_STATUS_ERROR_OF_TERMS_CONDITIONS:
					textColour = mRedColour;
					if (!mErrorMessageView.isShown() && mErrorMessageView.getText().toString().length() > 0) {
						AnimationUtil.expand(mErrorMessageView,
								ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
					}
					break;
				case ElementConstants.ELEMENT_INIT_OF_TERMS_CONDITIONS:
					// Unlike the other init cases, the collapse runs even when the view is not
					// shown.
					textColour = mDefaultTextColour;
					if (mErrorMessageView.isShown()) {
						mErrorMessageView.setText("");
					}
					AnimationUtil.collapse(mErrorMessageView, ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
					break;
			}

			if (mErrorMessageView != null) {
				mErrorMessageView.setTextColor(textColour);
			}
		});
	}

	/**
	 * Colours the given element's info text red for status 2 and the default colour otherwise, and
	 * collapses a shown error message. Like updateViewWithStatus, it runs later on the main
	 * thread.
	 */
	public void updateInfoTextWithStatus(final ISurveyElement element, final int status) {

		//Need to ensure we are on the UI thread
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(() -> {
			int textColour = mDefaultTextColour;

			switch (status) {
				case 0:
				case 1:
					element.setColorInfoText(mDefaultTextColour);

					break;
				case 2:
					textColour = mRedColour;
					break;

				case 3:
					element.setColorInfoText(mDefaultTextColour);

					break;
			}

			if (element != null) {
				element.setColorInfoText(textColour);

				if (mErrorMessageView != null) {
					mErrorMessageView.isShown();
					if (mErrorMessageView.isShown()) {
						AnimationUtil.collapse(mErrorMessageView, ANIMATION_EXPEND_COLLAPSE_SPEED_IN_MS);
					}
				}
			}
		});
	}

	/**
	 * Builds HTML with the position in the default colour followed by a red asterisk, each colour
	 * int written into a font tag.
	 */
	public void updateElementIdAsMandatory() {
		String elementIdString = "<font color=\"" + mDefaultTextColour + "\">"
				+ mElement.getElementPosition() + "</font><font color=\"" + mRedColour + "\">*</font>";

		if (mElementIdTextView != null) {
			mElementIdTextView.setText(Html.fromHtml(elementIdString));
		}
	}

	public SurveyElement getElement() {
		return mElement;
	}

	/**
	 * Returns an empty string when unset, and otherwise applies the same escaped line break
	 * replacement as the description view.
	 */
	public String getElementDescription() {
        if (mElementDescription == null) return "";

		return mElementDescription.replaceAll("(\\\\r|\\\\n|\\\\r\\\\n)+", "<br />");
	}

	public View getElementView() {
		return mElementView;
	}

	/**
	 * The stored long is narrowed to int; setMaxChars keeps it below ELEMENT_MAX_CHARACTERS_LIMIT.
	 */
	public int getMaxChars() {
		return (int) mMaxChars;
	}

	public int getMinChars() {
		return mMinChars;
	}

	public boolean isValid() {
		return mValid;
	}

	public boolean isMandatory() {
		return mMandatory;
	}

	public PhoneSurveyContainerFragment getSurveyContainerFrag() {
		return mSurveyContainerFrag;
	}

	/**
	 * With random order, a Fisher-Yates pass walks from the end and skips any swap that involves
	 * an "other" answer, so those answers keep their places. Otherwise happy-to-angry reverses the
	 * list: with five answers it swaps 0 with 4 and 1 with 3, then stops at 2.
	 */
	public SurveyElementAnswer[] getAnswerListArray() {
		if (mAnswerArray == null) {
			mAnswerArray = mElement.getSurveyElementAnswerList().toArray(new SurveyElementAnswer[mElement.getSurveyElementAnswerList().size()]);

			if (mElement.isRandom()) {
				Random rnd = new Random();

				for (int i = mAnswerArray.length - 1; i > 0; i--) {
					int index = rnd.nextInt(i + 1);

					if (!isOther(mAnswerArray[i]) && !isOther(mAnswerArray[index])) {
						SurveyElementAnswer a = mAnswerArray[index];
						mAnswerArray[index] = mAnswerArray[i];
						mAnswerArray[i] = a;
					}
				}
			} else {
				if (mElement.getDirection() == ElementConstants.DIRECTION_HAPPY_TO_ANGRY) {
					int count = mAnswerArray.length - 1;

					for (int i = 0; i < count; i++, count--) {
						SurveyElementAnswer a = mAnswerArray[i];
						mAnswerArray[i] = mAnswerArray[count];
						mAnswerArray[count] = a;
					}
				}
			}
		}

		return mAnswerArray;
	}

	/**
	 * An answer counts as "other" when its value contains the multichoice other-answer key; null
	 * answers and empty values do not.
	 */
	private boolean isOther(SurveyElementAnswer a) {
		boolean isOther = false;

		if (a != null) {
			if (!TextUtils.isEmpty(a.getValue())) {
				isOther = a.getValue().contains("surveyelementsubtype.multichoice.other_answer_key");
			}
		}

		return isOther;
	}

	public void setElement(SurveyElement mElement) {
		this.mElement = mElement;
	}

	public void setElementDescription(String elementDescription) {
		this.mElementDescription = elementDescription;
	}

	public void setElementView(View elementView) {
		this.mElementView = elementView;
	}

	public void setSurveyForm(int surveyForm) {
		this.surveyForm = surveyForm;
	}

	protected boolean isPhoneSurvey() {
		return !DeviceUtil.isTablet(QuickTapSurvey.getAppContext());
	}

	/**
	 * Makes the description able to take focus; when it gains focus the container hides the
	 * keyboard. Tap-to-answer clicks rely on this. Needs mSurveyContainerFrag set.
	 */
	public void setElementDescriptionFocusable() {
		mElementDescriptionTextView.setFocusable(true);
		mElementDescriptionTextView.setFocusableInTouchMode(true);

		mElementDescriptionTextView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mSurveyContainerFrag.hideKeyboard();
            }
        });
	}

	/**
	 * Saving is delegated to the container, which receives the element and the new value; without
	 * a container the value is dropped.
	 */
	public void setResponseValue(String responseValue) {
		if (mSurveyContainerFrag == null)
			return;

		mSurveyContainerFrag.saveResponse(mElement, responseValue);
	}

	public void setMaxChars(long max) {
        /* sanity check -- if value < 0 or too big to be anything but an error, assume the 2048 max value */
		if ((max < 0) || (max >= ElementConstants.ELEMENT_MAX_CHARACTERS_LIMIT)) {
			max = ElementConstants.ELEMENT_MAX_CHARACTERS_DEFAULT;
		}

		mMaxChars = max;
	}

	public void setMinChars(int min) {
		this.mMinChars = min;
	}

	public void setValid(boolean valid) {
		this.mValid = valid;
	}

	public void setMandatory(boolean mandatory) {
		this.mMandatory = mandatory;
	}

	public void setSurveyContainerFrag(PhoneSurveyContainerFragment surveyContainerFrag) {
		this.mSurveyContainerFrag = surveyContainerFrag;
	}

	/**
	 * An empty message leaves the current text in place instead of clearing it.
	 */
	public void setErrorMessage(String message) {
		if (mErrorMessageView == null) return;

		if (!message.isEmpty()) {
			mErrorMessageView.setText(message);
		}
	}
}
