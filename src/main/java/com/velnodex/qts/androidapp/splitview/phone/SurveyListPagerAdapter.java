package com.velnodex.qts.androidapp.splitview.phone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.CustomSwipeToRefresh;

/**
 * Pager with three tabs: all, drafts and published. Fragment state is neither saved nor restored.
 */
public class SurveyListPagerAdapter extends FragmentStatePagerAdapter {

    private Activity mActivity;
    //View that holds the swipe to refresh object so we can disable it appropriately if the pager view is being used, i.e. on phone portrait layout
    private CustomSwipeToRefresh mSwipeToRefresh;
    public SurveyListPagerAdapter(FragmentManager fm, Activity activity, CustomSwipeToRefresh swipeToRefresh) {
        super(fm);
        mActivity = activity;
        mSwipeToRefresh = swipeToRefresh;
    }

    @Override
    public Fragment getItem(int position) {
        //Return fragment for each mode we are using
        PhoneSurveyListFragment f = new PhoneSurveyListFragment();
        // Position maps to state: 0 gives -1 (all), 1 gives 0 (drafts), 2 gives 1 (published).
        Bundle args = new Bundle();

        //Pass values for the type of data to be retrieved
        //Draft value is 0
        //Published value is 1
        //Pager view for all will be 0, so we need to offset by 1
        args.putInt("surveyState", position - 1);
        f.setArguments(args);
        // Every page fragment shares the single swipe-to-refresh view.
        f.setSwipeToRefresh(mSwipeToRefresh);

        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        //Create title depending the type of fragment shown in the position
        String title = "";
        // Positions outside 0 to 2 get an empty title. getCount keeps positions within that range.
        switch (position) {
            case 0://All
                title = mActivity.getResources().getString(R.string.survey_state_filter_all);
                break;
            case 1://Drafts
                title = mActivity.getResources().getString(R.string.survey_state_filter_drafts);
                break;
            case 2://Published
                title = mActivity.getResources().getString(R.string.survey_state_filter_published);
                break;
        }

        return title;
    }

    @Override
    public int getCount() {
        //All, drafts and published
        return 3;
    }

    /**
     * Left empty to match saveState returning null, so after recreation getItem builds fresh
     * fragments.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /*
    * This will guarantee that the fragments will update if we swipe the view to refresh
    * */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /*
    * Will prevent the adapter from saving the state of its fragments
    **/
    @Override
    public Parcelable saveState() {
        return null;
    }
}
