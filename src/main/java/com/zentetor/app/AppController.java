package com.zentetor.app;

import android.app.Application;

/**
 * The application class shared by the apps built on this code. Each app supplies its own layout,
 * view, string and mipmap ids and settings through the getters below.
 */
public abstract class AppController extends Application {

    private static AppController app;

    public static AppController getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public abstract String getGcmSenderId();

    public abstract String getDefaultDomain();

    public abstract int getStringHomeTitle();

    public abstract int getStringAppName();

    public abstract int getMipmapIcLauncher();

    public abstract int getLayoutActivityLogin();

    public abstract int getIdButtonResetLockPassword();

    public abstract int getIdButtonLogin();

    public abstract int getIdEditUserId();

    public abstract int getIdEditPassword();

    public abstract int getIdEditPincode();

    public abstract int getIdGroupType();

    public abstract int getIdLayoutTypeGeneral();

    public abstract int getIdLayoutTypeSimple();

    public abstract int getIdRadioTypeGeneral();

    public abstract int getIdSpinAppType();

    public abstract int getIdImageBg();

    public abstract int getIdProgress();

    public abstract int getPopupBgFrame();

    public abstract int getPopupWrapper();

    public abstract int getNewMobileDownloadBtn();

    public abstract int getPopupCloseBtn();
}
