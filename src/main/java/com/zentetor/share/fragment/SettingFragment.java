/*
 * Shows and edits the signed-in user's settings: spinners for language, company and start screen,
 * five push-notification check boxes, a PIN change button and logout. The settings are fetched
 * with the stored login key and kept in setting across recreation. responseGetSetting binds them
 * to the widgets and attaches the change listeners only after filling in the current values. Each
 * spinner change sends all three choices through SetSetting, and each check box change sends all
 * five push flags through SetPush. On success the local setting is updated and the host activity,
 * which must implement SettingListener, is told.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.CodeNameResponse;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.api.response.MentResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.SettingResponse;
import com.zentetor.api.service.LoginService;
import com.zentetor.api.service.SettingService;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.util.Arrays;

import retrofit2.Retrofit;

public class SettingFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, PinCodeChangeDialogFragment.PinCodeChangeDialogListener {

    /**
     * Bundle key for the fetched settings, so a recreated fragment can redraw them without asking
     * the server again.
     */
    private static final String KEY_SETTING = "KEY_SETTING";

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    //region 변수

    private SettingListener listener;

    private PreferenceHelper pref;
    private SettingService settingService;
    private LoginService loginService;

    private View settingLayout;

    private Spinner languageSpin;
    private Spinner companySpin;
    private Spinner mainSpin;

    private Button simplePasswordButton;

    private CheckBox approvalPushCheck;
    private CheckBox approvalCcPushCheck;
    private CheckBox workSchedulePushCheck;
    private CheckBox workTaskPushCheck;
    private CheckBox workReportPushCheck;

    private Button logoutButton;

    /**
     * Last settings from the server, updated in place after each successful save. It is null until
     * the first fetch answers, and the listeners whose handlers read it are attached only in
     * responseGetSetting, after it is set.
     */
    SettingResponse setting;

    private Context context;
    /**
     * Parallel arrays: the key at index i is what the server expects for the name shown at
     * position i in the matching spinner, so a spinner position converts straight to a key.
     */
    private String[] languageKeys;
    private String[] languageNames;
    private String[] mainKeys;
    private String[] mainNames;
    private String[] companyKeys;
    private String[] companyNames;

    //endregion 변수

    //region LifeCycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast makes a host that does not implement SettingListener fail at attach time with a
        // message naming the host, rather than later at the first callback.
        try {
            listener = (SettingListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + SettingListener.class.getSimpleName());
        }
    }

    /**
     * Inflates the layout, caches the widgets and builds the Retrofit services. The settings panel
     * stays hidden until values arrive, so the user never sees or touches unfilled controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        settingLayout = rootView.findViewById(R.id.layout_setting);

        languageSpin = rootView.findViewById(R.id.spin_language);
        companySpin = rootView.findViewById(R.id.spin_company);
        mainSpin = rootView.findViewById(R.id.spin_main);

        simplePasswordButton = rootView.findViewById(R.id.button_simple_password);

        approvalPushCheck = rootView.findViewById(R.id.check_approval_push);
        approvalCcPushCheck = rootView.findViewById(R.id.check_approval_cc_push);
        workSchedulePushCheck = rootView.findViewById(R.id.check_work_schedule_push);
        workTaskPushCheck = rootView.findViewById(R.id.check_work_task_push);
        workReportPushCheck = rootView.findViewById(R.id.check_work_report_push);

        logoutButton = rootView.findViewById(R.id.button_logout);

        settingLayout.setVisibility(View.GONE);

        setTitle(R.string.setting);

        context = getContext();

        pref = PreferenceHelper.getInstance(context);

        ServiceUtils serviceUtils = ServiceUtils.getInstance();
        Retrofit retrofit = serviceUtils.getRetrofit(context);
        settingService = retrofit.create(SettingService.class);
        loginService = retrofit.create(LoginService.class);

        // Only the saved settings are restored here; binding them to widgets waits until
        // onActivityCreated.
        if (savedInstanceState != null) {
            setting = (SettingResponse)savedInstanceState.getSerializable(KEY_SETTING);
        }

        return rootView;
    }

    /**
     * Saves setting even when it is still null, which onActivityCreated reads as not fetched yet.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_SETTING, setting);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Request again when the state was saved before the settings arrived
        if (savedInstanceState == null || setting == null) {
            requestGetSetting();
        } else {
            responseGetSetting();
        }
    }

    //endregion LifeCycle

    //region Listener

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Fires for any of the three spinners, and each change sends all three current choices at
     * once.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        requestSetSetting();
    }

    /**
     * Any of the five check boxes sends the whole set of push flags, not just the one that
     * changed.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        requestSetPush();
    }

    /**
     * One handler serves both buttons, telling them apart by identity.
     */
    @Override
    public void onClick(View view) {
        if (view == simplePasswordButton) {
            changePinCodeDialog();
        } else if (view == logoutButton) {
            logout();
        }
    }

    @Override
    public void onPinCodeChangeDialogPositiveClick(String oldPinCode, String newPinCode) {
        changePinCode(oldPinCode, newPinCode);
    }

    //endregion Listener

    //region Service Request & Response

    private void requestGetSetting() {
        // Assumes a stored login response; its key identifies the user to the settings service.
        String loginKey = pref.getLoginResponse().LoginKey;
        settingService.GetSetting(loginKey)
                .enqueue(new ServiceCallback<ServiceResponse<SettingResponse>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<SettingResponse> response) {
                        setting = response.value;
                        responseGetSetting();
                    }
                });
    }

    /**
     * Rebuilds all three adapters from setting and binds every widget. Runs after each fetch, and
     * on recreation when settings were saved.
     */
    private void responseGetSetting() {
        // Language and start-screen keys are fixed here, while company keys come from the server's
        // company list. Each name array is built in the same order as its key array.
        languageKeys = new String[]{"KOR", "ENG", "CHN"};
        languageNames = new String[]{getString(R.string.lang_kor), getString(R.string.lang_eng), getString(R.string.lang_chn)};
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, languageNames);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpin.setAdapter(languageAdapter);

        mainKeys = new String[]{"NEWS", "MAIL", "APPROVAL", "ORG", "BOARD", "WORK"};
        mainNames = new String[]{getString(R.string.news), getString(R.string.mail),
                getString(R.string.approval), getString(R.string.organ),
                getString(R.string.board), getString(R.string.work)};
        ArrayAdapter<String> mainAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, mainNames);
        mainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mainSpin.setAdapter(mainAdapter);

        // One company entry per element of setting.companys; with an empty list the company
        // spinner has no items.
        companyKeys = new String[setting.companys.length];
        companyNames = new String[setting.companys.length];
        for (int i = 0; i < setting.companys.length; i++) {
            CodeNameResponse c = setting.companys[i];
            companyKeys[i] = c.code;
            companyNames[i] = c.name;
        }

        ArrayAdapter<String> companyAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, companyNames);
        companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companySpin.setAdapter(companyAdapter);

        // The check boxes are set before their listener is attached below, so filling in the
        // stored flags sends no SetPush request.
        approvalPushCheck.setChecked(setting.ApprovalPush);
        approvalCcPushCheck.setChecked(setting.ApprovalccPush);
        workSchedulePushCheck.setChecked(setting.WorkSchedulePush);
        workTaskPushCheck.setChecked(setting.WorkTaskPush);
        workReportPushCheck.setChecked(setting.WorkReportPush);

        // Revealed only after every control holds its stored value.
        settingLayout.setVisibility(View.VISIBLE);

        approvalPushCheck.setOnCheckedChangeListener(this);
        approvalCcPushCheck.setOnCheckedChangeListener(this);
        workSchedulePushCheck.setOnCheckedChangeListener(this);
        workTaskPushCheck.setOnCheckedChangeListener(this);
        workReportPushCheck.setOnCheckedChangeListener(this);

        simplePasswordButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // Stored keys map back to positions by lookup in the key arrays; for example, Lang "ENG"
        // gives index 1. Passing false skips the selection animation. The spinner listeners are
        // attached last, after the stored positions are set.
        languageSpin.setSelection(Arrays.asList(languageKeys).indexOf(setting.Lang), false);
        mainSpin.setSelection(Arrays.asList(mainKeys).indexOf(setting.MainView), false);
        companySpin.setSelection(Arrays.asList(companyKeys).indexOf(setting.SetCompcode), false);

        languageSpin.setOnItemSelectedListener(this);
        companySpin.setOnItemSelectedListener(this);
        mainSpin.setOnItemSelectedListener(this);
    }

    /**
     * Sends the language, start screen and company keys for the current spinner positions,
     * together with the fixed value 9. The server answers with a fresh login response.
     */
    private void requestSetSetting() {
        LoginResponse loginResponse = pref.getLoginResponse();
        String loginKey = loginResponse.LoginKey;
        String lang = languageKeys[languageSpin.getSelectedItemPosition()];
        String mainView = mainKeys[mainSpin.getSelectedItemPosition()];
        String compCode = companyKeys[companySpin.getSelectedItemPosition()];
        // Compared against the login response stored before the request, because the success
        // handler overwrites it. Picking "ENG" while the stored Lang is "KOR", or picking another
        // company, sets the flag; a start-screen change alone does not.
        boolean isConfigChanged = !TextUtils.equals(loginResponse.Lang, lang) || !TextUtils.equals(loginResponse.CompCode, compCode);
        settingService.SetSetting(loginKey, lang, mainView, compCode, 9)
                .enqueue(new ServiceCallback<ServiceResponse<LoginResponse>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<LoginResponse> response) {
                        LoginResponse loginResponse = response.value;
                        // The returned login response replaces the stored one, and its language,
                        // start screen and company are copied into setting. This keeps both in
                        // step for the next save and for onSaveInstanceState.
                        pref.setLoginResponse(loginResponse);
                        setting.Lang = loginResponse.Lang;
                        setting.MainView = loginResponse.MainView;
                        setting.SetCompcode = loginResponse.CompCode;
                        // The host always hears of the change; the separate config callback
                        // follows only when the language or company differed.
                        listener.onSettingChanged(setting, 9);
                        if (isConfigChanged) {
                            listener.onSettingConfigChanged();
                        }
                    }
                });
    }

    /**
     * Turns each check box into "1" or "0" and sends all five together with the stored push token.
     */
    private void requestSetPush() {
        String loginKey = pref.getLoginResponse().LoginKey;

        // Final so the callback rebuilds the booleans from the exact values that were sent, not
        // from the boxes' state when the answer arrives.
        final String approvalPush = approvalPushCheck.isChecked() ? "1" : "0";
        final String approvalccPush = approvalCcPushCheck.isChecked() ? "1" : "0";
        final String workSchedulePush = workSchedulePushCheck.isChecked() ? "1" : "0";
        final String workTaskPush = workTaskPushCheck.isChecked() ? "1" : "0";
        final String workReportPush = workReportPushCheck.isChecked() ? "1" : "0";
        String gcmTokenId = pref.getGcmTokenId();
        settingService.SetPush(loginKey, approvalPush, approvalccPush, workSchedulePush, workTaskPush, workReportPush, gcmTokenId)
                .enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<Void> response) {
                        // setting takes the sent flags only once the server accepts them; the host
                        // is then notified with 0 as the position.
                        setting.ApprovalPush = TextUtils.equals(approvalPush, "1");
                        setting.ApprovalccPush = TextUtils.equals(approvalccPush, "1");
                        setting.WorkSchedulePush = TextUtils.equals(workSchedulePush, "1");
                        setting.WorkTaskPush = TextUtils.equals(workTaskPush, "1");
                        setting.WorkReportPush = TextUtils.equals(workReportPush, "1");
                        listener.onSettingChanged(setting, 0);
                    }
                });
    }

    //endregion Service Request & Response

    //region

    private void changePinCodeDialog() {
        // The dialog receives the login key and reports the old and new codes back through
        // onPinCodeChangeDialogPositiveClick.
        String loginKey = pref.getLoginResponse().LoginKey;
        PinCodeChangeDialogFragment dialog = PinCodeChangeDialogFragment.newInstance(loginKey, this);
        // The dialog takes this fragment back as its listener when the system recreates it.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), PinCodeChangeDialogFragment.class.getName());
    }

    private void changePinCode(String oldPinCode, String newPinCode) {
        // On success, the server's message text is shown as a short toast.
        loginService.PinCodeChange(oldPinCode, newPinCode)
                .enqueue(new ServiceCallback<ServiceResponse<MentResponse>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<MentResponse> response) {
                        Toast.makeText(getActivity(), response.value.Ment, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Logout is local: the stored login response keeps every field except the key, which is
     * blanked and saved before the host is told.
     */
    private void logout() {
        LoginResponse loginResponse = pref.getLoginResponse();
        loginResponse.LoginKey = "";
        pref.setLoginResponse(loginResponse);
        listener.onSettingLogout();
    }

    //endregion

    public interface SettingListener {

        /**
         * position is the value the caller passes: 9 after SetSetting, 0 after SetPush.
         */
        void onSettingChanged(SettingResponse setting, int position);

        /**
         * Called after onSettingChanged, only when the saved language or company differs from the
         * previously stored login.
         */
        void onSettingConfigChanged();

        /**
         * Called after the stored login key has been blanked and saved.
         */
        void onSettingLogout();
    }
}
