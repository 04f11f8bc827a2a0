/*
 * Shows the app's side menu as a list, choosing the demo or main item set by whether the current
 * user is a demo user, and passes each click to the MasterFragmentListener given through
 * setListener. SURVEYS is checked when the activity is created. Clicks on SYNC, FEEDBACK and LOGIN
 * re-check the previously selected row, so the highlight stays on the last other item.
 */
package com.velnodex.qts.androidapp.splitview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.utils.UserUtil;

public class MasterFragment extends ListFragment {

	private static final String MASTER_FRAGMENT_DEBUG = "MasterFragment";

	/**
	 * setListener must be called before the first click; a missing listener throws inside the try
	 * in onListItemClick and is only logged.
	 */
	private MasterFragmentListener listener;
	private View rootView;
	private ListView listView;
	/**
	 * Position of the last clicked row that is not SYNC, FEEDBACK or LOGIN, starting at the
	 * SURVEYS row.
	 */
	private int previousItemSelected;

	public interface MasterFragmentListener {
		public void onItemSelected(MenuActionItem menuItem);
	}

	public void setListener(MasterFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		MenuActionItem[] menuItems = UserUtil.isCurrentUserDemoUser(getActivity()) ?
				MenuActionItem.getDemoMenuActionItems() : MenuActionItem.getMainMenuActionItems();
		setListAdapter(new MenuListAdapter(this.getActivity(), R.layout.list_menu_item, menuItems));

		rootView = inflater.inflate(R.layout.fragment_master, container, false);

		// The layout must hold a ListView with id android.R.id.list; getListView returns this
		// field.
		listView = (ListView) rootView.findViewById(android.R.id.list);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set the default selection on the menu item
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Both item sets contain SURVEYS, so getPosition finds a real row here.
		int surveysPosition = ((MenuListAdapter)getListAdapter()).getPosition(MenuActionItem.SURVEYS);
		getListView().setItemChecked(surveysPosition, true);
		previousItemSelected = surveysPosition;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		try {
			MenuActionItem itemSelected = (MenuActionItem)getListAdapter().getItem(position);

			// Un-highlight SYNC, FEEDBACK, and LOGIN menu item when it is clicked
			if (itemSelected == MenuActionItem.SYNC ||
					itemSelected == MenuActionItem.FEEDBACK || itemSelected == MenuActionItem.LOGIN) {
				listView.setItemChecked(previousItemSelected, true);
			} else {
				previousItemSelected = position;
			}
			listener.onItemSelected(itemSelected);
		} catch (Exception e) {
			Log.e(MASTER_FRAGMENT_DEBUG, e.getMessage(), e);
		}
	}

	/**
	 * Both overrides return the views kept from onCreateView.
	 */
	@Override
	public ListView getListView() {
		return listView;
	}

	@Nullable
	@Override
	public View getView() {
		return rootView;
	}
}
