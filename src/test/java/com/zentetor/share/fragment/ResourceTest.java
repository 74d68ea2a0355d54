/*
 * Each test reaches the resource section through openResource, which stores the logged-in
 * MainActivity in the field main used by content() and sideView(). Sub screens (detail, resource
 * info, write form) are built from the intents captured with getNextStartedActivity. Their results
 * go back to main with receiveResult, as onActivityResult would deliver them. Rows are read by
 * binding a fresh view holder from the adapter rather than from the laid-out list, so any position
 * can be read without scrolling. Dates are computed relative to today by day(), so the assertions
 * follow the stub server's relative bookings.
 */
package com.zentetor.share.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.zentetor.Stub;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ResourceFindPossibleItemResponse;
import com.zentetor.api.response.WorkListResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.R;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.activity.OrganActivity;
import com.zentetor.share.activity.ResourceDetailActivity;
import com.zentetor.share.activity.ResourceInfoActivity;
import com.zentetor.share.activity.ResourceWriteActivity;
import com.zentetor.share.activity.WorkScheduleWriteActivity;
import com.zentetor.share.adapter.ResourceMyListRecyclerAdapter;
import com.zentetor.share.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.zentetor.Stub.idle;
import static com.zentetor.Stub.pickDate;
import static com.zentetor.Stub.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Resource booking from the main screen: my reservations (list, detail, resource info, state
 * buttons) and find and reserve, against the stub server's bookings (stubs/server/data/resource.json).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest {

    /**
     * Set by openResource or directly by a test; content(), sideView() and the result hand-backs
     * read it, so it must be set before they are used.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test starts from Stub's reset state and logs in itself.
        Stub.reset();
    }

    @Test
    public void sidePanelSwitchesBetweenMyReservationsAndReserve() throws Exception {
        openResource("alice");
        SideResourceFragment side = (SideResourceFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu);
        assertTrue(content() instanceof ResourceMyListFragment);
        assertTrue(((RadioButton) side.getView().findViewById(R.id.radio_list)).isChecked());

        // pick waits out the side menu's double-pick guard before clicking, then lets the switch
        // run.
        pick(side.getView().findViewById(R.id.radio_reserve));
        assertTrue(content() instanceof ResourceFindPossibleFragment);

        pick(side.getView().findViewById(R.id.radio_list));
        assertTrue(content() instanceof ResourceMyListFragment);

        // the list's reserve button switches the side panel too
        content().getView().findViewById(R.id.button_reserve).performClick();
        // The switch is posted, so the main looper has to run before the content fragment is
        // replaced.
        idle();
        assertTrue(content() instanceof ResourceFindPossibleFragment);
        assertTrue(((RadioButton) side.getView().findViewById(R.id.radio_reserve)).isChecked());
    }

    @Test
    public void myReservationsOpenDetailAndResourceInfoAndCancelFromTheDetail() {
        RecyclerView list = myList("alice");
        // from today by start, the cancelled one left out; one page of 20 of 22
        assertEquals(20, list.getAdapter().getItemCount());
        // The first row is the earliest reservation from today, sorted by start time.
        assertEquals("Night check", text(row(list, 0), R.id.text_title));
        View quarterly = row(list, find(list, "Quarterly review"));
        assertEquals("Board Room", text(quarterly, R.id.text_resource_name));
        // State 0 offers Cancel but not Begin, since this booking lies in the future.
        assertTrue(Stub.shown(quarterly.findViewById(R.id.text_state_0)));
        assertTrue(Stub.shown(quarterly.findViewById(R.id.button_cancel)));
        assertFalse(Stub.shown(quarterly.findViewById(R.id.button_begin)));
        // Cancelled reservations are left out of the list entirely, so find returns -1.
        assertEquals(-1, find(list, "Cancelled call"));

        quarterly.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ResourceDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail activity is built from the intent the list started, so it gets the
        // reservation's extras.
        ResourceDetailActivity detail = Robolectric.buildActivity(ResourceDetailActivity.class, intent).setup().get();
        Stub.await("the reservation", () -> "Board Room".equals(text(screen(detail), R.id.text_resource_name)));
        View d = screen(detail);
        // The field list arrives separately from the reservation, so its fields show only once it
        // has loaded.
        Stub.await("the field list", () -> Stub.shown(d.findViewById(R.id.field_comp)));
        assertEquals("Quarterly review", text(d, R.id.text_title));
        assertEquals("Alice Kim", text(d, R.id.text_owner));
        assertEquals("사내회의", text(d, R.id.text_reservation_type));
        assertEquals("12 명", text(d, R.id.text_user_count));
        // list_user holds the attendees, two for this meeting.
        assertEquals(2, ((RecyclerView) d.findViewById(R.id.list_user)).getAdapter().getItemCount());
        assertTrue(Stub.shown(d.findViewById(R.id.button_cancel)));
        assertFalse(Stub.shown(d.findViewById(R.id.button_begin)));
        assertFalse(Stub.shown(d.findViewById(R.id.button_end)));

        // The resource name is clickable and opens ResourceInfoActivity for that resource.
        d.findViewById(R.id.text_resource_name).performClick();
        Intent infoIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ResourceInfoActivity.class.getName(), infoIntent.getComponent().getClassName());
        ResourceInfoActivity info = Robolectric.buildActivity(ResourceInfoActivity.class, infoIntent).setup().get();
        idle();
        assertEquals("Board Room", text(screen(info), R.id.text_resource_name));
        info.findViewById(R.id.button_close).performClick();
        assertTrue(info.isFinishing());

        d.findViewById(R.id.button_cancel).performClick();
        // Cancelling finishes the detail with RESULT_OK once the server has answered.
        Stub.await("the detail to close", detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The same intent is passed as the request, so main treats the result as the answer to its
        // detail request.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        // Of 22 reservations, cancelling one leaves 21, so the first page still holds 20 and the
        // cancelled title is no longer among them.
        Stub.await("the list without the cancelled reservation", () -> list.getAdapter().getItemCount() == 20 && find(list, "Quarterly review") == -1);
    }

    @Test
    public void aRotatedDetailAndResourceInfoAreFilledAgain() throws Exception {
        RecyclerView list = myList("alice");
        row(list, find(list, "Site visit")).performClick();
        ActivityController<ResourceDetailActivity> detail = Robolectric.buildActivity(ResourceDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The test waits for both the name and the field list, so the rotation below happens after
        // the answers have arrived.
        Stub.await("the car and its fields", () -> "Car 12가3456".equals(text(screen(detail.get()), R.id.text_resource_name))
                && Stub.shown(screen(detail.get()).findViewById(R.id.field_resource_name)));
        // Rotates the detail; the filled fields must come back.
        detail.recreate();
        View d = screen(detail.get());
        // the car's field list has no attendees: that row stays hidden after the rotation too
        Stub.await("the car's fields again", () -> Stub.shown(d.findViewById(R.id.field_resource_name)) && !Stub.shown(d.findViewById(R.id.field_user)));
        assertEquals("Car 12가3456", text(d, R.id.text_resource_name));

        d.findViewById(R.id.text_resource_name).performClick();
        ActivityController<ResourceInfoActivity> info = Robolectric.buildActivity(ResourceInfoActivity.class, shadowOf(detail.get()).getNextStartedActivity()).setup();
        // The info screen is rotated right after setup, so its data must survive the recreate.
        info.recreate();
        idle();
        assertEquals("Car 12가3456", text(screen(info.get()), R.id.text_resource_name));

        // rotated before its answers came, a detail shows the car; the answers of the screen left behind are dropped
        row(list, find(list, "Site visit")).performClick();
        // Built without setup, so the recreate below happens before any answer reaches the first
        // instance.
        ActivityController<ResourceDetailActivity> early = Robolectric.buildActivity(ResourceDetailActivity.class, shadowOf(main).getNextStartedActivity());
        // The latch from holdServer is counted down in finally, so it is released even if setup or
        // recreate throws.
        CountDownLatch release = Stub.holdServer();
        try {
            early.setup().recreate();
        } finally {
            release.countDown();
        }
        Stub.answered(main);
        // The rotated instance shows the car; the answers meant for the destroyed instance are not
        // applied to it.
        assertEquals("Car 12가3456", text(screen(early.get()), R.id.text_resource_name));
    }

    @Test
    public void aDetailMadeWithoutAReservationStaysEmpty() {
        openResource("alice");
        ResourceDetailActivity detail = Robolectric.buildActivity(ResourceDetailActivity.class,
                new Intent(main, ResourceDetailActivity.class).putExtra(ResourceDetailActivity.EXTRA_SEQ, "1005")).setup().get();
        Stub.await("the reservation", () -> Stub.shown(screen(detail).findViewById(R.id.layout_resource)));
        // commitNow swaps in a fragment built with no reservation, synchronously, so screen()
        // finds it right away.
        detail.getSupportFragmentManager().beginTransaction().replace(R.id.layout_content, ResourceDetailFragment.newInstance()).commitNow();
        idle();
        // The new fragment has no reservation to show, so its resource layout stays hidden.
        assertFalse(Stub.shown(screen(detail).findViewById(R.id.layout_resource)));
    }

    @Test
    public void findAndReserveKeepsTheBookingWithItsFilesAndShowsItInMyReservations() throws Exception {
        ResourceFindPossibleFragment find = findScreen("alice");
        View v = find.getView();
        Spinner areas = v.findViewById(R.id.spin_search_area);
        // the user's area comes first and is chosen
        assertEquals("Seoul HQ", areas.getSelectedItem());
        assertEquals(0, areas.getSelectedItemPosition());
        // Tomorrow at 14:00 with period index 1, i.e. two half hours. That gives 14:00 to 15:00,
        // the times the form receives below.
        RecyclerView list = search(find, 1, "14:00:00", 1);
        // Room 101 is booked tomorrow 14:00-15:00
        awaitNames(list, "Room 102", "Small Room", "Board Room", "Car 12가3456");

        // Row 0 is Room 102, the first free resource found.
        row(list, 0).findViewById(R.id.button_choice).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ResourceWriteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(day(1) + " 14:00:00", intent.getStringExtra(ResourceWriteActivity.EXTRA_STARTDATE_TIME));
        assertEquals(day(1) + " 15:00:00", intent.getStringExtra(ResourceWriteActivity.EXTRA_ENDDATE_TIME));
        ResourceWriteActivity write = Robolectric.buildActivity(ResourceWriteActivity.class, intent).setup().get();
        View w = screen(write);
        Spinner attendance = w.findViewById(R.id.spin_attendance);
        // The form's options load asynchronously; the attendance spinner gets its adapter only
        // once they have arrived.
        Stub.await("the form fields", () -> attendance.getAdapter() != null);
        // The attendance spinner offers 11 head counts.
        assertEquals(11, attendance.getAdapter().getCount());
        // The contact phone is pre-filled from the logged-in user.
        assertEquals("010-0001-1001", ((EditText) w.findViewById(R.id.edit_phone)).getText().toString());
        assertEquals(day(1) + " 14:00~" + day(1) + " 15:00", text(w, R.id.text_reservation_time));

        // Position 5 is the head count that the detail later shows.
        attendance.setSelection(5);
        ((CheckBox) w.findViewById(R.id.check_schedule_0)).setChecked(true);
        ((CheckBox) w.findViewById(R.id.check_schedule_1)).setChecked(true);
        // The mandatory attendees button opens the organisation picker.
        w.findViewById(R.id.button_mandatory_user).performClick();
        Intent organ = shadowOf(write).getNextStartedActivity();
        assertEquals(OrganActivity.class.getName(), organ.getComponent().getClassName());
        LinkedHashSet<MailAddressResponse> chosen = new LinkedHashSet<>();
        chosen.add(new MailAddressResponse("Bob Lee", "bob@corp.example"));
        // Answers the picker as it would: the chosen people as a LinkedHashSet under EXTRA_TO.
        shadowOf(write).receiveResult(organ, Activity.RESULT_OK, new Intent().putExtra("EXTRA_TO", chosen));
        idle();
        // Reservation type 2 is the type the detail later shows, and it asks for the outside
        // company filled in below.
        w.findViewById(R.id.radio_rtype_2).performClick();
        ((EditText) w.findViewById(R.id.edit_purpose)).setText("Partner kickoff");
        ((EditText) w.findViewById(R.id.edit_attendees)).setText("Beta Ltd.");
        // attach goes through the form's attach menu and the system document picker with a real
        // file.
        attach(write, "agenda.txt");
        assertEquals(1, ((RecyclerView) w.findViewById(R.id.list_attach)).getAdapter().getItemCount());

        w.findViewById(R.id.button_reserve).performClick();
        Stub.await("the reservation", write::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        // Handing the write result to main switches it to my reservations, which reloads with the
        // new booking.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(write).getResultIntent());
        idle();
        assertTrue(content() instanceof ResourceMyListFragment);
        RecyclerView mine = content().getView().findViewById(R.id.list_resource);
        Stub.await("my reservations", () -> find(mine, "Partner kickoff") >= 0);
        View booked = row(mine, find(mine, "Partner kickoff"));
        assertEquals("Room 102", text(booked, R.id.text_resource_name));
        // State 1 is the state a fresh booking shows in the list.
        assertTrue(Stub.shown(booked.findViewById(R.id.text_state_1)));
        // "add to my schedule": the booking stands in her calendar
        WorkListResponse tomorrow = ServiceUtils.getInstance().getRetrofit(main).create(WorkService.class).WorkList(
                PreferenceHelper.getInstance(main).getLoginResponse().LoginKey, day(1), day(1), "Title", "Partner kickoff", 20, 1).execute().body().value;
        // The work list search, filtered by title over tomorrow only, finds exactly one entry.
        assertEquals(1, tomorrow.Count);

        booked.performClick();
        ResourceDetailActivity detail = Robolectric.buildActivity(ResourceDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View d = screen(detail);
        Stub.await("the reservation", () -> "Room 102".equals(text(d, R.id.text_resource_name)));
        assertEquals("외부회의", text(d, R.id.text_reservation_type));
        assertEquals("5 명", text(d, R.id.text_user_count));
        assertEquals("Beta Ltd.", text(d, R.id.text_comp));
        // One attendee (the picked person) and one attachment are stored with the booking.
        assertEquals(1, ((RecyclerView) d.findViewById(R.id.list_user)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) d.findViewById(R.id.list_attach)).getAdapter().getItemCount());

        // the room is no longer free then
        pick(sideView().findViewById(R.id.radio_reserve));
        // The find screen is rebuilt, so its areas have to load again before searching.
        Stub.await("the areas", () -> Stub.shown(content().getView().findViewById(R.id.layout_search)));
        // The same search as before no longer lists Room 102.
        awaitNames(search((ResourceFindPossibleFragment) content(), 1, "14:00:00", 1), "Small Room", "Board Room", "Car 12가3456");
    }

    @Test
    public void stateButtonsFollowTheReservationAndRefusedChangesAreShown() {
        RecyclerView list = myList("alice");
        // the car is booked for all of today: it can be started now
        View car = row(list, find(list, "Site visit"));
        // A booking that covers the current time can be begun, and it can also still be cancelled.
        assertTrue(Stub.shown(car.findViewById(R.id.button_begin)));
        assertTrue(Stub.shown(car.findViewById(R.id.button_cancel)));
        assertFalse(Stub.shown(car.findViewById(R.id.button_end)));
        // a reservation alice only attends: no buttons
        View supplier = row(list, find(list, "Supplier meeting"));
        assertEquals("Bob Lee", text(supplier, R.id.text_owner));
        // The list shows no state buttons for a reservation the user only attends, since the owner
        // is someone else.
        assertFalse(Stub.shown(supplier.findViewById(R.id.button_cancel)));

        // the detail of the car, opened before the car is started in the list
        car.performClick();
        // This detail keeps the state it loaded, so its Cancel button stays visible after the list
        // begins the car.
        ResourceDetailActivity detail = Robolectric.buildActivity(ResourceDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View d = screen(detail);
        Stub.await("the reservation", () -> Stub.shown(d.findViewById(R.id.button_cancel)));
        // Car reservations have no attendees row.
        assertFalse(Stub.shown(d.findViewById(R.id.field_user)));

        car.findViewById(R.id.button_begin).performClick();
        // Beginning moves the car to state 2. The row is re-read below because each row call binds
        // a new holder from current data.
        Stub.await("the car in use", () -> shows(list, "Site visit", R.id.text_state_2));
        car = row(list, find(list, "Site visit"));
        // In use, only End is offered.
        assertTrue(Stub.shown(car.findViewById(R.id.button_end)));
        assertFalse(Stub.shown(car.findViewById(R.id.button_cancel)));

        // what the detail still offers is refused now
        ShadowToast.reset();
        // The stale detail still offers Cancel; the server refuses it and the test expects this
        // toast.
        d.findViewById(R.id.button_cancel).performClick();
        Stub.await("the refusal", () -> Stub.toast() != null);
        assertEquals("이 예약의 상태를 바꿀 수 없습니다.", Stub.toast());
        // A refused change leaves the detail open.
        assertFalse(detail.isFinishing());

        car.findViewById(R.id.button_end).performClick();
        // Ending moves the car to state 3, after which no state buttons are shown.
        Stub.await("the car returned", () -> shows(list, "Site visit", R.id.text_state_3));
        car = row(list, find(list, "Site visit"));
        assertFalse(Stub.shown(car.findViewById(R.id.button_end)));
        assertFalse(Stub.shown(car.findViewById(R.id.button_begin)));
    }

    @Test
    public void myReservationsPageAndFilter() throws Exception {
        myList("alice");
        // restored from its state, as a rotation restores it, the list still pages:
        ResourceMyListFragment fragment = Stub.restored(main, (ResourceMyListFragment) content());
        // The list is taken from the restored fragment, so paging is checked on the restored
        // instance.
        RecyclerView list = fragment.getView().findViewById(R.id.list_resource);
        // scrolling to the end of the first page loads the second
        list.scrollToPosition(19);
        layout(list);
        // The second page adds the remaining 2 of 22 reservations.
        Stub.await("the second page", () -> list.getAdapter().getItemCount() == 22);
        assertEquals("One-on-one 16", text(row(list, 21), R.id.text_title));

        View v = fragment.getView();
        // The search menu item opens the search bar with its field spinner, text and date buttons.
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((Spinner) v.findViewById(R.id.spin_search_field)).setSelection(0);
        ((EditText) v.findViewById(R.id.edit_search_text)).setText("bob");
        v.findViewById(R.id.button_search).performClick();
        // Field position 0 searches by owner, which matches only the one reservation owned by the
        // searched name.
        Stub.await("the owner search", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Supplier meeting", text(row(list, 0), R.id.text_title));

        // a past day, by title
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((Spinner) v.findViewById(R.id.spin_search_field)).setSelection(1);
        ((EditText) v.findViewById(R.id.edit_search_text)).setText("retro");
        // From and to are both set three days back, so only that past day is searched.
        pickDate(fragment.getFragmentManager(), v.findViewById(R.id.button_search_from), -3);
        pickDate(fragment.getFragmentManager(), v.findViewById(R.id.button_search_to), -3);
        v.findViewById(R.id.button_search).performClick();
        Stub.await("the past day", () -> find(list, "Last retro") == 0);
        assertEquals(1, list.getAdapter().getItemCount());
        // Finished past reservations show state 3.
        assertTrue(Stub.shown(row(list, 0).findViewById(R.id.text_state_3)));

        ((EditText) v.findViewById(R.id.edit_search_text)).setText("nothing like this");
        v.findViewById(R.id.button_search).performClick();
        // An empty result shows the empty warning and clears the rows.
        Stub.await("the empty result", () -> Stub.shown(v.findViewById(R.id.text_warn_empty)));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedLoadMoreLeavesNoPageOut() throws Exception {
        RecyclerView list = myList("alice");
        ResourceMyListRecyclerAdapter adapter = (ResourceMyListRecyclerAdapter) list.getAdapter();
        ShadowToast.reset();
        // The next call to the my-reservation endpoint fails, so the load-more request below gets
        // an error.
        Stub.failNext("/nmobile/Resource/ResourceMyReservation");
        list.scrollToPosition(19);
        layout(list);
        // The failure is shown as a toast and loading ends.
        Stub.await("the failed page", () -> Stub.toast() != null && !adapter.isLoading());
        // No partial or placeholder rows are added; the 20 rows of the first page stay.
        assertEquals(20, adapter.getItemCount());

        // Scrolling to the top and down to the end again gives the list a new approach to its end,
        // which asks for the page again.
        list.scrollToPosition(0);
        layout(list);
        list.scrollToPosition(19);
        layout(list);
        Stub.await("the second page", () -> adapter.getItemCount() == 22 && !adapter.isLoading());
        // The retried page arrives whole, with the same last row as a first-time load.
        assertEquals("One-on-one 16", text(row(list, 21), R.id.text_title));
    }

    @Test
    public void myReservationsKeepTheirDateFilterWhenRotated() throws Exception {
        RecyclerView list = myList("alice");
        ResourceMyListFragment fragment = (ResourceMyListFragment) content();
        View v = fragment.getView();
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((Spinner) v.findViewById(R.id.spin_search_field)).setSelection(1);
        ((EditText) v.findViewById(R.id.edit_search_text)).setText("retro");
        // Only the from date is set, three days back, so the search starts from that past day.
        pickDate(fragment.getFragmentManager(), v.findViewById(R.id.button_search_from), -3);
        v.findViewById(R.id.button_search).performClick();
        Stub.await("the past day", () -> find(list, "Last retro") == 0);

        View again = Stub.restored(main, fragment).getView();
        RecyclerView rows = again.findViewById(R.id.list_resource);
        // searching again after the restore keeps the restored day
        shadowOf(main).clickMenuItem(R.id.action_search);
        // No date is picked again: the search uses the from date restored with the fragment.
        again.findViewById(R.id.button_search).performClick();
        Stub.await("the search", () -> !((ResourceMyListRecyclerAdapter) rows.getAdapter()).isLoading());
        assertEquals(0, find(rows, "Last retro"));
    }

    @Test
    public void findSearchesTheChosenAreaOnlyInTheFutureAndAnOverlappingBookingIsRefused() throws Exception {
        ResourceFindPossibleFragment find = findScreen("alice");
        View v = find.getView();
        // a past start: the empty warning, no server call
        RecyclerView list = search(find, -1, "10:00:00", 0);
        assertTrue(Stub.shown(v.findViewById(R.id.text_warn_empty)));
        assertEquals(0, list.getAdapter().getItemCount());

        ((Spinner) v.findViewById(R.id.spin_search_area)).setSelection(1);
        // Area position 1 has a single free room at that time.
        awaitNames(search(find, 1, "10:00:00", 1), "Busan Room B");
        ((Spinner) v.findViewById(R.id.spin_search_area)).setSelection(0);
        // Two days ahead at 09:00 with period index 3, i.e. four half hours, gives 09:00 to 11:00,
        // the span named in the refusal below.
        list = search(find, 2, "09:00:00", 3);
        // Room 102 is booked 10:00-12:00 that day
        awaitNames(list, "Room 101", "Small Room", "Board Room", "Car 12가3456");

        // two forms opened from the same result: the second booking overlaps the first
        row(list, 0).findViewById(R.id.button_choice).performClick();
        Intent first = shadowOf(main).getNextStartedActivity();
        // Two forms are built from the same intent, so both try to book Room 101 for the same
        // span.
        ResourceWriteActivity one = Robolectric.buildActivity(ResourceWriteActivity.class, first).setup().get();
        ResourceWriteActivity two = Robolectric.buildActivity(ResourceWriteActivity.class, first).setup().get();
        Stub.await("the forms", () -> ((Spinner) two.findViewById(R.id.spin_attendance)).getAdapter() != null
                && ((Spinner) one.findViewById(R.id.spin_attendance)).getAdapter() != null);
        one.findViewById(R.id.button_reserve).performClick();
        // The first booking succeeds and its form finishes.
        Stub.await("the first booking", one::isFinishing);
        two.findViewById(R.id.button_reserve).performClick();
        Stub.await("the refusal", () -> Stub.toast() != null && Stub.toast().contains("이미 예약"));
        // The second is refused with the resource, the booked span and the day of that booking.
        assertEquals("Room 101은(는) " + day(2) + " 09:00 ~ " + day(2) + " 11:00에 이미 예약되어 있습니다.", Stub.toast());
        // A refused booking keeps the form open.
        assertFalse(two.isFinishing());
    }

    @Test
    public void aResultIsReservedInTheAreaItWasFoundInAlsoAfterARotation() throws Exception {
        ResourceFindPossibleFragment find = findScreen("alice");
        Spinner areas = find.getView().findViewById(R.id.spin_search_area);
        // Area position 1 is searched; its code goes with every result of that search.
        areas.setSelection(1);
        RecyclerView list = search(find, 1, "10:00:00", 1);
        awaitNames(list, "Busan Room B");
        // the area is changed but not searched: the result is still Busan's
        areas.setSelection(0);
        // The spinner is changed after the search, but the result rows still belong to the area
        // they were found in.
        row(list, 0).findViewById(R.id.button_choice).performClick();
        // The area code comes from the search that found the row, not from the spinner's current
        // choice.
        assertEquals("BUSAN", shadowOf(main).getNextStartedActivity().getStringExtra(ResourceWriteActivity.EXTRA_AREA_CODE));

        // Restoring the fragment from saved state keeps both the search result and its area.
        View v = Stub.restored(main, find).getView();
        Stub.await("the search row", () -> Stub.shown(v.findViewById(R.id.layout_search)));
        // The three areas are loaded again after the restore.
        assertEquals(3, ((Spinner) v.findViewById(R.id.spin_search_area)).getAdapter().getCount());
        row(v.findViewById(R.id.list_resource), 0).findViewById(R.id.button_choice).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("BUSAN", intent.getStringExtra(ResourceWriteActivity.EXTRA_AREA_CODE));
        // The restored result also keeps its start, tomorrow at 10:00.
        assertEquals(day(1) + " 10:00:00", intent.getStringExtra(ResourceWriteActivity.EXTRA_STARTDATE_TIME));
    }

    @Test
    public void aRotatedFormShowsItsFieldsAgainAndBooksTheCarWithoutAHeadCount() {
        ResourceFindPossibleFragment find = findScreen("alice");
        RecyclerView list = search(find, 1, "14:00:00", 1);
        awaitNames(list, "Room 102", "Small Room", "Board Room", "Car 12가3456");
        // Row 3 of this search is the car.
        row(list, 3).findViewById(R.id.button_choice).performClick();
        ActivityController<ResourceWriteActivity> write = Robolectric.buildActivity(ResourceWriteActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The form shows the time as start~end with minutes, without seconds.
        String time = day(1) + " 14:00~" + day(1) + " 15:00";
        Stub.await("the form fields", () -> time.equals(text(screen(write.get()), R.id.text_reservation_time)));

        // Rotating the form must show the reservation time and the car's fields again.
        write.recreate();
        View w = screen(write.get());
        Stub.await("the form fields again", () -> time.equals(text(w, R.id.text_reservation_time)));
        // the car's form asks no head count
        assertFalse(Stub.shown(w.findViewById(R.id.field_attendance)));
        // Car forms hide the head count and reservation type fields.
        assertFalse(Stub.shown(w.findViewById(R.id.field_rtype)));
        ((EditText) w.findViewById(R.id.edit_purpose)).setText("Client pickup");
        // The car books with only a purpose entered.
        w.findViewById(R.id.button_reserve).performClick();
        Stub.await("the reservation", write.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(write.get()).getResultCode());
    }

    @Test
    public void scheduleEditorsResourceDialogSearchesAllAreasForTheWholeDay() {
        // Another user, so the dialog is checked away from alice's own bookings.
        openResource("dave");
        List<ResourceFindPossibleItemResponse> chosen = new ArrayList<>();
        // Start and end are both tomorrow, so the whole day is searched across every area;
        // chosen::add collects what Apply passes.
        ResourceDialogFragment dialog = ResourceDialogFragment.newInstance(day(1), day(1), chosen::add);
        dialog.show(main.getSupportFragmentManager(), ResourceDialogFragment.class.getName());
        idle();
        RecyclerView list = dialog.getDialog().findViewById(R.id.list_resource);
        // busy some time tomorrow: Room 101, Board Room, Busan Room A
        awaitNames(list, "Room 102", "Small Room", "Car 12가3456", "Busan Room B", "Daejeon Room");
        // Row 3 is Busan Room B, whose code is asserted below.
        row(list, 3).findViewById(R.id.check).performClick();
        dialog.getDialog().findViewById(R.id.button_apply).performClick();
        assertEquals(1, chosen.size());
        assertEquals("B102", chosen.get(0).Resource_code);
    }

    @Test
    public void theResourceDialogOfARotatedScheduleEditorCloses() {
        main = Stub.login("alice");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // An empty work id and template with tomorrow's date open a new schedule.
        ActivityController<WorkScheduleWriteActivity> editor = Robolectric.buildActivity(WorkScheduleWriteActivity.class,
                new Intent(main, WorkScheduleWriteActivity.class).putExtra("EXTRA_WORK_ID", "").putExtra("EXTRA_TEMPLATE", "").putExtra("EXTRA_DATE", tomorrow)).setup();
        // The attach list's adapter being set shows the editor has finished building.
        Stub.await("the editor", () -> ((RecyclerView) editor.get().findViewById(R.id.list_attach)).getAdapter() != null);
        editor.get().findViewById(R.id.button_resource).performClick();
        idle();
        // The dialog is shown under its class name as tag, so it can be looked up after the
        // rotation.
        String tag = ResourceDialogFragment.class.getName();
        assertTrue(editor.get().getSupportFragmentManager().findFragmentByTag(tag) instanceof ResourceDialogFragment);

        // its listener belonged to the editor before the rotation: the dialog closes
        editor.recreate();
        idle();
        // After the rotation the dialog fragment is gone rather than restored with a listener of
        // the destroyed editor.
        assertNull(editor.get().getSupportFragmentManager().findFragmentByTag(tag));
    }

    // ---- the way there

    private void openResource(String user) {
        main = Stub.login(user);
        // The main screen settles before the side profile menu's view is used.
        idle();
        // The resource radio of the side profile menu opens the section with my reservations as
        // content.
        pick(main.getSupportFragmentManager().findFragmentById(R.id.layout_side_profile).getView().findViewById(R.id.radio_menu_resource));
    }

    private RecyclerView myList(String user) {
        openResource(user);
        RecyclerView list = content().getView().findViewById(R.id.list_resource);
        // Waits for the first page, so callers get a list that already has rows.
        Stub.await("my reservations", () -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private ResourceFindPossibleFragment findScreen(String user) {
        openResource(user);
        // The side panel's reserve radio replaces the content with the find screen.
        pick(sideView().findViewById(R.id.radio_reserve));
        ResourceFindPossibleFragment find = (ResourceFindPossibleFragment) content();
        // The areas spinner loads asynchronously; the search row shows once it has arrived.
        Stub.await("the areas", () -> Stub.shown(find.getView().findViewById(R.id.layout_search)));
        return find;
    }

    /** Searches days from today at the time for (period + 1) half hours, as the user sets the form. */
    private RecyclerView search(ResourceFindPossibleFragment find, int days, String time, int period) {
        View v = find.getView();
        // pickDate sets the from date a number of days from today; a negative number goes back.
        pickDate(find.getFragmentManager(), v.findViewById(R.id.button_search_from_date), days);
        Spinner times = v.findViewById(R.id.spin_search_from_time);
        // Time position is minutes divided by 30, minus 1, so position 0 is 00:30. For example
        // "14:00:00" gives 840/30-1 = 27, and "09:00:00" gives 17.
        times.setSelection((Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5))) / 30 - 1);
        ((Spinner) v.findViewById(R.id.spin_search_period)).setSelection(period);
        v.findViewById(R.id.button_search).performClick();
        // The search is asynchronous, so the returned list is awaited by the caller.
        return v.findViewById(R.id.list_resource);
    }

    private static void awaitNames(RecyclerView list, String... expected) {
        // Compares the listed names in order with the expected ones; the label names the expected
        // list when the wait reports it.
        Stub.await("the free resources " + names(expected), () -> names(list).equals(names(expected)));
    }

    /** Picks a file through the form's attach action and the system picker. */
    private void attach(ResourceWriteActivity write, String name) throws Exception {
        // A real file in the app's cache dir, so the form can read it from the returned file URI.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), "agenda: 1. scope 2. dates".getBytes("UTF-8"));
        // The permission is granted up front, so the attach action goes straight to the picker
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(write).clickMenuItem(R.id.action_attach);
        Intent picker = shadowOf(write).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the document picker with the file's URI, as the system picker would.
        shadowOf(write).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void pick(View radio) {
        // The sleep is real time, so every pick adds 150 ms to the test.
        try {
            Thread.sleep(150); // the side menus drop a second pick within 100 ms
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked, since pick declares no exceptions.
            throw new RuntimeException(e);
        }
        radio.performClick();
        // Lets the posted switch run so the new content is in place when pick returns.
        idle();
    }

    /** The content fragment's view of a sub screen (its toolbar has ids of its own). */
    private static View screen(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_content).getView();
    }

    private Fragment content() {
        // The current content fragment; it changes whenever the side panel switches screens.
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_content);
    }

    private View sideView() {
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu).getView();
    }

    private static void layout(RecyclerView list) {
        // 480 by 800 pixels lays out only about a screenful of rows, so a scroll to row 19 is
        // needed to reach the end of the first page.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Row i as the list shows it (a holder bound by the list's adapter; its clicks reach the screen). */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Each call creates and binds a new holder, so the view is not attached to the list and
        // always reflects the adapter's current data.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static int find(RecyclerView list, String title) {
        // A linear scan that binds every row; -1 means no row has that title.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (title.equals(text(row(list, i), R.id.text_title))) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the row of that title is listed and shows the view. */
    private static boolean shows(RecyclerView list, String title, int id) {
        int i = find(list, title);
        // The row is looked up again, so a title that has left the list gives false rather than
        // failing.
        return i >= 0 && Stub.shown(row(list, i).findViewById(id));
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Binds each row to read its resource name, in adapter order.
            names.add(text(row(list, i), R.id.text_resource_name));
        }
        return names;
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        // Turns the expected names into a list that compares equal to the one read from the
        // adapter.
        Collections.addAll(list, names);
        return list;
    }

    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Uses the default time zone and the yyyy-MM-dd form the screens send. For example,
        // day(-3) is three days before today.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }
}
