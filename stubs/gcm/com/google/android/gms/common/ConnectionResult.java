/*
 * Stand-in for Google Play services (play-services-gcm is not served): only the members the app
 * calls. See README.md, "Stand-ins".
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
