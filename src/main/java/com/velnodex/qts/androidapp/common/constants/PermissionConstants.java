/*
 * Holds distinct integer request codes for location, camera and external-storage permission
 * requests, so each result can be matched to its request.
 */
package com.velnodex.qts.androidapp.common.constants;

/**
 * Common constants for permission request:
 */
public class PermissionConstants { 
    public static final int PERMISSIONS_REQUEST_LOCATION            = 1;
    public static final int PERMISSIONS_REQUEST_CAMERA              = 2;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
}
