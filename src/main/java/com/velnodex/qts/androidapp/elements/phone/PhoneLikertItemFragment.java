package com.velnodex.qts.androidapp.elements.phone;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a Likert group. "Selected" marks the group's current item, whose options row is
 * shown. "Activated" marks the button holding the chosen answer.
 */
public class PhoneLikertItemFragment extends PhoneBaseElementFragment {
	
	/**
	 * May be set before the view exists; initButtonTableInView reads it when building the buttons.
	 */
	private boolean mIsItemSelected;
	
	// Hold refs to the buttons to have a simple means of updating UI
	private final List<ImageButton> mItemButtons = new ArrayList<>();
	
	private TableRow mScaleOptionsRow;
	
	// back ref
	private PhoneLikertElementFragment mParentLikertFragment;
	
	private static final String
			PHONE_LIKERT_ITEM_FRAGMENT_DEBUG = "PLIF";
	
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View itemView = inflater.inflate(
				R.layout.element_likert_item_fragment,
				container,
				false);
		
		initItemDescriptionInView(itemView);
		initButtonTableInView(itemView);
		
		return itemView;
	}
	
	/**
	 * Set this item's description text.
	 * @param itemView The root {@link View} for this Likert item fragment
	 */
	private void initItemDescriptionInView(View itemView) {
		
		TextView textView = itemView.findViewById(
				R.id.likert_item_description);
		
		textView.setText(getElementDescription());
		
	}
	
	/**
	 * Initialize the table which holds the response buttons for this
	 * Likert item: one row of buttons and one row of scale option labels,
	 * with a column for each answer of the element.
	 * @param itemView The root {@link View} for this Likert item's fragment
	 */
	private void initButtonTableInView(View itemView) {
		
		// Returning here leaves mItemButtons empty and mScaleOptionsRow null. setIsItemSelected
		// skips the row while it is null.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		
		TableLayout buttonTable = itemView.findViewById(
				R.id.likert_item_buttons);
		
		// The first row holds only the image buttons, the second row the
		// scale option descriptions.
		TableRow buttonsRow = new TableRow(getActivity());
		buttonsRow.setLayoutParams(
				new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT));
		
		mScaleOptionsRow = new TableRow(getActivity());
		mScaleOptionsRow.setLayoutParams(
				new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT));
		
		// Add a button and a label for each answer the element has
		
		for (SurveyElementAnswer answer : getAnswerListArray()) {
			
			// First: buttons
			ImageButton imageButton = new ImageButton(getActivity());
			// The tag set below becomes the response value. updateUiWithResponseValue finds the
			// button by that value.
			imageButton.setImageDrawable(
					getActivity().getResources().getDrawable(
							R.drawable.likert_item_circle_button));
			imageButton.setBackgroundColor(Color.TRANSPARENT);
			// Store the answer id the choice represents in the tag
			imageButton.setTag(answer.getSurveyElementAnswerId());
			if (isItemSelected()) {
				imageButton.setSelected(true);
			}
			
			// Square buttons
			int buttonSize = (int) getActivity().getResources().
					getDimension(R.dimen.likert_table_button_size);
			
			imageButton.setLayoutParams(new TableRow.LayoutParams(
					// w/h
					buttonSize,
					buttonSize));
			
			imageButton.setOnClickListener(view -> {
				if (view == null) {
					return;
				}
				
				// An activated button already holds this item's answer, so tapping it again clears
				// the answer.
				if (view.isActivated()) {
					// treat it as deselection --- reset to default state
					// and clear the response value.
					
					clearButtons();
					setResponseValue("");
					
				}
				else {
					
					// reset all buttons
					clearButtons();
					
					// activate the new choice
					view.setActivated(true);
					
					imageButton.setImageDrawable(getActivity().getResources().
							getDrawable(R.drawable.likert_button_activated));
					
					// store the chosen answer id as the response
					
					setResponseValue(view.getTag().toString());
					
					// if this item is the selected one, move the selection
					// on to the next unanswered item
					if (!isItemSelected()) {
						// The item is not the current one. clearButtons unselected every button,
						// so only the chosen one shows as selected, and the group's current item
						// does not move.
						view.setSelected(true);
					}
					else {
						try {
							// Any exception from the parent is logged, and the response already
							// stored stays in place.
							mParentLikertFragment.advanceSelectedToNextItem();
						}
						catch (Exception exc) {
							Log.d(PHONE_LIKERT_ITEM_FRAGMENT_DEBUG,
									"Error occurred: " + exc.getMessage());
						}
					}
					
				}
				
				// let the parent (group) update its response and
				// mandatory status once all items pass.
				try {
					// For a non-mandatory group passMandatoryCheck always returns true, so this
					// runs on every tap, including a deselection.
					if (mParentLikertFragment.passMandatoryCheck()) {
						// A deselection leaves no answer on this item to record.
						mParentLikertFragment.
								setResponseValue(view.isActivated() ? view.getTag().toString() : "");
						
						mParentLikertFragment.updateViewWithStatus(0);
					}
				}
				catch (Exception exc) {
					Log.d(PHONE_LIKERT_ITEM_FRAGMENT_DEBUG,
							"Error occurred: " + exc.getMessage());
				}
			});
			
			// and finally to the UI
			buttonsRow.addView(imageButton);
			// and now we can update in the button handlers later.
			mItemButtons.add(imageButton);
			
			// Second: textviews
			TextView scaleOptionDescription = new TextView(getActivity());
			
			scaleOptionDescription.setText(answer.getValue());
			
			scaleOptionDescription.setGravity(Gravity.CENTER_HORIZONTAL);
			// getDimension already returns pixels, so PX stops the size being scaled a second
			// time.
			scaleOptionDescription.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					getActivity().getResources().
							getDimension(R.dimen.likert_scale_option_text_size));
			
			scaleOptionDescription.setTextColor(getActivity().
					getResources().getColor(R.color.qts_gray));
			
			// Each text view is as wide as its column's button.
			scaleOptionDescription.setLayoutParams(new TableRow.LayoutParams(
					buttonSize,
					TableRow.LayoutParams.WRAP_CONTENT));
			
			// Finally: add to table
			mScaleOptionsRow.addView(scaleOptionDescription);
			
		}
		
		// and finally the rows to the table
		
		buttonTable.addView(buttonsRow);
		buttonTable.addView(mScaleOptionsRow);
		
		// the row of descriptors is only shown for the selected item
		if (!isItemSelected()) {
			// Only the current item shows its labels. setScaleOptionsSelected reveals them when
			// the item becomes current.
			mScaleOptionsRow.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void updateUiWithResponseValue(String responseData) {
		try {
			// The response is an answer id: the button tagged with it is activated. An empty or
			// non-numeric response is logged and leaves every button unchanged.
			int answerId = Integer.parseInt(responseData);
			for (ImageButton button : mItemButtons) {
				if (button.getTag().equals(answerId)) {
					button.setActivated(true);
					button.setSelected(true);
				}
			}
		}
		catch (NumberFormatException exc) {
			Log.d(PHONE_LIKERT_ITEM_FRAGMENT_DEBUG,"error occurred: " +exc.getMessage());
		}
	}
	
	
	public void setParentLikertFragment(PhoneLikertElementFragment likert) {
		mParentLikertFragment = likert;
	}
	
	/**
	 * The flag is always stored. updButtons copies it to every button's selected state.
	 * updTableHeader shows or hides the options row with an animation, and is skipped while the
	 * row is not built.
	 */
	public void setIsItemSelected(
			boolean mIsItemSelected,
			boolean updButtons,
			boolean updTableHeader) {
		this.mIsItemSelected = mIsItemSelected;
		
		if (updButtons) {
			setButtonsSelected(mIsItemSelected);
		}
		
		if (updTableHeader && mScaleOptionsRow != null) {
			setScaleOptionsSelected(mIsItemSelected);
		}
		
	}
	
	private void setButtonsSelected(boolean isSelected) {
		for (ImageButton button : mItemButtons) {
			button.setSelected(isSelected);
		}
	}
	
	private void setScaleOptionsSelected(boolean isSelected) {
		// The row is shown with the slide-down animation only if the activity is still running.
		// Otherwise it is animated up and hidden.
		if (isSelected &&
				getActivity() != null && !getActivity().isFinishing()) {
			mScaleOptionsRow.setVisibility(View.VISIBLE);
			Animation expandDown = AnimationUtils.loadAnimation(
					getActivity(),
					R.anim.element_expand_slide_down);
			
			if (expandDown != null) {
				expandDown.reset();
				mScaleOptionsRow.clearAnimation();
				mScaleOptionsRow.startAnimation(expandDown);
			}
		}
		else {
			Animation collapseUp = AnimationUtils.loadAnimation(
					getActivity(),
					R.anim.element_expand_slide_up);
			if (collapseUp != null) {
				collapseUp.reset();
				mScaleOptionsRow.clearAnimation();
				mScaleOptionsRow.startAnimation(collapseUp);
			}
			mScaleOptionsRow.setVisibility(View.GONE);
		}
	}
	
	public boolean isItemSelected() {
		return mIsItemSelected;
	}
	
	private void clearButtons() {
		for (ImageButton button : mItemButtons) {
			button.setActivated(false);
			button.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.likert_button_default));
			// On the current item the buttons keep their selected look, so the whole row stays
			// highlighted.
			if (!isItemSelected()) {
				button.setSelected(false);
			}
		}
	}
	
	@Override
	public String getMandatoryFailedMessage() {
		return null;
	}
}
