/*
 * Robolectric tests of the work schedule feature: the month calendar in the main activity, its day
 * dialog, the search panel and month picker, the detail and write activities, followed users,
 * shared calendars and resource bookings. Each test starts from Stub.reset and logs in through
 * helpers statically imported from Works, which also supply content, dialog, click, save, back and
 * started. Several flows cross users: one user writes, edits or deletes, and another then checks
 * what the month or the detail shows. Some tests hold server answers with a latch and recreate an
 * activity meanwhile, to check that a rotated screen asks again and that an answer for a screen
 * gone away is dropped. The helpers at the end wrap repeated UI steps together with the waits they
 * need.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.SparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetor.Stub;
import com.zentetor.common.FormatUtils;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.view.InsaTokenCompleteTextView;
import com.zentetor.share.view.WorkCalendarWeekView;
import com.zentetor.share.adapter.WorkSearchRecyclerAdapter;
import com.zentetor.common.R;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.activity.WorkScheduleDetailActivity;
import com.zentetor.share.activity.WorkScheduleWriteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;


import static com.zentetor.share.fragment.Works.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkScheduleTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    /** The work menu with its counts opens the month: own, shared, attended and followed items. */
    @Test
    public void workMenuOpensTheMonthOfOwnSharedAndFollowedItems() throws Exception {
        // work("alice") logs in and brings up the schedule month; the assertions below read its
        // side menu, title and calendar.
        MainActivity main = work("alice");

        List<String> menus = texts(main.findViewById(R.id.layout_side_menu));
        // Each menu label carries its count after the name; containsAll lets other entries appear
        // too, and the whole list is the failure message.
        assertTrue(menus.toString(), menus.containsAll(Arrays.asList("일정 5", "업무 2", "업무일지 1", "업무계획 1")));
        // The pattern yyyy.M has no zero padding, so month seven shows as the year, a dot and 7.
        assertEquals(new SimpleDateFormat("yyyy.M").format(new Date()), title(main));
        View month = month(main);
        // her own schedule and a task Bob assigned to her
        List<String> shown = texts(month);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Weekly planning meeting", "Check the crane schedule")));
        // the people she follows show busy only (Bob's and Carol's today); Dave's (not checked) not at all
        assertFalse(shown.contains("Client meeting (Bob)"));
        // The busy label is counted rather than titles, because busy items hide their titles;
        // three is expected for the checked followed users.
        assertEquals(3, count(month, "일정 있음"));

        // a day opens its items; a busy one does not open, her own opens its detail
        ((WorkScheduleListFragment) content(main)).onWorkCalendarDayClick(day(0));
        // The day dialog for day(0) holds both her own items and the busy ones.
        View dayItems = root(dialog(main, WorkScheduleDialogFragment.class));
        assertTrue(texts(dayItems).contains("Weekly planning meeting"));
        assertEquals(3, count(dayItems, "일정 있음"));
        // A busy entry starts nothing; peekNextStartedActivity leaves the queue as it is for the
        // next check.
        click(dayItems, "일정 있음");
        assertNull(shadowOf(main).peekNextStartedActivity());
        click(dayItems, "Weekly planning meeting");
        // getNextStartedActivity consumes the intent, whose two extras name the work ID and the
        // template the detail loads.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkScheduleDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("S1", intent.getStringExtra("EXTRA_WORK_ID"));
        assertEquals("alice@corp.example", intent.getStringExtra("EXTRA_TEMPLATE"));
    }

    /** The search panel searches by title and by sender; the month picker moves the month. */
    @Test
    public void searchPanelAndMonthPicker() throws Exception {
        MainActivity main = work("alice");
        WorkScheduleListFragment list = (WorkScheduleListFragment) content(main);

        // The search panel is opened through the options item before search() reads its views.
        option(list, R.id.action_search);
        // busy items of the people she follows are not searched by their hidden titles
        assertEquals(Arrays.asList("Weekly planning meeting"), search(list, 1, "meeting"));
        // Positions 1 and 4 of the type spinner are used here for the title and sender searches; a
        // sender search for bob returns what he assigned, not her own schedule.
        List<String> bobs = search(list, 4, "bob");
        assertTrue(bobs.toString(), bobs.contains("Check the crane schedule") && !bobs.contains("Weekly planning meeting"));
        // An empty result leaves the list empty and shows the empty warning.
        assertEquals(Arrays.asList(), search(list, 0, "no such words"));
        assertTrue(Stub.shown(list.getView().findViewById(R.id.text_warn_empty)));

        // The title click opens the month picker, whose year and month pickers are then set from a
        // Calendar one month back.
        list.onFragmentTitleClick();
        // Calendar.add rolls the year as needed, and because Calendar.MONTH is zero-based the
        // month picker receives it plus one.
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MONTH, -1);
        ((NumberPicker) list.getView().findViewById(R.id.number_search_month_year)).setValue(before.get(Calendar.YEAR));
        ((NumberPicker) list.getView().findViewById(R.id.number_search_month_month)).setValue(before.get(Calendar.MONTH) + 1);
        list.getView().findViewById(R.id.button_search_month).performClick();
        // the title changes when the month is asked for, the picker closes when it has arrived
        Stub.await("the month before", () -> title(main).equals(new SimpleDateFormat("yyyy.M").format(before.getTime()))
                && !Stub.shown(list.getView().findViewById(R.id.layout_search_month)));
        // Today brings back the current month, and its own item showing again is the signal that
        // it has loaded.
        list.getView().findViewById(R.id.button_today).performClick();
        Stub.await("this month", () -> texts(month(main)).contains("Weekly planning meeting"));
    }

    /** A load-more that failed is asked again; its page is not skipped. */
    @Test
    public void aFailedLoadMoreIsAskedAgain() throws Exception {
        MainActivity main = work("alice");
        WorkScheduleListFragment list = (WorkScheduleListFragment) content(main);
        option(list, R.id.action_search);
        View panel = list.getView().findViewById(R.id.layout_search);
        // from a month back: her twenty-odd tasks and schedules, more than a page of 20
        Stub.pickDate(main.getSupportFragmentManager(), panel.findViewById(R.id.button_search_from), -31);
        panel.findViewById(R.id.button_search).performClick();
        WorkSearchRecyclerAdapter results = (WorkSearchRecyclerAdapter) ((RecyclerView) panel.findViewById(R.id.list_work)).getAdapter();
        // Exactly 20 items, with loading finished, means the first page is full and a second page
        // should exist.
        Stub.await("the first page", () -> !results.isLoading() && results.getWorks().size() == 20);

        // Only the next request to this path is made to fail, so the retry further down is
        // answered normally.
        Stub.failNext("/nmobile/Work/WorkList");
        list.onLoadMore();
        Stub.await("the failure", () -> "Service Unavailable".equals(Stub.toast()));
        // After the failure the adapter still holds exactly the first 20 items, so nothing from
        // the failed page was added.
        assertEquals(20, results.getWorks().size());
        list.onLoadMore();
        // The header progress being hidden marks the retried load as finished.
        Stub.await("the second page", () -> !Stub.shown(main.findViewById(R.id.progress_header)));
        // A set of WorkIDs checks two rules: more than 20 items means the retried page arrived,
        // and a set the same size as the list means no page was appended twice.
        HashSet<String> ids = new HashSet<>();
        for (com.zentetor.api.response.WorkListItemResponse w : results.getWorks()) {
            ids.add(w.WorkID);
        }
        assertTrue(ids.toString(), results.getWorks().size() > 20);
        assertEquals(results.getWorks().size(), ids.size());
    }

    /** The detail shows fields, people, files and the body page; only the manager may delete. */
    @Test
    public void detailShowsTheScheduleAndItsManagerDeletesIt() throws Exception {
        // Bob attends it: he sees it, without modify and delete
        WorkScheduleDetailActivity bobs = openFromDay(work("bob"), 0, "Weekly planning meeting");
        // bob attends the meeting but is not its manager, so both modify and the detail's own
        // delete button are hidden.
        assertFalse(Stub.shown(bobs.findViewById(R.id.button_modify)));
        assertFalse(Stub.shown(remove(bobs)));

        MainActivity main = work("alice");
        WorkScheduleDetailActivity detail = openFromDay(main, 0, "Weekly planning meeting");
        // The request that opened the detail is kept here because back() below needs it after the
        // detail finishes.
        Intent request = started;
        List<String> shown = texts(detail.findViewById(R.id.layout_schedule));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Weekly planning meeting", "Prepare Q3 plan", "Bob Lee", "Carol Park", "agenda.txt")));
        // The calendar field is expected to be hidden for this schedule.
        assertFalse(Stub.shown(detail.findViewById(R.id.field_calendar)));
        WebView body = detail.findViewById(R.id.webview_body);
        String url = shadowOf(body).getLastLoadedUrl();
        // The login key in the middle of the URL changes per login, so only the URL's fixed start
        // and end are compared.
        assertTrue(url, url.startsWith("https://ep.portal.example/nmobile/page/NewWorkBody.aspx?LoginKey=") && url.endsWith("&Type=S&Template=alice@corp.example&WorkID=S1"));
        assertTrue(page(body).contains("Agenda: milestones and staffing"));

        // After the delete, back() is given the main activity, the original request and the
        // detail, and the month is then expected to reload without the item.
        remove(detail).performClick();
        back(main, request, detail);
        Stub.await("the month without it", () -> !texts(month(main)).contains("Weekly planning meeting"));
        // The detail must have finished with RESULT_OK, which is what the month's reload follows
        // from.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    /**
     * A detail rotated before its schedule arrived asks for it again and
     * shows it; the answer for the screen left behind (or closed) is dropped.
     */
    @Test
    public void aDetailRotatedOrLeftBeforeItsScheduleArrives() throws Exception {
        MainActivity main = Stub.login("alice");
        Intent intent = new Intent(main, WorkScheduleDetailActivity.class)
                .putExtra("EXTRA_WORK_ID", "S1").putExtra("EXTRA_TEMPLATE", "alice@corp.example");
        // Two controllers share one detail intent: one is recreated and the other is destroyed,
        // both while the server's answers are held.
        ActivityController<WorkScheduleDetailActivity> rotated = Robolectric.buildActivity(WorkScheduleDetailActivity.class, intent);
        ActivityController<WorkScheduleDetailActivity> left = Robolectric.buildActivity(WorkScheduleDetailActivity.class, intent);
        CountDownLatch release = Stub.holdServer();
        // The latch is released in finally so that a failure in the lifecycle calls cannot leave
        // the server held for the rest of the run.
        try {
            rotated.setup().recreate();
            left.setup().pause().stop().destroy();
        } finally {
            release.countDown();
        }
        // Once the held answers are delivered, only the recreated activity is checked; the
        // destroyed one must take its late answer without failing.
        Stub.answered(main);
        assertTrue(texts(rotated.get().findViewById(R.id.layout_schedule)).contains("Weekly planning meeting"));
    }

    /**
     * A new schedule from a day of the month, with colour, times, attendee, share
     * user, parent task, a file and the body from the editor page; the attendee and the share user
     * then see it at their levels.
     */
    @Test
    public void writeAScheduleAndItsPeopleSeeIt() throws Exception {
        MainActivity main = work("alice");
        // Tapping the header of day(0) opens the write screen for that day, and started then holds
        // the request for back() later.
        WorkScheduleWriteActivity write = writeOn(main, 0);
        Intent request = started;
        WorkScheduleWriteFragment form = (WorkScheduleWriteFragment) content(write);
        View v = opened(form);
        // the day tapped, at the first half hour
        assertEquals(0, ((Spinner) v.findViewById(R.id.spin_start_time)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) v.findViewById(R.id.spin_end_time)).getSelectedItemPosition());
        ((EditText) v.findViewById(R.id.edit_title)).setText("Kickoff");
        ((Spinner) v.findViewById(R.id.spin_start_time)).setSelection(19);
        ((Spinner) v.findViewById(R.id.spin_end_time)).setSelection(21);
        ((CheckBox) ((ViewGroup) v.findViewById(R.id.group_color)).getChildAt(0)).setChecked(true);
        v.findViewById(R.id.button_attendance_user).performClick();
        organ(write, "bob@corp.example");
        // The detail button is clicked before the share user and parent task buttons, which are
        // used right after it.
        v.findViewById(R.id.button_detail).performClick();
        v.findViewById(R.id.button_share_user).performClick();
        organ(write, "carol@corp.example");
        v.findViewById(R.id.button_parent_task).performClick();
        WorkTaskDialogFragment tasks = dialog(write, WorkTaskDialogFragment.class);
        Stub.await("the tasks", () -> find(root(tasks), "Prepare Q3 plan") != null);
        row(root(tasks), "Prepare Q3 plan", R.id.check).performClick();
        // The condition is already true, so this wait only lets the queued check click settle
        // before apply is pressed.
        Stub.await("the pick", () -> true);
        root(tasks).findViewById(R.id.button_apply).performClick();
        assertEquals("Prepare Q3 plan", ((TextView) v.findViewById(R.id.button_parent_task)).getText().toString());
        // The file is written into the app's cache directory and handed over as a file URI, in the
        // way a picker result would arrive.
        File file = new File(write.getCacheDir(), "minutes.txt");
        Files.write(file.toPath(), "minutes".getBytes());
        form.onFilePickerListener(Uri.fromFile(file));

        // save takes the body HTML for the editor page to return; the detail later shows that body
        // in its page.
        save(form, "<p>Kickoff notes</p>");
        back(main, request, write);
        Stub.await("the month with it", () -> texts(month(main)).contains("Kickoff"));

        WorkScheduleDetailActivity detail = openFromDay(main, 0, "Kickoff");
        List<String> shown = texts(detail.findViewById(R.id.layout_schedule));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Kickoff", "Prepare Q3 plan", "Bob Lee", "Carol Park", "minutes.txt")));
        assertTrue(page(detail.findViewById(R.id.webview_body)).contains("<p>Kickoff notes</p>"));

        // the share user sees its title but, at level 5, cannot open it from the day
        MainActivity carols = work("carol");
        ((WorkScheduleListFragment) content(carols)).onWorkCalendarDayClick(day(0));
        // At carol's level the item's title shows in the day dialog, but clicking it starts no
        // activity.
        click(root(dialog(carols, WorkScheduleDialogFragment.class)), "Kickoff");
        assertNull(shadowOf(carols).peekNextStartedActivity());
        // the attendee opens it
        openFromDay(work("bob"), 0, "Kickoff");
    }

    /** Editing keeps the calendar; the server refuses an empty title and an end before the start. */
    @Test
    public void editRefusesAnEmptyTitleAndAnEndBeforeTheStart() throws Exception {
        MainActivity main = work("alice");
        WorkScheduleDetailActivity detail = openFromDay(main, 0, "Weekly planning meeting");
        Intent toDetail = started;
        detail.findViewById(R.id.button_modify).performClick();
        WorkScheduleWriteActivity write = next(detail, WorkScheduleWriteActivity.class);
        Intent toWrite = started;
        WorkScheduleWriteFragment form = (WorkScheduleWriteFragment) content(write);
        View v = opened(form);
        EditText title = v.findViewById(R.id.edit_title);
        assertEquals("Weekly planning meeting", title.getText().toString());
        assertFalse(v.findViewById(R.id.button_calendar).isClickable());

        // A title of one space, not an empty one, checks that whitespace alone is refused.
        title.setText(" ");
        refused(form, "제목을 입력하세요.");
        title.setText("Weekly planning (moved)");
        ((Spinner) v.findViewById(R.id.spin_end_time)).setSelection(10);
        // End position 10 is expected to fall before the schedule's start; position 25 is then
        // expected to fall after it, so the save goes through.
        refused(form, "종료 일시가 시작 일시보다 앞설 수 없습니다.");
        ((Spinner) v.findViewById(R.id.spin_end_time)).setSelection(25);
        save(form, "<p>moved</p>");
        // The two backs run in order: first the write result goes to the detail, then the detail's
        // result goes to the month.
        back(detail, toWrite, write);
        back(main, toDetail, detail);
        Stub.await("the new title", () -> texts(month(main)).contains("Weekly planning (moved)"));
    }

    /**
     * The write screen rotated before its schedule arrived asks for it
     * again; rotated after, it keeps its colours, dates, picks, people and body, and saves.
     */
    @Test
    public void aWriteScreenRotatedBeforeAndAfterItsScheduleArrivesSavesIt() throws Exception {
        MainActivity main = Stub.login("alice");
        Intent intent = new Intent(main, WorkScheduleWriteActivity.class)
                .putExtra("EXTRA_WORK_ID", "S1").putExtra("EXTRA_TEMPLATE", "alice@corp.example");
        ActivityController<WorkScheduleWriteActivity> write = Robolectric.buildActivity(WorkScheduleWriteActivity.class, intent);
        CountDownLatch release = Stub.holdServer();
        try {
            // setup and then recreate while answers are held, so the first form is rotated before
            // its schedule has arrived.
            write.setup().recreate();
        } finally {
            release.countDown();
        }
        Stub.answered(main);
        WorkScheduleWriteFragment first = (WorkScheduleWriteFragment) content(write.get());
        View v = opened(first);
        assertEquals("Weekly planning meeting", Stub.text(v, R.id.edit_title));
        ((EditText) v.findViewById(R.id.edit_title)).setText("Weekly planning (rotated)");
        File file = new File(write.get().getCacheDir(), "minutes.txt");
        Files.write(file.toPath(), "minutes".getBytes());
        first.onFilePickerListener(Uri.fromFile(file));

        // The second rotation comes after the load, carrying an edited title and an added file
        // that must both survive it.
        write.recreate();
        WorkScheduleWriteFragment form = (WorkScheduleWriteFragment) content(write.get());
        View again = opened(form);
        assertEquals("Weekly planning (rotated)", Stub.text(again, R.id.edit_title));
        // The start date button must still show day(0) in FormatUtils format 2.
        assertEquals(FormatUtils.date2string(day(0).getTime(), 2), Stub.text(again, R.id.button_start_date));
        // getWorkColor reads the checked box of the colour group, which must match the loaded
        // schedule's colour after rotation.
        assertEquals("1e88e5", ControlUtils.getWorkColor((ViewGroup) again.findViewById(R.id.group_color)));
        assertEquals("Prepare Q3 plan", Stub.text(again, R.id.button_parent_task));
        // Exactly one attendee token is kept across the rotation.
        assertEquals(1, ((InsaTokenCompleteTextView) again.findViewById(R.id.edit_attendance_user)).getObjects().size());
        assertTrue(texts(again.findViewById(R.id.list_attach)).containsAll(Arrays.asList("agenda.txt", "minutes.txt")));
        save(form, "<p>rotated</p>");
        // The write activity finishing marks a successful save.
        Stub.await("the save", write.get()::isFinishing);

        // A fresh detail built for the same intent reads the saved schedule back from the server.
        WorkScheduleDetailActivity detail = Robolectric.buildActivity(WorkScheduleDetailActivity.class, intent).setup().get();
        Stub.await("the detail", () -> Stub.shown(detail.findViewById(R.id.layout_schedule)));
        List<String> shown = texts(detail.findViewById(R.id.layout_schedule));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Weekly planning (rotated)", "Prepare Q3 plan", "Bob Lee", "Carol Park", "agenda.txt", "minutes.txt")));
    }

    /** A schedule written into the team calendar shows, with its calendar, to the calendar's members. */
    @Test
    public void aScheduleInTheTeamCalendarShowsToItsMembers() throws Exception {
        MainActivity main = work("alice");
        option(content(main), R.id.action_write);
        WorkScheduleWriteActivity write = next(main, WorkScheduleWriteActivity.class);
        Intent request = started;
        WorkScheduleWriteFragment form = (WorkScheduleWriteFragment) content(write);
        View v = opened(form);
        ((EditText) v.findViewById(R.id.edit_title)).setText("Team offsite");
        ((CheckBox) v.findViewById(R.id.check_period_allday)).setChecked(true);
        // The calendar picker is opened after all-day is checked, and its dialog's list is awaited
        // before a row is picked.
        v.findViewById(R.id.button_calendar).performClick();
        WorkShareCalendarDialogFragment calendars = dialog(write, WorkShareCalendarDialogFragment.class);
        Stub.await("the calendars", () -> find(root(calendars), "Company Events") != null);
        row(root(calendars), "Planning Team Calendar", R.id.check).performClick();
        Stub.await("the pick", () -> true);
        root(calendars).findViewById(R.id.button_apply).performClick();
        assertEquals("Planning Team Calendar", ((TextView) v.findViewById(R.id.button_calendar)).getText().toString());
        // With a team calendar picked, the share user field is hidden.
        assertFalse(Stub.shown(v.findViewById(R.id.field_share_user)));
        // An empty body is enough for a save here.
        save(form, "");
        back(main, request, write);
        Stub.await("the month with it", () -> texts(month(main)).contains("Team offsite"));

        WorkScheduleDetailActivity detail = openFromDay(work("bob"), 0, "Team offsite");
        assertEquals("Planning Team Calendar", ((TextView) detail.findViewById(R.id.text_calendar)).getText().toString());
        // bob, as a member of the calendar, sees its name but not the delete button.
        assertFalse(Stub.shown(remove(detail)));
    }

    /**
     * The resource picked in the editor is booked for the schedule; a period that
     * overlaps another booking is refused; deleting the schedule frees the resource.
     */
    @Test
    public void scheduleBooksItsResourceAndFreesItWhenDeleted() throws Exception {
        MainActivity main = work("alice");
        // Day 2 of the month is used, so the bookings tested here do not mix with day(0)'s items.
        WorkScheduleWriteActivity write = writeOn(main, 2);
        Intent request = started;
        WorkScheduleWriteFragment form = (WorkScheduleWriteFragment) content(write);
        View v = opened(form);
        ((EditText) v.findViewById(R.id.edit_title)).setText("Supplier visit");
        period(v, 19, 21);
        // Bob holds Room 102 from 10:00 to 12:00 that day
        assertEquals(Arrays.asList("Room 101", "Small Room", "Board Room", "Car 12가3456", "Busan Room A", "Busan Room B", "Daejeon Room"), resources(form));
        // Room 102 is missing from the offered list for 19-21 because of the other booking; Room
        // 101 is picked instead.
        pickResource(write, "Room 101");
        assertEquals("Room 101", ((TextView) v.findViewById(R.id.button_resource)).getText().toString());
        save(form, "");
        back(main, request, write);

        // a second one at 14:00 takes Room 102, then moves into Bob's booking: refused
        write = writeOn(main, 2);
        form = (WorkScheduleWriteFragment) content(write);
        v = opened(form);
        ((EditText) v.findViewById(R.id.edit_title)).setText("Follow-up");
        // The second form first gets 27-29, where Room 102 is free, then moves to 21-23, into the
        // other booking.
        period(v, 27, 29);
        pickResource(write, "Room 102");
        period(v, 21, 23);
        // Only a prefix of the message is compared, since refused() matches with startsWith.
        refused(form, "Room 102은(는) ");

        // deleting the first frees Room 101 for that hour
        WorkScheduleDetailActivity detail = openFromDay(main, 2, "Supplier visit");
        assertEquals("Room 101", ((TextView) detail.findViewById(R.id.text_resource)).getText().toString());
        remove(detail).performClick();
        Stub.await("the delete", detail::isFinishing);
        // The second form is still open, so it is set back to the first schedule's period, and
        // Room 101 must be offered again now that it is free.
        period(v, 19, 21);
        assertTrue(resources(form).contains("Room 101"));
    }

    /** Followed users and shared calendars: add, remove, check; the month follows. */
    @Test
    public void followedUsersAndSharedCalendarsDriveTheMonth() throws Exception {
        MainActivity main = work("alice");
        WorkScheduleListFragment list = (WorkScheduleListFragment) content(main);

        list.getView().findViewById(R.id.button_share_user).performClick();
        WorkShareUserDialogFragment users = dialog(main, WorkShareUserDialogFragment.class);
        Stub.await("the followed users", () -> find(root(users), "Dave Choi") != null);
        // Existing follows load with their checks: Bob's checked and Dave's unchecked.
        assertTrue(((CheckBox) row(root(users), "Bob Lee", R.id.check)).isChecked());
        assertFalse(((CheckBox) row(root(users), "Dave Choi", R.id.check)).isChecked());
        root(users).findViewById(R.id.button_add).performClick();
        organ(main, "frank@corp.example");
        Stub.await("Frank added", () -> find(root(users), "Frank Kang") != null);
        row(root(users), "Carol Park", R.id.button_remove).performClick();
        Stub.await("Carol removed", () -> find(root(users), "Carol Park") == null);
        row(root(users), "Dave Choi", R.id.check).performClick();
        // Apply sends the changed list and checks; the month then reloads with the new busy items.
        root(users).findViewById(R.id.button_apply).performClick();
        // Carol's two are gone, Dave's audit came: busy both
        Stub.await("the month with Dave's", () -> count(month(main), "일정 있음") == 2);

        list.getView().findViewById(R.id.button_share_calendar).performClick();
        WorkShareCalendarDialogFragment calendars = dialog(main, WorkShareCalendarDialogFragment.class);
        Stub.await("the calendars", () -> find(root(calendars), "Company Events") != null);
        assertTrue(((CheckBox) row(root(calendars), "Planning Team Calendar", R.id.check)).isChecked());
        row(root(calendars), "Company Events", R.id.check).performClick();
        root(calendars).findViewById(R.id.button_apply).performClick();
        Stub.await("the company calendar", () -> texts(month(main)).contains("Company picnic"));

        // the server kept both for her next visit
        MainActivity again = work("alice");
        // A fresh login reads the stored choices from the server, so the month still has the
        // company calendar and two busy items.
        assertTrue(texts(month(again)).contains("Company picnic"));
        assertEquals(2, count(month(again), "일정 있음"));
    }

    /** Restored from its saved state, the month shows its works and title, and a day opens its items. */
    @Test
    public void theMonthRestoredFromItsSavedStateKeepsItsWorksTitleAndDays() throws Exception {
        MainActivity main = work("alice");
        WorkScheduleListFragment list = (WorkScheduleListFragment) content(main);
        // Stub.restored returns a fragment rebuilt from the list's saved state, and idle lets it
        // settle before the month is read through content().
        WorkScheduleListFragment restored = Stub.restored(main, list);
        Stub.idle();
        assertEquals(new SimpleDateFormat("yyyy.M").format(new Date()), title(main));
        assertTrue(texts(month(main)).contains("Weekly planning meeting"));
        // A real tap on a grid cell, not onWorkCalendarDayClick, tests that the restored day cells
        // respond.
        tapToday(month(main));
        assertTrue(texts(root(dialog(main, WorkScheduleDialogFragment.class))).contains("Weekly planning meeting"));
    }

    /**
     * The day's items, the followed users and the
     * shared calendars, rotated while open, close instead of staying without their listener; a
     * list that comes for a closed dialog is dropped.
     */
    @Test
    public void theMonthsDialogsCloseWhenRotated() throws Exception {
        ActivityController<MainActivity> controller = workController("alice");
        ((WorkScheduleListFragment) content(controller.get())).onWorkCalendarDayClick(day(0));
        // The dialog is confirmed open before recreate, and afterwards no fragment of its type may
        // remain.
        dialog(controller.get(), WorkScheduleDialogFragment.class);
        controller.recreate();
        Stub.idle();
        assertNull(open(controller.get(), WorkScheduleDialogFragment.class));

        // the followed users and the shared calendars, rotated before their lists have come
        CountDownLatch release = Stub.holdServer();
        try {
            // The followed users' dialog is opened while its list is held, then the activity
            // rotates, leaving that later answer with no dialog to fill.
            content(controller.get()).getView().findViewById(R.id.button_share_user).performClick();
            Stub.idle();
            controller.recreate();
        } finally {
            release.countDown();
        }
        // After the answers arrive, neither a restored dialog nor one reopened by the late list
        // may be present.
        Stub.answered(controller.get());
        assertNull(open(controller.get(), WorkShareUserDialogFragment.class));

        release = Stub.holdServer();
        try {
            content(controller.get()).getView().findViewById(R.id.button_share_calendar).performClick();
            Stub.idle();
            controller.recreate();
        } finally {
            release.countDown();
        }
        Stub.answered(controller.get());
        assertNull(open(controller.get(), WorkShareCalendarDialogFragment.class));
        // The month itself still loads after both dropped answers.
        assertTrue(texts(month(controller.get())).contains("Weekly planning meeting"));
    }

    /** A week row saved before it had its days and works restores as it was. */
    @Test
    public void aWeekRowSavedBeforeItHadDaysRestores() {
        // The row is built with the app theme applied, outside any activity.
        android.content.Context themed = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        WorkCalendarWeekView row = new WorkCalendarWeekView(themed);
        // An id is needed because saveHierarchyState stores state only for views that have an id.
        row.setId(View.generateViewId());
        SparseArray<Parcelable> states = new SparseArray<>();
        row.saveHierarchyState(states);
        WorkCalendarWeekView again = new WorkCalendarWeekView(themed);
        // The second row gets the same id so that restoreHierarchyState finds the saved entry.
        again.setId(row.getId());
        again.restoreHierarchyState(states);
        // With no days ever set, the Sunday label is empty after the restore.
        assertEquals("", Stub.text(again, R.id.text_sunday));
    }

    /** As Works.work, with the main screen's controller, to rotate it. */
    private static ActivityController<MainActivity> workController(String user) {
        // Unlike work(), this returns the controller so tests can call recreate(); it waits until
        // the month fragment has a view and its calendar holds at least one work.
        ActivityController<MainActivity> controller = Stub.loginController(user);
        MainActivity main = controller.get();
        Stub.check(main, R.id.radio_menu_work);
        Stub.await("the schedule month", () -> content(main) instanceof WorkScheduleListFragment && content(main).getView() != null
                && ((com.zentetor.share.view.WorkCalendarView) month(main)).getWorks().length > 0);
        return controller;
    }

    /** Taps today's cell in the month grid. */
    private static void tapToday(View month) {
        // The day number is taken as plain text without padding, to match the cell labels.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        ViewGroup weeks = month.findViewById(R.id.layout_weeks);
        int[][] days = {{R.id.view_sunday, R.id.text_sunday}, {R.id.view_monday, R.id.text_monday}, {R.id.view_tuesday, R.id.text_tuesday},
                {R.id.view_wednesday, R.id.text_wednesday}, {R.id.view_thursday, R.id.text_thursday}, {R.id.view_friday, R.id.text_friday},
                {R.id.view_saturday, R.id.text_saturday}};
        for (int w = 0; w < weeks.getChildCount(); w++) {
            for (int[] day : days) {
                TextView text = weeks.getChildAt(w).findViewById(day[1]);
                // The alpha check skips cells that carry today's number but are drawn faded.
                if (text.getText().toString().equals(today) && text.getAlpha() == 1f) {
                    weeks.getChildAt(w).findViewById(day[0]).performClick();
                    return;
                }
            }
        }
        // Reaching here means no fully opaque cell shows today's number.
        throw new AssertionError("no " + today + " in the month");
    }

    /** The fragment of that type the activity holds, or null. */
    private static <T extends android.support.v4.app.Fragment> T open(MainActivity main, Class<T> type) {
        // Returns the first matching fragment in the manager's list; null means none of that type
        // is attached.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.text_title_clickable)).getText().toString();
    }

    static View month(MainActivity main) {
        return content(main).getView().findViewById(R.id.work_calendar);
    }

    /** Opens an item from a day of the month and waits for its detail. */
    static WorkScheduleDetailActivity openFromDay(MainActivity main, int day, String title) {
        ((WorkScheduleListFragment) content(main)).onWorkCalendarDayClick(day(day));
        // The dialog must be open and the row clicked before the next started activity can be the
        // detail.
        click(root(dialog(main, WorkScheduleDialogFragment.class)), title);
        WorkScheduleDetailActivity detail = next(main, WorkScheduleDetailActivity.class);
        Stub.await("the detail", () -> Stub.shown(detail.findViewById(R.id.layout_schedule)));
        return detail;
    }

    /** The write screen for a day of the month, opened from the day's header. */
    static WorkScheduleWriteActivity writeOn(MainActivity main, int day) {
        ((WorkScheduleListFragment) content(main)).onWorkCalendarDayClick(day(day));
        // The day dialog's header starts the write screen for that day.
        root(dialog(main, WorkScheduleDialogFragment.class)).findViewById(R.id.layout_header).performClick();
        return next(main, WorkScheduleWriteActivity.class);
    }

    static void period(View form, int start, int end) {
        ((Spinner) form.findViewById(R.id.spin_start_time)).setSelection(start);
        ((Spinner) form.findViewById(R.id.spin_end_time)).setSelection(end);
    }

    /** The resources the resource dialog offers for the period on the form (the dialog is closed again). */
    static List<String> resources(WorkScheduleWriteFragment form) {
        form.getView().findViewById(R.id.button_resource).performClick();
        ResourceDialogFragment dialog = dialog(form.getActivity(), ResourceDialogFragment.class);
        Stub.await("the resources", () -> find(root(dialog), "Room") != null);
        List<String> names = new java.util.ArrayList<>();
        for (String text : texts(root(dialog).findViewById(R.id.list_resource))) {
            // Empty texts and texts with a " / " separator are skipped, which leaves only the
            // resource names.
            if (!text.isEmpty() && !text.contains(" / ")) {
                names.add(text);
            }
        }
        // The header click closes the dialog, and waiting until it is detached keeps it from
        // lingering into the next pick.
        root(dialog).findViewById(R.id.layout_header).performClick();
        Stub.await("the dialog to close", () -> !dialog.isAdded());
        return names;
    }

    static void pickResource(WorkScheduleWriteActivity write, String name) {
        write.findViewById(R.id.button_resource).performClick();
        ResourceDialogFragment dialog = dialog(write, ResourceDialogFragment.class);
        Stub.await("the resources", () -> find(root(dialog), name) != null);
        row(root(dialog), name, R.id.check).performClick();
        // Apply closes the dialog after the row's check, so the form's resource button shows the
        // picked name.
        root(dialog).findViewById(R.id.button_apply).performClick();
        Stub.await("the dialog to close", () -> !dialog.isAdded());
    }

    /** The detail's delete button (attachment rows have buttons of that id too). */
    static View remove(Activity detail) {
        // The search starts from the modify button's parent, so an attachment row's remove button
        // is not found first.
        return ((View) detail.findViewById(R.id.button_modify).getParent()).findViewById(R.id.button_remove);
    }

    /** Waits until the write screen has its colours and its item. */
    static View opened(WorkScheduleWriteFragment form) {
        View v = form.getView();
        // Eight colour boxes plus a loaded body page mark the form as ready to be edited.
        Stub.await("the form", () -> ((ViewGroup) v.findViewById(R.id.group_color)).getChildCount() == 8
                && shadowOf((WebView) v.findViewById(R.id.webview_body)).getLastLoadedUrl() != null);
        return v;
    }

    static void refused(WorkScheduleWriteFragment form, String message) throws Exception {
        // Toasts are reset so that an older toast with the same text cannot satisfy the wait.
        org.robolectric.shadows.ShadowToast.reset();
        save(form, "");
        Stub.await(message, () -> Stub.toast() != null && Stub.toast().startsWith(message));
        // A refused save leaves the write activity open.
        assertFalse(form.getActivity().isFinishing());
    }

    static List<String> search(WorkScheduleListFragment list, int type, String value) {
        View panel = list.getView().findViewById(R.id.layout_search);
        ((Spinner) panel.findViewById(R.id.spin_search_type)).setSelection(type);
        ((EditText) panel.findViewById(R.id.edit_search_value)).setText(value);
        panel.findViewById(R.id.button_search).performClick();
        RecyclerView results = panel.findViewById(R.id.list_work);
        // The wait ends when the adapter stops loading; titles are then read from the adapter's
        // items rather than from the views.
        Stub.await("the results", () -> !((WorkSearchRecyclerAdapter) results.getAdapter()).isLoading());
        List<String> titles = new java.util.ArrayList<>();
        for (com.zentetor.api.response.WorkListItemResponse w : ((WorkSearchRecyclerAdapter) results.getAdapter()).getWorks()) {
            titles.add(w.Title);
        }
        return titles;
    }
}
