/*
 * Robolectric tests of the main screen after a login through Stub: which side panel and content
 * fragment each menu radio brings, which menus each user's company shows, and what a recreation
 * keeps. Each test starts from Stub.reset and logs a user in to get a MainActivity. It then drives
 * radios and reads the two fragment containers through the side and content helpers, using
 * Stub.await for anything that arrives later before asserting on it.
 */
package com.zentetor.share.activity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.zentetor.Stub;
import com.zentetor.common.R;
import com.zentetor.share.fragment.ApprovalListFragment;
import com.zentetor.share.fragment.BoardHomeFragment;
import com.zentetor.share.fragment.BoardListFragment;
import com.zentetor.share.fragment.MailListFragment;
import com.zentetor.share.fragment.OrganFragment;
import com.zentetor.share.fragment.ResourceMyListFragment;
import com.zentetor.share.fragment.SettingFragment;
import com.zentetor.share.fragment.SideApprovalFragment;
import com.zentetor.share.fragment.SideBoardFragment;
import com.zentetor.share.fragment.SideMailFragment;
import com.zentetor.share.fragment.SideOrganFragment;
import com.zentetor.share.fragment.SideResourceFragment;
import com.zentetor.share.fragment.SideWorkFragment;
import com.zentetor.share.fragment.TimeFragment;
import com.zentetor.share.fragment.WorkScheduleListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test, so each test starts from the state Stub.reset sets up rather than
     * from what an earlier test left.
     */
    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    @Test
    public void mainViewOpensItsSectionAndTheProfileRadiosSwitchSections() {
        // bob's main view is MAIL, so before any radio is touched the await expects the mail side
        // panel together with the mail list.
        MainActivity main = Stub.login("bob");
        Stub.await("the MAIL section", () -> side(main) instanceof SideMailFragment && content(main) instanceof MailListFragment);
        assertEquals("Bob Lee Assistant Manager", ((TextView) main.findViewById(R.id.radio_name)).getText().toString());
        assertEquals("Planning Team / Construction", ((TextView) main.findViewById(R.id.text_part)).getText().toString());
        ImageView photo = main.findViewById(R.id.image_photo);
        // The photo arrives later than the name and part texts, so it is awaited; a GlideDrawable
        // in the ImageView means Glide finished the load.
        Stub.await("the photo", () -> photo.getDrawable() instanceof GlideDrawable);

        // each section's radio brings its side panel, and the panel's first choice its content
        Object[][] sections = {
                {R.id.radio_menu_news, SideBoardFragment.class, BoardHomeFragment.class},
                {R.id.radio_menu_work, SideWorkFragment.class, WorkScheduleListFragment.class},
                {R.id.radio_menu_approval, SideApprovalFragment.class, ApprovalListFragment.class},
                {R.id.radio_menu_board, SideBoardFragment.class, BoardListFragment.class},
                {R.id.radio_menu_organ, SideOrganFragment.class, OrganFragment.class},
                {R.id.radio_menu_resource, SideResourceFragment.class, ResourceMyListFragment.class},
                {R.id.radio_menu_mail, SideMailFragment.class, MailListFragment.class}};
        // Each row holds a radio id, the expected side panel class and the expected content class.
        // The await label is the content's simple name, so a timeout names the failing section.
        // NEWS and board both bring SideBoardFragment, so only the content class tells them apart.
        for (Object[] section : sections) {
            Stub.check(main, (Integer) section[0]);
            Stub.await(((Class<?>) section[2]).getSimpleName(), () -> ((Class<?>) section[1]).isInstance(side(main)) && ((Class<?>) section[2]).isInstance(content(main)));
        }
        // The time radio brings content with no side panel: the side container then holds no
        // fragment, which is why side returns null.
        Stub.check(main, R.id.radio_menu_time);
        Stub.await("the time screen", () -> content(main) instanceof TimeFragment);
        assertNull(side(main));
        // The settings button sits outside the radio group, yet its screen also goes into the
        // content container.
        main.findViewById(R.id.button_setting).performClick();
        Stub.await("the settings", () -> content(main) instanceof SettingFragment);
    }

    @Test
    public void companyCodeDecidesTheMenus() {
        // Each login yields a new MainActivity. The three companies differ as asserted: alice
        // shows time and work but not hallain, erin shows none of the three, and frank shows work
        // and hallain but not time.
        MainActivity alice = Stub.login("alice");   // 00002, MainView NEWS
        Stub.await("the NEWS section", () -> side(alice) instanceof SideBoardFragment);
        assertTrue(Stub.shown(alice.findViewById(R.id.radio_menu_time)));
        assertTrue(Stub.shown(alice.findViewById(R.id.radio_menu_work)));
        assertFalse(Stub.shown(alice.findViewById(R.id.button_menu_hallain)));

        MainActivity erin = Stub.login("erin");     // 00008
        assertFalse(Stub.shown(erin.findViewById(R.id.radio_menu_time)));
        assertFalse(Stub.shown(erin.findViewById(R.id.radio_menu_work)));
        assertFalse(Stub.shown(erin.findViewById(R.id.button_menu_hallain)));

        MainActivity frank = Stub.login("frank");   // 00001
        assertFalse(Stub.shown(frank.findViewById(R.id.radio_menu_time)));
        assertTrue(Stub.shown(frank.findViewById(R.id.radio_menu_work)));
        assertTrue(Stub.shown(frank.findViewById(R.id.button_menu_hallain)));
    }

    @Test
    public void aRotationKeepsTheContentAndTheCompanysMenus() {
        // The controller, not just the activity, is needed so the test can recreate the activity.
        ActivityController<MainActivity> controller = Stub.loginController("erin");   // 00008
        Stub.check(controller.get(), R.id.radio_menu_approval);
        Stub.await("the approval list", () -> content(controller.get()) instanceof ApprovalListFragment);

        // recreate replaces the activity with a new instance built from saved state, so
        // controller.get must be read again; main is the new instance.
        controller.recreate();
        MainActivity main = controller.get();
        Fragment restored = content(main);
        assertTrue(restored instanceof ApprovalListFragment);
        // Once the new activity's requests are answered, the content must still be the same
        // restored fragment object, not a replacement. erin's company menus must stay hidden after
        // the rebuild.
        Stub.answered(main);
        assertSame(restored, content(main));
        assertTrue(side(main) instanceof SideApprovalFragment);
        assertFalse(Stub.shown(main.findViewById(R.id.radio_menu_time)));
        assertFalse(Stub.shown(main.findViewById(R.id.radio_menu_work)));
    }

    /**
     * Fragment in the side container, or null when there is none, as after the time radio.
     */
    static Fragment side(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu);
    }

    /**
     * Fragment in the main content container, where each section's list or screen is placed.
     */
    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_content);
    }
}
