/*
 * Gathers device and app details (device id, model, maker and version name) and turns a
 * phone-permission result into a phone number for a callback. The device id prefers the system's
 * Android id. Without one it falls back to a random UUID kept through PreferenceUtils, so the
 * fallback stays the same across launches until the app's preferences are cleared.
 */
package com.zentetor.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class EnvironmentUtils {

    private static final String PREF_DEVICE_ID = "PREF_DEVICE_ID";

    public interface OnPhoneNumberCallbackListener {
        void onPhoneNumberResult(int requestCode, boolean granted, String phoneNumber);
    }

    /**
     * The Android id, or an id made once and kept in the preferences where the device has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            PreferenceUtils prefs = PreferenceUtils.getInstance(context.getApplicationContext());
            id = prefs.getString(PREF_DEVICE_ID, "");
            if (TextUtils.isEmpty(id)) {
                // Made only when neither the system nor the preferences has an id, then saved so
                // that later calls return the same value.
                id = UUID.randomUUID().toString();
                prefs.setString(PREF_DEVICE_ID, id);
            }
        }
        return id;
    }

    public static String getProduct() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name yields an empty string rather than an exception.
            return "";
        }
    }

    /**
     * Hands the phone number to the listener once the phone permission was answered; it is empty
     * when the permission was refused or the device has none.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity, OnPhoneNumberCallbackListener listener) {
        // An empty result array, as when the request was cancelled, counts as refused. Otherwise
        // every permission asked for must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        String phoneNumber = null;
        if (granted) {
            try {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = tm.getLine1Number();
            } catch (SecurityException e) {
                phoneNumber = null;
            }
        }
        listener.onPhoneNumberResult(requestCode, granted, phoneNumber == null ? "" : phoneNumber);
    }
}
