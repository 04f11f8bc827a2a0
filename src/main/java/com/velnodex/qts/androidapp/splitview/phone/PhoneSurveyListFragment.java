/*
 * Shows surveys from SurveyManager in a list, filtered by the survey state passed in the fragment
 * arguments, and opens a tapped survey in a survey activity. onAttach keeps the host activity.
 * onActivityCreated reads the state, builds the empty-list view, subscribes to the survey list
 * through loadSurveys, and restores the scroll position kept by the MenuFragment tagged
 * "MenuFrag". Item clicks go by survey orientation either to a warning dialog or straight to
 * startSurvey, which starts the activity and writes the scroll position back to that MenuFragment.
 * Scroll callbacks tell the swipe-to-refresh view whether the list is at its top.
 */
package com.velnodex.qts.androidapp.splitview.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.common.view.CustomSwipeToRefresh;
import com.velnodex.qts.androidapp.container.PhoneSurveyContainerActivity;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.managers.SurveyManager;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;
import com.velnodex.qts.androidapp.utils.UserUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show survey list.
 * This fragment will used the data from {@link SurveyManager} to show the list of surveys.
 */
public class PhoneSurveyListFragment extends ListFragment {

    private static final String TAG = "PhoneSurveyListFragment";
    private SurveyListAdapter adapter;
    private ViewGroup mContainer;
    private CustomSwipeToRefresh mSwipeToRefresh;
    /**
     * Survey filter: SURVEYSTATE_ALL keeps every survey, and any other value keeps only surveys
     * whose getState() equals it. loadSurveys reads it again from the arguments on each call.
     */
    private int surveyState;
    private static final String SURVEY_STATE = "surveyState";
    /**
     * Scroll position copied from the MenuFragment on creation. Both are reset to 0 on the first
     * scroll-state change, and listIsAtTop only reports true while both are 0.
     */
    private int previousFirstVisibleListItem;
    private int previousTopOfFirstVisibleListItem;

