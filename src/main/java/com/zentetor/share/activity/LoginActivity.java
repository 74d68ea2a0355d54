/*
 * Drives sign-in in two modes picked by a radio group. General mode sends the typed user ID and
 * password with a domain; simple mode sends a PIN with the user ID and domain that an earlier
 * general login saved. On creation it fetches the site list, fills the domain spinner from it and
 * keeps the array for later lookups. A successful login stores the response, maps the saved domain
 * to its site URL and hands off to MainActivity with extras forwarded from the launching intent.
 * The reset-lock path logs in with dialog credentials and then opens a PIN change dialog.
 */
package com.zentetor.share.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.AppUrlResponse;
import com.zentetor.api.response.AppUrlSiteResponse;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.api.response.MentResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.LoginService;
import com.zentetor.app.AppConstants;
import com.zentetor.app.AppController;
import com.zentetor.common.EnvironmentUtils;
import com.zentetor.common.R;
import com.zentetor.common.StyleHelper;
import com.zentetor.common.UiUtils;
import com.zentetor.share.base.AppGcmCompatActivity;
import com.zentetor.share.fragment.LoginDialogFragment;
import com.zentetor.share.fragment.PinCodeChangeDialogFragment;
import com.zentetor.share.util.BaseServiceCallback;
import com.zentetor.share.util.PinCodeUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoginActivity extends AppGcmCompatActivity
        implements
        BaseServiceCallback.ServiceCallbackListener,
        TextView.OnEditorActionListener,
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        EnvironmentUtils.OnPhoneNumberCallbackListener,
        LoginDialogFragment.LoginDialogListener,
        PinCodeChangeDialogFragment.PinCodeChangeDialogListener {

    /**
     * Request codes that onPhoneNumberResult compares to tell a phone-number result for a plain
     * general login from one for the reset-lock login.
     */
    private final static int REQUEST_LOGIN = 1001;
    private final static int REQUEST_LOGIN_PINCODE = 1002;

    /**
     * Bundle keys under which the reset-dialog credentials are written in onSaveInstanceState and
     * read back in onCreate.
     */
    private final static String KEY_LOGIN_PINCODE_USERID = "KEY_LOGIN_PINCODE_USERID";
    private final static String KEY_LOGIN_PINCODE_PASSWORD = "KEY_LOGIN_PINCODE_PASSWORD";
    private final static String KEY_LOGIN_PINCODE_DOMAIN = "KEY_LOGIN_PINCODE_DOMAIN";

    /**
     * Popup views; initEndPopup decides whether the close button shows and wires both buttons.
     */
    private LinearLayout popupCloseBtn;
    private LinearLayout popupDownloadBtn;
    private FrameLayout popupBg;
    private LinearLayout popupWrapper;

    private ImageView bgImage;
    private View progress;
    private RadioGroup typeRadioGroup;
    private View typeSimpleLayout;
    private View typeGeneralLayout;
    private EditText userIdEdit;
    private EditText passwordEdit;
    private EditText pincodeEdit;
    private Spinner appTypeSpin;
    private RadioButton typeGeneralRadio;
    private Button loginButton;
    private Button resetLockPasswordButton;
    private LoginService loginService;
    /**
     * Sites from the app URL request, null until that request succeeds. Positions match the
     * spinner items because the adapter is built from this array in order. Read by
     * getCurrentDomain, responseLogin and the login dialog.
     */
    private AppUrlSiteResponse[] sites;
    private PreferenceHelper pref;
    /**
     * Credentials from the reset dialog, kept so the REQUEST_LOGIN_PINCODE branch of
     * onPhoneNumberResult can resend them; that branch clears them after use.
     */
    private String pinCodeUserId;
    private String pinCodePassword;
    private String pinCodeDomain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StyleHelper.onCreateReload(this);

        // The layout and every view ID below come from the app object, not fixed resource IDs, so
        // each lookup depends on that app's layout.
        setContentView(AppController.getApp().getLayoutActivityLogin());

        this.popupBg = findViewById(AppController.getApp().getPopupBgFrame());
        this.popupWrapper = (LinearLayout) findViewById(AppController.getApp().getPopupWrapper());
        this.popupDownloadBtn = (LinearLayout) findViewById(AppController.getApp().getNewMobileDownloadBtn());
        this.popupCloseBtn = (LinearLayout) findViewById(AppController.getApp().getPopupCloseBtn());

        // initEndPopup uses the four popup views found just above, so it must run after those
        // lookups.
        initEndPopup();

        this.bgImage = findViewById(AppController.getApp().getIdImageBg());
        this.typeRadioGroup = findViewById(AppController.getApp().getIdGroupType());
        this.typeSimpleLayout = findViewById(AppController.getApp().getIdLayoutTypeSimple());
        this.typeGeneralLayout = findViewById(AppController.getApp().getIdLayoutTypeGeneral());
        this.typeGeneralRadio = findViewById(AppController.getApp().getIdRadioTypeGeneral());
        this.userIdEdit = findViewById(AppController.getApp().getIdEditUserId());
        this.appTypeSpin = findViewById(AppController.getApp().getIdSpinAppType());
        this.passwordEdit = findViewById(AppController.getApp().getIdEditPassword());
        this.pincodeEdit = findViewById(AppController.getApp().getIdEditPincode());
        this.loginButton = findViewById(AppController.getApp().getIdButtonLogin());
        this.resetLockPasswordButton = findViewById(AppController.getApp().getIdButtonResetLockPassword());
        this.progress = findViewById(AppController.getApp().getIdProgress());
        // Hidden until a request calls onCallbackBegin.
        progress.setVisibility(View.GONE);

        // The runnable lets the PIN helper start the same login path as the login button.
        PinCodeUtils.initPinCode(typeSimpleLayout, pincodeEdit, new Runnable() {
            @Override
            public void run() {
                requestLogin();
            }
        });

        bgImage.setOnClickListener(this);
        passwordEdit.setOnEditorActionListener(this);
        pincodeEdit.setOnEditorActionListener(this);
        typeRadioGroup.setOnCheckedChangeListener(this);
        loginButton.setOnClickListener(this);
        resetLockPasswordButton.setOnClickListener(this);

        this.pref = PreferenceHelper.getInstance(this);
        // the login service is built without the stored app URL, which is restored afterwards
        String appUrl = pref.getAppUrl();
        pref.setAppUrl(null);
        this.loginService = ServiceUtils.getInstance().getRetrofit(this).create(LoginService.class);
        pref.setAppUrl(appUrl);

        // Runs once before any radio change, so the visible layout matches the initial radio
        // state.
        updateControls();
        // On a fresh start the reset credentials stay null.
        if (savedInstanceState != null) {
            this.pinCodeUserId = savedInstanceState.getString(KEY_LOGIN_PINCODE_USERID);
            this.pinCodePassword = savedInstanceState.getString(KEY_LOGIN_PINCODE_PASSWORD);
            this.pinCodeDomain = savedInstanceState.getString(KEY_LOGIN_PINCODE_DOMAIN);
        }
        // The request is asynchronous; until it succeeds sites is null and the spinner has no
        // items.
        requestAppType();
    }

    /**
     * The close button shows only up to and including the cutoff day checked by
     * compareCurrentDate; after it, this method leaves no way to hide the popup. The download
     * button opens a fixed web address through whatever app handles ACTION_VIEW.
     */
    private void initEndPopup() {

        boolean isCurDate = compareCurrentDate().equals("N");
        if (isCurDate) {
            popupCloseBtn.setVisibility(View.GONE);
        } else {
            popupCloseBtn.setVisibility(View.VISIBLE);
        }

        popupDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://m.vendor.example"));
                startActivity(intent);
            }
        });

        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupBg.setVisibility(View.GONE);
                popupWrapper.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns "N" when today is after the fixed cutoff date, and "Y" when it is on or before it or
     * when parsing fails. Both dates go through the same day-only pattern, so at any hour of the
     * cutoff day compare is 0 and the result is "Y".
     */
    private String compareCurrentDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);

        Date currentTime = new Date();

        String curTime = formatter.format(currentTime);
        Date curTimes = null;
        Date endTimes = null;
        String close = "2020-05-31";

        int compare = 0;

        try {
            endTimes = formatter.parse(close);

            // Formatting and reparsing drops the time of day, which makes the comparison
            // day-based.
            curTimes = formatter.parse(curTime);

            compare = curTimes.compareTo(endTimes);

            if (compare > 0) {
                return "N";
            } else if (compare < 0) {
                return "Y";
            } else {
                return "Y";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only after a ParseException.
        return "Y";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are stored as well and come back as null in onCreate.
        outState.putString(KEY_LOGIN_PINCODE_USERID, pinCodeUserId);
        outState.putString(KEY_LOGIN_PINCODE_PASSWORD, pinCodePassword);
        outState.putString(KEY_LOGIN_PINCODE_DOMAIN, pinCodeDomain);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // This activity implements OnPhoneNumberCallbackListener and is passed in the last two
        // arguments; the outcome arrives in onPhoneNumberResult.
        EnvironmentUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this, this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles Done on both the password and PIN fields. Returning false reports the action as
        // not consumed.
        if (UiUtils.isEditActionDone(actionId, event)) {
            requestLogin();
        }
        return false;
    }

    @Override
    public void onCallbackBegin() {
        // Begin and end hooks of each ServiceCallback request; the end hook hides the progress
        // view and lets toastCallback report the outcome.
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallbackEnd(boolean isSuccess, String ment, Throwable error) {
        progress.setVisibility(View.GONE);
        ServiceCallback.toastCallback(this, isSuccess, ment, error);
    }

    @Override
    public void onGcmReceiveToken(boolean isSuccess) {

    }

    @Override
    public void onClick(View v) {
        // A tap on the background only hides the keyboard.
        if (v == bgImage) {
            UiUtils.hideKeyboard(this);
        } else if (v == loginButton) {
            requestLogin();
            UiUtils.hideKeyboard(this);
        } else if (v == resetLockPasswordButton) {
            // The dialog's positive click comes back through onLoginDialogPositiveClick.
            LoginDialogFragment dialog = LoginDialogFragment.newInstance(this);
            dialog.show(getSupportFragmentManager(), LoginDialogFragment.class.getName());
            UiUtils.hideKeyboard(this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateControls();
        UiUtils.hideKeyboard(this);
    }

    @Override
    public AppUrlSiteResponse[] onLoginDialogAppUrl() {
        // Null while the site request has not succeeded.
        return this.sites;
    }

    @Override
    public void onLoginDialogPositiveClick(String userId, String password, String domain) {
        this.pinCodeUserId = userId;
        this.pinCodePassword = password;
        this.pinCodeDomain = domain;
        // Sent with an empty mobile number. The fields set above are reused only by the
        // REQUEST_LOGIN_PINCODE branch of onPhoneNumberResult.
        changePinCodeLogin("", userId, password, domain);
    }

    @Override
    public void onPinCodeChangeDialogPositiveClick(String currentPinCode, String changePinCode) {
        changePinCode(currentPinCode, changePinCode);
    }

    @Override
    public void onPhoneNumberResult(int requestCode, boolean granted, String phoneNumber) {
        // Any other request code is ignored.
        if (requestCode == REQUEST_LOGIN) {
            loginByGeneral(phoneNumber);
        } else if (requestCode == REQUEST_LOGIN_PINCODE) {
            changePinCodeLogin(phoneNumber, pinCodeUserId, pinCodePassword, pinCodeDomain);
            pinCodeUserId = null;
            pinCodePassword = null;
            pinCodeDomain = null;
        }
    }

    private void updateControls() {
        // A checked general radio shows the general layout and hides the PIN layout; otherwise the
        // reverse.
        boolean isGeneral = typeGeneralRadio.isChecked();
        typeSimpleLayout.setVisibility(isGeneral ? View.GONE : View.VISIBLE);
        typeGeneralLayout.setVisibility(isGeneral ? View.VISIBLE : View.GONE);
    }

    private void login() {
        // Reads the same radio as updateControls, so the mode used matches the layout on screen.
        boolean isGeneral = typeGeneralRadio.isChecked();
        if (isGeneral) {
            loginByGeneral("");
        } else {
            loginBySimple();
        }
    }

    private void requestLogin() {
        login();
    }

    private void requestAppType() {
        // On success the spinner lists each domain with an "@" prefix: domains "a.com" and "b.com"
        // become "@a.com" at 0 and "@b.com" at 1, the same positions as in sites. The spinner
        // shows only when the app has no default domain.
        loginService.AppUrl("android").enqueue(new ServiceCallback<ServiceResponse<AppUrlResponse>>(this) {
            @Override
            public void onSuccess(ServiceResponse<AppUrlResponse> result) {
                sites = result.value.Site;
                String[] items = new String[sites.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = "@" + sites[i].Domain;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginActivity.this, R.layout.item_login_spinner_dropdown, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                appTypeSpin.setAdapter(adapter);
                appTypeSpin.setSelection(0);

                boolean noDefaultDomain = TextUtils.isEmpty(AppController.getApp().getDefaultDomain());
                appTypeSpin.setVisibility(noDefaultDomain ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * mobileNo is "" when called from login, or the phone number from onPhoneNumberResult. User ID
     * and domain are saved only on success, so a failed attempt leaves the values simple mode
     * reads unchanged.
     */
    private void loginByGeneral(String mobileNo) {
        final String userId = userIdEdit.getText().toString();
        String uuid = EnvironmentUtils.getDeviceId(this);
        String model = EnvironmentUtils.getProduct();
        String brand = EnvironmentUtils.getManufacturer();
        String pass = passwordEdit.getText().toString();
        String version = EnvironmentUtils.getAppVersionName(this);
        final String domain = getCurrentDomain();
        loginService.Login(userId, uuid, mobileNo, model, brand, pass, version, domain).enqueue(new ServiceCallback<ServiceResponse<LoginResponse>>(this) {
            @Override
            public void onSuccess(ServiceResponse<LoginResponse> result) {
                LoginActivity.this.pref.setUserId(userId);
                LoginActivity.this.pref.setAppDomain(domain);
                responseLogin(result.value);
            }
        });
    }

    /**
     * Takes the user ID and domain from preferences, not from the text fields, so it relies on an
     * earlier successful general or reset login.
     */
    private void loginBySimple() {
        final String userId = pref.getUserId();
        String uuid = EnvironmentUtils.getDeviceId(this);
        String pinCode = pincodeEdit.getText().toString();
        String version = EnvironmentUtils.getAppVersionName(this);
        String domain = pref.getAppDomain();
        loginService.PinCodeLogin(userId, uuid, pinCode, version, domain).enqueue(new ServiceCallback<ServiceResponse<LoginResponse>>(this) {
            @Override
            public void onSuccess(ServiceResponse<LoginResponse> result) {
                responseLogin(result.value);
            }
        });
    }

    /**
     * Looks up the saved domain in sites case-insensitively and stores the first match's URL; with
     * no match, or with sites null, the stored app URL is left as it was.
     */
    private void responseLogin(LoginResponse login) {
        String domain = pref.getAppDomain();
        if (sites != null) {
            for (AppUrlSiteResponse site : sites) {
                if (site.Domain.equalsIgnoreCase(domain)) {
                    pref.setAppUrl(site.Url);
                    break;
                }
            }
        }
        pref.setLoginResponse(login);

        // A menu ID in the launching intent takes precedence; otherwise the one from the response
        // stored just above is used.
        AppConstants.MenuId mainMenuId = (AppConstants.MenuId) getIntent().getSerializableExtra("EXTRA_MENU_ID");
        if (mainMenuId == null) {
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(this);
            LoginResponse loginResponse = preferenceHelper.getLoginResponse();
            mainMenuId = loginResponse.getMainMenuId();
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("EXTRA_MENU_ID", mainMenuId);
        intent.putExtra("EXTRA_SUB_MENU_ID", getIntent().getStringExtra("EXTRA_SUB_MENU_ID"));
        intent.putExtra("EXTRA_ITEM_ID", getIntent().getSerializableExtra("EXTRA_ITEM_ID"));
        intent.putExtra("EXTRA_MAIL_ADDRESS", getIntent().getSerializableExtra("EXTRA_MAIL_ADDRESS"));
        startActivity(intent);
        // Finishing removes the login screen, so Back from MainActivity does not return here.
        finish();
    }

    /**
     * Calls the same Login endpoint as general login but with the dialog's credentials. Success
     * saves user ID, domain and response, then opens the PIN change dialog instead of navigating.
     */
    private void changePinCodeLogin(String mobileNo, String userId, String password, String domain) {
        String uuid = EnvironmentUtils.getDeviceId(this);
        String model = EnvironmentUtils.getProduct();
        String brand = EnvironmentUtils.getManufacturer();
        String version = EnvironmentUtils.getAppVersionName(this);
        loginService.Login(userId, uuid, mobileNo, model, brand, password, version, domain).enqueue(new ServiceCallback<ServiceResponse<LoginResponse>>(this) {
            @Override
            public void onSuccess(ServiceResponse<LoginResponse> result) {
                LoginActivity.this.pref.setUserId(userId);
                LoginActivity.this.pref.setAppDomain(domain);
                LoginActivity.this.pref.setLoginResponse(result.value);
                changePinCodeDialog();
            }
        });
    }

    private void changePinCodeDialog() {
        LoginResponse loginResponse = pref.getLoginResponse();
        // The LoginKey comes from the response that changePinCodeLogin has just stored.
        PinCodeChangeDialogFragment dialog = PinCodeChangeDialogFragment.newInstance(loginResponse.LoginKey, this);
        dialog.show(getSupportFragmentManager(), PinCodeChangeDialogFragment.class.getName());
    }

    private void changePinCode(final String currentPinCode, final String changePinCode) {
        loginService.PinCodeChange(currentPinCode, changePinCode).enqueue(new ServiceCallback<ServiceResponse<MentResponse>>(this) {
            @Override
            public void onSuccess(ServiceResponse<MentResponse> response) {
                // Shows the server's message text as the only feedback on success.
                Toast.makeText(LoginActivity.this, response.value.Ment, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A non-empty default domain always wins. Otherwise the selected spinner position picks the
     * entry in sites. Before the sites have arrived (or when their request failed) the spinner has
     * no position, and the empty default domain is sent.
     */
    private String getCurrentDomain() {
        String domain = AppController.getApp().getDefaultDomain();
        boolean noDefaultDomain = TextUtils.isEmpty(domain);

        AppUrlSiteResponse response = null;
        if (noDefaultDomain && appTypeSpin.getSelectedItemPosition() >= 0) {
            int itemPosition = appTypeSpin.getSelectedItemPosition();
            response = sites[itemPosition];
        }
        return response != null ? response.Domain : domain;
    }
}
