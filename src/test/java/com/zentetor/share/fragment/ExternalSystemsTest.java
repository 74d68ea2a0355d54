package com.zentetor.share.fragment;

import android.content.Intent;

import com.zentetor.Stub;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.common.R;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side profile's external systems: which buttons the servers' answers show, and the SSO pages they open. */
@RunWith(RobolectricTestRunner.class)
public class ExternalSystemsTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    @Test
    public void membersOpenTheirSystemsPagesSignedOn() throws Exception {
        MainActivity frank = Stub.login("frank");   // 00001, Midas Help member, not in GQms
        PreferenceHelper pref = PreferenceHelper.getInstance(frank);
        Stub.await("the GQms answer", () -> frank.findViewById(R.id.button_menu_gqms) == null);
        // for 00001 the buttons show before the parameters arrive
        Stub.await("the SSO parameters", () -> !pref.getHallainPmSabun().isEmpty() && !pref.getMidashelpPmSabun().isEmpty());
        assertEquals("Hallain: Frank Kang", open(frank, R.id.button_menu_hallain));
        assertEquals("Midas Help: Frank Kang", open(frank, R.id.button_menu_midashelp));

        MainActivity alice = Stub.login("alice");   // GQms and Midas Help member, not 00001
        Stub.await("the GQms answer", () -> Stub.shown(alice.findViewById(R.id.button_menu_gqms)));
        Stub.await("the Midas Help answer", () -> Stub.shown(alice.findViewById(R.id.button_menu_midashelp)));
        assertFalse(Stub.shown(alice.findViewById(R.id.button_menu_hallain)));
        assertEquals("Midas Help: Alice Kim", open(alice, R.id.button_menu_midashelp));
        assertEquals("GQms main: Alice Kim", open(alice, R.id.button_menu_gqms));
    }

    @Test
    public void nonMembersLoseTheButtonsEvenWhereTheCompanyShowsThem() {
        MainActivity dave = Stub.login("dave");     // 00005 and a GQms member
        Stub.await("the Midas Help answer", () -> dave.findViewById(R.id.button_menu_midashelp) == null);
        assertTrue(Stub.shown(dave.findViewById(R.id.button_menu_gqms)));

        MainActivity leo = Stub.login("leo");       // 00005 shows it, but the answer for a non-member removes it
        Stub.await("the GQms answer", () -> leo.findViewById(R.id.button_menu_gqms) == null);

        MainActivity olivia = Stub.login("olivia"); // 00001: Hallain shows, the help desk's answer removes Midas Help
        Stub.await("the Midas Help answer", () -> olivia.findViewById(R.id.button_menu_midashelp) == null);
        assertTrue(Stub.shown(olivia.findViewById(R.id.button_menu_hallain)));
    }

    @Test
    public void theHallainLookupLeavesMidasHelpToTheHelpDesk() throws Exception {
        Stub.failNext("/Home/ssoLoginTempProc2");
        MainActivity frank = Stub.login("frank");   // 00001, a Midas Help member whose help desk answer fails
        PreferenceHelper pref = PreferenceHelper.getInstance(frank);
        Dispatcher portal = ((OkHttpClient) ServiceUtils.getInstance().getRetrofit(frank).callFactory()).dispatcher();
        Dispatcher helpDesk = ((OkHttpClient) ServiceUtils.getInstance().getMidashelpRetrofit(frank).callFactory()).dispatcher();
        Stub.await("the lookups", () -> {
            boolean quiet = portal.runningCallsCount() == 0 && helpDesk.runningCallsCount() == 0;
            Stub.idle();   // an answer that came meanwhile may start the next call of the chain
            return quiet && portal.runningCallsCount() == 0 && helpDesk.runningCallsCount() == 0 && !pref.getHallainPmSabun().isEmpty();
        });

        assertTrue(Stub.shown(frank.findViewById(R.id.button_menu_hallain)));
        assertFalse(Stub.shown(frank.findViewById(R.id.button_menu_midashelp)));
    }

    /** Taps the button and loads the page the app opens; returns its heading and the user it greets. */
    private static String open(MainActivity main, int buttonId) throws Exception {
        main.findViewById(buttonId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(intent.getDataString()).build()).execute()) {
            String html = page.body().string();
            assertEquals(html, 200, page.code());
            return html.replaceAll(".*<h1>(.*)</h1><p>Welcome, (.*) \\(.*", "$1: $2");
        }
    }
}
