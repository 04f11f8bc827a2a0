/*
 * Shows a location question as a map on which the user places a pin, and keeps the chosen value in
 * step with a generic controller. refresh only reads the saved response. The map is built once the
 * activity's request observable emits after onViewActive: setupMapFragment inflates the map layout
 * after a short delay, creates the GoogleMapHelper, finds the map fragment, and initMapView wires
 * the reset button and seeds the helper. onPause saves the helper's response back to the
 * controller, removes the fragment and child views, and drops mapFragment, so the next emission
 * builds the map again.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.controller.GenericController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.GoogleMapHelper;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class LocationQuestionView extends BaseView<GenericController> {
    private final SurveyLandscapeActivity activity;
    private TextView errorTxt;
    /**
     * An empty string stands for no saved location; it is what the helper receives when nothing
     * was saved.
     */
    private String saveLocation = "";
    private boolean waitForLocationPermission = true;
    private SupportMapFragment mapFragment;
    private GoogleMapHelper mapHelper;
    private ImageView resetBtn;

    public LocationQuestionView(Context context) {
        super(context);
        activity = (SurveyLandscapeActivity) context;
    }

    @Override
    protected void refresh() {
        if (controller != null) {
            // Only the stored response is read here. The map itself isn't built until
            // onViewActive's subscription fires.
            saveLocation = controller.getSurveyResponse();
        }

        viewDidRender = true;
    }

    private void initMapView() {
        Log.i("MAPVIEW", "Init map view -------------------");
        errorTxt = bottomView.findViewById(R.id.landscape_map_error_text);
        errorTxt.setTextColor(SurveyUtility.parseColor(currentSurvey.getTextColour()));

        resetBtn = bottomView.findViewById(R.id.landscape_map_reset_btn);
        resetBtn.setOnClickListener(view -> {
            // Before the first map setup the helper is null, and a tap on reset does nothing.
            if (mapHelper != null) {
                mapHelper.clearPin();
            }
        });

        if (mapFragment != null) {
            // The helper is seeded with the current saved location right before initMap, so a
            // value given through setUserSetLocation after the helper was built still reaches it.
            mapHelper.setUserSetResponse(saveLocation);
            mapHelper.initMap(mapFragment);
        }
    }

    public void setUserSetLocation(String userInput) {
        saveLocation = userInput;
    }

    private void setupMapFragment() {
        if (mapFragment == null) {
            // Inflation is deferred by 50 ms onto the main thread. The subscription is kept in
            // disposableBag, so onPause can cancel it before the map is built.
            disposableBag.add(Completable.timer(50, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        addSurveyView(R.layout.landscape_element_map);
                        mapHelper = new GoogleMapHelper(getContext(), saveLocation, controller);
                        // The fragment is looked up only after inflating landscape_element_map. If
                        // the lookup returns null, initMapView skips map setup but still wires the
                        // error text and the reset button.
                        mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.landscape_map_view);

                        initMapView();
                    }));
        } else {
            initMapView();
        }
    }

    @Override
    public void onViewActive() {
        super.onViewActive();

        // Any emission from the activity's request observable starts map setup; the pair's
        // contents are not inspected.
        disposableBag.add(((SurveyLandscapeActivity) getContext()).getRequestObservable()
                .subscribe(pair -> {
                    waitForLocationPermission = false;
                    setupMapFragment();
                }));
    }

    public String getUserSetLocation() {
        // Returns an empty string until the map helper has been created.
        return mapHelper == null ? "" : mapHelper.getUserSetResponse();
    }

    @Override
    protected GenericController initController() {
        return new GenericController();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared first, so a pending 50 ms timer cannot inflate the map after the view has
        // paused.
        disposableBag.clear();

        if (mapHelper != null && controller != null) {
            // The pin the user left is written to the controller before the fragment is torn down.
            controller.setResponse(mapHelper.getUserSetResponse());
        }

        if (mapFragment != null && activity != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
            // Runs the removal immediately rather than later, so the fragment is gone before the
            // views are removed and the next setup's lookup sees the fragment it has just
            // inflated.
            activity.getSupportFragmentManager().executePendingTransactions();
        }

        if (bottomView != null) {
            bottomView.removeAllViews();
        }

        // A null fragment makes the next setupMapFragment call inflate and build the map again
        // instead of reusing this one.
        mapFragment = null;
    }
}
