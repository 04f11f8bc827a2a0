/*
 * Exposes the app's custom MAPS_RECEIVE permission name as a constant for code to reference.
 */
package com.velnodex.qts.androidapp;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "com.velnodex.qts.androidapp.permission.MAPS_RECEIVE";
  }
}
