/*
 * Holds the per-element state shared by survey element fragments: the bound SurveyElement, display
 * colours, character limits, drawn strokes, the response value and flags such as mandatory,
 * validity and random. The colour setters prefix "#" to six-character values. The answer list is
 * built lazily from the element on first request, shuffled if the element is random, and then
 * cached, so isLast and any later caller see the same order. Most other members are plain
 * accessors that subclasses and the container fragment read and write.
 */
package com.velnodex.qts.androidapp.elements;

import android.app.Fragment;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.View;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.container.BaseSurveyContainerFragment;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

import java.util.ArrayList;
import java.util.Random;

public abstract class BaseElementFrag extends Fragment {

	public View elementView;

	protected SurveyElement element;

	protected long maxChars;
	protected int minChars;
	private Path path;
	private ArrayList<?> points;

	private String elementDescription;
	private String textColour;
	private String btnTextColour;
	private String btnBgColour;
	private String responseValue;
	private int decimalDigits;

	private boolean randomValue = false;
	private boolean nextScreen = false;
	private boolean valid = true;
	private boolean mandatory = false;

	protected BaseSurveyContainerFragment surveyContainerFrag;

	// variables for internal use
	private int winner;

	public BaseElementFrag getBaseElementFrag() {
		return this;
	}

	public SurveyElement getElement() {
		return this.element;
	}

	public void setElement(SurveyElement element) {
		this.element = element;
	}

	public String getResponseValue() {
		// Returns an empty string instead of null, so callers can compare or concatenate without a
		// null check.
		return this.responseValue != null ? this.responseValue : "";
	}

	public boolean getShowTextValue() {
		// Reads straight from element, so it throws if setElement has not been called yet.
		return this.element.getShowText();
	}

	public void setResponseValue(String responseValue) {
		this.responseValue = responseValue;
	}

	public String getElementDescription() {
		return this.elementDescription;
	}

	public void setElementDescription(String description) {

		// The pattern matches literal backslash-r and backslash-n character pairs, not real line
		// breaks, and turns any run of them into one "<br />". For example, a\n\nb written with
		// literal backslashes becomes "a<br />b". A null description throws.
		this.elementDescription = description.replaceAll("(\\\\r|\\\\n|\\\\r\\\\n)+", "<br />");
	}

	public String getTextColour() {
		return this.textColour;
	}

	public void setTextColour(String textColour) {

		// A six-character value gets a leading "#", so "FF0000" becomes "#FF0000". Any other
		// length, including "#FF0000" itself, is stored unchanged. A null value throws.
		if (textColour.length() == 6) {
			this.textColour = "#" + textColour;
		} else {

			this.textColour = textColour;
		}

	}

	public String getBtnTextColour() {
		return this.btnTextColour;
	}

	public void setBtnTextColour(String btnTextColour) {

		if (btnTextColour.length() == 6) {

			this.btnTextColour = "#" + btnTextColour;
		} else {

			this.btnTextColour = btnTextColour;
		}
	}

	public String getBtnBgColour() {
		return this.btnBgColour;
	}

	public void setBtnBgColour(String btnBgColour) {
		if (btnBgColour.length() == 6) {
			this.btnBgColour = "#" + btnBgColour;
		} else {

			this.btnBgColour = btnBgColour;
		}
	}

	public SurveyElementAnswer[] getAnswerListArray() {

		// The array is built only on the first call. Later calls return the same instance in the
		// same order, even if the element's answer list changes afterwards.
		if (mAnswerArray == null) {
			mAnswerArray = element.getSurveyElementAnswerList().toArray(
					new SurveyElementAnswer[element.getSurveyElementAnswerList().size()]);
			if (element.isRandom()) {
				Random rgen = new Random(); // Random number generator

				// Walks from the end, swapping each slot with a random slot at or before it, as in
				// a Fisher–Yates shuffle.
				for (int i = mAnswerArray.length - 1; i > 0; i--) {
					int randomPosition = rgen.nextInt(i + 1);

					// The swap is skipped when either slot holds an "other" answer, so such an
					// answer keeps its position, for example staying last.
					if (!isOther(mAnswerArray[i]) && !isOther(mAnswerArray[randomPosition])) {
						SurveyElementAnswer temp = mAnswerArray[randomPosition];
						mAnswerArray[randomPosition] = mAnswerArray[i];
						mAnswerArray[i] = temp;
					}
				}
			}

		}
		return mAnswerArray;
	}

	private boolean isOther(SurveyElementAnswer answer) {
		if (answer == null || TextUtils.isEmpty(answer.getValue())) return false;
		// Matching is by substring, so any value that contains the key counts as an "other"
		// answer.
		return answer.getValue().contains("surveyelementsubtype.multichoice.other_answer_key");
	}

	/**
	 * Stays null until getAnswerListArray first fills it.
	 */
	private SurveyElementAnswer[] mAnswerArray = null;

	public long getMaxChars() {
		return maxChars;
	}

	public void setMaxChars(long maxChars) {
		// Zero, negative values and values at or above the limit are replaced by the default. For
		// example, 0 is stored as ELEMENT_MAX_CHARACTERS_DEFAULT.
		if (maxChars <= 0 || maxChars >= ElementConstants.ELEMENT_MAX_CHARACTERS_LIMIT) {
			maxChars = ElementConstants.ELEMENT_MAX_CHARACTERS_DEFAULT;

		}
		this.maxChars = maxChars;
	}

	public Path getStrokes() {
		return path;
	}

	public void setStrokes(Path path) {
		this.path = path;
	}

	public ArrayList<?> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<?> points) {

		this.points = points;
	}

	public int getMinChars() {
		return minChars;
	}

	public void setMinChars(int minChars) {
		this.minChars = minChars;
	}

	public boolean passMandatoryCheck() {
		// The base class reports every element as passing; subclasses may override this with a
		// real check.
		return true;
	}

	public void setWinner(int value) {
		this.winner = value;
	}

	public int getWinner() {
		return this.winner;
	}

	public boolean getRandom() {
		return this.randomValue;
	}

	public void setRandom(boolean random) {
		// Only ever sets the flag to true. Passing false later does not clear an earlier true.
		if (random == true) {

			this.randomValue = true;
		}
	}

	public void setNextScreen(boolean nxtScreen) {

		// Like setRandom, this can only switch the flag on.
		if (nxtScreen == true) {
			this.nextScreen = true;
		}
	}

	public boolean getNextScreen() {
		return this.nextScreen;
	}

	public boolean isLast() {

		SurveyElementAnswer[] answerListArray = getAnswerListArray();
		// The element counts as last unless it has answers and the first answer, in the cached and
		// possibly shuffled order, points to a next element id above zero. An empty answer list
		// counts as last.
		if (answerListArray.length > 0 && answerListArray[0].getNextSurveyElementId() > 0) {
			return false;
		} else {

			return true;
		}
	}

	public int getDecimalDigits() {

		return this.decimalDigits;
	}

	public void setDecimalDigits(int decDigits) {

		this.decimalDigits = decDigits;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setMandatory(boolean value) {
		this.mandatory = value;
	}

	public boolean getMandatory() {
		return this.mandatory;
	}

	public BaseSurveyContainerFragment getSurveyContainerFrag() {
		return surveyContainerFrag;
	}

	public void setSurveyContainerFrag(BaseSurveyContainerFragment surveyContainerFrag) {
		this.surveyContainerFrag = surveyContainerFrag;
	}
}
