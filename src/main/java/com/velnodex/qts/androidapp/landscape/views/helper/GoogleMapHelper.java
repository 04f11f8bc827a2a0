/*
 * Links a Google Map fragment to a survey answer. The user taps or long-presses to drop a single
 * pin, and its coordinates reach the controller as "latitude,longitude" text. initMap asks the
 * fragment for its map, and onMapReady then installs the tap handlers. It either shows the saved
 * answer given to the constructor or centres the camera on the device's last known position.
 * userSetLocation is shared by the constructor, the accessors, the tap handlers and onMapReady,
 * and clearPin empties both the map and the controller's answer.
 */
package com.velnodex.qts.androidapp.landscape.views.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velnodex.qts.androidapp.common.constants.PermissionConstants;
import com.velnodex.qts.androidapp.landscape.controller.GenericController;
import com.velnodex.qts.androidapp.utils.LocationUtil;
import com.velnodex.qts.androidapp.utils.PermissionsUtil;

import java.util.List;
import java.util.Locale;

public class GoogleMapHelper implements OnMapReadyCallback {

    private final GenericController controller;
    private final Context context;
    /**
     * Holds the answer as "lat,lng" text; empty or null means no pin is shown when the map opens.
     */
    private String userSetLocation = "";
    private GoogleMap mGoogleMap;

    public GoogleMapHelper(Context pContext, String userSetLocation, GenericController pController) {
        context = pContext;
        this.userSetLocation = userSetLocation;
        controller = pController;
    }

    public String getUserSetResponse() {
        return userSetLocation;
    }

    public void setUserSetResponse(String pValue) {
        userSetLocation = pValue;
    }

    //Map Code
    public void initMap(SupportMapFragment pFragment) {
        // With a null fragment, onMapReady never runs and clearPin can only clear the controller's
        // answer.
        if (pFragment != null) {
            pFragment.getMapAsync(this);
        }
    }

    public void clearPin() {
        if (mGoogleMap != null) {
            mGoogleMap.clear();
        }
        if (controller != null) {
            // An empty answer keeps the controller in step with the cleared map, but
            // userSetLocation itself keeps its old value.
            controller.setResponse("");
        }
    }

    /**
     * Scans every enabled provider and keeps the fix with the smallest accuracy value, that is the
     * tightest error radius. Providers with no cached fix are skipped. A SecurityException from
     * any provider makes the whole scan return null, even if an earlier provider had a fix.
     */
    private Location getLastKnownLocation() {
        LocationManager lManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lManager.getProviders(true);
        Location loc = null;
        for (String lProvider : providers) {
            Location lastLoc = null;
            try {
                lastLoc = lManager.getLastKnownLocation(lProvider);
            } catch (SecurityException p) {
                return null;
            }
            if (lastLoc == null) {
                continue;
            }
            if (loc == null || lastLoc.getAccuracy() < loc.getAccuracy()) {
                Log.d("MapPointFrag", String.format("found best last known location: %s", lastLoc.toString()));
                loc = lastLoc;
            }
        }

        if (loc == null) {
            return null;
        }
        return loc;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first so that clearPin and the tap handlers can reach the map.
        mGoogleMap = googleMap;
        boolean locationEnabled = true;
        // If the location layer is refused for lack of permission, locationEnabled records it and
        // the camera is not moved to a device position below.
        try {
            mGoogleMap.setMyLocationEnabled(true);
        } catch (SecurityException p) {
            locationEnabled = false;
        }

        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clearing before adding keeps at most one marker on the map.
                mGoogleMap.clear();
                mGoogleMap.addMarker(new MarkerOptions().position(latLng));
                // Locale.US keeps a dot as the decimal separator, so the comma stays the only
                // separator when LocationUtil parses the text back. For example, a tap at 43.6532,
                // -79.3832 stores "43.653200,-79.383200".
                userSetLocation = String.format(Locale.US, "%.6f", latLng.latitude) + "," + String.format(Locale.US, "%.6f", latLng.longitude);
                if (controller != null) {
                    controller.setResponse(userSetLocation);
                }
            }
        });
        // A long press does the same as a tap.
        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                mGoogleMap.clear();
                mGoogleMap.addMarker(new MarkerOptions().position(latLng));
                userSetLocation = String.format(Locale.US, "%.6f", latLng.latitude) + "," + String.format(Locale.US, "%.6f", latLng.longitude);
                if (controller != null) {
                    controller.setResponse(userSetLocation);
                }
            }
        });

        // A saved answer takes priority over the device position. When the location layer was
        // refused and nothing is saved, neither branch moves the camera, and the map keeps its
        // default view.
        if ((userSetLocation != null && !userSetLocation.isEmpty()) || !locationEnabled) {
            if (!TextUtils.isEmpty(userSetLocation)) {
                LatLng lLatLng = LocationUtil.getLatLngFromResponseValue(userSetLocation);
                mGoogleMap.addMarker(new MarkerOptions().position(lLatLng));
                // Zoom 13.5 is used for every camera move in this method.
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lLatLng, 13.5f));
            }
        } else {
            LatLng currentPos = null;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // With false, getBestProvider may name a disabled provider whose cached fix can still
            // be used; if that gives nothing, the full provider scan runs next.
            String bestProvider = lm.getBestProvider(new Criteria(), false);
            Location lastKnownLocation = null;
            try {
                if (bestProvider != null) {
                    lastKnownLocation = lm.getLastKnownLocation(bestProvider);
                }
            } catch (SecurityException p) {
                // no permission, fall back below
            }

            if (lastKnownLocation != null) {
                currentPos = new LatLng(lastKnownLocation.getLatitude(),
                        lastKnownLocation.getLongitude());
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPos, 13.5f));
            } else {
                lastKnownLocation = getLastKnownLocation();

                if (lastKnownLocation != null) {
                    currentPos = new LatLng(lastKnownLocation.getLatitude(),
                            lastKnownLocation.getLongitude());
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPos, 13.5f));
                } else {
                    Log.d("MapPointFrag", "No current location found");
                }
            }
        }
    }

    /**
     * Asks for fine and coarse location when PermissionsUtil reports location permission missing,
     * and only on Android 6.0 or later, where runtime requests exist. context must be an Activity
     * for the cast to hold, and the result arrives in that Activity under
     * PERMISSIONS_REQUEST_LOCATION.
     */
    private void requestLocationPermission() {
        if (!PermissionsUtil.locationPermissionGranted(context.getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = new String[2];
                permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
                ((Activity) context).requestPermissions(permissions, PermissionConstants.PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

}
