/*
 * Robolectric tests drive the task, report and plan screens end to end against Stub's server.
 * Lists are opened from the work side menu, paged, searched and restored; write forms are filled,
 * saved, recreated and saved again; detail screens are opened, edited and deleted; pickers and the
 * side menu are checked after recreation. Each test signs in through work, Stub.login or
 * Stub.loginController before touching a screen. The helpers at the end wrap the waits most steps
 * need: rows waits until a list stops loading and collects its "title (writer)" texts, opened
 * waits until a form has its item, and loading reads the adapter's isLoading by reflection.
 * Screens opened with next are closed with back in the reverse order of opening, each with the
 * intent read from started just after its next.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.zentetor.Stub;
import com.zentetor.app.AppConstants.MenuId;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.request.WorkEditRequest;
import com.zentetor.api.response.WorkMenuResponse;
import com.zentetor.api.response.WorkViewResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.activity.WorkPlanDetailActivity;
import com.zentetor.share.activity.WorkPlanWriteActivity;
import com.zentetor.share.activity.WorkReportDetailActivity;
import com.zentetor.share.activity.WorkReportWriteActivity;
import com.zentetor.share.activity.WorkScheduleWriteActivity;
import com.zentetor.share.activity.WorkTaskDetailActivity;
import com.zentetor.share.activity.WorkTaskWriteActivity;
import com.zentetor.share.holder.WorkMenuTreeItemHolder;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.zentetor.share.fragment.Works.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so the activities, fragments, web views and toasts are Android shadows
 * run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkTaskReportPlanTest {

    /**
     * Runs before every test so each test begins from Stub's reset state. The tests write, edit
     * and delete items and queue failures, and later tests still expect the starting data, such as
     * Alice's 21 tasks.
     */
    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    /** The task list pages (newest first, the next page on load-more), searches and opens a task. */
    @Test
    public void taskListPagesSearchesAndOpensATask() throws Exception {
        MainActivity main = work("alice");
        WorkTaskListFragment tasks = menu(main, "업무 2", WorkTaskListFragment.class);

        // all of the first page shows, so the list asks for the next one: 21 tasks, none twice
        List<String> rows = rows(tasks, R.id.list_task);
        // 21 is one more than a first page of 20 (see failedLoadMore), so reaching it shows the
        // second page came. The HashSet size check catches a page appended twice.
        assertEquals(21, rows.size());
        assertEquals(21, new HashSet<>(rows).size());
        // The list is newest first, so row 0 is the newest task and row 20 the oldest.
        assertEquals("Check the crane schedule (Bob Lee)", rows.get(0));
        assertEquals("Collect site photos (Alice Kim)", rows.get(20));

        // The first search tags the panel's date buttons with day(-1) and day(1) instead of
        // picking dates in a dialog, and only the two tasks in that range stay.
        option(tasks, R.id.action_search);
        View panel = tasks.getView().findViewById(R.id.layout_search);
        panel.findViewById(R.id.button_search_start_date).setTag(day(-1).getTime());
        panel.findViewById(R.id.button_search_end_date).setTag(day(1).getTime());
        panel.findViewById(R.id.button_search).performClick();
        assertEquals(Arrays.asList("Check the crane schedule (Bob Lee)", "Prepare Q3 plan (Alice Kim)"), rows(tasks, R.id.list_task));
        option(tasks, R.id.action_search);
        // Clearing both tags to null drops the date range, so the second search filters only by
        // the spinner's type at position 1 and the text "site".
        panel.findViewById(R.id.button_search_start_date).setTag(null);
        panel.findViewById(R.id.button_search_end_date).setTag(null);
        ((Spinner) panel.findViewById(R.id.spin_search_type)).setSelection(1);
        ((EditText) panel.findViewById(R.id.edit_search_value)).setText("site");
        panel.findViewById(R.id.button_search).performClick();
        assertEquals(Arrays.asList("Survey the new site (Alice Kim)", "Collect site photos (Alice Kim)"), rows(tasks, R.id.list_task));

        // The row is opened by its title. The detail screen loads the body page with the task's
        // id, T11, as the URL check below shows.
        open(tasks, R.id.list_task, "Survey the new site");
        WorkTaskDetailActivity detail = next(main, WorkTaskDetailActivity.class);
        Stub.await("the task", () -> Stub.shown(detail.findViewById(R.id.layout_task)));
        assertEquals("Survey the new site", ((android.widget.TextView) detail.findViewById(R.id.layout_task).findViewById(R.id.text_title)).getText().toString());
        // Alice wrote this task, so the delete view returned by WorkScheduleTest.remove is shown
        // to her.
        assertTrue(Stub.shown(WorkScheduleTest.remove(detail)));
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webview_body)).getLastLoadedUrl().endsWith("&Type=T&Template=null&WorkID=T11"));
    }

    /**
     * A task written with a template, dates, colour, assignee, share user, a file and
     * a body; its assignee and share user see it, others do not; its manager edits and deletes it.
     */
    @Test
    public void writeEditAndDeleteATaskSeenByItsPeople() throws Exception {
        MainActivity main = work("alice");
        WorkTaskListFragment tasks = menu(main, "업무 2", WorkTaskListFragment.class);
        // The list is left to finish loading before the write option is used.
        rows(tasks, R.id.list_task);
        option(tasks, R.id.action_write);
        // Picking "Project task" starts the write screen with EXTRA_TEMPLATE TT2, as the next
        // assertion checks.
        pickTemplate(main, "Project task");
        WorkTaskWriteActivity write = next(main, WorkTaskWriteActivity.class);
        // started is read right after next, so request holds the intent of this write screen; back
        // needs it to hand the result to main.
        Intent request = started;
        assertEquals("TT2", request.getStringExtra("EXTRA_TEMPLATE"));
        WorkTaskWriteFragment form = (WorkTaskWriteFragment) content(write);
        // 6 is the number of colour check boxes the task form shows once its item has loaded; the
        // second one is checked below.
        View v = opened(form, 6);
        ((EditText) v.findViewById(R.id.edit_title)).setText("Pour concrete");
        ((Button) v.findViewById(R.id.button_start_date)).setText(FormatUtils.date2string(day(0).getTime(), 2));
        ((Button) v.findViewById(R.id.button_end_date)).setText(FormatUtils.date2string(day(3).getTime(), 2));
        ((CheckBox) ((ViewGroup) v.findViewById(R.id.group_color)).getChildAt(1)).setChecked(true);
        // Each person button opens the organisation picker, and organ picks the user with the
        // given address on the write screen.
        v.findViewById(R.id.button_attendance_user).performClick();
        organ(write, "dave@corp.example");
        v.findViewById(R.id.button_share_user).performClick();
        organ(write, "bob@corp.example");
        // The attachment is a real file in the cache directory, handed to the form's file picker
        // callback as a file Uri. Its name, pour-plan.txt, shows later on Dave's detail screen.
        File file = new File(write.getCacheDir(), "pour-plan.txt");
        Files.write(file.toPath(), "plan".getBytes());
        form.onFilePickerListener(Uri.fromFile(file));
        // save puts the given HTML in the body and saves; back returns the write screen's result
        // to main, and the new task then comes first in the list.
        save(form, "<p>Pour on day 3</p>");
        back(main, request, write);
        assertEquals("Pour concrete (Alice Kim)", rows(tasks, R.id.list_task).get(0));

        // the assignee (level 2) and the share user (level 4) see it; Carol does not
        WorkTaskDetailActivity daves = openTask(work("dave"), "Pour concrete");
        List<String> shown = texts(daves.findViewById(R.id.layout_task));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Dave Choi", "Bob Lee", "pour-plan.txt")));
        // Dave is the assignee but not the writer, so the delete view stays hidden from him.
        assertFalse(Stub.shown(WorkScheduleTest.remove(daves)));
        // page reads the body the web view loaded, which holds the HTML saved above.
        assertTrue(page(daves.findViewById(R.id.webview_body)).contains("<p>Pour on day 3</p>"));
        openTask(work("bob"), "Pour concrete");
        MainActivity carols = work("carol");
        // Carol is neither assignee nor share user, so the row is missing from her task list.
        assertFalse(rows(menu(carols, "업무", WorkTaskListFragment.class), R.id.list_task).contains("Pour concrete (Alice Kim)"));

        // Alice signs in again for the edit. toDetail and toEdit keep the intents of the two
        // screens, so each can be closed with its own result.
        main = work("alice");
        WorkTaskDetailActivity detail = openTask(main, "Pour concrete");
        Intent toDetail = started;
        detail.findViewById(R.id.button_modify).performClick();
        WorkTaskWriteActivity edit = next(detail, WorkTaskWriteActivity.class);
        Intent toEdit = started;
        WorkTaskWriteFragment editForm = (WorkTaskWriteFragment) content(edit);
        View e = opened(editForm, 6);
        assertEquals("Pour concrete", ((EditText) e.findViewById(R.id.edit_title)).getText().toString());
        ((EditText) e.findViewById(R.id.edit_title)).setText("Pour concrete (moved)");
        save(editForm, "<p>Pour on day 4</p>");
        // The edit screen is closed into the detail first and the detail into main after, the
        // reverse of how they were opened.
        back(detail, toEdit, edit);
        back(main, toDetail, detail);
        // The list is taken from the current main's content, not from the tasks fragment of the
        // first sign-in.
        WorkTaskListFragment list = (WorkTaskListFragment) content(main);
        assertEquals("Pour concrete (moved) (Alice Kim)", rows(list, R.id.list_task).get(0));

        // Deleting from the detail screen closes it into main with started as its intent, and the
        // row is then gone from the list.
        detail = openTask(main, "Pour concrete (moved)");
        WorkScheduleTest.remove(detail).performClick();
        back(main, started, detail);
        assertFalse(rows(list, R.id.list_task).contains("Pour concrete (moved) (Alice Kim)"));
    }

    /** Reports: the list, a report written with a template for a share user, edited and deleted. */
    @Test
    public void reportsWrittenForShareUsers() throws Exception {
        MainActivity main = work("alice");
        WorkReportListFragment reports = menu(main, "업무일지 1", WorkReportListFragment.class);
        // Carol's own report is not shared with her
        assertEquals(Arrays.asList("Weekly report: budget (Alice Kim)", "Weekly report: site (Bob Lee)", "Weekly report: planning (Alice Kim)"), rows(reports, R.id.list_report));
        // Alice opens Bob's report: his name shows, and she gets no delete view on it.
        open(reports, R.id.list_report, "Weekly report: site");
        WorkReportDetailActivity bobs = next(main, WorkReportDetailActivity.class);
        Stub.await("the report", () -> Stub.shown(bobs.findViewById(R.id.layout_report)));
        assertTrue(texts(bobs.findViewById(R.id.layout_report)).contains("Bob Lee"));
        assertFalse(Stub.shown(WorkScheduleTest.remove(bobs)));

        option(reports, R.id.action_write);
        pickTemplate(main, "Weekly report");
        WorkReportWriteActivity write = next(main, WorkReportWriteActivity.class);
        Intent request = started;
        WorkReportWriteFragment form = (WorkReportWriteFragment) content(write);
        // -1 skips the colour check in opened, so the report form is only waited on until its body
        // page loads.
        View v = opened(form, -1);
        ((EditText) v.findViewById(R.id.edit_title)).setText("Weekly report: safety");
        v.findViewById(R.id.button_share_user).performClick();
        organ(write, "carol@corp.example");
        save(form, "<p>No incidents</p>");
        back(main, request, write);
        assertEquals("Weekly report: safety (Alice Kim)", rows(reports, R.id.list_report).get(0));

        // Carol, the share user, finds the new report in her list; Bob, who is not shared, does
        // not.
        MainActivity carols = work("carol");
        assertTrue(rows(menu(carols, "업무일지", WorkReportListFragment.class), R.id.list_report).contains("Weekly report: safety (Alice Kim)"));
        MainActivity bob = work("bob");
        assertFalse(rows(menu(bob, "업무일지", WorkReportListFragment.class), R.id.list_report).contains("Weekly report: safety (Alice Kim)"));

        // Alice signs in again, changes only the title, keeps the body, and saves.
        main = work("alice");
        reports = menu(main, "업무일지", WorkReportListFragment.class);
        open(reports, R.id.list_report, "Weekly report: safety");
        WorkReportDetailActivity detail = next(main, WorkReportDetailActivity.class);
        Intent toDetail = started;
        Stub.await("the report", () -> Stub.shown(detail.findViewById(R.id.layout_report)));
        assertTrue(page(detail.findViewById(R.id.webview_body)).contains("<p>No incidents</p>"));
        detail.findViewById(R.id.button_modify).performClick();
        WorkReportWriteActivity edit = next(detail, WorkReportWriteActivity.class);
        Intent toEdit = started;
        WorkReportWriteFragment editForm = (WorkReportWriteFragment) content(edit);
        View e = opened(editForm, -1);
        ((EditText) e.findViewById(R.id.edit_title)).setText("Weekly report: safety and fences");
        save(editForm, "<p>No incidents</p>");
        back(detail, toEdit, edit);
        back(main, toDetail, detail);
        assertEquals("Weekly report: safety and fences (Alice Kim)", rows(reports, R.id.list_report).get(0));

        open(reports, R.id.list_report, "Weekly report: safety and fences");
        WorkReportDetailActivity again = next(main, WorkReportDetailActivity.class);
        Stub.await("the report", () -> Stub.shown(again.findViewById(R.id.layout_report)));
        WorkScheduleTest.remove(again).performClick();
        back(main, started, again);
        // After the delete the list is back to the three reports it started with.
        assertEquals(3, rows(reports, R.id.list_report).size());
    }

    /** Plans: the list, a plan written for a share user, deleted by its manager. */
    @Test
    public void plansWrittenForShareUsers() throws Exception {
        MainActivity main = work("alice");
        WorkPlanListFragment plans = menu(main, "업무계획 1", WorkPlanListFragment.class);
        // The plan list, newest first, holds plans by three writers.
        assertEquals(Arrays.asList("New office move (Bob Lee)", "Monthly plan: planning team (Alice Kim)", "Annual plan (Carol Park)"), rows(plans, R.id.list_plan));

        option(plans, R.id.action_write);
        pickTemplate(main, "Monthly plan");
        WorkPlanWriteActivity write = next(main, WorkPlanWriteActivity.class);
        Intent request = started;
        WorkPlanWriteFragment form = (WorkPlanWriteFragment) content(write);
        View v = opened(form, -1);
        ((EditText) v.findViewById(R.id.edit_title)).setText("Plan: site opening");
        v.findViewById(R.id.button_share_user).performClick();
        organ(write, "bob@corp.example");
        save(form, "<p>Open in May</p>");
        back(main, request, write);
        assertEquals("Plan: site opening (Alice Kim)", rows(plans, R.id.list_plan).get(0));

        // Bob, as share user, opens the plan and sees its title, its writer and himself, but no
        // delete view.
        MainActivity bob = work("bob");
        WorkPlanListFragment bobs = menu(bob, "업무계획", WorkPlanListFragment.class);
        open(bobs, R.id.list_plan, "Plan: site opening");
        WorkPlanDetailActivity seen = next(bob, WorkPlanDetailActivity.class);
        Stub.await("the plan", () -> Stub.shown(seen.findViewById(R.id.layout_plan)));
        assertTrue(texts(seen.findViewById(R.id.layout_plan)).containsAll(Arrays.asList("Plan: site opening", "Alice Kim", "Bob Lee")));
        assertFalse(Stub.shown(WorkScheduleTest.remove(seen)));

        // Alice, the writer, deletes the plan from its detail screen.
        main = work("alice");
        plans = menu(main, "업무계획", WorkPlanListFragment.class);
        open(plans, R.id.list_plan, "Plan: site opening");
        WorkPlanDetailActivity detail = next(main, WorkPlanDetailActivity.class);
        Stub.await("the plan", () -> Stub.shown(detail.findViewById(R.id.layout_plan)));
        WorkScheduleTest.remove(detail).performClick();
        back(main, started, detail);
        assertFalse(rows(plans, R.id.list_plan).contains("Plan: site opening (Alice Kim)"));
    }

    /** A load-more that failed is asked for again, so no page is skipped. */
    @Test
    public void aFailedLoadMoreIsAskedForAgain() throws Exception {
        MainActivity main = work("alice");
        // Alice sees 21 tasks, 3 reports and 3 plans: she writes 18 more reports and plans
        WorkService service = ServiceUtils.getInstance().getRetrofit(main).create(WorkService.class);
        String key = PreferenceHelper.getInstance(main).getLoginResponse().LoginKey;
        // 3 + 18 = 21 for reports and for plans, the same as Alice's 21 tasks, so each list has a
        // full first page of 20 and one row left for a second page. Each edit must succeed, or its
        // list would stop short of 21.
        for (int i = 1; i <= 18; i++) {
            assertTrue(service.WorkReportEdit(new WorkEditRequest(key, "GR" + i, "", null, "RT1", null, "Report " + i, true, null, null,
                    null, null, 3, null, 5, null, null, null, "", null, null)).execute().body().success);
            assertTrue(service.WorkPlanEdit(new WorkEditRequest(key, "GP" + i, "", null, "PT1", null, "Plan " + i, true, null, null,
                    null, null, 3, null, 5, null, null, null, "", null, null)).execute().body().success);
        }
        // The last argument is the oldest row, expected at index 20 once the second page arrives.
        failedLoadMore(menu(main, "업무 2", WorkTaskListFragment.class), R.id.list_task, "WorkTaskList", "Collect site photos (Alice Kim)");
        failedLoadMore(menu(main, "업무일지", WorkReportListFragment.class), R.id.list_report, "WorkReportList", "Weekly report: planning (Alice Kim)");
        failedLoadMore(menu(main, "업무계획", WorkPlanListFragment.class), R.id.list_plan, "WorkPlanList", "Annual plan (Carol Park)");
    }

    /** The list's first page of 20 comes, its next page fails once, and the next load-more brings the 21st row. */
    private static void failedLoadMore(Fragment list, int id, String call, String last) throws Exception {
        RecyclerView view = list.getView().findViewById(id);
        // The first page must be fully in, with loading done, before the failure is queued;
        // otherwise the first page's own request could take it.
        Stub.await("the first page", () -> !loading(view) && view.getAdapter().getItemCount() == 20);
        // The failure is queued on the list call that serves the next page, for example
        // /nmobile/Work/WorkTaskList for tasks.
        Stub.failNext("/nmobile/Work/" + call);
        // The toast shadow is cleared so an older "Service Unavailable" toast cannot satisfy the
        // wait below.
        ShadowToast.reset();
        ((OnLoadMoreListener) list).onLoadMore();
        Stub.await("the failure", () -> "Service Unavailable".equals(Stub.toast()));
        ((OnLoadMoreListener) list).onLoadMore();
        Stub.await("the second page", () -> view.getAdapter().getItemCount() > 20);
        List<String> rows = rows(list, id);
        assertEquals(21, new HashSet<>(rows).size());
        assertEquals(last, rows.get(20));
    }

    /**
     * A list restored from its state keeps searching
     * its date filter; restored with its first page, the task list still brings the next one.
     */
    @Test
    public void listsRestoredFromTheirStateLoadOnAndKeepTheirDateFilter() throws Exception {
        MainActivity main = work("alice");
        WorkTaskListFragment tasks = menu(main, "업무 2", WorkTaskListFragment.class);
        RecyclerView firstPage = tasks.getView().findViewById(R.id.list_task);
        // Waiting for exactly 20 items with loading done means the state is saved with the first
        // page only, so the restored list must itself ask for the 21st row.
        Stub.await("the first page", () -> !loading(firstPage) && firstPage.getAdapter().getItemCount() == 20);
        // Stub.restored gives a fragment rebuilt from the saved state of tasks.
        Fragment restored = Stub.restored(main, tasks);
        assertEquals(21, rows(restored, R.id.list_task).size());
        // -1 searches from yesterday to tomorrow, which holds two tasks and two reports; the plan
        // list searches from day -5 and finds one plan.
        assertEquals(Arrays.asList("Check the crane schedule (Bob Lee)", "Prepare Q3 plan (Alice Kim)"),
                searchedAgain(main, restored, R.id.list_task, -1));
        assertEquals(Arrays.asList("Weekly report: budget (Alice Kim)", "Weekly report: site (Bob Lee)"),
                searchedAgain(main, menu(main, "업무일지", WorkReportListFragment.class), R.id.list_report, -1));
        assertEquals(Arrays.asList("New office move (Bob Lee)"),
                searchedAgain(main, menu(main, "업무계획", WorkPlanListFragment.class), R.id.list_plan, -5));
    }

    /** Searches the list from the given day to tomorrow, restores it from its saved state, and searches again from its panel. */
    private static List<String> searchedAgain(MainActivity main, Fragment list, int id, int from) throws Exception {
        // The list is loaded before the search panel is opened, so the search results replace a
        // settled list.
        rows(list, id);
        option(list, R.id.action_search);
        View panel = list.getView().findViewById(R.id.layout_search);
        // The range runs from day(from) to day(1), tomorrow.
        panel.findViewById(R.id.button_search_start_date).setTag(day(from).getTime());
        panel.findViewById(R.id.button_search_end_date).setTag(day(1).getTime());
        panel.findViewById(R.id.button_search).performClick();
        List<String> found = rows(list, id);
        // The restored fragment must show the same filtered rows as before the restore.
        Fragment again = Stub.restored(main, list);
        assertEquals(found, rows(again, id));
        // No dates are set on the restored panel, so the search button alone must still filter by
        // the restored range for the caller's expected rows to come back.
        option(again, R.id.action_search);
        again.getView().findViewById(R.id.button_search).performClick();
        return rows(again, id);
    }

    /** A report or task screen recreated before its first answer came asks for it again. */
    @Test
    public void detailsRecreatedBeforeTheirFirstAnswerAskAgain() throws Exception {
        // Stub.login signs in without opening the work menu; the detail screens are built directly
        // from intents.
        MainActivity main = Stub.login("alice");
        // The first view request fails, so the screen is recreated while it still has no answer;
        // after recreate it must ask again and show the report.
        Stub.failNext("/nmobile/Work/WorkReportView");
        ActivityController<WorkReportDetailActivity> report = Robolectric.buildActivity(WorkReportDetailActivity.class,
                new Intent(main, WorkReportDetailActivity.class).putExtra("EXTRA_WORK_ID", "R1").putExtra("EXTRA_TEMPLATE", "RT1")).setup();
        Stub.await("the failure", () -> "Service Unavailable".equals(Stub.toast()));
        report.recreate();
        Stub.await("the report", () -> Stub.shown(report.get().findViewById(R.id.layout_report)));
        assertEquals("Weekly report: planning", Stub.text(report.get().findViewById(R.id.layout_report), R.id.text_title));

        // The toast is cleared so the report's failure toast cannot satisfy the task screen's
        // wait.
        ShadowToast.reset();
        Stub.failNext("/nmobile/Work/WorkTaskView");
        ActivityController<WorkTaskDetailActivity> task = Robolectric.buildActivity(WorkTaskDetailActivity.class,
                new Intent(main, WorkTaskDetailActivity.class).putExtra("EXTRA_WORK_ID", "T1")).setup();
        Stub.await("the failure", () -> "Service Unavailable".equals(Stub.toast()));
        task.recreate();
        Stub.await("the task", () -> Stub.shown(task.get().findViewById(R.id.layout_task)));
        assertEquals("Prepare Q3 plan", Stub.text(task.get().findViewById(R.id.layout_task), R.id.text_title));
    }

    /** The creator's name on a plan or a report opens the creator's card. */
    @Test
    public void theCreatorsNameOpensTheirCard() throws Exception {
        MainActivity main = Stub.login("alice");
        WorkPlanDetailActivity plan = Robolectric.buildActivity(WorkPlanDetailActivity.class,
                new Intent(main, WorkPlanDetailActivity.class).putExtra("EXTRA_WORK_ID", "P2").putExtra("EXTRA_TEMPLATE", "PT1")).setup().get();
        Stub.await("the plan", () -> Stub.shown(plan.findViewById(R.id.layout_plan)));
        assertEquals("Bob Lee", Stub.text(plan, R.id.text_reg_user_name));
        // Tapping the creator's name shows UserInfoDialogFragment, tagged with its class name, in
        // the child fragment manager of the screen's content fragment; Stub.idle lets the pending
        // fragment transaction run before the lookup.
        plan.findViewById(R.id.text_reg_user_name).performClick();
        Stub.idle();
        assertTrue(content(plan).getChildFragmentManager().findFragmentByTag(UserInfoDialogFragment.class.getName()) instanceof UserInfoDialogFragment);

        WorkReportDetailActivity report = Robolectric.buildActivity(WorkReportDetailActivity.class,
                new Intent(main, WorkReportDetailActivity.class).putExtra("EXTRA_WORK_ID", "R3").putExtra("EXTRA_TEMPLATE", "RT1")).setup().get();
        Stub.await("the report", () -> Stub.shown(report.findViewById(R.id.layout_report)));
        assertEquals("Bob Lee", Stub.text(report, R.id.text_reg_user_name));
        report.findViewById(R.id.text_reg_user_name).performClick();
        Stub.idle();
        assertTrue(content(report).getChildFragmentManager().findFragmentByTag(UserInfoDialogFragment.class.getName()) instanceof UserInfoDialogFragment);
    }

    /**
     * A task form saves nothing before its task came, is not lost when
     * recreated then, and recreated once opened it keeps its dates, gets its colours back (the
     * task's checked) and saves.
     */
    @Test
    public void aTaskFormRecreatedStillSaves() throws Exception {
        MainActivity main = Stub.login("alice");
        // With the open request failing, the form has no task yet, and the write option used just
        // after must save nothing.
        Stub.failNext("/nmobile/Work/WorkTaskWriteOpen");
        ActivityController<WorkTaskWriteActivity> c = Robolectric.buildActivity(WorkTaskWriteActivity.class,
                new Intent(main, WorkTaskWriteActivity.class).putExtra("EXTRA_WORK_ID", "T1").putExtra("EXTRA_TEMPLATE", "alice@corp.example")).setup();
        Stub.await("the failure", () -> "Service Unavailable".equals(Stub.toast()));
        option(content(c.get()), R.id.action_write);
        // Recreating after the failure asks for the task again, so the form then opens with the
        // server's title.
        c.recreate();
        View v = opened(content(c.get()), 6);
        assertEquals("Prepare Q3 plan", ((EditText) v.findViewById(R.id.edit_title)).getText().toString());
        ((EditText) v.findViewById(R.id.edit_title)).setText("Prepare Q3 plan (draft)");
        ((Button) v.findViewById(R.id.button_end_date)).setText(FormatUtils.date2string(day(5).getTime(), 2));
        // The start date shown now is kept, to compare after the second recreate.
        String start = Stub.text(v, R.id.button_start_date);

        // The second recreate comes after the edits: the hand-set end date and the start date must
        // come back, and the colour group must be rebuilt with the task's colour checked.
        c.recreate();
        WorkTaskWriteFragment form = (WorkTaskWriteFragment) content(c.get());
        View again = opened(form, 6);
        assertEquals(start, Stub.text(again, R.id.button_start_date));
        assertEquals(FormatUtils.date2string(day(5).getTime(), 2), Stub.text(again, R.id.button_end_date));
        // ControlUtils.getWorkColor reads the checked colour from the group; the same value is
        // later found on the saved task.
        assertEquals("039be5", ControlUtils.getWorkColor((ViewGroup) again.findViewById(R.id.group_color)));
        save(form, "<p>Draft</p>");
        // The write screen finishing marks the save as done; view then reads the task back from
        // the server to check its title and colour.
        Stub.await("the task saved", c.get()::isFinishing);
        WorkViewResponse saved = view(main, "T1");
        assertEquals("Prepare Q3 plan (draft)", saved.Title);
        assertEquals("039be5", saved.Color);
    }

    /** A report or plan form saves nothing before its item came, and recreated before or after that, it still saves. */
    @Test
    public void reportAndPlanFormsRecreatedStillSave() throws Exception {
        MainActivity main = Stub.login("alice");
        // Reports follow the task form's steps: failed open, a save attempt, recreate to load,
        // edit the title, recreate again, save.
        Stub.failNext("/nmobile/Work/WorkReportWriteOpen");
        ActivityController<WorkReportWriteActivity> report = Robolectric.buildActivity(WorkReportWriteActivity.class,
                new Intent(main, WorkReportWriteActivity.class).putExtra("EXTRA_WORK_ID", "R1").putExtra("EXTRA_TEMPLATE", "RT1")).setup();
        Stub.await("the failure", () -> "Service Unavailable".equals(Stub.toast()));
        option(content(report.get()), R.id.action_write);
        report.recreate();
        View v = opened(content(report.get()), -1);
        ((EditText) v.findViewById(R.id.edit_title)).setText("Weekly report: planning and hiring");
        // This recreate comes after the title edit; the title read back from the server at the end
        // shows the edit survived it.
        report.recreate();
        WorkReportWriteFragment reportForm = (WorkReportWriteFragment) content(report.get());
        opened(reportForm, -1);
        save(reportForm, "<p>Hiring</p>");
        Stub.await("the report saved", report.get()::isFinishing);
        assertEquals("Weekly report: planning and hiring", view(main, "R1").Title);

        ShadowToast.reset();
        Stub.failNext("/nmobile/Work/WorkPlanWriteOpen");
        // The plan is a new one, with an empty EXTRA_WORK_ID; its save is checked only by the
        // screen finishing.
        ActivityController<WorkPlanWriteActivity> plan = Robolectric.buildActivity(WorkPlanWriteActivity.class,
                new Intent(main, WorkPlanWriteActivity.class).putExtra("EXTRA_WORK_ID", "").putExtra("EXTRA_TEMPLATE", "PT1")).setup();
        Stub.await("the failure", () -> "Service Unavailable".equals(Stub.toast()));
        option(content(plan.get()), R.id.action_write);
        plan.recreate();
        v = opened(content(plan.get()), -1);
        ((EditText) v.findViewById(R.id.edit_title)).setText("Plan: hiring");
        plan.recreate();
        WorkPlanWriteFragment planForm = (WorkPlanWriteFragment) content(plan.get());
        opened(planForm, -1);
        save(planForm, "<p>Hire two</p>");
        Stub.await("the plan saved", plan.get()::isFinishing);
    }

    /**
     * A template or a parent task picked and unpicked again is not returned,
     * nor is one picked before another in these single pickers.
     */
    @Test
    public void pickersReturnOnlyWhatIsPicked() throws Exception {
        MainActivity main = work("alice");
        WorkTaskListFragment tasks = menu(main, "업무 2", WorkTaskListFragment.class);
        rows(tasks, R.id.list_task);
        option(tasks, R.id.action_write);
        // The write option shows the template dialog; the wait is for its rows to appear.
        WorkTemplateDialogFragment templates = dialog(main, WorkTemplateDialogFragment.class);
        Stub.await("the templates", () -> find(root(templates), "Project task") != null);
        // Tapping the same row twice unpicks it, so applying returns nothing and no write screen
        // starts.
        tap(root(templates), "Project task");
        tap(root(templates), "Project task");
        root(templates).findViewById(R.id.button_apply).performClick();
        Stub.await("the dialog to close", () -> !templates.isAdded());
        assertNull(shadowOf(main).getNextStartedActivity());

        option(tasks, R.id.action_write);
        WorkTemplateDialogFragment again = dialog(main, WorkTemplateDialogFragment.class);
        Stub.await("the templates", () -> find(root(again), "Project task") != null);
        // Tapping General task and then Project task leaves only Project task picked, so its
        // template TT2 goes out.
        tap(root(again), "General task");
        tap(root(again), "Project task");
        root(again).findViewById(R.id.button_apply).performClick();
        assertEquals("TT2", shadowOf(main).getNextStartedActivity().getStringExtra("EXTRA_TEMPLATE"));

        // A schedule write screen holds the parent task button, which shows the work_task_select
        // string while no task is picked.
        WorkScheduleWriteActivity write = Robolectric.buildActivity(WorkScheduleWriteActivity.class, new Intent(main, WorkScheduleWriteActivity.class)
                .putExtra("EXTRA_WORK_ID", "").putExtra("EXTRA_TEMPLATE", "").putExtra("EXTRA_DATE", day(0))).setup().get();
        WorkScheduleTest.opened((WorkScheduleWriteFragment) content(write));
        TextView parent = write.findViewById(R.id.button_parent_task);
        String none = write.getString(R.string.work_task_select);
        assertEquals(none, parent.getText().toString());
        parent.performClick();
        WorkTaskDialogFragment picker = dialog(write, WorkTaskDialogFragment.class);
        Stub.await("the tasks", () -> find(root(picker), "Survey the new site") != null);
        tap(root(picker), "Prepare Q3 plan");
        tap(root(picker), "Prepare Q3 plan");
        root(picker).findViewById(R.id.button_apply).performClick();
        // After a pick and an unpick, applying leaves the button's text unchanged.
        assertEquals(none, parent.getText().toString());

        // Waiting for the first picker to close makes dialog find the second picker, not the
        // first.
        Stub.await("the dialog to close", () -> !picker.isAdded());
        parent.performClick();
        WorkTaskDialogFragment second = dialog(write, WorkTaskDialogFragment.class);
        Stub.await("the tasks", () -> find(root(second), "Survey the new site") != null);
        tap(root(second), "Prepare Q3 plan");
        tap(root(second), "Survey the new site");
        root(second).findViewById(R.id.button_apply).performClick();
        // Of two tasks tapped in turn, only the last one reaches the button.
        assertEquals("Survey the new site", parent.getText().toString());
    }

    /** The template and task pickers, recreated without their listener, close. */
    @Test
    public void pickersRecreatedWithoutTheirListenerClose() throws Exception {
        ActivityController<MainActivity> c = Stub.loginController("alice");
        MainActivity main = c.get();
        // Stub.check presses the work radio button; the schedule list is the first content shown.
        Stub.check(main, R.id.radio_menu_work);
        Stub.await("the schedule", () -> content(main) instanceof WorkScheduleListFragment);
        WorkTaskListFragment tasks = menu(main, "업무 2", WorkTaskListFragment.class);
        option(tasks, R.id.action_write);
        WorkTemplateDialogFragment templates = dialog(main, WorkTemplateDialogFragment.class);
        Stub.await("the templates", () -> find(root(templates), "Project task") != null);
        // Recreating the activity while the template dialog is up brings the dialog back without
        // the listener it was given, and it must close; after idle no fragment with its tag is
        // left.
        c.recreate();
        Stub.idle();
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag(WorkTemplateDialogFragment.class.getName()));

        ActivityController<WorkScheduleWriteActivity> write = Robolectric.buildActivity(WorkScheduleWriteActivity.class, new Intent(c.get(), WorkScheduleWriteActivity.class)
                .putExtra("EXTRA_WORK_ID", "").putExtra("EXTRA_TEMPLATE", "").putExtra("EXTRA_DATE", day(0))).setup();
        WorkScheduleTest.opened((WorkScheduleWriteFragment) content(write.get()));
        write.get().findViewById(R.id.button_parent_task).performClick();
        WorkTaskDialogFragment picker = dialog(write.get(), WorkTaskDialogFragment.class);
        Stub.await("the tasks", () -> find(root(picker), "Prepare Q3 plan") != null);
        // The task picker is checked the same way on the schedule write screen.
        write.recreate();
        Stub.idle();
        assertNull(write.get().getSupportFragmentManager().findFragmentByTag(WorkTaskDialogFragment.class.getName()));
    }

    /**
     * The work menu panel restored from its state shows its menus again and
     * reopens the one picked; the answer to a panel already replaced is dropped; an entry built
     * without a listener can be tapped.
     */
    @Test
    public void theWorkMenuComesBack() throws Exception {
        ActivityController<MainActivity> c = Stub.loginController("alice");
        MainActivity main = c.get();
        Stub.check(main, R.id.radio_menu_work);
        Stub.await("the schedule", () -> content(main) instanceof WorkScheduleListFragment);
        WorkTaskListFragment tasks = menu(main, "업무 2", WorkTaskListFragment.class);
        // Restoring the side menu fragment from its state must load the menus again and reopen the
        // task list as a new fragment, hence content(main) != tasks.
        Stub.restored(main, main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu));
        Stub.await("the menus", () -> find(main.findViewById(R.id.layout_side_menu), "업무일지") != null);
        Stub.await("the task list again", () -> content(main) instanceof WorkTaskListFragment && content(main) != tasks);

        c.recreate();
        MainActivity again = c.get();
        // The waits let one second of real time pass by polling System.currentTimeMillis.
        long until = System.currentTimeMillis() + 1000;
        Stub.await("a while", () -> System.currentTimeMillis() > until);
        menu(again, "업무계획", WorkPlanListFragment.class);
        // Work is picked and at once replaced by Mail; the answer to the replaced work panel must
        // be dropped, so the side menu ends as SideMailFragment.
        again.onSideProfileMenuSelected(MenuId.Work);
        again.onSideProfileMenuSelected(MenuId.Mail);
        long later = System.currentTimeMillis() + 1000;
        Stub.await("a while", () -> System.currentTimeMillis() > later);
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu) instanceof SideMailFragment);

        // A one-entry tree is built by hand with a WorkMenuTreeItemHolder given null for its
        // listener; tapping its radio_name must still select the node.
        WorkMenuResponse menu = new WorkMenuResponse();
        menu.MenuKey = WorkMenuResponse.TASK;
        menu.MenuName = "업무";
        TreeNode root = TreeNode.root();
        TreeNode node = new TreeNode(menu).setViewHolder(new WorkMenuTreeItemHolder(again, null, R.layout.item_menu_list, true));
        root.addChild(node);
        AndroidTreeView tree = new AndroidTreeView(again, root);
        tree.setSelectionModeEnabled(true);
        tree.getView().findViewById(R.id.radio_name).performClick();
        Stub.idle();
        assertTrue(node.isSelected());
    }

    /** Taps the check box of a picker's row, and lets the pick through. */
    private static void tap(View dialog, String name) {
        // The idle after each click makes taps act in order, so a second tap on the same row sees
        // the first one's pick.
        row(dialog, name, R.id.check).performClick();
        Stub.idle();
    }

    /** The task or report as the server now has it. */
    private static WorkViewResponse view(Activity activity, String workId) throws Exception {
        WorkService service = ServiceUtils.getInstance().getRetrofit(activity).create(WorkService.class);
        String key = PreferenceHelper.getInstance(activity).getLoginResponse().LoginKey;
        // Ids starting with T go to WorkTaskView and any other to WorkReportView; for example T1
        // is read as a task and R1 as a report. The call runs synchronously through execute and
        // returns the body's value.
        return (workId.startsWith("T") ? service.WorkTaskView(key, workId, null) : service.WorkReportView(key, workId, null)).execute().body().value;
    }

    /** The rows of a task, report or plan list ("title (writer)") once it has loaded all it asks for. */
    static List<String> rows(Fragment list, int id) {
        RecyclerView view = list.getView().findViewById(id);
        List<String> rows = new ArrayList<>();
        // The loop repeats because reading the rows can start a load-more, as the first task page
        // does when all 20 rows show; rows are collected again until a pass ends with nothing
        // loading, giving 21 on the task list.
        do {
            Stub.await("the list", () -> !loading(view));
            // Rows from an earlier pass are dropped, so a row seen both before and after a load is
            // kept once.
            rows.clear();
            for (String text : texts(view)) {
                // A row is any text ending in ")" that contains " (", for example "Pour concrete
                // (moved) (Alice Kim)"; texts without a writer, such as "Bob Lee", are skipped.
                if (text.endsWith(")") && text.contains(" (")) {
                    rows.add(text);
                }
            }
        } while (loading(view));
        return rows;
    }

    static boolean loading(RecyclerView view) {
        try {
            // isLoading is called by reflection because the adapter is reached only as
            // RecyclerView.Adapter; an adapter without a public isLoading method fails the test
            // with an AssertionError.
            return (boolean) view.getAdapter().getClass().getMethod("isLoading").invoke(view.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a row of a list once the list has loaded. */
    static void open(Fragment list, int id, String title) {
        // rows first waits out loading and any load-more, so the row being clicked is already on
        // screen.
        rows(list, id);
        click(list.getView(), title);
    }

    static void pickTemplate(MainActivity main, String name) {
        // Waits for the named template in the dialog, checks its row and applies it; the caller
        // then takes the write screen with next.
        WorkTemplateDialogFragment templates = dialog(main, WorkTemplateDialogFragment.class);
        Stub.await("the templates", () -> find(root(templates), name) != null);
        row(root(templates), name, R.id.check).performClick();
        Stub.await("the pick", () -> true);
        root(templates).findViewById(R.id.button_apply).performClick();
    }

    /** Waits until a write screen has its item (and its colours, if it has any). */
    static View opened(Fragment form, int colours) {
        View v = form.getView();
        // A negative colours skips the colour count; otherwise the group must hold exactly that
        // many check boxes. Either way the body web view must have loaded a URL before the form
        // counts as opened.
        Stub.await("the form", () -> (colours < 0 || ((ViewGroup) v.findViewById(R.id.group_color)).getChildCount() == colours)
                && shadowOf((WebView) v.findViewById(R.id.webview_body)).getLastLoadedUrl() != null);
        return v;
    }

    static WorkTaskDetailActivity openTask(MainActivity main, String title) {
        // The current task list is reused when main already shows one; otherwise it is opened from
        // the menu.
        WorkTaskListFragment tasks = content(main) instanceof WorkTaskListFragment
                ? (WorkTaskListFragment) content(main) : menu(main, "업무", WorkTaskListFragment.class);
        open(tasks, R.id.list_task, title + " (");
        WorkTaskDetailActivity detail = next(main, WorkTaskDetailActivity.class);
        Stub.await("the task", () -> Stub.shown(detail.findViewById(R.id.layout_task)));
        return detail;
    }
}
