/*
 * Shows one survey on a phone screen. The survey and its elements are read from the database on an
 * I/O thread. Element fragments are then added in batches to a vertical layout inside a scroll
 * view, following basic and complex skip logic, and the next batch is pulled in as the user nears
 * the bottom. Answers reach saveResponse, which records them in a Responses store and re-runs the
 * walk from the changed element so that branches appear or vanish. onCreate must build the shared
 * collections before onCreateView starts the asynchronous load; mElements, mElementFragMap and
 * mSkippedElementPositions are then shared by the loader, the validators and submission, and a
 * successful submit either restarts the survey or closes the activity.
 */
package com.velnodex.qts.androidapp.container.phone;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.ForeignCollection;
import com.velnodex.qts.androidapp.MainActivity;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.common.constants.PermissionConstants;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.common.helper.ScrollViewEventHandler;
import com.velnodex.qts.androidapp.common.view.StickyScrollView;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.Responses;
import com.velnodex.qts.androidapp.data.UnSaveResponseManager;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.elements.mobileform.MobileFormMultiChoice;
import com.velnodex.qts.androidapp.elements.mobileform.MobileFormRanking;
import com.velnodex.qts.androidapp.elements.mobileform.MobileFormTermCondition;
import com.velnodex.qts.androidapp.elements.phone.PhoneAlphanumericElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneBaseElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneBaseTextInputElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneBinaryElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneDatePickerElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneDisplayTextElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneEmailElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneEndScreenFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneImageDisplayElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneLikertElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneListPickerElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneMapPointElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneMultiChoiceElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneMultiChoiceImageElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneMultiSelectElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneMultiSelectImageElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneNetPromoterScoreElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneNumberElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhonePhotoCaptureElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhonePostalCodeElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneQRCodeElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneRankingElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneSatisfactionElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneSignatureCaptureElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneSliderElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneStarRatingElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneStopWatchElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneSwipeToRevealElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneTelephoneElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneTelephoneInternationalElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneTermsConditionElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneTextAreaElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneUnsupportedElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneWebsiteElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneWebsiteViewerElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneYouTubeElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneZipCodeElementFragment;
import com.velnodex.qts.androidapp.interfaces.ISurveyElement;
import com.velnodex.qts.androidapp.managers.SurveyManager;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.CrashlyticHelper;
import com.velnodex.qts.androidapp.utils.DateUtil;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.DialogUtil;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.ResourcesUtil;
import com.velnodex.qts.androidapp.utils.skiplogic.Expression;
import com.velnodex.qts.androidapp.utils.skiplogic.IResponseManager;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class PhoneSurveyContainerFragment extends Fragment implements ScrollViewEventHandler , IResponseManager {

    private static final String TAG = "PhoneSurveyContainer";

    /**
     * Fraction of the loaded content height that the visible bottom edge must pass before
     * onScrollViewChanged requests the next batch; see the worked example there.
     */
    private static final float SCREEN_HEIGHT_PERCENT = 0.75F;

    /**
     * Delay before the mandatory check that onScrollViewChanged schedules after a batch load, when
     * a failed submit has set needValidationCheck.
     */
    private static final long MANDATORY_RESPONSE_CHECK_TIME_DELAY_IN_MS = 2000L;

    /**
     * Obtained in onCreate; retrieveCurrentSurvey fetches it again if that attempt failed and left
     * it null.
     */
    protected DatabaseHelper mDatabaseHelper;
    /**
     * Null until retrieveCurrentSurvey finishes on the I/O thread; if it is still null after
     * loading, onCreateView closes the activity.
     */
    protected Survey mCurrentSurvey;
    /**
     * Element fragments keyed by their element's 1-based position; filled by
     * loadElementWithPosition and addElementFragmentToList, trimmed by unloads and cleared on
     * restart.
     */
    protected HashMap<Integer, PhoneBaseElementFragment> mElementFragMap;
    /**
     * Copy of the survey's element list; the list index is the position minus one, so position 3
     * is mElements.get(2). It stays null if loading the survey failed, and
     * loadElementsStartingAtPosition then does nothing.
     */
    protected List<SurveyElement> mElements;
    /**
     * Maps an element position to the positions whose complex skip logic depends on it;
     * processComplexSkipLogicForElement reloads from the smallest of them.
     */
    HashMap<Integer, ArrayList<Integer>> mCslDependencyMap;
    /**
     * Time of the first saved answer of the current response, from DateUtil.getNowLong; 0 means
     * nothing has been answered yet, and endCurrentSurveyResponse sets it back to 0.
     */
    protected long mResponseDateStarted = 0;

    /**
     * Store for the response in progress, holding answers keyed by element id and the ids of
     * elements marked as seen; created in retrieveCurrentSurvey and reset on restart.
     */
    private Responses responses;

    /**
     * Photo fragment waiting for a camera result; onActivityResult hands the result to it once and
     * then clears it.
     */
    private PhonePhotoCaptureElementFragment mActivePhotoCaptureElementFragment;

    private PhoneEndScreenFragment endScreenFragment;
    private LinearLayout mSurveyElementsLayout;
    private LinearLayout mBottomPaddingLayout;
    /**
     * 1-based positions jumped over by skip logic; the mandatory checks ignore them, and an unload
     * drops every entry at or after its start position.
     */
    private ArrayList<Integer> mSkippedElementPositions;
    /**
     * Position that scroll-triggered loading resumes from; 0 means none, which every unload sets,
     * and scroll loading stays off until a walk records a new value.
     */
    private int mNextElementPositionToLoad;
    private StickyScrollView mQuestionScrollView;
    /**
     * True once a walk reaches the end screen; it stops scroll loading and allows the bottom
     * padding to be added.
     */
    private boolean mIsSurveyCompletelyLoaded;
    /**
     * Result of the last checkMandatoryResponses run, exposed through didSurveyFailSubmit.
     */
    private boolean mDidSurveyFailSubmit;
    private View surveyContainerView;
    /**
     * Most recent fragment placed by the loader; before a scroll load its position is compared
     * with mNextElementPositionToLoad.
     */
    private PhoneBaseElementFragment mLastLoadedElementFragment;
    /**
     * Guard against overlapping walks: set when one starts, and cleared by its completion or error
     * handler, or by reloadElementWithResponse when it cancels one.
     */
    private boolean isLoadingElements = false;
    /**
     * The load walk in progress, if any.
     */
    private Disposable loadElementsDisposable;
    /**
     * Height of the whole container view, measured on the first scroll event; 0 means it has not
     * been measured yet.
     */
    private int viewPortHeight = 0;
    private int numFragAddedToView = 0; //How many element fragments already loaded for the first few question to show on screen
    private int totalViewToLoad = 0;
    /**
     * Height of the element layout, refreshed on each scroll event and compared against the
     * visible bottom edge.
     */
    private int scrollHeight = 0;
    private List<Integer> elementRemovedFromView = new ArrayList<>(); //The response got deleted by seeing no view for that ele
    /**
     * Set to false when initialMandatoryUnResponseCheck finds a missing answer; while it is false,
     * every scroll event reruns checkMandatoryResponses.
     */
    private boolean globalHasAnswerInMandatoryQuestion = true;
    /**
     * Set when the mandatory-check dialog is dismissed; the next scroll-triggered batch then
     * schedules a delayed recheck and clears the flag.
     */
    private boolean needValidationCheck = false;

    /**
     * Last location from the app location manager, refreshed on resume, on permission grant, at
     * submit and at restart; set to null when permission is refused.
     */
    private Location responseLocation;

    /**
     * Decides, on a back press in a published survey, whether leaving goes ahead; it is built only
     * once the survey language is known.
     */
    private UnSaveResponseManager unSaveResponseManager;

    private FloatingActionButton submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            mDatabaseHelper = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());
        } catch (Exception e) {
            Log.d("SurveyContainerFragment", String.valueOf(e.getMessage()));
        }

        // Made here, before onCreateView starts the asynchronous load that fills them.
        mElementFragMap = new HashMap<>();
        mSkippedElementPositions = new ArrayList<>();
        mCslDependencyMap = new HashMap<>();

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint("CheckResult")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            surveyContainerView = inflater.inflate(R.layout.survey_container_fragment, container, false);
            // The indicator and the submit button start hidden; the toolbar and submit-button
            // setup show whichever one the survey state calls for.
            surveyContainerView.findViewById(R.id.draft_survey_indicator).setVisibility(View.GONE);

            submitButton = surveyContainerView.findViewById(R.id.submit_button);
            submitButton.setVisibility(View.GONE);

            // The overlay covers the layout while the survey loads and is faded out after setup.
            final View waiting = surveyContainerView.findViewById(R.id.overlay_frag);
            waiting.setVisibility(View.VISIBLE);
            // retrieveCurrentSurvey touches the database, so it runs on an I/O thread; everything
            // after it touches views and therefore runs back on the main thread.
            Completable.fromAction(() -> retrieveCurrentSurvey())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        // A survey that could not be read closes the activity instead of showing
                        // an empty form.
                        if (mCurrentSurvey == null) {
                            exitSurvey();
                            return;
                        }
                        ResourcesUtil.setResourcesLocaleForSurveyLanguage(getContext(), mCurrentSurvey.getSurveyLanguage());
                        unSaveResponseManager = new UnSaveResponseManager(getContext(), mCurrentSurvey.getSurveyLanguage());
                        initToolbarInSurveyContainerView(surveyContainerView);
                        setBackButtonHandlerForView(surveyContainerView);
                        // Binds mSurveyElementsLayout, which onScrollViewChanged reads, and starts
                        // the first walk; it runs before the scroll listener is attached just
                        // below.
                        loadSurveyInSurveyContainer(surveyContainerView);
                        initScrollViewListenerInSurveyContainerView(surveyContainerView);
                        initSubmitButtonInSurveyContainerView(surveyContainerView);
                        // The fade lasts 200 ms; the overlay is set to GONE only when the
                        // animation ends.
                        waiting.animate().setDuration(200)
                                .alpha(0f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                waiting.setVisibility(View.GONE);
                            }
                        });
                    });


        } catch (Exception e) {
            // Setup errors are only logged; the view is still returned, whatever state it reached.
            Log.e(TAG, e.getMessage(), e);
        }
        return surveyContainerView;
    }

    /**
     * Adds to the same counter that the loader raises for each emitted position and that unloads
     * lower for each removed fragment.
     */
    public void elementViewDidLoad() {
        this.numFragAddedToView++;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates run only while the fragment is resumed, and onPause stops them.
        SurveyManager.INSTANCE.appLocationManager.startLocationUpdates();
        getLastKnownLocation();
        Log.e("*********", "Survey Fragment resume");
        if(mCurrentSurvey != null )
            Log.e("**************","Survey Lang: "+mCurrentSurvey.getSurveyLanguage());
    }

    @Override
    public void onPause(){
        super.onPause();
        SurveyManager.INSTANCE.appLocationManager.stopLocationUpdates();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu leaves no action items; the toolbar's home arrow is still delivered to
        // onOptionsItemSelected.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When another fragment sits on top of the back stack, the event is left for it.
        if (!isSurveyContainerTopMostFragment()) {
            return false;
        }

        switch (item.getItemId()) {
            case android.R.id.home: {
                handleBackButtonPress();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void setBackButtonHandlerForView(View containerView) {
        // The view must hold focus to receive key events, so it is made focusable in touch mode
        // and then takes focus.
        containerView.setFocusableInTouchMode(true);
        containerView.requestFocus();
        containerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (!isSurveyContainerTopMostFragment()) {
                    return false;
                }

                // Acting only on key-up handles each back press once; the key-down event returns
                // false and passes through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBackButtonPress();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void initToolbarInSurveyContainerView(View containerView) {
        try {
            Toolbar toolbar = (Toolbar) containerView.findViewById(R.id.toolbar);

            // The cast to AppCompatActivity needs a live activity, so a missing or finishing
            // activity skips the toolbar setup.
            if (toolbar != null && getActivity() != null && !getActivity().isFinishing()) {
                ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
                }

                toolbar.setTitleTextColor(Color.WHITE);
                toolbar.setTitle(mCurrentSurvey.getName());
            }

            // State 0: draft survey
            if (mCurrentSurvey.getState() == SurveyConstants.SURVEYSTATE_DRAFT) {
                TextView draftSurveyIndicator = (TextView) containerView.findViewById(R.id.draft_survey_indicator);
                draftSurveyIndicator.setText(getString(R.string.menu_title_draftsurvey));
                draftSurveyIndicator.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any error here is only logged, and the toolbar is left as it was.
            Log.w(TAG, "Error occurred: " + e.getMessage(), e);
        }
    }

    /**
     * Raises the floating submit button while manual input is shown and returns it to its normal
     * margin otherwise; a hidden button is left alone.
     */
    public void adjustSubmitButtonForAutoSuggestion(boolean isManualInput){
        if(submitButton != null && submitButton.getVisibility()!=View.GONE){
            try {
                int marginInPixels = isManualInput?getResources().getDimensionPixelSize(R.dimen.float_button_up):getResources().getDimensionPixelSize(R.dimen.float_button_normal);
                ConstraintSet set = new ConstraintSet();

                if(getView() != null){
                    ConstraintLayout constraintLayout = ((ConstraintLayout)getView().findViewById(R.id.phone_top_container));
                    // Cloning first keeps every other constraint in the layout; only the button's
                    // bottom link to the parent is replaced before applyTo.
                    set.clone(constraintLayout);
                    set.connect(
                            R.id.submit_button,
                            ConstraintSet.BOTTOM,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.BOTTOM,
                            marginInPixels);

                    set.applyTo(constraintLayout);
                }
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Error occurred: " + e.getMessage(), e);
            }
        }
    }

    private void initSubmitButtonInSurveyContainerView(View containerView) {
        // State 1: active survey
        if (mCurrentSurvey.getState() == SurveyConstants.SURVEYSTATE_PUBLISHED) {
            // Only a published survey gets a submit button, and a click asks for confirmation
            // before submitting; in every other state the button stays hidden.
            containerView.findViewById(R.id.draft_survey_indicator).setVisibility(View.GONE);
            submitButton.setSize(FloatingActionButton.SIZE_NORMAL);
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitResponsePrompt();
                }
            });
        } else {
            submitButton.setVisibility(View.GONE);
        }
    }

    private void initScrollViewListenerInSurveyContainerView(View containerView) {
        mQuestionScrollView = (StickyScrollView) containerView.findViewById(R.id.survey_element_scroll_view);
        // This fragment receives the scroll view's change and touch events, which drive batch
        // loading and keyboard hiding.
        mQuestionScrollView.setScrollViewEventHandler(this);
    }

    /**
     * Optional listener, told about every scroll event that is not dropped while a load is
     * running.
     */
    private ScrollEventDelegate scrollEventDelegate;
    public void setScrollEventDelegate(ScrollEventDelegate delegate){this.scrollEventDelegate = delegate;}

    @Override
    public void onScrollViewChanged() {
        if(isLoadingElements)
            return; //Assuming the onScrollViewChanged will get called again after swiping up once
        if(this.scrollEventDelegate != null)
            this.scrollEventDelegate.onScroll();
        //Load element on scroll to bottom
        if(this.viewPortHeight == 0)
            this.viewPortHeight = this.surveyContainerView.getHeight();
        // The visible bottom edge in content coordinates: the current scroll offset plus the
        // measured viewport height.
        int bottomPos = this.mQuestionScrollView.getScrollY()+this.viewPortHeight;
        this.scrollHeight = this.mSurveyElementsLayout.getHeight();
        if(!this.mIsSurveyCompletelyLoaded){
            // While an earlier check has found a missing mandatory answer, each scroll reruns the
            // check on the main looper, so the error marks keep up with newly shown elements.
            if(!this.globalHasAnswerInMandatoryQuestion){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        checkMandatoryResponses();
                    }
                });
            }
            // Example: content 2000 px high and a viewport of 800 px. At scrollY 500 the bottom is
            // 1300, below 2000 × 0.75 = 1500, so nothing loads; at scrollY 800 the bottom is 1600
            // and a batch is requested. The walk must also have left a non-zero resume position
            // past the last loaded fragment.
            if(bottomPos > (this.scrollHeight*PhoneSurveyContainerFragment.SCREEN_HEIGHT_PERCENT) && this.mNextElementPositionToLoad != 0 && this.mNextElementPositionToLoad > this.mLastLoadedElementFragment.getElement().getPosition()){
                Log.d(PhoneSurveyContainerFragment.TAG,"Preload "+bottomPos+" - "+scrollHeight);
                Log.d(PhoneSurveyContainerFragment.TAG,"Preload "+this.numFragAddedToView+" - "+this.totalViewToLoad);
                this.loadElementsStartingAtPosition(this.mNextElementPositionToLoad,false);
                // Requested by the dialog of a failed mandatory check; the delay lets the new
                // batch's fragments appear before they are checked.
                if(this.needValidationCheck){
                    this.needValidationCheck = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkMandatoryResponses();
                        }
                    },PhoneSurveyContainerFragment.MANDATORY_RESPONSE_CHECK_TIME_DELAY_IN_MS);
                }

            }
        }
        // Any vertical offset left on the root view is cleared on each scroll.
        if(this.getView() != null && this.getView().getTranslationY() != 0.0F)
            this.getView().setTranslationY(0.0F);
    }

    public interface ScrollEventDelegate{
        void onScroll();
    }

    @Override
    public void onTouchScrollView() {
        // Touching the question list dismisses both the system keyboard and the custom keyboard
        // views.
        hideKeyboard();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only one capture waits at a time; clearing the reference after passing the result on
        // keeps later results from reaching it.
        if (mActivePhotoCaptureElementFragment != null) {
            mActivePhotoCaptureElementFragment.onActivityResult(requestCode, resultCode, data);
            mActivePhotoCaptureElementFragment = null;
        }
    }

    /**
     * Positions are 1-based, so 1 starts the walk at the first element.
     */
    private void loadSurveyInSurveyContainer(View containerView) {
        mSurveyElementsLayout = (LinearLayout) containerView.findViewById(R.id.survey_elements);
        requestLocationPermission();
        loadElementsStartingAtPosition(1,false);
    }

    /**
     * Records an answer for an element. When the answer changed, it re-runs skip logic from that
     * element and rechecks that element's state.
     */
    public void saveResponse(SurveyElement element, String response) {
        if (element == null) {
            return;
        }

        if (mResponseDateStarted == 0) {
            // The first answer of a response starts its timer.
            mResponseDateStarted = DateUtil.getNowLong();
        }
        // Null answers and null stored values both become empty strings, so the comparison below
        // treats them as equal; clearing an answer that was never set triggers no reload.
        if (response == null) {
            response = "";
        }

        if (element.getResponseValue() == null) {
            element.setResponseValue("");
        }

        // Order matters: the element holds the new value before reloadElementWithResponse, whose
        // skip logic reads it, and the check runs last against whichever fragment is then
        // registered at the element's position.
        if (!response.equals(element.getResponseValue())) {
            responses.setResponse(element.getSurveyElementId(), response);
            element.setResponseValue(response);
            reloadElementWithResponse(element);
            this.instantValidAnswerCheck(element.getPosition());
        }
    }


    @Nullable
    @Override
    public String getResponseValueByIndex(int index) {
        // Part of IResponseManager and queried while complex skip logic is evaluated; the index is
        // 0-based into mElements, unlike the 1-based positions used elsewhere, and an index past
        // the end gives null.
        if (mElements != null && index < mElements.size()) {
            return mElements.get(index).getResponseValue();
        }
        return null;
    }

    @Override
    public int getNumOfAnswerByIndex(int index) {
        // Counts the element's answer options; an index past the end gives 0.
        if (mElements != null && index < mElements.size()) {
            return mElements.get(index).getSurveyElementAnswerList().size();
        }
        return 0;
    }

    @Override
    public int getElementTypeByIndex(int index) {
        // An index past the end gives 0 instead of a subtype.
        if (mElements != null && index < mElements.size()) {
            return mElements.get(index).getSubType();
        }
        return 0;
    }

    @Override
    public boolean hasElementByIndexSkipped(int index) {
        // The value is looked up as given in the list of 1-based skipped positions.
        return mSkippedElementPositions.contains(index);
    }

    /**
     * Walks the elements from position, applies skip logic, and emits each position to show; the
     * subscriber then builds the fragments. silient suppresses the emission of the first element
     * walked. A batch ends after 20 elements without basic logic, at a branching element whose
     * response matches no rule, or at the end screen.
     */
    @SuppressLint("CheckResult")
    public void loadElementsStartingAtPosition(int position, boolean silient) {
        // Only one load runs at a time; the flag is cleared in the completion or error handler below.
        // Scroll events arriving meanwhile are dropped rather than queued.
        if(this.isLoadingElements || this.mElements==null || this.mElements.isEmpty())
            return;
        this.isLoadingElements = true;
        // Subscribed on the main thread, so the walk runs in a posted main-thread task and changes
        // the shared fields directly; disposing before that task runs cancels it.
        this.loadElementsDisposable = Observable.create(emitter -> {
            int pos = position;
            boolean no_skip = silient;
            // Position 0 stands for the end screen, which the walk adds directly with no emission,
            // so mIsSurveyCompletelyLoaded is not set on this path.
            if(pos == 0){
                //If the next element to load is end screen
                this.addEndScreen();
            }else{
                int numOfEleLoadedInEachBatch = 0;
                //In each batch load 20 elements
                while (pos <= this.mElements.size() && numOfEleLoadedInEachBatch < 20){
                    // mElements is 0-based, hence pos-1.
                    SurveyElement ele = mElements.get(pos-1);
                    // Likert items are stepped over here without emission and without counting
                    // toward the batch.
                    if(ele.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM){
                        pos++;
                        continue;
                    }
                    // Each pass handles one element. A basic-logic pass ends with break, while a
                    // complex-logic jump moves to another element and loops again, so chains of
                    // complex jumps do not count toward the batch limit.
                    while (true){
                        boolean useBasicSkipLogic = true;
                        int cslTargetPos = 0;
                        if(ele.hasCSL()) {
                            // Example of the choice below: at pos 6, a CSL target of 3 points
                            // backwards and falls back to basic logic, while a target of 6, or 9
                            // in a survey of at least 9 elements, is handled by the complex branch
                            // further down.
                            cslTargetPos = ele.getCSL().evaluate(this);
                            //A complex skip logic target before the current element falls back to the basic skip logic
                            //Prevent multiple choice single selection - flashing for new element in loop
                            useBasicSkipLogic = cslTargetPos > 0 && cslTargetPos <= this.mElements.size() && cslTargetPos < pos;
                        }
                        if(useBasicSkipLogic) {
                            BasicSkipLogicUtil.HasBSLStatus hasBSL = BasicSkipLogicUtil.hasBasicSkipLogicForElement(ele);
                            if(hasBSL != BasicSkipLogicUtil.HasBSLStatus.NONE){
                                //ele has Basic skip logic
                                int targetPos = BasicSkipLogicUtil.getNextElementPositionWithResponseValue(ele, ele.getResponseValue(), hasBSL);
                                // An element that branches on its answer, unless its status is
                                // SAME, is marked mandatory, and initialMandatoryUnResponseCheck
                                // then enforces it.
                                if(hasBSL != BasicSkipLogicUtil.HasBSLStatus.SAME)
                                    ele.setMandatory(true);

                                // The branching element itself is emitted before its target is
                                // looked at, unless silient suppresses it, so it is shown even
                                // when the walk stops here.
                                if(!no_skip)
                                    emitter.onNext(pos);

                                // The walk stops at this element until an answer re-runs it
                                // through saveResponse.
                                if(targetPos == -1){
                                    //There is no matching next element for the response value
                                    emitter.onComplete();
                                    return;
                                }else{
                                    if(targetPos==0)
                                        targetPos = mElements.size() + 1; // +1 for the end screen
                                    // Example: a branch at position 3 with target 7 records 4, 5
                                    // and 6 as skipped; a target of 0 first becomes size + 1, so
                                    // every later position is skipped.
                                    for(int i = pos+1;i< targetPos; i++)
                                        this.mSkippedElementPositions.add(i);

                                    // A Likert item that reaches this point lands one past its
                                    // target.
                                    if(ele.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM)
                                        pos = targetPos + 1;
                                    else
                                        pos = targetPos;
                                }
                            }else{
                                // For elements without basic logic, Likert items are passed over
                                // silently; every other element is emitted, counted toward the
                                // batch and recorded as the resume point for scroll loading.
                                if(ele.getSubType()==ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM){
                                    pos++;
                                    break;
                                }else{
                                    if(!no_skip)
                                        emitter.onNext(pos);
                                    pos++;
                                    this.mNextElementPositionToLoad = pos;
                                    numOfEleLoadedInEachBatch++;
                                }
                            }
                            // Only the first element walked can be suppressed by silient.
                            no_skip = false;
                            break;
                        }

                        // Values from the complex logic are tested in this order: SKIP,
                        // TO_END_SCREEN, a position in range, and anything else ends the walk.
                        int targetPos = cslTargetPos;

                        if(targetPos == Expression.SKIP){
                            //Skip this element
                            pos++;
                        }else if(targetPos == Expression.TO_END_SCREEN){
                            //Survey complete
                            mIsSurveyCompletelyLoaded = true;
                            // size + 1 is the end-screen position that the subscriber recognises.
                            emitter.onNext(mElements.size()+1);
                            emitter.onComplete();
                            return;
                        }else if(targetPos>0 && targetPos <= this.mElements.size()){
                            //Target position within range
                            for(int i = pos+1;i< targetPos; i++)
                                this.mSkippedElementPositions.add(i);

                            if(pos == targetPos){
                                //If the CEL is on the same index, the target pos is the same as curr pos
                                if(!no_skip){
                                    emitter.onNext(pos);
                                }
                                targetPos++; // Next element
                                //Follow the basic skip logic of the matching answer if present
                                BasicSkipLogicUtil.HasBSLStatus hasBSL = BasicSkipLogicUtil.hasBasicSkipLogicForElement(ele);
                                // When the element also has basic logic with status YES, the
                                // matching answer's next value replaces pos + 1. An empty response
                                // ends the walk, and a response that matches no answer keeps pos +
                                // 1.
                                if(hasBSL == BasicSkipLogicUtil.HasBSLStatus.YES) {
                                    if (!ele.getResponseValue().isEmpty()) {
                                        for (SurveyElementAnswer answer : ele.getSurveyElementAnswerList()) {
                                            if (ele.getResponseValue().equalsIgnoreCase(answer.getValue())) {
                                                // The answer's next-element value is used directly
                                                // as a position.
                                                targetPos = answer.getNextSurveyElementId();
                                                break;
                                            }
                                        }
                                    }else{
                                        emitter.onComplete();
                                        return;
                                    }
                                }
                                // Recorded as the resume point for scroll loading.
                                this.mNextElementPositionToLoad = targetPos;
                                no_skip = false;
                            }
                            // When the target lies ahead of pos, the current element is not
                            // emitted; the walk jumps straight to the target.
                            pos = targetPos;
                        }else {
                            //Invalid target position
                            emitter.onComplete();
                            return;
                        }
                        // The walk has moved on to another element, which is shown whatever
                        // silient was.
                        no_skip = false;
                        if(pos > this.mElements.size()){
                            //If no next element found, it goes to the end screen
                            mIsSurveyCompletelyLoaded = true;
                            emitter.onNext(pos);
                            emitter.onComplete();
                            return;
                        }
                        ele = mElements.get(pos-1);
                    }
                }
            }

            // A batch that ran past the last element, such as after a basic-logic jump to the end
            // screen, emits size + 1 so the subscriber adds the end screen.
            if(pos > this.mElements.size())
                emitter.onNext(pos);

            emitter.onComplete();
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((obj) -> {
                    // Counts every emitted position, the end screen included.
                    this.numFragAddedToView++;
                    int pos = (int)obj;
                    // Positions past the list mean the end screen; any other position builds or
                    // reuses that element's fragment.
                    if(pos > this.mElements.size()){
                        this.addEndScreen();
                        this.mIsSurveyCompletelyLoaded = true;
                    }else
                        this.mLastLoadedElementFragment = loadElementWithPosition(pos);
                },(err) -> {
                    // The flag is cleared on error as well, so later scroll events can start a new
                    // walk.
                    Log.e(TAG, "Element load failed", err);
                    this.isLoadingElements = false;
                },() -> {
                    this.isLoadingElements = false;
                    // Padding is added only once the end screen has been reached.
                    this.addBottomPadding();
                    // Elements removed by an earlier unload that this walk did not bring back lose
                    // their answers; loadElementWithPosition took the ones shown again off this
                    // list.
                    for(int ele_id : this.elementRemovedFromView)
                        this.responses.setResponse(ele_id,"");
                    this.elementRemovedFromView.clear();
                });
    }

    /**
     * Loads the fragment at position and, for a Likert scale, continues into the following
     * positions until its loop stops. It returns how many positions were covered, 1 for a plain
     * element, or position itself when that is 0 or past the list.
     */
    private int loadElementAtPos(int position) {
        if (position != 0 && position <= mElements.size()) {
            this.mLastLoadedElementFragment = loadElementWithPosition(position);
            int target_pos = position + 1;
            if(mElements.get(position-1).getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE){
                while (target_pos <= mElements.size()){
                    if(mElements.get(position-1).getSubType() != ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM)
                        break;
                    this.loadElementWithPosition(target_pos);
                    target_pos++;
                }
            }
            return target_pos - position;
        }
        return position;
    }

    /**
     * Picks where to restart the walk after an answer changes. A SAME status needs nothing and
     * basic logic restarts at the element itself; otherwise the decision falls to the first
     * element from here on whose complex logic reports that it needs updating for this position.
     */
    private void reloadElementWithResponse(SurveyElement element) {
        if(element == null)
            return;
        int targetPos = -1;
        boolean no_skip = true;
        BasicSkipLogicUtil.HasBSLStatus hasBSL = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
        if(hasBSL == BasicSkipLogicUtil.HasBSLStatus.SAME)
            return;
        if(hasBSL == BasicSkipLogicUtil.HasBSLStatus.YES){
            targetPos = element.getPosition();
        }else{
            int pos = element.getPosition();
            for (int i=pos;i<=mElements.size();i++) {
                SurveyElement ele = mElements.get(i-1);
                if (ele != null && ele.hasCSL() && ele.getCSL().isUpdateNeeded(pos)) {
                    // targetPos is one before the dependent element, so the unload below starts at
                    // the dependent element. Example: an answer at 5 with dependent logic at 8
                    // removes fragments from 8 on and restarts the walk at 7 with silient set,
                    // because 7 is still shown.
                    targetPos = i - 1;
                    // When the changed element itself holds that logic, it is unloaded too, and
                    // the walk from the element before it runs without silient.
                    if(i <= pos)
                        no_skip = false;
                    break;
                }
            }
        }


        if (targetPos != -1) {
            // A pending walk is cancelled; its completion handler will then never run, so the flag
            // is cleared here, otherwise the guard would drop the new walk.
            if (this.isLoadingElements && this.loadElementsDisposable != null) {
                this.loadElementsDisposable.dispose();
                this.isLoadingElements = false;
            }
            // With basic logic, for example, an answer at 5 unloads 6 onward and walks again from
            // 5 without emitting 5, which stays on screen.
            this.unloadElementFragmentsStartingAtPosition(targetPos + 1);
            this.loadElementsStartingAtPosition(targetPos,no_skip);
        }

    }

    /**
     * Adds a fixed-height empty row under a published survey once it is fully loaded, and only
     * once; unloads remove the row and null the field so the next complete load adds it again.
     */
    private void addBottomPadding(){
        try {
            if (mCurrentSurvey.getState() == SurveyConstants.SURVEYSTATE_PUBLISHED && mIsSurveyCompletelyLoaded && mBottomPaddingLayout == null) {
                int bottomPaddingPixels = (int) QuickTapSurvey.getAppContext().getResources().getDimension(R.dimen.survey_container_bottom_padding);
                mBottomPaddingLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams bottomPaddingLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomPaddingPixels);
                mBottomPaddingLayout.setLayoutParams(bottomPaddingLayoutParams);
                mSurveyElementsLayout.addView(mBottomPaddingLayout);
            }
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "Error occurred: " + e.getMessage(), e);
        }
    }

    //position is the index position of the element in survey + 1
    private PhoneBaseElementFragment loadElementWithPosition(int position) {
        // Returns a registered fragment when one is found; otherwise it builds, registers and
        // attaches a new one. The result is null when position is past the list.
        PhoneBaseElementFragment elementFragment = null;
        SurveyElement surveyElement = null;

        int elementPos = position - 1;

        if (mElements.size() >= position) {
            surveyElement = mElements.get(elementPos);
        }

        // The map is consulted only when it holds at least position entries; otherwise a new
        // fragment is built.
        if (mElementFragMap.size() >= position) {
            elementFragment = mElementFragMap.get(position);
        }

        // An element shown again keeps its answer, because taking it off this list stops the
        // completion handler from clearing it; the Integer cast makes remove match by value
        // instead of by index.
        if(surveyElement!=null && this.elementRemovedFromView.contains(surveyElement.getSurveyElementId())){
            this.elementRemovedFromView.remove((Integer)surveyElement.getSurveyElementId());
        }

        if (surveyElement != null && elementFragment == null) {
            Log.e(TAG, "Load element at pos: " + position);
            // The element is marked as seen in the response before its fragment is built.
            responses.addSeenElementPos(surveyElement.getSurveyElementId());
            LinearLayout elementContainer = new LinearLayout(getActivity());
            elementContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The container needs a generated id because the fragment transaction below places the
            // fragment by container id.
            elementContainer.setId(View.generateViewId());

            // The subtype picks the fragment class. On tablets, multi choice, multi select, notice
            // and ranking use the mobile-form variants, and unknown subtypes get the
            // unsupported-element fragment.
            switch (surveyElement.getSubType()) {
                case ElementConstants.ELEMENTSUBTYPE_INTEGER:
                case ElementConstants.ELEMENTSUBTYPE_FLOAT:
                case ElementConstants.ELEMENTSUBTYPE_CURRENCY: {
                    elementFragment = new PhoneNumberElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_EMAIL:
                case ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL: {
                    elementFragment = new PhoneEmailElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_TEXTFIELD: {
                    elementFragment = new PhoneBaseTextInputElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_ALPHANUMERIC: {
                    elementFragment = new PhoneAlphanumericElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_TELEPHONE: {
                    elementFragment = new PhoneTelephoneElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_INTERNATIONAL_TELEPHONE: {
                    elementFragment = new PhoneTelephoneInternationalElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_MULTICHOICE: {
                    if(DeviceUtil.isTablet(QuickTapSurvey.getAppContext())) {
                        elementFragment = new MobileFormMultiChoice();
                        ((MobileFormMultiChoice)elementFragment).setMultiChoiceQuestionType(MobileFormMultiChoice.MultiType.SINGLE);
                    }else {
                        elementFragment = new PhoneMultiChoiceElementFragment();
                    }
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_MULTISELECT: {
                    if(DeviceUtil.isTablet(QuickTapSurvey.getAppContext())){
                        elementFragment = new MobileFormMultiChoice();
                        ((MobileFormMultiChoice)elementFragment).setMultiChoiceQuestionType(MobileFormMultiChoice.MultiType.MANY);
                    }else {
                        elementFragment = new PhoneMultiSelectElementFragment();
                    }
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_YESNO:
                case ElementConstants.ELEMENTSUBTYPE_TRUEFALSE:
                case ElementConstants.ELEMENTSUBTYPE_GENDER: {
                    elementFragment = new PhoneBinaryElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE: {
                    elementFragment = new PhoneNetPromoterScoreElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_MULTISELECTIMAGE: {
                    elementFragment = new PhoneMultiSelectImageElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_STAR_RATING: {
                    elementFragment = new PhoneStarRatingElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_DATE: {
                    elementFragment = new PhoneDatePickerElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_SLIDER: {
                    elementFragment = new PhoneSliderElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_LIST_PICKER: {
                    elementFragment = new PhoneListPickerElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_PHOTO: {
                    elementFragment = new PhonePhotoCaptureElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE: {
                    elementFragment = new PhoneMultiChoiceImageElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_MAPPOINT: {
                    elementFragment = new PhoneMapPointElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_DISPLAYTEXT: {
                    elementFragment = new PhoneDisplayTextElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_DISPLAYIMAGE: {
                    elementFragment = new PhoneImageDisplayElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_SWIPETOREVEAL:
                    elementFragment = new PhoneSwipeToRevealElementFragment();
                    break;
                case ElementConstants.ELEMENTSUBTYPE_SIGNATURE:
                    elementFragment = new PhoneSignatureCaptureElementFragment();
                    break;
                case ElementConstants.ELEMENTSUBTYPE_WEBSITE: {
                    elementFragment = new PhoneWebsiteElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_WEBVIEW_FULLSCREEN:
                case ElementConstants.ELEMENTSUBTYPE_PDF: {
                    elementFragment = new PhoneWebsiteViewerElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_STOP_WATCH: {
                    elementFragment = new PhoneStopWatchElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_DISPLAYVIDEO: {
                    elementFragment = new PhoneYouTubeElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_QRCODE: {
                    elementFragment = new PhoneQRCodeElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_ZIPCODE: {
                    elementFragment = new PhoneZipCodeElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_POSTALCODE: {
                    elementFragment = new PhonePostalCodeElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_SATISFACTION:
                    elementFragment = new PhoneSatisfactionElementFragment();
                    break;
                case ElementConstants.ELEMENTSUBTYPE_NOTICE: {
                    if(DeviceUtil.isTablet(this.getContext()))
                        elementFragment = new MobileFormTermCondition();
                    else
                        elementFragment = new PhoneTermsConditionElementFragment();
                    break;
                }
                case ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE:
                    elementFragment = new PhoneLikertElementFragment();
                    break;
                case ElementConstants.ELEMENTSUBTYPE_RANKING:
                    if(DeviceUtil.isTablet(this.getContext()))
                        elementFragment = new MobileFormRanking();
                    else
                        elementFragment = new PhoneRankingElementFragment();
                    break;
                case ElementConstants.ELEMENTSUBTYPE_TEXTAREA:
                    elementFragment = new PhoneTextAreaElementFragment();
                    break;
                default: {
                    elementFragment = new PhoneUnsupportedElementFragment();
                    break;
                }
            }

            elementFragment.setElement(surveyElement);


            // Survey orientations 1 and 3 put the fragment in form 1; all others keep its default.
            if(mCurrentSurvey.getOrientation() == 1 || mCurrentSurvey.getOrientation() == 3){
                elementFragment.setSurveyForm(1);
            }

            setMinMaxForElementFragment(elementFragment);
            elementFragment.setSurveyContainerFrag(this);

            // The locale is set again right before the commit so that the new fragment's resources
            // use the survey language.
            ResourcesUtil.setResourcesLocaleForSurveyLanguage(getContext(), mCurrentSurvey.getSurveyLanguage());

            // commit is asynchronous, so the fragment's view arrives in elementContainer only
            // after the container has been added to the layout.
            getChildFragmentManager().beginTransaction().add(elementContainer.getId(), elementFragment).commit();
            mSurveyElementsLayout.addView(elementContainer);

            // Registered under the element's own position unless this fragment is already stored
            // as a value.
            if(!this.mElementFragMap.containsValue(elementFragment))
                this.mElementFragMap.put(surveyElement.getPosition(), elementFragment);
        }
        return elementFragment;
    }

    // Load the end screen of the survey
    public void addEndScreen() {
        // Nothing is added when the survey has no end screen. The container is added before the
        // commit, and commitAllowingStateLoss avoids an exception if the host's state was already
        // saved.
        if (mCurrentSurvey.getSurveyEndScreen() != null) {
            LinearLayout elementContainer = new LinearLayout(getActivity());
            elementContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            elementContainer.setId(View.generateViewId());
            mSurveyElementsLayout.addView(elementContainer);
            endScreenFragment = new PhoneEndScreenFragment();
            endScreenFragment.setSurvey(mCurrentSurvey); // In order to pass the survey to the element fragment
            getChildFragmentManager().beginTransaction().add(elementContainer.getId(), endScreenFragment).commitAllowingStateLoss();
        }
    }

    public void removeEndScreen() {
        // Clearing the reference lets a later addEndScreen build a fresh fragment; a call when no
        // end screen is loaded does nothing.
        if (endScreenFragment != null) {
            mSurveyElementsLayout.removeView(endScreenFragment.getView());
            getChildFragmentManager().beginTransaction().remove(endScreenFragment).commitAllowingStateLoss();
            endScreenFragment = null;
        }
    }

    //Unloads all the element after this position, start at position
    public void unloadElementFragmentsStartingAtPosition(int startingPosition) {
        ArrayList<Integer> positionsToRemove = new ArrayList<>();
        Iterator<HashMap.Entry<Integer, PhoneBaseElementFragment>> elementFragmentEntryIterator = mElementFragMap.entrySet().iterator();
        // Only the ids removed by this unload are tracked; the next completed walk clears the
        // answers of any of them it does not show again.
        this.elementRemovedFromView.clear();
        while (elementFragmentEntryIterator.hasNext()) {
            HashMap.Entry<Integer, PhoneBaseElementFragment> elementFragmentEntry = elementFragmentEntryIterator.next();
            PhoneBaseElementFragment fragment = elementFragmentEntry.getValue();

            // An entry whose fragment has no view yet stays in the map, because the continue skips
            // the removal below.
            if (fragment.getElement().getPosition() >= startingPosition) {
                if(fragment.getView() == null)
                    continue;

                int elementId = fragment.getElement().getSurveyElementId();

                // The element stops counting as seen, and its id waits on elementRemovedFromView
                // in case no later walk shows it again.
                responses.removeSeenElementAtIndex(elementId);

                this.elementRemovedFromView.add(elementId);

                // Likert items are dropped from the map, but their views and fragments are not
                // animated or removed here.
                if (fragment.getElement().getSubType() != ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM) {
                    // Each view slides up by its own height while fading out over 300 ms; the view
                    // and its fragment are removed only when the animation ends.
                    fragment.getView().animate().translationY(-fragment.getView().getHeight()).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mSurveyElementsLayout.removeView(fragment.getView());
                            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                        }
                    });
                }

                // Iterator.remove drops entries during this loop without a
                // ConcurrentModificationException.
                elementFragmentEntryIterator.remove();

                numFragAddedToView--;
            }
        }
        removeEndScreen();
        // Skipped positions are collected first and removed afterwards, so the list is not changed
        // while it is being iterated.
        for (Integer position : mSkippedElementPositions) {
            if (position >= startingPosition) {
                positionsToRemove.add(position);
            }
        }

        mSkippedElementPositions.removeAll(positionsToRemove);

        if (mBottomPaddingLayout != null) {
            mSurveyElementsLayout.removeView(mBottomPaddingLayout);
            mBottomPaddingLayout = null;
        }

        // Scroll loading stays off until the next walk records a resume position.
        mNextElementPositionToLoad = 0;
        mIsSurveyCompletelyLoaded = false;
    }

    public boolean isElementLastToLoad(PhoneBaseElementFragment en) {
        // For a Likert scale, the fragment's max-chars value is added. Example: with 10 elements,
        // a scale at 8 whose fragment reports 2 counts as last.
        int position = en.getElement().getPosition();
        //Could be one of the matrix end , add the count to check
        if(en.getElement().getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE)
            position += en.getMaxChars();
        return mElements.size() == position;
    }

    private boolean isSurveyContainerTopMostFragment() {
        // Returns true when there is no back stack, or when the fragment tagged with the top
        // entry's name belongs to this class. Any exception, such as no attached activity or no
        // fragment with that tag, gives false, so the event is ignored.
        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            if (fragmentManager.getBackStackEntryCount() > 0) {
                Fragment currentFragment = fragmentManager.findFragmentByTag(
                        fragmentManager.getBackStackEntryAt(
                                fragmentManager.getBackStackEntryCount() - 1
                        ).getName()
                );

                if (currentFragment.getClass().equals(getClass())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void setMinMaxForElementFragment(PhoneBaseElementFragment fragment) {
        // Min and max are read from the first answer in the element's answer list; an element
        // without answers keeps the fragment's own.
        ForeignCollection<SurveyElementAnswer> list = fragment.getElement().getSurveyElementAnswerList();
        if (list == null || list.isEmpty()) return;

        int minChars = list.toArray(new SurveyElementAnswer[list.size()])[0].getMinChars();
        long maxChars = list.toArray(new SurveyElementAnswer[list.size()])[0].getMaxChars();

        fragment.setMinChars(minChars);
        fragment.setMaxChars(maxChars);
    }

    private void retrieveCurrentSurvey() {
        // Runs on an I/O thread, started from onCreateView; an unfinished-response id of 0, the
        // default, means a fresh response.
        int surveyId = getArguments().getInt("com.velnodex.qts.androidapp.survey_id");
        int unfinishedResponseId = getArguments().getInt("com.velnodex.qts.androidapp.unfinished_response_id", 0);

        Log.e("SURVEY DETAIL", " --------------------------------------------------->  " + unfinishedResponseId);
        try {
            if (mDatabaseHelper == null) {
                mDatabaseHelper = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());
            }

            mCurrentSurvey = mDatabaseHelper.getSurvey(surveyId);
            // The heartbeat manager holds the open survey until onDestroy clears it.
            if (mCurrentSurvey != null)
                MainActivity.heartbeatManager.setCurrentSurvey(mCurrentSurvey);
            CrashlyticHelper.INSTANCE.trackCurrentSurvey(surveyId);

            responses = new Responses(this.getContext(), mCurrentSurvey);

            // Auto-save is switched on only for published surveys.
            if (mCurrentSurvey.getState() == SurveyConstants.SURVEYSTATE_PUBLISHED) {
                responses.setAutoSaveOn();
            }

            if (unfinishedResponseId > 0) {
                // A positive id loads that saved unfinished response into the store.
                responses.loadSaveResponse(unfinishedResponseId);
            }

            // Copied into an ArrayList for access by position. Any exception above, for example
            // from a null survey, is logged and leaves mElements null, so no elements load.
            mElements = new ArrayList<>(mCurrentSurvey.getSurveyElementList());
        } catch (Exception e) {
            Log.d("PhoneSurveyContainer", "Failed to get survey: " + surveyId, e);
        }
    }

    protected void requestLocationPermission() {
        // Asks only when neither fine nor coarse location is granted; the runtime request exists
        // from Android 6.0 (M) on, and earlier versions skip it.
        if (ActivityCompat.checkSelfPermission(QuickTapSurvey.getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(QuickTapSurvey.getAppContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionConstants.PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    protected void getLastKnownLocation() {
        // Takes whatever location the shared location manager currently holds.
        responseLocation = SurveyManager.INSTANCE.appLocationManager.getCurrentLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionConstants.PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result, the one for fine location, is checked.
                    getLastKnownLocation();
                } else {
                    // responseLocation will be null as a result.
                    responseLocation = null;
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void submitResponsePrompt() {
        // Clears focus and hides the keyboards, then shows a confirmation dialog that neither back
        // nor an outside tap can dismiss; Yes submits a complete response with an empty contact
        // identifier.
        try {
            if(getActivity() != null && getActivity().getCurrentFocus() != null && !getActivity().isFinishing())
                getActivity().getCurrentFocus().clearFocus();
            hideKeyboard();

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.StackedAlertDialogStyle).create();
            alertDialog.setTitle(getResources().getString(R.string.dialog_title_confirm_caps));
            alertDialog.setMessage(getResources().getString(R.string.dialog_message_want_to_submit));
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitResponse("", SurveyResponse.SurveyCompletionStatus.COMPLETE);
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Button and title colours are set after show(), because AlertDialog creates its
            // buttons when it is shown and getButton returns null before that.
            alertDialog.show();

            // Set positive button text color
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(getActivity().getResources().getColor(R.color.qts_blue));
            }

            // Set negative button text color
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTextColor(getActivity().getResources().getColor(R.color.qts_blue));
            }

            // Set alert title text color
            View titleView = alertDialog.findViewById(getActivity().getResources().getIdentifier("alertTitle", "id", "android"));
            // alertTitle and titleDivider are looked up by name among the platform ids, so either
            // may be missing; the null checks skip them in that case.
            if (titleView != null) {
                ((TextView) titleView).setTextColor(getActivity().getResources().getColor(R.color.black));
            }

            View titleDividerView = alertDialog.findViewById(getActivity().getResources().getIdentifier("titleDivider", "id", "android"));
            if (titleDividerView != null) {
                titleDividerView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            }
        } catch (Exception e) {
            Log.w(TAG, "Error occurred: " + e.getMessage(), e);
        }
    }

    public void submitResponse(String contactIdentifier, SurveyResponse.SurveyCompletionStatus completionStatus) {
        // Submission runs in three stages: field validation, then the mandatory checks, then save
        // and send. Each failure shows a non-cancelable dialog instead, and nothing happens while
        // the activity is finishing.
        if (getActivity() != null && getActivity().isFinishing()) return;

        if(this.validateSurveyResponse()){
            // Short-circuit evaluation: initialMandatoryUnResponseCheck runs only when
            // checkMandatoryResponses has passed.
            if(this.checkMandatoryResponses() && this.initialMandatoryUnResponseCheck()){
                // The keys are copied so that fragments not currently visible can be removed from
                // the map during the loop.
                for(Integer key : new ArrayList<>(mElementFragMap.keySet())){
                    PhoneBaseElementFragment elementFragment = mElementFragMap.get(key);
                    if(elementFragment != null && !elementFragment.isVisible()){
                        mElementFragMap.remove(elementFragment.getElement().getPosition());
                    }
                }
                needValidationCheck = false;

                getLastKnownLocation();
                // Saving and sending happen before endCurrentSurveyResponse, which may reset the
                // response store through a posted restartSurvey.
                responses.saveSubmittedResponsesAndSend();

                endCurrentSurveyResponse();
            }else{
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.StackedAlertDialogStyle).create();
                alertDialog.setTitle(getResources().getString(R.string.dialog_title_mandatory_check));
                alertDialog.setMessage(getResources().getString(R.string.dialog_message_mandatory_check_fail));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the next scroll-triggered batch load to rerun the mandatory check
                        // after a delay.
                        needValidationCheck = true;
                        dialog.dismiss();
                    }
                });

                alertDialog.show();

                // Set positive button text color
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setTextColor(getActivity().getResources().getColor(R.color.qts_blue));
                }

                // Set alert title text color
                View titleView = alertDialog.findViewById(getActivity().getResources().getIdentifier("alertTitle", "id", "android"));
                if (titleView != null) {
                    ((TextView) titleView).setTextColor(getActivity().getResources().getColor(R.color.black));
                }

                View titleDividerView = alertDialog.findViewById(getActivity().getResources().getIdentifier("titleDivider", "id", "android"));
                if (titleDividerView != null) {
                    titleDividerView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                }
            }

        }else{
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.StackedAlertDialogStyle).create();
            alertDialog.setTitle(getResources().getString(R.string.dialog_title_validation_check));
            alertDialog.setMessage(getResources().getString(R.string.dialog_message_invalid_data));
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Dismissing the validation dialog runs the mandatory check, so missing
                    // answers are marked as well.
                    checkMandatoryResponses();
                }
            });

            alertDialog.show();

            // Set positive button text color
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(getActivity().getResources().getColor(R.color.qts_blue));
            }

            // Set alert title text color
            View titleView = alertDialog.findViewById(getActivity().getResources().getIdentifier("alertTitle", "id", "android"));
            if (titleView != null) {
                ((TextView) titleView).setTextColor(getActivity().getResources().getColor(R.color.black));
            }

            View titleDividerView = alertDialog.findViewById(getActivity().getResources().getIdentifier("titleDivider", "id", "android"));
            if (titleDividerView != null) {
                titleDividerView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            }
        }
    }

    // View status 1: normal, 2: error
    public boolean validateSurveyResponse(){
        // Every registered fragment is checked without stopping at the first failure, so all
        // invalid visible fragments are marked at once; invisible fragments never fail this check.
        boolean valid = true;
        for(PhoneBaseElementFragment elementFragment : mElementFragMap.values()){
            if(!elementFragment.isValid() && elementFragment.isVisible()){
                valid = false;
                elementFragment.setErrorMessage(elementFragment.getValidationFailedMessage());
                elementFragment.updateViewWithStatus(ElementConstants.ELEMENT_STATUS_ERROR);
            }
        }
        return valid;
    }

    /**
     * Does nothing if no fragment is registered under this position; status 1 clears the error view, 2 shows
     * it.
     */
    public void instantValidAnswerCheck(int position){
        PhoneBaseElementFragment elementFragment = mElementFragMap.get(position);
        if(elementFragment == null)
            return;
        // Uses passMandatoryCheck, but on failure shows the validation message instead of the
        // mandatory message that checkMandatoryResponses uses.
        if(elementFragment.passMandatoryCheck()){
            elementFragment.updateViewWithStatus(1);
            if(elementFragment instanceof ISurveyElement)
                elementFragment.updateInfoTextWithStatus((ISurveyElement)elementFragment,1);
        }else{
            elementFragment.setErrorMessage(elementFragment.getValidationFailedMessage());
            elementFragment.updateViewWithStatus(ElementConstants.ELEMENT_STATUS_ERROR);
            if(elementFragment instanceof ISurveyElement)
                elementFragment.updateInfoTextWithStatus((ISurveyElement)elementFragment,ElementConstants.ELEMENT_STATUS_ERROR);
        }
    }

    /**
     * Fails when any registered element that is not skipped is mandatory with an answer that is
     * blank after trimming, such as "  ", or has basic logic with status YES and an empty answer.
     * The result also becomes globalHasAnswerInMandatoryQuestion, which drives the rechecks on
     * scroll.
     */
    private boolean initialMandatoryUnResponseCheck(){
        boolean invalid = false;
        Collection<PhoneBaseElementFragment> elementFragments = mElementFragMap.values();
        ArrayList<PhoneBaseElementFragment> elementFragmentList = new ArrayList<>(elementFragments);
        for(int i=0;i<elementFragmentList.size();i++){
            PhoneBaseElementFragment fragment = elementFragmentList.get(i);
            SurveyElement element = fragment.getElement();
            if((!this.mSkippedElementPositions.contains(element.getPosition()) && element.getMandatory() && element.getResponseValue().trim().isEmpty()) || //Mandatory un-responded element that was not skipped
                    (BasicSkipLogicUtil.hasBasicSkipLogicForElement(element) == BasicSkipLogicUtil.HasBSLStatus.YES && element.getResponseValue().isEmpty()))
                {
                invalid = true;
                break;
            }
        }
        this.globalHasAnswerInMandatoryQuestion=!invalid;
        return this.globalHasAnswerInMandatoryQuestion;
    }

    public boolean checkMandatoryResponses() {
        // Walks mElements with a parallel 1-based counter, so the n-th element is looked up under
        // key n. Only visible fragments of elements that are neither skipped nor Likert items are
        // checked.
        boolean didPassMandatoryCheck = true;
        mDidSurveyFailSubmit = false;
        int index = 1;
        for (SurveyElement element : mElements) {
            PhoneBaseElementFragment fragment = mElementFragMap.get(index);
            if(fragment != null && fragment.isVisible()){
                if(!this.mSkippedElementPositions.contains(element.getPosition()) && element.getSubType()!=ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM){
                    if (mElementFragMap.containsKey(index)) {
                        PhoneBaseElementFragment elementFragment = mElementFragMap.get(index);
                        // A pass only updates the info text, while a failure sets the mandatory
                        // message and the error state.
                        if (elementFragment.passMandatoryCheck()) {
                            if(elementFragment instanceof ISurveyElement)
                                elementFragment.updateInfoTextWithStatus((ISurveyElement)elementFragment,1);
                        }else{
                            elementFragment.setErrorMessage(elementFragment.getMandatoryFailedMessage());
                            elementFragment.updateViewWithStatus(ElementConstants.ELEMENT_STATUS_ERROR);
                            if(elementFragment instanceof ISurveyElement)
                                elementFragment.updateInfoTextWithStatus((ISurveyElement)elementFragment,ElementConstants.ELEMENT_STATUS_ERROR);
                            didPassMandatoryCheck = false;
                        }
                    }else{
                        didPassMandatoryCheck = false;
                    }
                }
                index++;
            }else{
                index++;
            }
        }

        // The outcome is kept for didSurveyFailSubmit.
        if (!didPassMandatoryCheck) {
            mDidSurveyFailSubmit = true;
        }

        return didPassMandatoryCheck;
    }

    private void endCurrentSurveyResponse() {
        // Resets the start time so the next response gets its own. A one-time survey closes the
        // activity; otherwise the restart is posted to the view's queue so it runs after the
        // dialog click that led here has finished.
        mResponseDateStarted = 0;

        if (mCurrentSurvey.getOnetime()) {
            exitSurvey();
        } else {
            View containerView = getView();

            if (containerView != null) {
                containerView.post(new Runnable() {
                    @Override
                    public void run() {
                        restartSurvey();
                    }
                });
            }
        }
    }

    public void restartSurvey() {
        // Order matters: fragments are removed while mElementFragMap still lists them, then the
        // element answers and the store are cleared, and only then are the map and the skip list
        // emptied and the walk restarted from position 1.
        getLastKnownLocation();
        removeAllElementFragments();
        clearSurveyElementResponseValues();
        responses.reset();
        mElementFragMap.clear();
        mSkippedElementPositions.clear();
        mIsSurveyCompletelyLoaded = false;
        if (getView() != null) {
            loadSurveyInSurveyContainer(getView());
        }
    }

    private void clearSurveyElementResponseValues() {
        for (SurveyElement element : mElements) {
            // An empty string, not null, matches the value that saveResponse compares against.
            element.setResponseValue("");
        }
    }

    public void addElementFragmentToList(PhoneBaseElementFragment elementFragment) {
        // Replaces any fragment already registered at the same position.
        mElementFragMap.put(elementFragment.getElement().getPosition(), elementFragment);
    }

    public void removeAllElementFragments() {
        View containerView = getView();

        if (containerView != null) {
            // Scrolls to the top and removes every child view, the end screen and the padding
            // included; Likert item entries get no separate fragment removal.
            mQuestionScrollView.scrollTo(0,0);
            ((LinearLayout) containerView.findViewById(R.id.survey_elements)).removeAllViews();

            for (PhoneBaseElementFragment elementFragment : mElementFragMap.values()) {
                if(elementFragment.getElement().getSubType() != ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM)
                    getChildFragmentManager().beginTransaction().remove(elementFragment).commit();
            }

            // Pending removals run now, so they finish before the caller clears the map and loads
            // again.
            getChildFragmentManager().executePendingTransactions();
        }
    }

    private void handleBackButtonPress() {
        hideKeyboard();

        // Back does nothing here until the survey has loaded.
        if (mCurrentSurvey == null) return;

        // A published survey asks UnSaveResponseManager whether to leave: CANCEL stays, while any
        // other action or an error closes the activity. A draft closes at once, and any other
        // state does nothing.
        if (mCurrentSurvey.getState() == SurveyConstants.SURVEYSTATE_PUBLISHED) {
            unSaveResponseManager.checkOnExit(responses)
                    .subscribe(
                            act -> {
                                switch (act) {
                                    case CANCEL:
                                        break;
                                    default:
                                        exitSurvey();
                                        break;
                                }
                            },
                            err -> {
                                exitSurvey();
                            });

        } else if (mCurrentSurvey.getState() == SurveyConstants.SURVEYSTATE_DRAFT) {
            exitSurvey();
        }
    }

    private void exitSurveyPrompt() {
        // Shows a yes/no warning, and Yes closes the survey.
        String message = getResources().getString(R.string.dialog_message_exit_survey);
        String positiveButtonLabel = getResources().getString(R.string.dialog_button_yes);
        DialogInterface.OnClickListener onPositiveButtonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitSurvey();
                dialog.dismiss();
            }
        };

        String negativeButtonLabel = getResources().getString(R.string.dialog_button_no);

        DialogUtil.showWarningDialogWithMessage(
                getActivity(),
                message,
                positiveButtonLabel,
                onPositiveButtonClicked,
                negativeButtonLabel);
    }

    private void exitSurvey() {
        try {
            // Each fragment's onPause is called directly before the activity finishes; any
            // exception, such as having no attached activity, is logged.
            for(PhoneBaseElementFragment fragment : this.mElementFragMap.values()){
                fragment.onPause();
            }
            hideKeyboard();
            getActivity().finish();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    public void addElementsToSkipListWithRange(int fromPosition, int toPosition) {
        // The range is half-open: (3, 6) adds 3, 4 and 5. Nothing is added when toPosition <=
        // fromPosition, and duplicates are kept.
        for (int i = fromPosition; i < toPosition; i++) {
            mSkippedElementPositions.add(i);
        }
    }

    public void processComplexSkipLogicForElement(SurveyElement element) {
        // Reloads from the earliest position that depends on this element. The stored list is
        // sorted in place; with dependents [9, 4, 7], fragments from 4 on are unloaded and the
        // walk restarts at 4.
        ArrayList<Integer> elementPositions = mCslDependencyMap.get(element.getPosition());
        if (elementPositions != null && elementPositions.size() > 0) {
            Collections.sort(elementPositions);
            //The first one in the sorted array is the closest element need to be loaded
            int pos = elementPositions.get(0);
            unloadElementFragmentsStartingAtPosition(pos);
            loadElementsStartingAtPosition(pos,false);
        }
    }

    public void hideKeyboard(){
        try {
            // Works only while attached and holding a view. The custom keyboard views are looked
            // up on the activity and hidden if visible, and any exception ends the call after
            // logging.
            if (getActivity() != null && getView() != null) {
                if (getActivity().getCurrentFocus() != null) {
                    getActivity().getCurrentFocus().clearFocus();
                }

                List<Integer> keyboards = Arrays.asList(
                        R.id.alphanumeric_keyboard_view,
                        R.id.postal_code_keyboard_view,
                        R.id.number_keyboard_view,
                        R.id.phone_number_keyboard_view,
                        R.id.phone_intl_number_keyboard_view
                );

                for (int id : keyboards) {
                    View keyboardView = getActivity().findViewById(id);
                    if (keyboardView.getVisibility() == View.VISIBLE) {
                        keyboardView.setVisibility(View.GONE);
                    }
                }
                KeyboardUtil.hideKeyboard(getActivity());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error occurred: " + e.getMessage());
        }
    }

    public void setActivePhotoCaptureElementFragment(PhonePhotoCaptureElementFragment elementFragment) {
        mActivePhotoCaptureElementFragment = elementFragment;
    }

    public List<SurveyElement> getElements() {
        return mElements;
    }

    public Survey getCurrentSurvey() {
        return mCurrentSurvey;
    }

    public boolean didSurveyFailSubmit() {
        // Reflects the most recent checkMandatoryResponses run.
        return mDidSurveyFailSubmit;
    }

    public StickyScrollView getQuestionScrollView() {
        return mQuestionScrollView;
    }

    private boolean didNotAnswerAnyQuestions() {
        // TextUtils.isEmpty treats null and empty alike, and an empty map counts as no answers.
        for (PhoneBaseElementFragment elementFragment : mElementFragMap.values()) {
            if (!TextUtils.isEmpty(elementFragment.getElement().getResponseValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with setCurrentSurvey in retrieveCurrentSurvey.
        if (MainActivity.heartbeatManager != null) {
            MainActivity.heartbeatManager.clearCurrentSurvey();
        }
    }

}
