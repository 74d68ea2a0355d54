/*
 * Wraps PreferenceUtils with named keys for the signed-in user, server address, push token and
 * login data. One shared instance holds the application Context. String getters return "" when
 * nothing is stored, and the login response is also kept in memory after its first read or write.
 */
package com.zentetor.share.util;

import android.content.Context;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.common.PreferenceUtils;

public class PreferenceHelper {
    private static final String PREF_USER_ID = "PREF_USER_ID";
    private static final String PREF_APP_DOMAIN = "PREF_APP_DOMAIN";
    private static final String PREF_APP_URL = "PREF_APP_URL";
    private static PreferenceHelper instance;

    /**
     * Synchronized so that first calls made at the same time build a single instance; the Context
     * from the first call is the one kept.
     */
    public static synchronized PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    private Context context;
    private PreferenceUtils prefs;
    private PreferenceHelper(Context context) {
        // The application Context outlives any activity passed in, so holding it in the static
        // instance does not keep that activity alive.
        this.context = context.getApplicationContext();
        this.prefs = PreferenceUtils.getInstance(this.context);
    }

    /**
     * Gives access to the underlying store for keys not wrapped here.
     */
    public PreferenceUtils getUtils() {
        return prefs;
    }

    public void setUserId(String value) {
        prefs.setString(PREF_USER_ID, value);
    }
    public String getUserId() {
        return prefs.getString(PREF_USER_ID, "");
    }

    public void setAppDomain(String value) {
        prefs.setString(PREF_APP_DOMAIN, value);
    }
    public String getAppDomain() {
        return prefs.getString(PREF_APP_DOMAIN, "");
    }

    public void setAppUrl(String value) {
        // The new address is stored before createRetrofit runs.
        prefs.setString(PREF_APP_URL, value);
        // 변경된 주소로 Retrofit 을 다시 생성
        ServiceUtils.getInstance().createRetrofit(context);
    }

    public String getAppUrl() {
        return prefs.getString(PREF_APP_URL, "");
    }

    private static final String PREF_LOGIN_RESPONSE = "PREF_LOGIN_RESPONSE";
    private LoginResponse loginResponse;
    public void setLoginResponse(LoginResponse response) {
        try {
            loginResponse = response;
            // The cache is updated first. Any failure while storing is rethrown unchecked, and by
            // then the cache already holds the new value.
            prefs.setObject(PREF_LOGIN_RESPONSE, response);
        } catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    public LoginResponse getLoginResponse() {
        if (loginResponse == null) {
            try {
                // When nothing is stored, the cache stays null, so the next call reads the store
                // again. Both that case and a read failure return a new, empty LoginResponse that
                // is not cached, so callers never get null.
                loginResponse = (LoginResponse) prefs.getObject(PREF_LOGIN_RESPONSE);
                return loginResponse == null ? new LoginResponse() : loginResponse;
            } catch (Exception ex) {
                return new LoginResponse();
            }
        } else {
            return loginResponse;
        }
    }

    private static final String PREF_GCM_TOKEN_ID = "PREF_GCM_TOKEN_ID";
    public void setGcmTokenId(String value) {
        prefs.setString(PREF_GCM_TOKEN_ID, value);
    }
    public String getGcmTokenId() {
        return prefs.getString(PREF_GCM_TOKEN_ID, "");
    }

    private static final String PREF_HALLAIN_PM_SABUN = "PREF_HALLAIN_PM_SABUN";
    private static final String PREF_MIDASHELP_PM_SABUN = "PREF_MIDASHELP_PM_SABUN";

    public void setHallainPmSabun(String value) {
        prefs.setString(PREF_HALLAIN_PM_SABUN, value);
    }
    public String getHallainPmSabun() {
        return prefs.getString(PREF_HALLAIN_PM_SABUN, "");
    }

    public void setMidashelpPmSabun(String value) {
        prefs.setString(PREF_MIDASHELP_PM_SABUN, value);
    }
    public String getMidashelpPmSabun() {
        return prefs.getString(PREF_MIDASHELP_PM_SABUN, "");
    }
}
