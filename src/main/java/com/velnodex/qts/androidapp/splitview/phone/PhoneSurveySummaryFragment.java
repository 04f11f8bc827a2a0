/*
 * Shows a summary of one stored survey: its name, last-modified date and time, the user who
 * downloaded it and its response counts. It also shows up to three editable response filter fields
 * and writes their values back to the database whenever the fragment stops. onCreate gets the
 * survey id from the arguments or from saved state and loads the survey and its metadata list
 * once, and onCreateView fills the inflated layout from those two fields. The metadata array is
 * read to fill the filter fields and later changed and updated in saveResponseFilters, so index 0,
 * 1 and 2 always pair with filter1, filter2 and filter3. The toolbar's up button removes the
 * fragment and pops the back stack.
 */
package com.velnodex.qts.androidapp.splitview.phone;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.velnodex.qts.androidapp.MainActivity;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyMetaData;
import com.velnodex.qts.androidapp.utils.DateUtil;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;

/**
 * Fragment which displays a summary of information for a given survey.
 * Data is retrieved by the surveyId passed through the args bundle.
 */
public class PhoneSurveySummaryFragment extends Fragment {

    /** Custom TAG for logging. */
    private static final String TAG = PhoneSurveySummaryFragment.class.getName();
    /**
     * Read in onCreate and written to the saved state, so a recreated fragment reloads the same
     * survey.
     */
    private int surveyId;
    /**
     * Loaded once in onCreate and stays null if the lookup throws; the view-building helpers below
     * all dereference it.
     */
    private Survey mSurvey;
    /**
     * Array copy of the survey's metadata list; only indexes 0 to 2 are ever shown or saved, and
     * any later entries are ignored.
     */
    private SurveyMetaData[] mResponseFilters;

    public PhoneSurveySummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that SurveyListAdapter puts in the arguments, so onCreate reads either
        // source with one key.
        outState.putInt("com.velnodex.qts.androidapp.survey_id", surveyId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new fragment takes its id from the arguments set by its creator, so getArguments must
        // be non-null here; a recreated fragment reads the saved bundle instead.
        if(savedInstanceState == null) {
            surveyId = getArguments().getInt("com.velnodex.qts.androidapp.survey_id");
        }else {
            surveyId = savedInstanceState.getInt("com.velnodex.qts.androidapp.survey_id");
        }
        try{
            final DatabaseHelper mDatabaseHelper =  DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());
            mSurvey = mDatabaseHelper.getSurvey(surveyId);
            // The array is sized to the list's size, so toArray fills this array instead of
            // allocating another.
            mResponseFilters = mSurvey.getSurveyMetaDataList().toArray(new SurveyMetaData[mSurvey.getSurveyMetaDataList().size()]);
        }catch (Exception e){
            // A failure is only logged; mSurvey or mResponseFilters may then be null, and
            // onCreateView's catch turns the resulting exception into a null view.
            Log.e(TAG, "Could not load survey " + surveyId, e);
        }

        // Needed so onOptionsItemSelected receives the toolbar's home press.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Setup the view and initialize toolbar
            View view = inflater.inflate(R.layout.summary_fragment, container, false);
            // All three helpers read from this freshly inflated view and from mSurvey, so they
            // must run after inflation.
            initToolbarInView(view);

            //Initialize all text views and resource value depending on orientation
            initTextViewsInView(view);

            //Initialize all response title filters for the summary depending on orientation
            initResponseFiltersInView(view);

