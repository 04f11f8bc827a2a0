/*
 * Base screen for a list of help topics. Subclasses supply the row adapter, while titles and HTML
 * articles come from two parallel string-array resources. Tapping row i passes title[i] and
 * article[i] to a new BaseHelpItemFragment. That fragment replaces the main container and goes on
 * the back stack, and the home button pops that stack to return.
 */
package com.velnodex.qts.androidapp.splitview;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.helper.HelpListRowAdapter;

public abstract class BaseHelpFragment extends ListFragment {
    protected String[] mHelpContentTitles;
    protected String[] mHelpContentArticles;

    private static final String BASE_HELP_FRAGMENT_DEBUG = "BaseHelpFragment";

    protected Toolbar mToolbar;
    protected HelpListRowAdapter listRowAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so this fragment receives onOptionsItemSelected for the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_fragment, container, false);

        // Get the toolbar view inside the activity layout
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        if (mToolbar != null && getActivity() != null && !getActivity().isFinishing()){
            // The cast or a null support action bar can throw. The error is only logged, and the
            // list is still built without the toolbar setup.
            try {
                ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }catch (Exception e){
                Log.d(BASE_HELP_FRAGMENT_DEBUG, "Error occurred: " + e.getMessage());
            }
        }

        // The adapter is created and attached on each view creation. The subclass decides the
        // rows, and those rows must line up with the resource arrays loaded below.
        listRowAdapter = createHelpListAdapter();
        setListAdapter(listRowAdapter);

        // Row positions index straight into these arrays, so each must have at least as many
        // entries as the adapter has rows.
        mHelpContentTitles = getResources().getStringArray(R.array.help_list_content);
        mHelpContentArticles = getResources().getStringArray(R.array.help_article_content);

        return view;
    }

    // Subclasses supply the adapter for the help list
    public abstract HelpListRowAdapter createHelpListAdapter();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pressing the home button takes user back to previous screen
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null && !getActivity().isFinishing()){
                getActivity().getSupportFragmentManager().popBackStack();
            }

            // The home event is consumed even when the activity is finishing and nothing is
            // popped.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (getActivity() != null && !getActivity().isFinishing()){
            // The title and content are set before the transaction, because the item fragment
            // reads them when its view is created.
            BaseHelpItemFragment helpItemFragment = new BaseHelpItemFragment();
            helpItemFragment.setHelpTitle(mHelpContentTitles[position]);
            helpItemFragment.setHelpContent(mHelpContentArticles[position]);

            // Enter slides in from the right and the old list slides out left. On back, the list
            // reappears with no animation while the item slides out right.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, 0, R.anim.slide_out_right)
                    .replace(R.id.main_container, helpItemFragment, "HelpItemFrag")
                    .addToBackStack("HelpItemFrag")
                    .commit();
        }
    }
}
