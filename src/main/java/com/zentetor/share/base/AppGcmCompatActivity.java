/*
 * Base activity that, once created, checks for Google Play Services and, if they are usable and no
 * GCM token is stored in preferences, registers with GCM on a background task, saves the new token
 * and reports the outcome to the subclass through onGcmReceiveToken. The GCM instance and
 * registration id are fields shared by onCreate and that background task. When Play Services are
 * unavailable or a token is already stored, no registration runs and onGcmReceiveToken is not
 * called.
 */
package com.zentetor.share.base;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zentetor.app.AppController;
import com.zentetor.share.util.PreferenceHelper;

import java.io.IOException;

public abstract class AppGcmCompatActivity extends AppCompatActivity {
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private GoogleCloudMessaging _gcm;
    private String _regId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GCM 등록 확인.
        if (checkPlayServices()) {
            _gcm = GoogleCloudMessaging.getInstance(this);
            _regId = PreferenceHelper.getInstance(getApplicationContext()).getGcmTokenId();

            // Registration runs only when preferences hold no token, so a stored token stops
            // re-registration.
            if (TextUtils.isEmpty(_regId)) {
                // 등록 아이디가 없을 때.
                registerInBackground();
            }
        } else {
            Log.i("hanmaru", "No valid Google Play Services APK found.");
        }
    }

    /**
     * Google Play Services 가 설치되었는지 확인.
     *
     * @return 설치되었으면 true, 아니면 false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A user-recoverable error shows the system dialog and keeps the activity open, while any
        // other error finishes it; both paths return false so onCreate skips registration.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("hanmaru", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * 등록 아이디를 등록한다.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Fallback for when the instance was not set in onCreate.
                    if (_gcm == null) {
                        _gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // The register call works over the network, which is why it runs in
                    // doInBackground; the token goes to preferences so the next onCreate finds it
                    // and skips registration.
                    _regId = _gcm.register(AppController.getApp().getGcmSenderId());
                    PreferenceHelper.getInstance(getApplicationContext()).setGcmTokenId(_regId);

                    return true;
                } catch (IOException ex) {
                    // If there is an error, don't just keep trying to register.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the UI thread after the task ends; false means the register call threw
                // an IOException.
                onGcmReceiveToken(success);
            }
        }.execute(null, null, null);
    }

    /**
     * Called only after a registration attempt, never when a token was already stored.
     */
    protected abstract void onGcmReceiveToken(boolean success);
}
