/*
 * Supplies the AppController base with this app's values. Each override returns a fixed string or
 * an id from this module's generated R class. Shared code can then reach this app's layouts,
 * views, strings, mipmaps and popup views through these getters instead of naming the R class
 * itself.
 */
package com.zentetor.hallaM;

import com.zentetor.app.AppController;

public class HallamAppController extends AppController {

    @Override
    public String getGcmSenderId() {
        // Returned as a literal string, not read from resources.
        return "YOUR_GCM_SENDER_ID";
    }

    @Override
    public int getIdButtonResetLockPassword() {
        // This and the other R.id values resolve against this package's R class, so each named
        // view must exist in a layout this module provides.
        return R.id.button_reset_lock_password;
    }

    @Override
    public int getIdButtonLogin() {
        return R.id.button_login;
    }

    @Override
    public String getDefaultDomain() {
        return "";
    }

    @Override
    public int getStringHomeTitle() {
        // Two string resources are exposed: the home screen title here and the application name
        // below.
        return R.string.hallam_home_title;
    }

    @Override
    public int getStringAppName() {
        return R.string.app_name;
    }

    @Override
    public int getIdEditUserId() {
        return R.id.edit_user_id;
    }

    @Override
    public int getIdEditPassword() {
        return R.id.edit_password;
    }

    @Override
    public int getIdEditPincode() {
        return R.id.edit_pincode;
    }

    @Override
    public int getIdGroupType() {
        return R.id.group_type;
    }

    @Override
    public int getIdLayoutTypeGeneral() {
        return R.id.layout_type_general;
    }

    @Override
    public int getIdLayoutTypeSimple() {
        return R.id.layout_type_simple;
    }

    @Override
    public int getIdRadioTypeGeneral() {
        return R.id.radio_type_general;
    }

    @Override
    public int getIdSpinAppType() {
        return R.id.spin_app_type;
    }

    @Override
    public int getIdImageBg() {
        return R.id.image_bg;
    }

    @Override
    public int getIdProgress() {
        return R.id.progress;
    }

    @Override
    public int getMipmapIcLauncher() {
        return R.mipmap.ic_launcher;
    }

    /**
     * Layout resource id of the login screen.
     */
    @Override
    public int getLayoutActivityLogin() {
        return R.layout.activity_login;
    }

    /**
     * The four getters from here on expose the views of a popup layout: a background frame, its
     * wrapper, a download button and a close button.
     */
    @Override
    public int getPopupBgFrame() {
        return R.id.frame_bg_service_end_bg;
    }


    @Override
    public int getPopupWrapper() {
        return R.id.lin_bg_service_end_popup;
    }

    @Override
    public int getNewMobileDownloadBtn() {
        return R.id.iv_new_mobile_down_btn;
    }

    @Override
    public int getPopupCloseBtn() {
        return R.id.iv_popup_close_btn;
    }

}
