package com.zentetor.share.fragment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentetor.Stub;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.common.R;
import com.zentetor.share.activity.LoginActivity;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    @Test
    public void settingsShowStoreAndReloadTheMainScreenOnACompanyChange() throws Exception {
        MainActivity main = Stub.login("alice");
        PreferenceHelper pref = PreferenceHelper.getInstance(main);
        String loginKey = pref.getLoginResponse().LoginKey;
        View screen = openSettings(main);
        Spinner language = screen.findViewById(R.id.spin_language);
        Spinner company = screen.findViewById(R.id.spin_company);
        Spinner mainView = screen.findViewById(R.id.spin_main);
        assertEquals(0, language.getSelectedItemPosition());    // KOR
        assertEquals(0, mainView.getSelectedItemPosition());    // NEWS
        assertEquals("Construction", company.getSelectedItem());
        assertEquals("Group Holdings", company.getItemAtPosition(1));
        assertEquals("10101", flags(screen));

        // a push flag goes to the server with the GCM stand-in's token, registered at login
        Stub.await("the push token", () -> !pref.getGcmTokenId().isEmpty());
        ((CheckBox) screen.findViewById(R.id.check_work_task_push)).setChecked(true);
        Stub.await("the push flags", () -> "10111".equals(flags(getSetting(loginKey))));
        assertEquals(pref.getGcmTokenId(), getSetting(loginKey).get("PushToken").getAsString());

        // the main view alone: the same key, no reload
        select(mainView, 1);
        Stub.await("the main view", () -> "MAIL".equals(pref.getLoginResponse().MainView));
        assertEquals(loginKey, pref.getLoginResponse().LoginKey);
        screen = openSettings(main);
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spin_main)).getSelectedItemPosition());
        assertEquals("10111", flags(screen));

        // another company: the login record of that post, and the main screen starts again on it
        select((Spinner) screen.findViewById(R.id.spin_company), 1);
        Intent restart = Stub.started(main, MainActivity.class);
        LoginResponse login = pref.getLoginResponse();
        assertEquals(loginKey, login.LoginKey);
        assertEquals("00001", login.CompCode);
        assertEquals("MAIL", login.MainView);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Strategy Team / Group Holdings", ((TextView) again.findViewById(R.id.text_part)).getText().toString());
        assertTrue(Stub.shown(again.findViewById(R.id.button_menu_hallain)));
        assertFalse(Stub.shown(again.findViewById(R.id.radio_menu_time)));
        // its settings have their answer here, not in the next test
        Stub.answered(again);
    }

    @Test
    public void pinChangeAndLogout() throws Exception {
        MainActivity main = Stub.login("alice");
        View screen = openSettings(main);
        screen.findViewById(R.id.button_simple_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        changePin(main, "246810");

        // logout: back to the login screen; the key the app keeps now is refused
        screen.findViewById(R.id.button_logout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", PreferenceHelper.getInstance(main).getLoginResponse().LoginKey);
        Intent settings = new Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_MENU_ID, com.zentetor.app.AppConstants.MenuId.Setting);
        MainActivity stale = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        Stub.await("the refusal", () -> stale.isFinishing());
        assertEquals(main.getString(R.string.service_exception_invalid_login_key), Stub.toast());
        assertEquals(LoginActivity.class.getName(), shadowOf(stale).getNextStartedActivity().getComponent().getClassName());
        while (shadowOf(stale).getNextStartedActivity() != null) {
            // each refused call of that screen goes to the login screen
        }

        // the new PIN logs in on this device
        LoginActivity login = Stub.loginScreen();
        ((android.widget.RadioGroup) login.findViewById(R.id.group_type)).getChildAt(1).performClick();
        ((EditText) login.findViewById(R.id.edit_pincode)).setText("246810");
        // a late refusal of the stale screen may still start the login screen: wait for the main screen
        Stub.started(login, MainActivity.class);
    }

    @Test
    public void thePinDialogOutlivesARotation() {
        ActivityController<MainActivity> controller = Stub.loginController("alice");
        openSettings(controller.get()).findViewById(R.id.button_simple_password).performClick();
        Stub.idle();
        controller.recreate();
        changePin(controller.get(), "246810");
    }

    /** Types the PIN into the open PIN dialog and waits for the server's answer. */
    private static void changePin(MainActivity main, String pin) {
        PinCodeChangeDialogFragment dialog = (PinCodeChangeDialogFragment) main.getSupportFragmentManager().findFragmentByTag(PinCodeChangeDialogFragment.class.getName());
        View pinView = dialog.getDialog().findViewById(R.id.edit_pincode).getRootView();
        ShadowToast.reset();
        ((EditText) pinView.findViewById(R.id.edit_pincode)).setText(pin);
        pinView.findViewById(R.id.button_ok).performClick();
        Stub.await("the PIN change", () -> "PIN이 등록되었습니다.".equals(Stub.toast()));
    }

    private static View openSettings(MainActivity main) {
        // the section the main screen opened with has its answers first, as a user sees it
        Stub.answered(main);
        main.findViewById(R.id.button_setting).performClick();
        Stub.await("the settings", () -> Stub.shown(main.findViewById(R.id.layout_setting)));
        // as on a phone, the spinners report their first selection on the first layout (the app
        // sends it to the server), before the user changes any of them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Stub.answered(main);
        return main.findViewById(R.id.layout_setting);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
    }

    private static String flags(View screen) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.check_approval_push, R.id.check_approval_cc_push, R.id.check_work_schedule_push, R.id.check_work_task_push, R.id.check_work_report_push}) {
            s.append(((CheckBox) screen.findViewById(id)).isChecked() ? 1 : 0);
        }
        return s.toString();
    }

    private static String flags(JsonObject setting) {
        StringBuilder s = new StringBuilder();
        for (String name : new String[]{"ApprovalPush", "ApprovalccPush", "WorkSchedulePush", "WorkTaskPush", "WorkReportPush"}) {
            s.append(setting.get(name).getAsBoolean() ? 1 : 0);
        }
        return s.toString();
    }

    /** The settings the server keeps, with the push token the app never reads back. */
    private static JsonObject getSetting(String loginKey) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url("https://portal.corp.example/nmobile/Setting/GetSetting")
                .post(new FormBody.Builder().add("LoginKey", loginKey).build()).build()).execute()) {
            JsonObject envelope = new JsonParser().parse(response.body().string()).getAsJsonObject();
            return new JsonParser().parse(envelope.get("value").getAsString()).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
