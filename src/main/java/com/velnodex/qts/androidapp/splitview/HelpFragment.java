/*
 * Shows a list of help articles in a navigation drawer beside a WebView that renders the chosen
 * article's HTML. In landscape the drawer is locked open, and the content frame is shifted right
 * by the list's width so both are visible. In portrait the drawer slides over full-width content
 * and opens from the toolbar's home button. The picked position and the orientation are written to
 * the instance-state bundle and read back in onCreate, and onStart then reapplies the drawer state
 * and the picked article. Article links containing "signup" open the sign-up fragment, "mailto"
 * links become an email send intent, and any other link loads normally.
 */
package com.velnodex.qts.androidapp.splitview;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.customcontrol.CustomDrawerLayout;
import com.velnodex.qts.androidapp.common.helper.HelpListRowAdapter;
import com.velnodex.qts.androidapp.enums.SignUpSource;
import com.velnodex.qts.androidapp.launch.SignUpFragment;

public class HelpFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Both hold Configuration orientation constants: currentOrientation is the one in effect now,
	 * lastOrientation the one read back from saved state, with -1 meaning none is known.
	 */
	int currentOrientation = -1, lastOrientation = -1;
	
	private FrameLayout helpArticlesFrame;
	/**
	 * helpContent is indexed by the same position as the help_list_content titles, so both string
	 * arrays must have the same length and order.
	 */
	String helpArticleTitle, helpContent[];
	private static final String SAVE_POS = "SELECTED_POS"; 
	/**
	 * Index of the last article picked from the list, or -1 until one is picked; it is saved and
	 * restored so onStart can reload that article.
	 */
	private int menuPos = -1;
	public HelpListRowAdapter listRowAdapter;
	private ListView helpArticlesList;
	View mHelpView;
	ActionBarDrawerToggle mDrawerToggle;
	private WebView helpArticlesContentWeb;
	private CustomDrawerLayout helpNavigationDrawer;
	Toolbar mToolbar;
	/**
	 * Bundle from onCreateView, kept so that redrawLayouts can hand it to syncDrawerToggle on
	 * later orientation changes.
	 */
	Bundle savedState;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log.e("+++++++++", "Saving ORIENTATION: "+currentOrientation);
		// The key is "PORTRAIT" whatever the orientation is; onCreate reads the same key back into
		// lastOrientation.
		outState.putInt("PORTRAIT", currentOrientation);
		outState.putInt(SAVE_POS, menuPos);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("+++++++++", "OnCreate: "+currentOrientation +
				" - Bundle NULL is "+(savedInstanceState == null));
		// Only a recreated fragment gets a bundle; on a first launch both fields stay -1, so
		// onStart opens the drawer and keeps article 0.
		if (savedInstanceState != null) {
			lastOrientation = savedInstanceState.getInt("PORTRAIT", -1);
			menuPos = savedInstanceState.getInt(SAVE_POS, -1);
			
		}
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mHelpView = inflater.inflate(R.layout.help_fragment, container, false);

		// Set the toolbar
		mToolbar = (Toolbar) mHelpView.findViewById(R.id.toolbar);

		// Get the handles to the UI elements
		helpNavigationDrawer = (CustomDrawerLayout) mHelpView.findViewById(R.id.help_navigation);
		helpArticlesList = (ListView) mHelpView.findViewById(R.id.help_list);
		helpArticlesContentWeb = (WebView) mHelpView.findViewById(R.id.help_content_webview);
		helpArticlesFrame = (FrameLayout) mHelpView.findViewById(R.id.help_content_frame);
		
		inflater.inflate(R.layout.help_custom_list_header, null);
		
		// Inflate the custom ListView
		listRowAdapter = new HelpListRowAdapter(getActivity());
		helpArticlesList.setAdapter(listRowAdapter);
		helpArticlesList.setOnItemClickListener(this);
		// Single choice keeps the picked row checked in the list.
		helpArticlesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Add a listener to the menu
		helpNavigationDrawer.setScrimColor(getResources().getColor(R.color.transparent));
		helpNavigationDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// createNavigationDrawerListener also stores the toggle in mDrawerToggle, which
		// syncDrawerToggle needs, so this must run before the portrait branch below calls it.
		helpNavigationDrawer.setDrawerListener(createNavigationDrawerListener());

		// Set the initial content of the web view
		helpContent = getResources().getStringArray(R.array.help_article_content);
		// Article 0 is shown first, titled by the first entry of help_list_content.
		helpArticleTitle = getResources().getStringArray(R.array.help_list_content)[0];
		helpArticlesContentWeb.loadDataWithBaseURL("", helpContent[0], "text/html", "utf-8", null);
		// Routes link clicks in the article through helpContentLinksWebViewClient instead of the
		// WebView's default handling.
		helpArticlesContentWeb.setWebViewClient(helpContentLinksWebViewClient());

		// Adjust the action bar
		if (mToolbar != null ) {
			((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);

			// Adjust orientation depending on whether it is Portrait or Landscape 
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
				
				// Only portrait shows the drawer toggle, so only portrait syncs its icon with the
				// drawer state.
				syncDrawerToggle(savedInstanceState);
			}
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(helpArticleTitle);

			// savedState is assigned only when the layout has a toolbar.
			savedState = savedInstanceState;
		}

		// Must be set before redrawLayouts, which picks its branch from this field rather than
		// from the configuration.
		this.currentOrientation = getResources().getConfiguration().orientation;
		
		// Make the font size bigger
		helpArticlesContentWeb.getSettings().setDefaultFontSize(20);
		
		// Adjust the position of the frame containing the actual help content
		redrawLayouts();
		
		// Allows the Fragment to override the action bar menu
		setHasOptionsMenu(true);
		
		return mHelpView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The drawer opens unless the previous instance was in landscape. For example, on a first
		// launch lastOrientation is -1, so shouldShowMenu is true and a portrait screen starts
		// with the drawer open. In landscape shouldShowDrawer locks it open regardless.
		boolean shouldShowMenu = lastOrientation != Configuration.ORIENTATION_LANDSCAPE;
		Log.e("ON START", "Saved ORIENTATION: " + lastOrientation +
				" - Current: " + currentOrientation + " - Menu show: " + shouldShowMenu);
		shouldShowDrawer(getResources().getConfiguration(), shouldShowMenu);
		
		// Replaces article 0, loaded in onCreateView, with the article picked before recreation.
		if (this.menuPos != -1) {
			updateTitleAndContent(this.menuPos);
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes every item, so this fragment leaves the action bar with no menu items.
		menu.clear();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.menuPos = position;
		updateTitleAndContent(position);
		// In portrait the drawer closes after a pick; in landscape it stays locked open.
		shouldShowDrawer(getResources().getConfiguration(), false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The platform calls this only when the activity handles the change itself; otherwise the
		// fragment is recreated and onCreate/onStart take this role.
		shouldShowDrawer(newConfig, false);
		this.currentOrientation = newConfig.orientation;
		Log.e("++++++", "Orientation changes");
		
		redrawLayouts();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens the drawer; in landscape the drawer is already locked open.
		if (item.getItemId() == android.R.id.home) {
			shouldShowDrawer(getResources().getConfiguration(), true);
		}
		return super.onOptionsItemSelected(item);
	}

	/******************************* HELPER METHODS *****************************************/
	
	private void shouldShowDrawer(Configuration config, boolean show) {
		// In landscape the drawer is locked open and show is ignored; in portrait it is unlocked
		// and then opened or closed from the left according to show.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.e("+++++++++", "LANDSCAPE MODE");
			
			helpNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
		} else {
			Log.e("+++++++++", "PORTRAIT MODE - Show: "+show);
			helpNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			helpNavigationDrawer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			
			if (show) {
				helpNavigationDrawer.openDrawer(Gravity.LEFT);
			} else {
				helpNavigationDrawer.closeDrawer(Gravity.LEFT);	
				helpNavigationDrawer.closeDrawers();
			}
		}	
	}
	
	/**
	 * Positions the content frame for currentOrientation and sets the action bar's title and home
	 * button to match.
	 */
	private void redrawLayouts() {
		Log.e("++++++", "Redraw layout");
		DrawerLayout.LayoutParams frameLayoutParams = (DrawerLayout.LayoutParams) helpArticlesFrame.getLayoutParams();
		DrawerLayout.LayoutParams listLayoutParams = 
				(DrawerLayout.LayoutParams) helpArticlesList.getLayoutParams();

		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.e("+++++++++", "LANDSCAPE MODE");
			// The frame's left margin grows by the list width and its width shrinks by the same
			// amount, so the content sits right of the always-open list. Example with explicit
			// pixel sizes: list 300, frame width 1000 with margin 0 becomes margin 300 and width
			// 700.
			frameLayoutParams.setMargins(
					frameLayoutParams.leftMargin + listLayoutParams.width,
					frameLayoutParams.topMargin, frameLayoutParams.rightMargin,
					frameLayoutParams.bottomMargin);
			frameLayoutParams.width -= listLayoutParams.width;
			helpArticlesFrame.setLayoutParams(frameLayoutParams);
			
			helpNavigationDrawer.setShouldInterceptTouches(false);
			
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(helpArticleTitle);
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
		} else {
			// Portrait: the left and right margins go back to 0 so the content spans the screen
			// under the sliding drawer. Width gets back what the left margin took from it.
			frameLayoutParams.width += frameLayoutParams.leftMargin;
			// Continuing the example: width 700 with margin 300 becomes width 1000, and then both
			// side margins become 0.
			frameLayoutParams.setMargins(
					0,
					frameLayoutParams.topMargin, 0, frameLayoutParams.bottomMargin);
			helpArticlesFrame.setLayoutParams(frameLayoutParams);

			helpNavigationDrawer.setShouldInterceptTouches(true);
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(helpArticleTitle);
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
			
			// Uses the bundle kept from onCreateView.
			syncDrawerToggle(savedState);
		}
	}
	
	/**
	 * position must be a valid index into both help_list_content and helpContent; onItemClick and
	 * onStart call this.
	 */
	private void updateTitleAndContent(int position) {
		helpArticleTitle = getResources().getStringArray(R.array.help_list_content)[position];
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(helpArticleTitle);
		helpArticlesContentWeb.loadDataWithBaseURL("", helpContent[position], "text/html", "utf-8", null);
	}
	
	private ActionBarDrawerToggle createNavigationDrawerListener() {
		// The anonymous subclass adds nothing, so it behaves like a plain ActionBarDrawerToggle;
		// it becomes the drawer listener and is kept in mDrawerToggle.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), helpNavigationDrawer, mToolbar,
				R.string.show_menu, R.string.close_menu)  {
		};
		return mDrawerToggle;
	}
	
	private WebViewClient helpContentLinksWebViewClient() {
		return new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Matching is by substring anywhere in the URL, and "signup" is tested first, so a
		        // mailto URL containing "signup" opens the sign-up screen. Returning true stops
		        // the WebView from loading the URL itself.
		        if (url.contains("signup")) {
		        	goToSignUpFrag();
		        } else if (url.contains("mailto")) {
		        	sendSupportEmail(url);
		        } else {
		            // Other URLs get the default WebViewClient decision, which lets the WebView
		            // load them.
		            return super.shouldOverrideUrlLoading(view, url);
		        }
		        return true;
		    }
		};
	}
	
	private void goToSignUpFrag() {
		
		SignUpFragment signUpFrag = new SignUpFragment();
		signUpFrag.setSigningUpFromMenuScreen(true);
    	signUpFrag.setSignUpSource(SignUpSource.HELP_SCREEN.getValue());
		// The sign-up fragment is added on top of main_container and put on the back stack, so
		// Back removes it and returns to help.
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.main_container, signUpFrag, "SignUpFrag")
				.addToBackStack("SignUpFrag")
				.commit();
	}
	
	public void sendSupportEmail(String url) {

		// MailTo.parse splits the mailto URL into recipient, subject, cc and body.
		MailTo mailTo = MailTo.parse(url);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// ACTION_SEND with text/plain lets the system offer any app that accepts a plain-text
		// send.
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
		emailIntent.putExtra(android.content.Intent.EXTRA_CC,
				mailTo.getCc() == null ? null : new String[]{mailTo.getCc()});
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
		startActivity(emailIntent);
	}
	
	/**
	 * Requires createNavigationDrawerListener to have run first, since it calls syncState on
	 * mDrawerToggle.
	 */
	protected void syncDrawerToggle(Bundle savedInstanceState) {
		mDrawerToggle.syncState();
	}
}