    private CompositeDisposable disposableBag = new CompositeDisposable();
    /**
     * The single live survey-list subscription. loadSurveys subscribes only when this is null or
     * disposed, so repeated onResume calls do not stack subscribers.
     */
    private Disposable getSurveySubscribe = null;
    private AppCompatActivity rootActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LanguageUtil.updateSystemResourceWithCurrentLanguage();
        // Kept so initListView can inflate the empty view with this container as the layout-params
        // parent, without attaching it.
        mContainer = container;
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments take priority, and saved state is read only when there are none. With neither,
        // surveyState keeps its default 0, and loadSurveys does nothing without arguments.
        if (getArguments() != null) {
            this.surveyState = getArguments().getInt(SURVEY_STATE);
        } else if ((getArguments() == null) && (savedInstanceState != null)) {
            this.surveyState = savedInstanceState.getInt(SURVEY_STATE);
        }
        Log.d(TAG, "On Activity Created " + surveyState);
        // The list view exists only after onCreateView, so initListView must run here, before
        // loadSurveys attaches the adapter.
        initListView();
        loadSurveys();
        // If no MenuFragment is registered under "MenuFrag", or rootActivity is null, the
        // exception is logged and the list opens at its top.
        try {
            MenuFragment menuFragment = (MenuFragment) rootActivity.getSupportFragmentManager().findFragmentByTag("MenuFrag");
            previousFirstVisibleListItem = menuFragment.getFirstVisibleListItem();
            previousTopOfFirstVisibleListItem = menuFragment.getTopOfFirstVisibleListItem();
            getListView().setSelectionFromTop(menuFragment.getFirstVisibleListItem(), menuFragment.getTopOfFirstVisibleListItem());
        } catch (Exception ex) {
            Log.w(TAG, "Error occurred: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SURVEY_STATE, surveyState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null adapter means loadSurveys could not build one (no arguments or a finishing
        // activity), so there is nothing to refresh. listenForSurveyUpdate here is paired with
        // removeSurveyUpdate in onPause.
        if (adapter != null) {
            loadSurveys();
            adapter.listenForSurveyUpdate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.removeSurveyUpdate();
        }
    }

    /**
     * When destroy this fragment, needs to clean up resources and etc.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bag's subscriptions, including getSurveySubscribe, are disposed here. Nulling the
        // field makes a later loadSurveys start a fresh subscription.
        if (!disposableBag.isDisposed()) {
            disposableBag.dispose();
            disposableBag.clear();
        }
        getSurveySubscribe = null;
        if (adapter != null) {
            // The adapter's data is emptied and observers invalidated before the reference is
            // dropped.
            adapter.updateData(null);
            adapter.notifyDataSetInvalidated();
            adapter = null;
        }
        if (rootActivity != null) {
            rootActivity = null;
        }
    }

    /**
     * Initialize the components in the list view
     */
    private void initListView() {
        // list setting
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The divider drawable comes from the application context, with a fixed height of 1 pixel.
        getListView().setDivider(QuickTapSurvey.getAppContext().getResources().getDrawable(R.drawable.survey_list_divider));
        getListView().setDividerHeight(1);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Runs on every scroll frame, so the swipe view's "at top" flag stays current
                // during a fling.
                if (mSwipeToRefresh != null) {
                    try {
                        mSwipeToRefresh.setIsSubViewAtTop(PhoneSurveyListFragment.this.listIsAtTop());
                    } catch (Exception ex) {
                        Log.w(TAG, "mSwipeToRefresh got an error when onScroll: " + ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll-state change drops the restored offsets, so listIsAtTop then judges
                // only from the first child's live top.
                PhoneSurveyListFragment.this.previousFirstVisibleListItem = 0;
                PhoneSurveyListFragment.this.previousTopOfFirstVisibleListItem = 0;

                // mSwipeToRefresh is not null-checked here; any exception, including one before
                // setSwipeToRefresh has been called, is caught and logged.
                try {
                    mSwipeToRefresh.setIsSubViewAtTop(PhoneSurveyListFragment.this.listIsAtTop());
                } catch (Exception ex) {
                    Log.w(TAG, "mSwipeToRefresh got an error when onScrollStateChanged calls: " + ex.getMessage(), ex);
                }
            }
        });

        // when there is no layout at all, we need show no survey view.
        View v = ((LayoutInflater)QuickTapSurvey.getAppContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_surveys_layout, mContainer, false);

        TextView noSurveyTextView = (TextView) v.findViewById(R.id.no_survey_text);
        TextView messageLine1 = (TextView) v.findViewById(R.id.message_line1_text);
        TextView messageLine2 = (TextView) v.findViewById(R.id.message_line2_text);
        // The empty view is only built when arguments exist. Demo users get only the main text,
        // and the two message lines keep the visibility set in the layout.
        Bundle bundle = getArguments();
        if (null != bundle) {
            switch (bundle.getInt(SURVEY_STATE)) {
                case SurveyConstants.SURVEYSTATE_ALL: // all surveys
                    noSurveyTextView.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey));
                    if (!UserUtil.isCurrentUserDemoUser(rootActivity)) {
                        messageLine1.setVisibility(View.VISIBLE);
                        messageLine2.setVisibility(View.VISIBLE);
                        messageLine1.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_message1));
                        messageLine2.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_message2));
                    }
                    break;

                // Drafts get their own text for all three lines. Published surveys differ from
                // "all" only in the main text, and unknown states fall back to the "all" texts.
                case SurveyConstants.SURVEYSTATE_DRAFT: // draft surveys
                    noSurveyTextView.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_draft));
                    if (!UserUtil.isCurrentUserDemoUser(rootActivity)) {
                        messageLine1.setVisibility(View.VISIBLE);
                        messageLine2.setVisibility(View.VISIBLE);
                        messageLine1.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_message1_draft));
                        messageLine2.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_message2_draft));
                    }
                    break;

                case SurveyConstants.SURVEYSTATE_PUBLISHED: // published surveys
                    noSurveyTextView.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_published));
                    if (!UserUtil.isCurrentUserDemoUser(rootActivity)) {
                        messageLine1.setVisibility(View.VISIBLE);
                        messageLine2.setVisibility(View.VISIBLE);
                        messageLine1.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_message1));
                        messageLine2.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_message2));
                    }
                    break;

                default:
                    noSurveyTextView.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey));
                    if (!UserUtil.isCurrentUserDemoUser(rootActivity)) {
                        messageLine1.setVisibility(View.VISIBLE);
                        messageLine2.setVisibility(View.VISIBLE);
                        messageLine1.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_message1));
                        messageLine2.setText(QuickTapSurvey.getAppContext().getResources().getString(R.string.survey_list_no_survey_message2));
                    }
                    break;
            }

            ((ViewGroup)getListView().getParent()).addView(v);
            getListView().setEmptyView(v);
        }
    }

    /**
     * when click a item, should forward the request to right activity / fragment.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item click listener is removed for one second so that repeated taps cannot open the
        // survey twice.
        final AdapterView.OnItemClickListener itemClickListener = l.getOnItemClickListener();
        l.setOnItemClickListener(null);

        final Survey oneSurvey = (Survey) this.getListAdapter().getItem(position);
        // Orientation 0 and 2 are face-to-face and kiosk surveys, and 3 is an online survey, going
        // by the warning titles each one picks.
        switch (oneSurvey.getOrientation()) {
            case 0:
            case 2:
                // face-to-face and kiosk surveys: warn when not on a tablet
                if (DeviceUtil.isTablet(QuickTapSurvey.getAppContext())) {
                    startSurvey(oneSurvey);
                } else {
                    warningDialog(oneSurvey.getOrientation() == 0 ? R.string.menu_warning_survey_face_to_face : R.string.menu_warning_survey_kiosk,
                            R.string.phone_survey_warning_message_tablet, oneSurvey);
                }
                break;
            case 3:
                // online survey
                warningDialog(R.string.menu_warning_survey_online, DeviceUtil.isTablet(QuickTapSurvey.getAppContext()) ? R.string.tablet_survey_warning_message_web : R.string.phone_survey_warning_message_web, oneSurvey);
                break;
            default:
                // Any other orientation, such as 1, opens without a warning.
                startSurvey(oneSurvey);
                break;
        }

        // The Handler is created on the calling (main) thread, so the listener is restored there
        // after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                l.setOnItemClickListener(itemClickListener);
            }
        }, 1000);
    }

    /**
     * when user chose to open the survey, gives them a warning window.
     * if click OK, the survey will be opened.
     * @param titleResource string resource id for the title in the alert window
     * @param messageResource string resource id for the message in the alert window
     * @param oneSurvey class Survey object model survey will be launched.
     */
    private void warningDialog(int titleResource, int messageResource, Survey oneSurvey) {
        // The dialog needs a live activity window, so nothing happens when the host is gone or
        // finishing.
        if (null == rootActivity || rootActivity.isFinishing()) return;
        final AlertDialog warningDlg = new AlertDialog.Builder(rootActivity, R.style.StackedAlertDialogStyle).create();
        warningDlg.setTitle(titleResource);
        warningDlg.setMessage(QuickTapSurvey.getAppContext().getResources().getString(messageResource));
        // Only a positive button is set. Dismissing the dialog any other way leaves the survey
        // unopened.
        warningDlg.setButton(AlertDialog.BUTTON_POSITIVE,
                QuickTapSurvey.getAppContext().getResources().getString(R.string.dialog_button_ok),
                (dialog, which) -> {
                    warningDlg.dismiss();
                    startSurvey(oneSurvey);
                });
        warningDlg.show();
    }

    /**
     * When this fragment attaches to an activity, keeps the activity in a field.
     * @param context activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not an AppCompatActivity.
        rootActivity = (AppCompatActivity) context;
    }

    /**
     * start the survey.
     */
    private void startSurvey(Survey survey) {
        try {
            Intent intent;
            Bundle bundle = new Bundle();
            bundle.putInt("com.velnodex.qts.androidapp.survey_id", survey.getSurveyId());

            // The tablet branch needs a live activity. Orientation 1 or 3 opens
            // PhoneSurveyContainerActivity with type 1, and 0 or 2 opens SurveyLandscapeActivity
            // with type 2. Any other orientation on a tablet starts no activity.
            if (DeviceUtil.isTablet(QuickTapSurvey.getAppContext()) && (null != rootActivity) && !(rootActivity.isFinishing())) {
                if ((survey.getOrientation() == 1) ||
                        (survey.getOrientation() == 3)) {
                    bundle.putInt("com.velnodex.qts.androidapp.survey_type", 1);
                    intent = new Intent(getContext(), PhoneSurveyContainerActivity.class);
                    intent.putExtras(bundle);
                    // The host activity, not this fragment, receives the result, under request
                    // code 1.
                    rootActivity.startActivityForResult(intent, 1);
                } else if ((survey.getOrientation() == 0) ||
                        (survey.getOrientation() == 2)) {
                    bundle.putInt("com.velnodex.qts.androidapp.survey_type", 2);
                    intent = new Intent(getContext(), SurveyLandscapeActivity.class);
                    intent.putExtras(bundle);
                    rootActivity.startActivityForResult(intent, 1);
                }
            } else {
                // Phones, and tablets without a live activity, open PhoneSurveyContainerActivity
                // with type 4. A null rootActivity throws here, and the exception is logged by the
                // catch below.
                intent = new Intent(getContext(), PhoneSurveyContainerActivity.class);
                bundle.putInt("com.velnodex.qts.androidapp.survey_type", 4);
                intent.putExtras(bundle);
                rootActivity.startActivityForResult(intent, 1);
            }

            // The position is saved whether or not an activity was started, so the list can return
            // to it through onActivityCreated.
            saveListViewPosition();
        } catch (Exception ex) {
            Log.w(TAG, "Exception occurs when startSurvey() calls: " + ex.getMessage(), ex);
        }
    }

    /**
     * load the survey list from the {@link SurveyManager}.
     */
    public void loadSurveys() {
        // Starts empty so the adapter, and with it the empty view, is in place before the first
        // emission.
        final ArrayList<Survey> surveyList = new ArrayList<>();
        if (null != getArguments()) {
            surveyState = getArguments().getInt(SURVEY_STATE);

            Log.d(TAG, "*********** Subscribe to get survey list Observer");

            // The adapter is created now only if there is a usable activity. Otherwise the first
            // emission creates it.
            if ((null == adapter) && (null != rootActivity) && !rootActivity.isFinishing()) {
                adapter = new SurveyListAdapter(rootActivity, surveyList);
                setListAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            if ((null == getSurveySubscribe) || getSurveySubscribe.isDisposed()) {
                getSurveySubscribe = SurveyManager.INSTANCE.getSurveyList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(arrayList -> {
                            Log.d(TAG, "********** Got survey list from Manager");
                            List<Survey> tempSurveyList = new ArrayList<>();
                            switch (surveyState) {
                                case SurveyConstants.SURVEYSTATE_ALL: // all surveys
                                    tempSurveyList.addAll(arrayList);
                                    break;
                                default:
                                    for (Survey temp : arrayList) {
                                        if (surveyState == temp.getState()) {
                                            tempSurveyList.add(temp);
                                        }
                                    }
                                    break;
                            }
                            // The adapter is created here if the activity was unusable on the
                            // earlier attempt, or else given the new filtered list.
                            if ((null == adapter) && (null != rootActivity) && !rootActivity.isFinishing()) {
                                adapter = new SurveyListAdapter(rootActivity, tempSurveyList);
                                setListAdapter(adapter);
                            } else if (null != adapter) {
                                adapter.updateData(tempSurveyList);
                            }

                            //Trigger the adapter to do a refresh
                            if (null != adapter && null != tempSurveyList && tempSurveyList.size() > 0) {
                                adapter.notifyDataSetChanged();
                            }
                        }, throwable -> {
                            // Errors are only logged. The errored subscription reports itself
                            // disposed, so the next loadSurveys call (for example from onResume)
                            // subscribes again.
                            Log.d(TAG, "Error occurred: " + throwable.getMessage());
                        });
                // Held in the bag so onDestroy can dispose it.
                disposableBag.add(getSurveySubscribe);
            }
        }
    }

    /**
     * detect if the list view at the top when pull up.
     */
    private boolean listIsAtTop()   {
        // An empty list counts as at the top. Otherwise both restored offsets must be 0 and the
        // first child's top must be 0, so a list restored to item 5 reports false until its first
        // scroll-state change.
        return (getListView().getChildCount() == 0) ||
                (previousFirstVisibleListItem == 0 && previousTopOfFirstVisibleListItem == 0 && getListView().getChildAt(0).getTop() == 0);
    }

    /**
     * set view which can pull up and down for refresh the list.
     */
    public void setSwipeToRefresh(CustomSwipeToRefresh swipe) {
        // Until this is called, scroll callbacks have no swipe view to update.
        mSwipeToRefresh = swipe;
    }

    /**
     * save the current list item position to the {@link MenuFragment} object.
     */
    private void saveListViewPosition() {
        try {
            // Stores the first visible adapter position and the first child's pixel offset, which
            // are the values onActivityCreated reads back. A list with no children stores offset
            // 0, and a missing MenuFragment is only logged.
            MenuFragment menuFragment = (MenuFragment) rootActivity.getSupportFragmentManager()
                    .findFragmentByTag("MenuFrag");
            menuFragment.setFirstVisibleListItem(getListView().getFirstVisiblePosition());
            View listItem = getListView().getChildAt(0);
            int top = (listItem == null) ? 0 : listItem.getTop();
            menuFragment.setTopOfFirstVisibleListItem(top);
        } catch (Exception ex) {
            Log.w(TAG, "Exception occurs when saveListViewPosition calls: " + ex.getMessage(), ex);
        }
    }
}