            return view;

        }catch (Exception e){
            Log.e(TAG, "Could not build survey summary view", e);
            // Reached when any helper throws, for example when mSurvey did not load; the fragment
            // then has no view.
            return null;
        }
    }

    /**
     * Sets up our toolbar to have a title and a back button.
     *
     * @param view
     */
    private void initToolbarInView(View view) {
        try {
            // Layouts without a toolbar skip the action bar setup; the casts assume the host
            // activity is an AppCompatActivity.
            Toolbar mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
            // An empty title with title display enabled leaves the bar showing only the up arrow.
            if (mToolbar != null) {
                ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }

    }

    @SuppressWarnings("deprecation")
    private void initTextViewsInView(View view){
        TextView surveyNameTextView;
        TextView publishedDateValueTextView;
        TextView publishedTimeValueTextView;
        TextView downloadedByValueTextView;
        TextView completedValueTextView;
        TextView sentValueTextView;
        TextView unsentValueTextView;
        TextView publishedLabelTextView;
        TextView unfinishedValueTextView;

        surveyNameTextView = (TextView) view.findViewById(R.id.survey_name);
        publishedDateValueTextView = (TextView) view.findViewById(R.id.published_date_value);
        publishedTimeValueTextView = (TextView) view.findViewById(R.id.published_time_value);

        // getLastModified is wrapped as a Timestamp, and both the date and the time strings are
        // formatted in the device's default time zone.
        Timestamp stamp = new Timestamp(mSurvey.getLastModified());
        TimeZone timeZone = TimeZone.getDefault();
        String publishedDate = DateUtil.getDateString(stamp, "MMM dd, yyyy", timeZone);
        String publishedTime = DateUtil.getDateString(stamp, "HH:mm:ss 'UTC' Z", timeZone);

        // An empty name falls back to the generic survey_name string.
        surveyNameTextView.setText(mSurvey.getName().isEmpty() ?
                getString(R.string.survey_name) :
                mSurvey.getName());
        publishedDateValueTextView.setText(publishedDate);
        publishedTimeValueTextView.setText(publishedTime);

        downloadedByValueTextView = (TextView) view.findViewById(R.id.downloaded_by_value);
        // With no username on the survey row, the database's current user is shown instead; an
        // SQLException is only logged, and the field keeps its layout text.
        if (mSurvey.getUsername() == null) {
            try {
                final DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());
                downloadedByValueTextView.setText(mDatabaseHelper.getCurrentUser().getUsername());
            } catch (SQLException e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        } else {
            downloadedByValueTextView.setText(mSurvey.getUsername());
        }

        completedValueTextView = (TextView) view.findViewById(R.id.completed_value);
        sentValueTextView = (TextView) view.findViewById(R.id.sent_value);
        unsentValueTextView = (TextView) view.findViewById(R.id.unsent_value);
        completedValueTextView.setText(String.valueOf(mSurvey.getCompleted()));
        sentValueTextView.setText(String.valueOf(mSurvey.getSent()));
        unsentValueTextView.setText(String.valueOf(mSurvey.getUnsent()));

        unfinishedValueTextView = (TextView) view.findViewById(R.id.unfinished_value);
        // Phones always show the unfinished count; on tablets both the value and its title are
        // hidden for orientations 0 and 2 and the count is shown otherwise.
        if(DeviceUtil.isTablet(getContext())) {
            // Landscape (0) and kiosk (2) surveys hide the unfinished count on tablets
            if(mSurvey.getOrientation()==0 || mSurvey.getOrientation()==2) {
                unfinishedValueTextView.setVisibility(View.GONE);
                view.findViewById(R.id.unfinished_title).setVisibility(View.GONE);
            }else
                unfinishedValueTextView.setText(String.valueOf(mSurvey.getUnfinish()));
        }else unfinishedValueTextView.setText(String.valueOf(mSurvey.getUnfinish()));

        // Draft surveys (state 0) show an "updated on" label
        if(mSurvey.getState()==SurveyConstants.SURVEYSTATE_DRAFT){
            // Only the label text changes; the value fields below it still show the last-modified
            // stamp.
            publishedLabelTextView = (TextView) view.findViewById(R.id.published_label);
            publishedLabelTextView.setText(getActivity().getResources().getString(R.string.summary_updated_on));
        }
    }

    /**
     * Shows one filter field for each non-null metadata entry, up to three, but only for a
     * published survey with at least one entry; otherwise the container and all three fields are
     * hidden. Example: a published survey with two entries shows filter1 and filter2, each with
     * its entry's name as the floating label and its value as the text, and filter3 keeps its
     * layout visibility.
     */
    private void initResponseFiltersInView(View view){

        // Response filters are only shown for published surveys (state 1)
        if (mResponseFilters!=null && mResponseFilters.length>0 && mSurvey.getState() == SurveyConstants.SURVEYSTATE_PUBLISHED) {
            ((LinearLayout) view.findViewById(R.id.summary_response_filters)).setVisibility(View.VISIBLE);

            // A null entry leaves its field at the layout's default visibility, while later
            // entries can still be shown.
            if (mResponseFilters[0] != null) {
                MaterialEditText filterOneEditText = (MaterialEditText) view.findViewById(R.id.filter1);
                filterOneEditText.setFloatingLabelText(mResponseFilters[0].getName());
                filterOneEditText.setText(mResponseFilters[0].getValue());
                filterOneEditText.setVisibility(View.VISIBLE);
            }
            if (mResponseFilters.length > 1 && mResponseFilters[1] != null) {
                MaterialEditText filterTwoEditText = (MaterialEditText) view.findViewById(R.id.filter2);
                filterTwoEditText.setFloatingLabelText(mResponseFilters[1].getName());
                filterTwoEditText.setText(mResponseFilters[1].getValue());
                filterTwoEditText.setVisibility(View.VISIBLE);
            }
            if (mResponseFilters.length > 2 && mResponseFilters[2] != null) {
                MaterialEditText filterThreeEditText = (MaterialEditText) view.findViewById(R.id.filter3);
                filterThreeEditText.setFloatingLabelText(mResponseFilters[2].getName());
                filterThreeEditText.setText(mResponseFilters[2].getValue());
                filterThreeEditText.setVisibility(View.VISIBLE);
            }
        }else{
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.summary_response_filters);
            MaterialEditText filterOneEditText = (MaterialEditText) view.findViewById(R.id.filter1);
            MaterialEditText filterTwoEditText = (MaterialEditText) view.findViewById(R.id.filter2);
            MaterialEditText filterThreeEditText = (MaterialEditText) view.findViewById(R.id.filter3);

            // The container and each field are hidden separately.
            linearLayout.setVisibility(View.GONE);
            filterOneEditText.setVisibility(View.GONE);
            filterTwoEditText.setVisibility(View.GONE);
            filterThreeEditText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No items are added; the options menu is enabled only so the home press arrives.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        KeyboardUtil.hideKeyboard(getActivity(), getActivity().getCurrentFocus());

        switch (item.getItemId()) {
            case android.R.id.home:
                // The transaction runs only when the host is a MainActivity that is not finishing,
                // but the home press is reported as handled either way.
                if(getActivity()!=null && getActivity() instanceof MainActivity && !getActivity().isFinishing()){
                    // The fragment is removed directly, and then the back-stack entry pushed by
                    // the list adapter's "SummaryFrag" transaction is popped;
                    // commitAllowingStateLoss lets the removal run even after state has been
                    // saved.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .remove(this)
                            .commitAllowingStateLoss();
                    getActivity().getSupportFragmentManager().popBackStack();

                    // Only on phones is MainActivity asked to refresh its menu fragment.
                    if(!DeviceUtil.isTablet(QuickTapSurvey.getAppContext())){
                        ((MainActivity) getActivity()).refreshMenuFragment();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        // Filters are saved each time the fragment stops, so edits persist with no explicit save
        // action.
        saveResponseFilters();
        super.onStop();
    }

    /**
     * Copies each filter field's text into its metadata entry and updates that row, using the same
     * index-to-field pairing as initResponseFiltersInView. It runs only for published surveys, the
     * only state in which those fields are shown. Every present entry is written, even if its text
     * did not change.
     */
    public void saveResponseFilters(){
        if(mSurvey != null && mSurvey.getState() == SurveyConstants.SURVEYSTATE_PUBLISHED) {
            try {
                // If the fragment has no view, the exception that follows is caught below and
                // nothing is saved.
                View view = getView();

                MaterialEditText filterOneEditText = (MaterialEditText) view.findViewById(R.id.filter1);

                DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());

                if(mResponseFilters!=null) {
                    // An entry is skipped when it is null or beyond the array's length, matching
                    // the checks used when the fields were filled.
                    if (mResponseFilters.length>0 && mResponseFilters[0] != null) {
                        SurveyMetaData data1 = mResponseFilters[0];
                        data1.setValue(filterOneEditText.getText().toString());
                        mDatabaseHelper.update(data1);
                    }

                    MaterialEditText filterTwoEditText = (MaterialEditText) view.findViewById(R.id.filter2);
                    if (mResponseFilters.length > 1 && mResponseFilters[1] != null) {
                        SurveyMetaData data2 = mResponseFilters[1];
                        data2.setValue(filterTwoEditText.getText().toString());
                        mDatabaseHelper.update(data2);
                    }

                    MaterialEditText filterThreeEditText = (MaterialEditText) view.findViewById(R.id.filter3);
                    if (mResponseFilters.length > 2 && mResponseFilters[2] != null) {
                        SurveyMetaData data3 = mResponseFilters[2];
                        data3.setValue(filterThreeEditText.getText().toString());
                        mDatabaseHelper.update(data3);
                    }
                }
            }catch (Exception e){
                // An exception stops the remaining updates, but rows already updated keep their
                // new values.
                Log.d(TAG, e.getMessage(), e);
            }
        }


    }
}
