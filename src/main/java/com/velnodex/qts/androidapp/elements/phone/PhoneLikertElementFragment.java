package com.velnodex.qts.androidapp.elements.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;

/**
 * Display a "Likert Scale question", which is a collection of {@link
 * PhoneLikertItemFragment}s.  Each item fragment displays a "question" and
 * a row of response choices.  The item fragments are stacked in the
 * answer_area of this fragment's view.
 */

public class PhoneLikertElementFragment extends PhoneBaseElementFragment {
	
	private Activity rootActivity;
	
	private PhoneLikertItemFragment[] mLikertItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// One slot per item; the group's max chars is its item count. Slots stay null until
		// initLikertItemsInElementView fills them.
		mLikertItems = new PhoneLikertItemFragment[this.getMaxChars()];
		
	}
	
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		View elementView = inflater.inflate(
				R.layout.element_likert_fragment, container, false);
		
		initElementView(elementView);
		
		return elementView;
	}
	
	@Override
	public void initElementView(View elementView) {
		super.initElementView(elementView);
		
		initLikertItemsInElementView(elementView);
	}
	
	/**
	 * Initialize the item UIs for this Likert scale group.
	 * For each of this element's max chars Likert items, fetch the
	 * corresponding likert item element (the elements following this one
	 * in the survey's element list) and create a new likert item frag.
	 * The group's max chars indicates the number of items in this likert
	 * scale element.
	 * @param elementView The root {@link View} for this element fragment
	 */
	private void initLikertItemsInElementView(View elementView) {
		// Returning here leaves every slot null, so a mandatory group then fails
		// passMandatoryCheck.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		
		LinearLayout linearLayout = elementView.findViewById(R.id.answer_area);
		
		// i is 1-based. For this element at position 4 with max chars 3, the items are read from
		// list indices 4, 5 and 6, since index 3 is this element.
		for (int i = 1; i <= getMaxChars(); i++) {
			// -1 b/c array indexed from 0, position based from 1.
			// +i b/c the items follow this element in the list.
			int elementListIndex = getElement().getPosition() - 1 + i;
			
			SurveyElement element =
					getSurveyContainerFrag().getElements().
							get(elementListIndex);
			
			PhoneLikertItemFragment likertItemFragment =
					new PhoneLikertItemFragment();
			
			likertItemFragment.setElementDescription(element.getDescription());
			likertItemFragment.setElement(element);
			likertItemFragment.setSurveyContainerFrag(
					getSurveyContainerFrag());
			
			// back reference to this group
			likertItemFragment.setParentLikertFragment(this);
			
			// the 1st item is selected by default
			if (i == 1) {
				// The item's view does not exist yet, so this only stores the flag (no buttons,
				// options row still null). initButtonTableInView reads it later to decide the
				// buttons' selected state and whether the options row shows.
				likertItemFragment.setIsItemSelected(true, true, true);
			}
			else {
				likertItemFragment.setIsItemSelected(false, true, true);
			}
			
			// Each item needs its own container with a unique id so the child fragment manager can
			// place it.
			FrameLayout frameLayout =
					new FrameLayout(getActivity());
			frameLayout.setId(View.generateViewId());
			
			// set width match_parent, height wrap_content
			frameLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// The container is added to the layout before the commit, so its id can be found when
			// the transaction runs.
			linearLayout.addView(frameLayout);
			
			getChildFragmentManager().
					beginTransaction().
					add(frameLayout.getId(), likertItemFragment).
					commit();
			
			// Slot order matches the item order in the survey, which advanceSelectedToNextItem
			// depends on.
			mLikertItems[i - 1] = likertItemFragment;
			
			// register the item fragment with the survey container's
			// list of element fragments
			getSurveyContainerFrag().addElementFragmentToList(likertItemFragment);
			
		} // create all views for the group of likert items.
		
	}
	
	@Override
	public String getMandatoryFailedMessage() {
		// rootActivity is set in onAttach and cleared in onDestroy. Outside that window the
		// application context supplies the string.
		if (rootActivity != null) {
			return rootActivity.getResources().getString(R.string.mandatory_likert);
		}
		else {
			return QuickTapSurvey.getAppContext().getString(R.string.mandatory_likert);
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if (context instanceof Activity) {
			rootActivity = (Activity) context;
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		rootActivity = null;
	}
	
	@Override
	public boolean passMandatoryCheck() {
		// If the group/likert element is mandatory, then all items must
		// be responded to for this question to pass.
		if (mElement.getMandatory()) {
			// Every slot is checked, so all items must have a non-empty response.
			for (PhoneLikertItemFragment likertItem : mLikertItems) {
				// a missing item fragment fails the check
				if (likertItem == null ||
						TextUtils.isEmpty(
								likertItem.getElement().getResponseValue())) {
					return false;
				}
			}
			return true;
		}
		else {
			// if the element group is not mandatory, pass check.
			return true;
		}
	}
	
	/**
	 * Based on the current selected UI item (among the elements in the
	 * group-of-likert-items), advance to the next unanswered item in the
	 * list. Update the state of the "old" selected item to indicate it is
	 * unselected, and update the "next" item to be "selected".
	 */
	public void advanceSelectedToNextItem() {
		// Only the first selected item is handled. Only items after it are searched, so unanswered
		// items before it are not revisited.
		for (int i = 0; i < mLikertItems.length; i++) {
			if (mLikertItems[i].isItemSelected()) {
				if (i + 1 < mLikertItems.length) {
					mLikertItems[i].setIsItemSelected(
							false, true, true);
					boolean foundNextEmptyItem = false;
					// find next unanswered item:
					for (int j = i + 1; j < mLikertItems.length; j++) {
						if (TextUtils.isEmpty(
								mLikertItems[j].
								getElement().getResponseValue())) {
							mLikertItems[j].setIsItemSelected(
									true, true, true);
							foundNextEmptyItem = true;
							break;
						}
					}
					// No later item is unanswered: the last item is reselected with its buttons
					// left as they are, which replays its options row animation.
					if (!foundNextEmptyItem) {
						// retrigger anim. for last item:
						mLikertItems[mLikertItems.length - 1].
								setIsItemSelected(true, false, true);
					}
				}
				else {
					// The selected item is the last one: its buttons are unselected but its
					// options row is left unchanged.
					mLikertItems[i].
							setIsItemSelected(false, true, false);
				}
				
				break;
			}
		}
	}
	
}
