/*
 * Robolectric tests of the approval flow: the side panel's box radios, each box's paged, sorted
 * and searchable list, the document detail screen, and the actions offered by its ProcessUrl page.
 * open logs a user in and stores the controller and main activity in fields that every other
 * helper reads. select, search and more drive the list, then wait until its adapter stops loading.
 * For actions, load fetches the page with OkHttp and keeps its HTML in pages; doApproval later
 * reads the action address from that HTML, so load must run on a WebView before doApproval.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetor.Stub;
import com.zentetor.api.response.ApprovalListItemResponse;
import com.zentetor.app.AppConstants.MenuId;
import com.zentetor.common.R;
import com.zentetor.share.activity.ApprovalDetailActivity;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.adapter.ApprovalListRecyclerAdapter;
import com.zentetor.share.util.LinkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.zentetor.Stub.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Approval from the main screen: boxes in the side panel, a box's list, a document's detail and
 * the actions of its ProcessUrl page (whose script the test plays, as Robolectric runs none).
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {

    /**
     * Set by open when it is given a user, and kept when open is called with null, so open(null)
     * reloads the boxes in the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * HTML of each ProcessUrl page fetched by load, keyed by its WebView; doApproval looks up the
     * doUrl variable in it.
     */
    private final Map<WebView, String> pages = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    @Test
    public void boxesFollowTheUsersStepsWithArriveSelectedAndItsUnreadCount() {
        ApprovalListFragment list = open("alice");

        // The boxes appear in a fixed order. Only 결재대기함 carries a count, alice's two unread
        // documents. It is the box checked on arrival, and its name also titles the toolbar.
        assertEquals(Arrays.asList("임시보관함", "기안함", "결재대기함 2", "진행함", "반려함", "부서수신함", "완료함"), boxNames());
        assertTrue(box("결재대기함").isChecked());
        assertEquals("결재대기함", text(main.findViewById(R.id.toolbar), R.id.text_title));
        assertEquals(Arrays.asList("A101", "A102", "A103"), ids(list));
        RecyclerView recycler = list.getView().findViewById(R.id.list_approval);
        // A RecyclerView holds no child rows until it is measured and laid out, so layout gives it
        // a size before any row is read.
        layout(recycler);
        View row = recycler.getChildAt(0);
        assertEquals("Annual leave request (3 days)", text(row, R.id.text_subject));
        assertEquals("Bob Lee", text(row, R.id.text_writer));
        assertEquals("[Leave]", text(row, R.id.text_form_name));
        // The first row of 결재대기함 shows a draft date and hides the completion date; the second row
        // shows the attachment icon.
        assertTrue(text(row, R.id.text_create_dt).startsWith("기안일 : "));
        assertFalse(Stub.shown(row.findViewById(R.id.text_complete_dt)));
        assertTrue(Stub.shown(recycler.getChildAt(1).findViewById(R.id.image_attach)));
        // Each select taps another box and waits for its list fragment to replace the current one.
        assertEquals(Arrays.asList("A110"), ids(select("임시보관함")));
        assertEquals(Arrays.asList("A104", "A105"), ids(select("기안함")));
        assertEquals(Arrays.asList("A106", "A107"), ids(select("진행함")));
        assertEquals(Arrays.asList("A108", "A109"), ids(select("반려함")));
        assertEquals(Arrays.asList("A111"), ids(select("부서수신함")));

        // bob: nothing to approve; his team's receipt; his drafts in progress
        ApprovalListFragment bobs = open("bob");
        // For bob the third box shows no count, and his empty list shows text_warn_empty instead
        // of rows.
        assertEquals("결재대기함", boxNames().get(2));
        assertTrue(ids(bobs).isEmpty());
        assertTrue(Stub.shown(bobs.getView().findViewById(R.id.text_warn_empty)));
        assertEquals(Arrays.asList("A111"), ids(select("부서수신함")));
        assertEquals(Arrays.asList("A101", "A106"), ids(select("기안함")));
    }

    @Test
    public void aMenuPickedBeforeTheBoxesArriveStays() {
        open("alice");
        // Approval and then Board are reported back to back, before the approval boxes have
        // arrived.
        main.onSideProfileMenuSelected(MenuId.Approval);
        main.onSideProfileMenuSelected(MenuId.Board);
        // A fixed one-second wait in real time: no condition marks the late box response as
        // handled. After it, the Board panel must still be in place.
        long until = System.currentTimeMillis() + 1000;
        Stub.await("a while", () -> System.currentTimeMillis() > until);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu) instanceof SideBoardFragment);
    }

    @Test
    public void listPagesByTwentyAndSortsByCompletion() {
        open("alice");
        ApprovalListFragment list = select("완료함");
        // Alice's 완료함 holds 25 documents. The first page brings 20 and the second page the other
        // 5. After that, a scroll to the end asks for nothing more.
        assertEquals(20, ids(list).size());
        assertEquals("A121", ids(list).get(0));

        assertTrue(more(list));
        assertEquals(25, ids(list).size());
        assertFalse("no third page", more(list));

        // The sort menu item shows a popup, which the application shadow reports as its latest
        // popup window.
        shadowOf(main).clickMenuItem(R.id.action_sort);
        PopupWindow sort = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sort.isShowing());
        sort.getContentView().findViewById(R.id.radio_complete_date).performClick();
        // Picking completion date reloads the list and closes the popup. The order then changes,
        // so A145 comes first instead of A121.
        Stub.await("the list by completion", () -> !adapter(list).isLoading());
        assertFalse(sort.isShowing());
        assertEquals("A145", ids(list).get(0));
    }

    @Test
    public void aPageThatFailedToLoadIsAskedForAgain() throws Exception {
        open("alice");
        ApprovalListFragment list = select("완료함");

        // Only the next request to the list address fails. The toast carries the server's status
        // text, and the 20 rows already shown stay.
        Stub.failNext("/nmobile/Approval/ApprovalList");
        assertTrue(more(list));
        assertEquals("Service Unavailable", Stub.toast());
        assertEquals(20, ids(list).size());
        // the next scroll brings the second page, none skipped
        assertTrue(more(list));
        // The retried scroll must bring page two, not page three, so the list ends at 25 with A145
        // last.
        assertEquals(25, ids(list).size());
        assertEquals("A145", ids(list).get(24));
    }

    @Test
    public void aListRestoredFromItsSavedStateKeepsItsDocuments() {
        open("alice");
        ApprovalListFragment list = select("완료함");
        more(list);
        List<String> shown = ids(list);

        // A list rebuilt from its saved state must show the same 25 ids in the same order, without
        // loading them again.
        ApprovalListFragment restored = Stub.restored(main, list);
        assertEquals(shown, ids(restored));
    }

    @Test
    public void aListAndItsBoxesRestoredFromTheirSavedStateShowThemAgainPageOnAndSearchTheMonth() {
        open("alice");
        // Restored right after its first page, the list must still page on to 25.
        ApprovalListFragment list = Stub.restored(main, select("완료함"));
        assertEquals(20, ids(list).size());
        assertTrue(more(list));
        assertEquals(25, ids(list).size());

        // the boxes come again with the list's box selected; the restored list stays
        Stub.restored(main, main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu));
        Stub.await("the boxes", () -> !boxes().isEmpty());
        Stub.idle();
        assertTrue(box("완료함").isChecked());
        assertEquals(list, content());

        // a search keeps the box's month, which leaves the two older documents out
        search(list, 0, "", 0, "", "");
        more(list);
        assertEquals(25, ids(list).size());
    }

    @Test
    public void searchFiltersTitleBodyRoleDraftDeptAndPeriod() {
        open("alice");
        ApprovalListFragment list = select("완료함");

        // The first spinner at 0 matches the title and at 1 the body: "backups" finds nothing at 0
        // and only A138 at 1.
        assertEquals(Arrays.asList("A123", "A127", "A132", "A137", "A142"), ids(search(list, 0, "leave", 0, "", "")));
        assertTrue(ids(search(list, 0, "backups", 0, "", "")).isEmpty());
        assertEquals(Arrays.asList("A138"), ids(search(list, 1, "backups", 0, "", "")));
        // kate's lines have no approval by Carol; the other 19 of the month have
        assertEquals(19, ids(search(list, 0, "", 4, "carol", "")).size());
        // The same six documents come from the drafting department "Site" and from the second
        // spinner at position 1 with "ivy".
        List<String> kates = Arrays.asList("A124", "A128", "A132", "A136", "A140", "A144");
        assertEquals(kates, ids(search(list, 0, "", 0, "", "Site")));
        assertEquals(kates, ids(search(list, 0, "", 1, "ivy", "")));
        // "old" finds nothing because the month still filters the search.
        assertTrue(ids(search(list, 0, "old", 0, "", "")).isEmpty());

        // back clears the search and the month the box started with: the older documents come in
        main.onBackPressed();
        Stub.await("the whole box", () -> !adapter(list).isLoading());
        assertTrue(more(list));
        // After back the box reloads unfiltered: 27 documents, with the two older ones at
        // positions 25 and 26.
        assertEquals(27, ids(list).size());
        assertEquals(Arrays.asList("A146", "A147"), ids(list).subList(25, 27));
    }

    @Test
    public void detailShowsTheDocumentItsLineFilesAndBodyAndMarksItRead() throws Exception {
        ApprovalListFragment list = open("alice");
        ApprovalDetailActivity detail = detail(list, "A102");
        View v = detail.findViewById(R.id.layout_content);

        assertEquals("Purchase of a plotter for Design Part", text(v, R.id.text_subject));
        assertEquals("CON-102", text(v, R.id.text_doc_key));
        assertEquals("일반", text(v, R.id.text_security));
        assertEquals("5년", text(v, R.id.text_period));
        assertEquals("구매, 자재", text(v, R.id.text_doc_class_name));
        assertEquals("Grace Cho", text(v, R.id.text_display_name));

        RecyclerView process = v.findViewById(R.id.list_process);
        // The approval line shows after button_process is tapped. Its four rows carry the
        // activities 승인, 진행 and 대기 from row 1 on.
        v.findViewById(R.id.button_process).performClick();
        layout(process);
        assertEquals(4, process.getAdapter().getItemCount());
        View review = process.getChildAt(1);
        assertEquals("Henry Yoon", text(review, R.id.radio_name));
        assertEquals("승인", text(review, R.id.text_activity));
        assertEquals("진행", text(process.getChildAt(2), R.id.text_activity));
        assertEquals("대기", text(process.getChildAt(3), R.id.text_activity));
        // Tapping a row's activity text shows its opinion. The list is laid out again so the
        // expanded row is measured.
        review.findViewById(R.id.text_activity).performClick();
        layout(process);
        assertEquals("Specs checked.", text(process.getChildAt(1), R.id.text_opinion));
        assertTrue(Stub.shown(process.getChildAt(1).findViewById(R.id.text_opinion)));

        WebView body = v.findViewById(R.id.webview_body);
        // The body is loaded as data with a base URL. Its inline image must be a base64 JPEG,
        // checked by the two bytes every JPEG starts with.
        Stub.await("the body", () -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        String data = shadowOf(body).getLastLoadDataWithBaseURL().data;
        Matcher image = Pattern.compile("data:image/jpeg;base64,([^\"]*)").matcher(data);
        assertTrue(image.find());
        byte[] jpeg = Base64.decode(image.group(1), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // Granted before the attach menu is clicked, since the file is saved through
        // DownloadManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(detail).clickMenuItem(R.id.action_attach);
        RecyclerView files = v.findViewById(R.id.list_attach);
        layout(files);
        assertEquals("plotter-quote.txt", text(files.getChildAt(0), R.id.radio_name));
        files.getChildAt(0).findViewById(R.id.radio_name).performClick();
        DownloadManager dm = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // The test fetches the queued download's URI itself; the served file's text starts with
        // its own name.
        String url = shadowOf(shadowOf(dm).getRequest(0)).getUri().toString();
        assertTrue(get(url).startsWith("plotter-quote.txt"));

        // opened: the next box list counts one unread document less
        open(null);
        // Opening A102 lowered the 결재대기함 count from 2 to 1.
        assertEquals("결재대기함 1", boxNames().get(2));
    }

    @Test
    public void approvingPassesTheDocumentToTheNextApprover() throws Exception {
        ApprovalListFragment list = open("alice");
        ApprovalDetailActivity detail = detail(list, "A101");
        View v = detail.findViewById(R.id.layout_content);
        WebView page = v.findViewById(R.id.webview_complete);

        // The page must be loaded and its appfunction call handed to the client before the action
        // buttons are checked.
        load(page);
        assertTrue(Stub.shown(v.findViewById(R.id.button_complete)));
        assertTrue(Stub.shown(v.findViewById(R.id.button_btnApproval)));
        assertTrue(Stub.shown(v.findViewById(R.id.button_btnReject)));
        assertFalse(Stub.shown(v.findViewById(R.id.button_btnAgree)));

        // button_complete opens the opinion panel. btnApproval asks for confirmation, and only
        // after yes does the WebView get a DoApproval call, which doApproval then plays against
        // the server.
        v.findViewById(R.id.button_complete).performClick();
        ((EditText) v.findViewById(R.id.edit_opinion)).setText("Fine by me, it's approved");
        v.findViewById(R.id.button_btnApproval).performClick();
        confirm(detail);
        doApproval(page);

        assertEquals("처리되었습니다.", Stub.toast());
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The detail finished with RESULT_OK. Handing that result to main for the intent the list
        // started makes the box reload, so the await looks for a new list fragment.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        Stub.await("the refreshed box", () -> content() != list && !adapter(content()).isLoading());
        // A101 left alice's 결재대기함 and joined her 진행함.
        assertEquals(Arrays.asList("A102", "A103"), ids(content()));
        assertEquals(Arrays.asList("A101", "A106", "A107"), ids(select("진행함")));

        detail = detail(content(), "A101");
        v = detail.findViewById(R.id.layout_content);
        RecyclerView process = v.findViewById(R.id.list_process);
        v.findViewById(R.id.button_process).performClick();
        layout(process);
        // Alice's row now shows 승인 and the next approver's row 진행; with her step done, the action
        // buttons are gone.
        assertEquals("승인", text(process.getChildAt(1), R.id.text_activity));
        assertEquals("진행", text(process.getChildAt(2), R.id.text_activity));
        page = v.findViewById(R.id.webview_complete);
        load(page);
        assertFalse(Stub.shown(v.findViewById(R.id.button_complete)));
        assertFalse(Stub.shown(v.findViewById(R.id.button_btnApproval)));

        ApprovalListFragment carols = open("carol");
        // The document reached carol, and her line shows alice's opinion word for word.
        assertEquals(Arrays.asList("A101", "A104", "A105", "A106", "A107"), ids(carols));
        detail = detail(carols, "A101");
        v = detail.findViewById(R.id.layout_content);
        process = v.findViewById(R.id.list_process);
        v.findViewById(R.id.button_process).performClick();
        layout(process);
        process.getChildAt(1).findViewById(R.id.text_activity).performClick();
        layout(process);
        assertEquals("Fine by me, it's approved", text(process.getChildAt(1), R.id.text_opinion));
    }

    @Test
    public void rejectAndDiffNeedAnOpinionAndEndTheDocument() throws Exception {
        ApprovalListFragment list = open("alice");
        ApprovalDetailActivity detail = detail(list, "A102");
        View v = detail.findViewById(R.id.layout_content);
        WebView page = v.findViewById(R.id.webview_complete);
        load(page);
        assertTrue(Stub.shown(v.findViewById(R.id.button_btnAgree)));
        assertTrue(Stub.shown(v.findViewById(R.id.button_btnDiff)));

        v.findViewById(R.id.button_complete).performClick();
        // Without an opinion, btnDiff only shows a toast and adds no confirm dialog.
        v.findViewById(R.id.button_btnDiff).performClick();
        assertEquals("반려·재기안 시 의견을 입력하세요.", Stub.toast());
        assertNull(detail.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.class.getName()));

        ((EditText) v.findViewById(R.id.edit_opinion)).setText("The cheaper model is enough");
        v.findViewById(R.id.button_btnDiff).performClick();
        confirm(detail);
        doApproval(page);
        assertTrue(detail.isFinishing());

        open(null);
        // A102 moved to 반려함 and left 결재대기함.
        assertEquals(Arrays.asList("A102", "A108", "A109"), ids(select("반려함")));
        assertEquals(Arrays.asList("A101", "A103"), ids(select("결재대기함")));
    }

    @Test
    public void theDepartmentsReceiptCompletesTheDocumentOnce() throws Exception {
        ApprovalListFragment list = open("alice");
        list = select("부서수신함");
        // Two screens on the same document, both loaded before either acts, so the second holds a
        // page from before the first completion.
        ApprovalDetailActivity first = detail(list, "A111");
        ApprovalDetailActivity second = detail(list, "A111");
        WebView secondPage = second.findViewById(R.id.webview_complete);
        load(secondPage);
        View v = first.findViewById(R.id.layout_content);
        WebView page = v.findViewById(R.id.webview_complete);
        load(page);
        assertTrue(Stub.shown(v.findViewById(R.id.button_btnAcceptDecide)));
        assertTrue(Stub.shown(v.findViewById(R.id.button_btnAgain)));
        v.findViewById(R.id.button_btnAcceptDecide).performClick();
        confirm(first);
        doApproval(page);
        assertTrue(first.isFinishing());

        // the second screen was opened before: the server refuses, the screen stays
        second.findViewById(R.id.button_btnAcceptDecide).performClick();
        confirm(second);
        doApproval(secondPage);
        // The server refuses the second action, so the second screen shows a toast and does not
        // finish.
        assertEquals("모바일에서 처리할 수 없는 결재입니다.", Stub.toast());
        assertFalse(second.isFinishing());

        // Once accepted, the document leaves 부서수신함 for alice and bob alike and heads alice's 완료함.
        assertTrue(ids(select("부서수신함")).isEmpty());
        assertEquals("A111", ids(select("완료함")).get(0));
        open("bob");
        assertTrue(ids(select("부서수신함")).isEmpty());
    }

    @Test
    public void aDocumentScreenRecreatedBeforeItsDocumentArrivedShowsIt() throws Exception {
        open("alice");
        // the first request brings no document (an outage), so the screen saves none
        Stub.failNext("/nmobile/Approval/Approval");
        LinkUtils.approval(main, "A102");
        // The detail is built from the intent LinkUtils.approval started on main.
        ActivityController<ApprovalDetailActivity> c = Robolectric.buildActivity(ApprovalDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Stub.await("the failure", () -> "Service Unavailable".equals(Stub.toast()));
        // The screen is recreated after the failure, so the new instance must request the document
        // itself.
        c.recreate();
        TextView subject = c.get().findViewById(R.id.text_subject);
        Stub.await("the document", () -> subject.getText().length() > 0);
        assertEquals("Purchase of a plotter for Design Part", subject.getText().toString());
    }

    @Test
    public void aDocumentOffTheUsersLinesIsRefused() {
        open("alice");
        // A112 is not on any of alice's lines: the screen toasts a refusal and keeps
        // layout_approval hidden.
        LinkUtils.approval(main, "A112");
        ApprovalDetailActivity detail = Robolectric.buildActivity(ApprovalDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Stub.await("the refusal", () -> Stub.toast() != null);
        assertEquals("문서를 볼 수 있는 권한이 없습니다.", Stub.toast());
        assertFalse(Stub.shown(detail.findViewById(R.id.layout_approval)));
    }

    // ---------------------------------------------------------------------------------------------

    /** Logs the user in (or, with null, stays) and checks the Approval radio of the side menu. */
    private ApprovalListFragment open(String user) {
        // With a user, a new MainActivity is built from the intent that loginByGeneral returns for
        // the login screen; with null, the activity from the last open is reused.
        if (user != null) {
            controller = Robolectric.buildActivity(MainActivity.class, Stub.loginByGeneral(Stub.loginScreen(), user, Stub.PASSWORD)).setup();
            main = controller.get();
        }
        // Earlier toasts are cleared, so Stub.toast reads only what comes after this point.
        ShadowToast.reset();
        // The previous content is kept so the await can tell the new list from the old one.
        Fragment before = content();
        // what the Approval radio reports (a tap reports twice; the profile's 100 ms window, in real
        // time, may let both through on a busy machine)
        main.onSideProfileMenuSelected(MenuId.Approval);
        // Waits for a different ApprovalListFragment whose adapter has stopped loading, which
        // means its first page is in.
        Stub.await("the approval list", () -> content() != before && content() instanceof ApprovalListFragment && !adapter(content()).isLoading());
        return content();
    }

    private ApprovalListFragment content() {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.layout_content);
        // Null for any other fragment, so an await that calls content() sees a null instead of
        // failing a cast.
        return f instanceof ApprovalListFragment ? (ApprovalListFragment) f : null;
    }

    private List<RadioButton> boxes() {
        List<RadioButton> radios = new ArrayList<>();
        // Collects every RadioButton in the side panel's view tree, in depth-first order, which is
        // the order boxNames reports.
        radios(main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu).getView(), radios);
        return radios;
    }

    /**
     * Depth-first walk; a RadioButton is added as it stands, without looking inside it.
     */
    private static void radios(View view, List<RadioButton> radios) {
        if (view instanceof RadioButton) {
            radios.add((RadioButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                radios(((ViewGroup) view).getChildAt(i), radios);
            }
        }
    }

    private List<String> boxNames() {
        List<String> names = new ArrayList<>();
        for (RadioButton radio : boxes()) {
            names.add(radio.getText().toString());
        }
        return names;
    }

    private RadioButton box(String name) {
        for (RadioButton radio : boxes()) {
            // Matched by prefix because the 결재대기함 radio also shows its count after the name; the
            // first match in panel order wins, and no match fails the test.
            if (radio.getText().toString().startsWith(name)) {
                return radio;
            }
        }
        throw new AssertionError("no box " + name);
    }

    /** Taps a box in the side panel; returns its list once loaded. */
    private ApprovalListFragment select(String name) {
        Fragment before = content();
        RadioButton radio = box(name);
        // one report: checking reports it, a tap on a checked radio too
        if (radio.isChecked()) {
            // setChecked on a radio that is already checked would report nothing, so that radio is
            // clicked instead.
            radio.performClick();
        } else {
            radio.setChecked(true);
        }
        // Waits for a different list fragment whose first page has loaded.
        Stub.await("the list of " + name, () -> content() != before && content() != null && !adapter(content()).isLoading());
        return content();
    }

    private static ApprovalListRecyclerAdapter adapter(ApprovalListFragment list) {
        // The adapter's isLoading flag is what every wait on a list watches.
        return (ApprovalListRecyclerAdapter) ((RecyclerView) list.getView().findViewById(R.id.list_approval)).getAdapter();
    }

    /**
     * Ids of every loaded document in adapter order, including rows not laid out.
     */
    private static List<String> ids(ApprovalListFragment list) {
        List<String> ids = new ArrayList<>();
        for (ApprovalListItemResponse item : adapter(list).getApprovals()) {
            ids.add(item.ApprovalID);
        }
        return ids;
    }

    /** Fills the search panel (spinner positions, texts) and searches. */
    private ApprovalListFragment search(ApprovalListFragment list, int type1, String value1, int type2, String value2, String dept) {
        View v = list.getView();
        // The search menu item opens the panel. The spinners take positions in their entry order,
        // then button_search1 runs the search.
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((Spinner) v.findViewById(R.id.spin_search_type1)).setSelection(type1);
        ((EditText) v.findViewById(R.id.edit_search_value1)).setText(value1);
        ((Spinner) v.findViewById(R.id.spin_search_type2)).setSelection(type2);
        ((EditText) v.findViewById(R.id.edit_search_value2)).setText(value2);
        ((EditText) v.findViewById(R.id.edit_draft_dept_search)).setText(dept);
        v.findViewById(R.id.button_search1).performClick();
        Stub.await("the search", () -> !adapter(list).isLoading());
        return list;
    }

    /** Taps the document's row and starts the detail screen from the intent the list fires. */
    private ApprovalDetailActivity detail(ApprovalListFragment list, String id) {
        RecyclerView recycler = list.getView().findViewById(R.id.list_approval);
        // Only laid-out rows are children, so the target row is scrolled into range first. Each
        // child is then mapped back to its id through its adapter position.
        recycler.scrollToPosition(ids(list).indexOf(id));
        layout(recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (ids(list).get(recycler.getChildAdapterPosition(row)).equals(id)) {
                row.performClick();
            }
        }
        // Robolectric records the intent but starts no activity. Peeking leaves it queued, so a
        // later getNextStartedActivity can still hand it to receiveResult.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        ApprovalDetailActivity detail = Robolectric.buildActivity(ApprovalDetailActivity.class, intent).setup().get();
        TextView subject = detail.findViewById(R.id.text_subject);
        // The screen is ready once the subject text is filled from the server.
        Stub.await("the document", () -> subject.getText().length() > 0);
        return detail;
    }

    /** Scrolls the list to its end; true if that asked for the next page (then waits for it). */
    private static boolean more(ApprovalListFragment list) {
        RecyclerView recycler = list.getView().findViewById(R.id.list_approval);
        layout(recycler);
        // A scroll of 100000 pixels reaches the end of any list here. The loading flag is read
        // right after it, before the wait clears it, to tell whether a next page was requested.
        recycler.scrollBy(0, 100000);
        boolean asked = adapter(list).isLoading();
        Stub.await("the next page", () -> !adapter(list).isLoading());
        return asked;
    }

    private static void layout(RecyclerView recycler) {
        // An exact size of 480 by 4000 pixels, tall enough for the rows these tests read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
    }

    private static void confirm(FragmentActivity activity) {
        // Idling the main looper commits the pending dialog transaction. The dialog can then be
        // found by its class-name tag and its yes button tapped.
        ShadowLooper.idleMainLooper();
        ConfirmDialogFragment dialog = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.class.getName());
        dialog.getDialog().findViewById(R.id.button_yes).performClick();
    }

    /** The ProcessUrl page the WebView loads, and where its script goes. */
    private void load(WebView page) throws Exception {
        // Fetches the URL the WebView last loaded, keeps its HTML for doApproval, and plays its
        // appfunction call.
        pages.put(page, get(shadowOf(page).getLastLoadedUrl()));
        follow(page, pages.get(page));
    }

    /** What the page's DoApproval does with the call the app loads: the action address, then where it ends. */
    private void doApproval(WebView page) throws Exception {
        // The app loads javascript:DoApproval('action','opinion'). The regex takes the action
        // word, then the opinion, in which quotes and backslashes arrive escaped with a backslash.
        Matcher call = Pattern.compile("javascript:DoApproval\\('(\\w+)','((?:[^'\\\\]|\\\\.)*)'\\);").matcher(shadowOf(page).getLastLoadedUrl());
        assertTrue(call.matches());
        Matcher doUrl = Pattern.compile("var doUrl = '([^']*)'").matcher(pages.get(page));
        assertTrue(doUrl.find());
        // Undoes those escapes, so it\'s becomes it's. The opinion is then URL-encoded after doUrl
        // plus the action, and the server's reply is followed like a page.
        String opinion = call.group(2).replaceAll("\\\\(.)", "$1");
        follow(page, get(doUrl.group(1) + call.group(1) + "&Opinion=" + URLEncoder.encode(opinion, "UTF-8")));
    }

    /** Where a page's script goes: the app's address handed to the WebView's client. */
    private static void follow(WebView webView, String html) {
        // Takes the first quoted appfunction address; on failure, the assert message shows the
        // HTML. The client must claim the address by returning true, and idling runs what it
        // posted.
        Matcher m = Pattern.compile("'(http://appfunction/[^']*)'").matcher(html);
        assertTrue(html, m.find());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, m.group(1)));
        ShadowLooper.idleMainLooper();
    }

    private static String get(String url) throws Exception {
        // A blocking OkHttp call; try-with-resources closes the response after its body has been
        // read as a string.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }
}
