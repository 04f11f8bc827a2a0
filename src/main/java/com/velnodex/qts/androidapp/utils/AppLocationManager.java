package com.velnodex.qts.androidapp.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Used to get the location.
 * 
 * */
public class AppLocationManager {

	/**
	 * Interval for requesting location updates * in miliseconds
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 30000;
	
	private Context context;
	private Location currentLocation;
	private LocationManager locationManager;

	/**
	 * Location Manager for Google play services
	 */
	private FusedLocationProviderClient fusedLocationProviderClient;
	

	/**
	 * Used for callbacks from the Google play services
	 */
	private GoogleServicesCallbacks callback;
	
	/**
	 * Connects to google services
	 */
	private GoogleApiClient mGoogleClient;
	
	/**
	 * Request settings for the location updates
	 */
	protected LocationRequest mLocationRequest;

	/**
	 * Whether location updates are wanted between start and stop
	 */
	private boolean updatesRequested;
	
	/**
	 * Handle callbacks about the location update
	 */
	private LocationCallback locationCallback = new LocationCallback() {

		@Override
		public void onLocationResult(LocationResult locationResult) {
			currentLocation = locationResult.getLastLocation();
		}

	};

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            activity context
	 */
	public AppLocationManager(Context context) {
		super();

		this.context = context;
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Two routes are used: this client and mGoogleClient. Both are started in
		// startLocationUpdates and removed in stopLocationUpdates.
		this.fusedLocationProviderClient = new FusedLocationProviderClient(context);
		callback = new GoogleServicesCallbacks();
		
		// The same callback object receives connection events and, later, location updates.
		// LocationServices.API is needed for the FusedLocationApi calls below.
		mGoogleClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(callback)
				.addOnConnectionFailedListener(callback)
				.build();
		
		// Create the LocationRequest object
		mLocationRequest = new LocationRequest();
		// Updates are requested every 30000 ms (30 s) at high accuracy.
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// connect() does not wait. Until it completes, isConnected() is false and
		// startLocationUpdates clears the location; the callback is registered once connected.
		mGoogleClient.connect();
	}

	/**
	 * Get the current location of the user
	 * 
	 * @return Location
	 */
	@Nullable
	public Location getCurrentLocation() {
		Log.e("[LOCATION]", "Location status: " + this.isLocationEnabled());
		// The stored location is returned only while the GPS or network provider is enabled.
		// Otherwise the last known location is read again, and the result can still be null.
		if(isLocationEnabled() && currentLocation != null){
			return currentLocation;
		}
		getLocationByLocationService();
		return currentLocation;
	}

	/**
	 * Populates currentLocation variable with location data if possible
	 */
	private void getLocationByLocationService(){
		// Either fine or coarse permission is enough. With neither, the location is cleared and no
		// provider is queried.
		if (ActivityCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			currentLocation = null;
			return;
		}
		// GPS is preferred. The network provider is asked only when GPS has no last known
		// location, and both may give null.
		currentLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(currentLocation == null){
			currentLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
	}
	
	/**
	 * if location service (GPS or network) is enabled
	 * 
	 * @return boolean
	 */
	private boolean isLocationEnabled() {
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	/**
	 * Inits to listen for gps location update.
	 */
	public void startLocationUpdates(){
		// This uses the same permission rule as getLocationByLocationService.
		if (ActivityCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			currentLocation = null;
			return;
		}
		updatesRequested = true;
		
		// Results are delivered on the looper of the calling thread.
		fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
		
		// The client-based request needs a connected client. Before that, the stored location is
		// cleared.
		if(mGoogleClient.isConnected()){
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleClient, mLocationRequest, callback);
		}else{
			currentLocation = null;
			mGoogleClient.connect();
		}
		
	}
	
	/**
	 * Removes both registrations. The client-based one is removed only while connected.
	 */
	public void stopLocationUpdates(){
		updatesRequested = false;
		fusedLocationProviderClient.removeLocationUpdates(locationCallback);

		if(mGoogleClient.isConnected()){
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleClient, callback);
		}
		mGoogleClient.disconnect();
	}
	
	/**
	 * Implements methods for callbacks from the Google services (location
	 * services)
	 * 
	 */
	private class GoogleServicesCallbacks implements
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener,
			LocationListener {

		@Override
		public void onLocationChanged(Location location){
			Log.e("[LOCATION]", "Got location update");
			// This listener stores a received location.
			currentLocation = location;
		}
		
		@Override
		public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
			// A failed connection clears the stored location.
			currentLocation = null;
			Log.e("[LOCATION]", "Google service FAIL " + connectionResult.getErrorMessage());
		}

		@Override
		public void onConnectionSuspended(int newState) {
			// Only a reconnect is started here. Updates registered through the client are not
			// requested again.
			Log.e("[LOCATION]", "Google service suppended");
			
			// try to reconnect
			mGoogleClient.connect();
			
		}

		@Override
		public void onConnected(@Nullable Bundle connectionHint) {
			Log.e("[LOCATION]", "Google service connected");
			if(updatesRequested){
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleClient, mLocationRequest, callback);
			}
		}

	}
}
