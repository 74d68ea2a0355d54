/*
 * Runs Robolectric tests of the login screen against the stub server, each starting from
 * Stub.reset. Each test drives the screen as a user does, by typing into fields and clicking
 * buttons. It then runs the main looper through Stub.await until an answer shows, and reads the
 * outcome from the started intent, the latest toast or the stored preferences. The cases are a
 * general login, refusals from a wrong password, a bare error reply and missing sites, and a PIN
 * login that works only after a PIN reset. The last test checks that the two reset dialogs survive
 * a recreation. The helpers at the end perform the reset and PIN-login steps.
 */
package com.zentetor.share.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zentetor.Stub;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.common.R;
import com.zentetor.share.fragment.LoginDialogFragment;
import com.zentetor.share.fragment.PinCodeChangeDialogFragment;
import com.zentetor.share.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the Android classes on the JVM, and the main looper only moves when Stub idles
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from the server's seed state and fresh singletons, so no PIN or session
        // from an earlier test leaks in.
        Stub.reset();
    }

    @Test
    public void generalLoginOpensMainScreenAndKeepsTheSession() {
        LoginActivity activity = Stub.loginScreen();
        // the service-end notice stays in force: it shows, and its close button is gone
        assertTrue(Stub.shown(activity.findViewById(com.zentetor.hallaM.R.id.lin_bg_service_end_popup)));
        assertFalse(Stub.shown(activity.findViewById(com.zentetor.hallaM.R.id.iv_popup_close_btn)));

        Intent intent = Stub.loginByGeneral(activity, "alice", Stub.PASSWORD);

        assertNotNull(intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        PreferenceHelper pref = PreferenceHelper.getInstance(activity);
        LoginResponse login = pref.getLoginResponse();
        // Checks that the server's login response and the values derived from it, such as user id,
        // domain and portal address, were saved to preferences.
        assertEquals(32, login.LoginKey.length());
        assertEquals("alice@corp.example", login.EmailAddress);
        assertEquals("alice", pref.getUserId());
        assertEquals("corp.example", pref.getAppDomain());
        assertEquals("https://portal.corp.example", pref.getAppUrl());
        // A successful login finishes the login screen once it has started the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity activity = Stub.loginScreen();

        // A refusal starts no screen, so loginByGeneral returns null and the toast carries the
        // server's own message.
        Intent intent = Stub.loginByGeneral(activity, "alice", "wrong");

        assertNull(intent);
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aBareErrorReplyIsReportedAndTheFormStays() throws Exception {
        LoginActivity activity = Stub.loginScreen();
        // Arms exactly one bare 503 for the login call; the expected toast text is the standard
        // reason phrase for status 503.
        Stub.failNext("/nmobile/login/Login");

        assertNull(Stub.loginByGeneral(activity, "alice", Stub.PASSWORD));
        assertEquals("Service Unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aLoginBeforeTheSitesHaveComeIsRefusedAndTheFormStays() throws Exception {
        // Armed before the screen is built, so the screen's own request for sites fails; the wait
        // is on the toast, not the spinner, because the sites never arrive.
        Stub.failNext("/nmobile/login/AppURL");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Stub.await("the sites' failure", () -> "Service Unavailable".equals(ShadowToast.getTextOfLatestToast()));

        // Without sites the login is refused with the same message as a wrong password, and the
        // screen stays open.
        assertNull(Stub.loginByGeneral(activity, "alice", Stub.PASSWORD));
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pinLoginWorksOnlyWithThePinRegisteredForThisDevice() {
        // A general login first stores a session in preferences; its returned intent is not used.
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        LoginActivity activity = Stub.loginScreen();
        // no PIN registered for this device yet
        assertNull(pinLogin(activity, "123456"));
        // Only the word PIN is checked in the refusal message for a device with no registered PIN.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("PIN"));

        resetPin(Stub.loginScreen(), "alice", "654321");

        // A wrong PIN is refused with the server's message before the registered one starts the
        // main screen.
        assertNull(pinLogin(activity, "111111"));
        assertEquals("PIN이 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        Intent intent = pinLogin(activity, "654321");
        assertNotNull(intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void thePinResetDialogsOutliveARotation() {
        // Keeps the controller so the same activity can be recreated as a rotation does.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        awaitSites(controller.get());
        openResetDialog(controller.get());
        controller.recreate();
        LoginActivity activity = controller.get();
        // The recreated dialog is found by its tag and is still showing, which means its listener
        // came back through onAttach.
        LoginDialogFragment recreated = (LoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.class.getName());
        assertTrue(recreated.getDialog().isShowing());
        recreated.dismiss();
        // The recreated activity loads its sites anew, so the next dialog waits for them.
        awaitSites(activity);

        LoginDialogFragment dialog = openResetDialog(activity);
        // The root view of one field gives the dialog's whole view tree, so the other fields and
        // the button can be found from it.
        View view = dialog.getDialog().findViewById(R.id.edit_user_id).getRootView();
        ((EditText) view.findViewById(R.id.edit_user_id)).setText("alice");
        ((EditText) view.findViewById(R.id.edit_password)).setText(Stub.PASSWORD);
        view.findViewById(R.id.button_ok).performClick();
        // The PIN dialog appears only after the server accepts the reset login, so the test waits
        // for its tag.
        Stub.await("the PIN dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(PinCodeChangeDialogFragment.class.getName()) != null);
        // A second recreation, now with the PIN dialog open; the PIN typed into the new instance
        // must still be registered.
        controller.recreate();
        LoginActivity again = controller.get();
        PinCodeChangeDialogFragment pinDialog = (PinCodeChangeDialogFragment) again.getSupportFragmentManager().findFragmentByTag(PinCodeChangeDialogFragment.class.getName());
        View pinView = pinDialog.getDialog().findViewById(R.id.edit_pincode).getRootView();
        ShadowToast.reset();
        ((EditText) pinView.findViewById(R.id.edit_pincode)).setText("135790");
        pinView.findViewById(R.id.button_ok).performClick();
        // Waits for the exact success toast, unlike resetPin, which accepts any toast.
        Stub.await("the PIN change answer", () -> "PIN이 등록되었습니다.".equals(ShadowToast.getTextOfLatestToast()));

        awaitSites(again);
        // The PIN registered across the rotation logs in on the recreated screen.
        assertNotNull(pinLogin(again, "135790"));
    }

    private static void awaitSites(LoginActivity activity) {
        android.widget.Spinner domains = activity.findViewById(com.zentetor.hallaM.R.id.spin_app_type);
        // The sites are in once the spinner has an adapter.
        Stub.await("the sites", () -> domains.getAdapter() != null);
    }

    /** The PIN reset: the reset button's dialog logs in, then the PIN dialog registers the PIN. */
    private static void resetPin(LoginActivity activity, String userId, String pin) {
        LoginDialogFragment dialog = openResetDialog(activity);
        View view = dialog.getDialog().findViewById(R.id.edit_user_id).getRootView();
        ((EditText) view.findViewById(R.id.edit_user_id)).setText(userId);
        ((EditText) view.findViewById(R.id.edit_password)).setText(Stub.PASSWORD);
        view.findViewById(R.id.button_ok).performClick();
        Stub.await("the PIN dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(PinCodeChangeDialogFragment.class.getName()) != null);
        PinCodeChangeDialogFragment pinDialog = (PinCodeChangeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PinCodeChangeDialogFragment.class.getName());
        View pinView = pinDialog.getDialog().findViewById(R.id.edit_pincode).getRootView();
        // Clears the toast so the wait below sees only the PIN change answer.
        ShadowToast.reset();
        ((EditText) pinView.findViewById(R.id.edit_pincode)).setText(pin);
        pinView.findViewById(R.id.button_ok).performClick();
        // Any toast ends the wait, refusals included; callers confirm the result with a PIN login.
        Stub.await("the PIN change answer", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    private static LoginDialogFragment openResetDialog(LoginActivity activity) {
        activity.findViewById(R.id.button_reset_lock_password).performClick();
        // Idling lets the dialog's fragment transaction run, so the tag lookup below finds it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (LoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.class.getName());
    }

    /** A PIN login: switches to the PIN form and types the six digits, which starts the login. */
    private static Intent pinLogin(LoginActivity activity, String pin) {
        ((android.widget.RadioGroup) activity.findViewById(R.id.group_type)).getChildAt(1).performClick();
        // Clears the toast so the wait below reacts only to this login's answer.
        ShadowToast.reset();
        EditText pinEdit = activity.findViewById(R.id.edit_pincode);
        pinEdit.setText("");
        pinEdit.setText(pin);
        // peek leaves the started intent in place for the wait, and get in the return consumes it,
        // so the next call starts with none pending.
        Stub.await("the PIN login answer", () -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
