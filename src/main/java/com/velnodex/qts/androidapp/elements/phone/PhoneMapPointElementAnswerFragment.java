/*
 * Lets the respondent choose a point on a Google map as the answer, stored in the parent element's
 * response as "latitude,longitude". Building the view sets up both toolbars. If location
 * permission is already granted, the map starts at once; otherwise permission is requested, and
 * the result either starts the map or hides the map and the bottom toolbar and shows a no-location
 * message. Once the map is ready, a tap or long press replaces the single marker and the response.
 * The camera starts on the stored point, or without one on a last known device location. Reset
 * removes both the marker and the response.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.PermissionConstants;
import com.velnodex.qts.androidapp.utils.LocationUtil;
import com.velnodex.qts.androidapp.utils.PermissionsUtil;

import java.util.List;
import java.util.Locale;

public class PhoneMapPointElementAnswerFragment
        extends PhoneBaseElementAnswerFragment
        implements OnMapReadyCallback {

    // map-related views
    TextView noLocationTextView;
    /**
     * Kept as a field so the permission-denied path can hide it later.
     */
    View bottomToolbarView;
    
    // Google Map object shown in the display
    GoogleMap mGoogleMap;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View answerView = inflater.inflate(
                R.layout.element_map_point_answer_fragment,
                container,
                false);

        initElementAnswerView(answerView);

        return answerView;
    }

    /**
     * The base initElementAnswerView is not called; this override sets up the toolbars itself.
     */
    @Override
    protected void initElementAnswerView(View answerView) {
        initToolbarInElementAnswerView(answerView);
        initBottomToolbarInView(answerView);

        // Looked up before the permission branch because the denial path in
        // onRequestPermissionsResult shows it.
        noLocationTextView =
                answerView.findViewById(R.id.no_location_text);

        // Set up the map if permissions are granted
        if (PermissionsUtil.locationPermissionGranted(
                    getActivity().
                            getApplicationContext())) {
            initMap();
        } else {
            requestLocationPermission();
        }
    }

    private void initMap() {

        // The map fragment comes from this fragment's own layout. getMapAsync returns before the
        // map exists and calls onMapReady later.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager().
                                    findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

    }

    @Override
    protected void initBottomToolbarInView(View answerView) {

        bottomToolbarView =
                answerView.findViewById(R.id.bottom_toolbar);
        bottomToolbarView.setVisibility(View.VISIBLE);

        Button resetButton =
                answerView.findViewById(R.id.reset_button);
        Button doneButton =
                answerView.findViewById(R.id.done_button);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Acts only when there is a response, and clears every marker from the map along
                // with it.
                if (!TextUtils.isEmpty(
                        mParentElementFragment.getElement().getResponseValue())) {

                    mParentElementFragment.setResponseValue("");
                    mGoogleMap.clear();
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackButtonPress();
            }
        });

    }

    // Most accurate last known location over all enabled providers
    private Location getLastKnownLocation() {

        LocationManager locationManager = (LocationManager)
                getActivity().
                        getSystemService(Context.LOCATION_SERVICE);

        // Only enabled providers are asked for their cached fixes.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;

        // Keeps the fix with the smallest accuracy radius. For example, fixes of 12 m and 40 m
        // give the 12 m one.
        for (String provider : providers) {
            Location l = null;
            try {
                l = locationManager.
                        getLastKnownLocation(provider);
            } catch (SecurityException se) {
                // A SecurityException from any provider ends the whole search with null, dropping
                // fixes found so far.
                return null;
            }
            if (l == null) {
                continue;
            }
            if (bestLocation == null
                    || l.getAccuracy() < bestLocation.getAccuracy()) {
                Log.d("MapPointFrag", String.format(
                        "found best last known location: %s", l.toString()));
                bestLocation = l;
            }
        }
        if (bestLocation == null) {
            return null;
        }
        return bestLocation;
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Kept for the Reset button and the tap handlers, which all clear the map through it.
        mGoogleMap = googleMap;

        try {
            // Throws a SecurityException if location permission is not
            // granted (e.g. it has been revoked in the meantime).
            mGoogleMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
            // Returning here skips both tap handlers and the camera move, so no point can be
            // picked on this map.
            return;
        }

        // Enable capability for users to drop/update pin w/tap/lp gesture
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {

                // Clearing first keeps at most one marker on the map, matching the single stored
                // point.
                mGoogleMap.clear();

                mGoogleMap.addMarker(new MarkerOptions().position(point));

                // Set the app's response value string
                mParentElementFragment.setResponseValue(
                        String.format(Locale.US, "%.6f", point.latitude) +
                        "," +
                        String.format(Locale.US, "%.6f", point.longitude));

            }

        });

        // A long press does the same as a tap.
        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {

                mGoogleMap.clear();

                mGoogleMap.addMarker(new MarkerOptions().position(point));

                // Set the app's response value string
                mParentElementFragment.setResponseValue(
                        String.format(Locale.US, "%.6f", point.latitude) +
                        "," +
                        String.format(Locale.US, "%.6f", point.longitude));

            }
        });

        // Set map to current GPS location if no answer exists, or
        // to the location represented by the current response value
        if (TextUtils.isEmpty(
                    mParentElementFragment.getElement().getResponseValue())) {

            LocationManager locationManager = (LocationManager)
                    getActivity().
                            getSystemService(Context.LOCATION_SERVICE);

            // With empty Criteria and enabledOnly false, the chosen provider may be disabled and
            // have no cached fix. That case falls through to the wider search below.
            String provider = locationManager.getBestProvider(
                    new Criteria(), false);

            Location currLocation = null;

            try {
                if (provider != null) {
                    currLocation = locationManager.
                            getLastKnownLocation(provider);
                }
            } catch (SecurityException se) {
                // fall back to the other providers below
            }

            if (currLocation != null) {
                // Zoom 13.5 is used both for the device location and for a stored point.
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        new LatLng(
                            currLocation.getLatitude(),
                            currLocation.getLongitude()), 13.5f));

            }
            else {
	            // Falls back to the most accurate fix across all enabled providers.
	            Location bestResult = getLastKnownLocation();
	            if (null != bestResult) {
		            googleMap.moveCamera(
				            CameraUpdateFactory.newLatLngZoom(
						            new LatLng(
								            bestResult.getLatitude(),
								            bestResult.getLongitude()), 13.5f));
	            }
	            else {
		            // With no fix at all, the camera stays at the map's default position.
		            Log.d("MapPointFrag", "No current location found");
	            }
            }
        }
        else {
            // The stored response is turned back into a point and marked, so reopening shows the
            // earlier answer.
            LatLng pointToMark = LocationUtil.getLatLngFromResponseValue(
                    mParentElementFragment.getElement().getResponseValue());

            googleMap.addMarker(new MarkerOptions().position(pointToMark));
            googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(pointToMark, 13.5f));
        }
    }

    private void requestLocationPermission() {
        // If permission's not granted, request it
        if (!PermissionsUtil.locationPermissionGranted(
                getActivity().getApplicationContext())) {

            // Runtime permission requests exist only from API 23 on. On older releases this method
            // requests nothing, so onRequestPermissionsResult is not called from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                     Manifest.permission.ACCESS_COARSE_LOCATION},
                        PermissionConstants.PERMISSIONS_REQUEST_LOCATION);

            }

        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Request code 1 is the location permission request.
        switch (requestCode) {
            case PermissionConstants.PERMISSIONS_REQUEST_LOCATION:
                // Fine or, as the second result, approximate location will do. An empty result
                // array counts as a denial.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                        (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {

                    // The map is set up only now, so onMapReady never runs without a grant.
                    initMap();
                } else {
                    // On denial, the map view and the bottom toolbar are hidden and only the
                    // no-location message remains, so there is no Reset or Done here.
                    noLocationTextView.setVisibility(View.VISIBLE);
                    SupportMapFragment mapFragment =
                            (SupportMapFragment) getChildFragmentManager().
                                    findFragmentById(R.id.map);
                    mapFragment.getView().setVisibility(View.GONE);
                    bottomToolbarView.setVisibility(View.GONE);
                }
                break;
            // Other request codes go to the base fragment's handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
