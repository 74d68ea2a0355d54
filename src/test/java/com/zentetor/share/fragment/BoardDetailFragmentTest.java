/*
 * Drives the post screen end to end against the stub server. Each test logs in through Stub, walks
 * the main screen's board tree and list with the helpers from BoardListFragmentTest, and takes the
 * intent the tapped row started. It then builds BoardDetailActivity from that intent with
 * Robolectric. The helpers share one flow: open waits until the post layout shows, and refused
 * waits for a given toast and requires that layout to stay hidden. follow asks the body WebView's
 * own client to handle a URL and returns the intent that call started.
 */
package com.zentetor.share.fragment;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zentetor.Stub;
import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.app.AppConstants.MenuId;
import com.zentetor.common.R;
import com.zentetor.share.activity.ApprovalDetailActivity;
import com.zentetor.share.activity.BoardDetailActivity;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.activity.WorkPlanDetailActivity;
import com.zentetor.share.activity.WorkReportDetailActivity;
import com.zentetor.share.activity.WorkScheduleDetailActivity;
import com.zentetor.share.activity.WorkTaskDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zentetor.Stub.text;
import static com.zentetor.share.fragment.BoardListFragmentTest.content;
import static com.zentetor.share.fragment.BoardListFragmentTest.rows;
import static com.zentetor.share.fragment.BoardListFragmentTest.treeRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A post opened from a board list: its detail, files, hits and the links in its body.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardDetailFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Each test logs in afresh and counts hits from a known start; the view count read below
        // (42, then 43 on a second open) depends on starting from the stub's reset state.
        Stub.reset();
    }

    @Test
    public void postShowsItsDetailCountsItsHitsAndDownloadsFiles() {
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        // Picking Notice replaces the content with that board's list; content then waits for its
        // first page, so row 0 exists when it is tapped.
        treeRow(main, "Notice").findViewById(R.id.radio_name).performClick();
        // Robolectric records the started activity instead of launching it, so the intent is
        // fetched from the shadow next.
        rows(content(main, BoardListFragment.class)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        // open blocks until the post layout shows, so every text field below is already bound when
        // read.
        BoardDetailActivity detail = open(intent);
        assertEquals("Welcome to the new portal", text(detail.findViewById(R.id.layout_board), R.id.text_subject));
        assertEquals("Frank Kang", text(detail.findViewById(R.id.layout_board), R.id.text_writer));
        // endsWith checks only the time of day and leaves the date part of the text unchecked.
        assertTrue(text(detail.findViewById(R.id.layout_board), R.id.text_dt).endsWith("9:00"));
        // The list row for this post showed 41; building the screen counts one more view, giving
        // 42.
        assertEquals("42", text(detail.findViewById(R.id.layout_board), R.id.text_view));
        // the body, its inline picture from the post's files
        String body = shadowOf((WebView) detail.findViewById(R.id.webview_body)).getLastLoadDataWithBaseURL().data;
        // The img source must be a file download URL, and the next check proves no cid: reference
        // was left unresolved.
        assertTrue(body.contains("<p>The new portal is open.</p><img src=\"https://portal.corp.example/nmobile/File/Download?id="));
        assertFalse(body.contains("cid:"));
        // the files list leaves the inline picture out; a tap downloads the file
        RecyclerView files = detail.findViewById(R.id.list_attach);
        // One item only: the picture shown inline in the body is not listed again as a file.
        assertEquals(1, files.getAdapter().getItemCount());
        TextView file = files.getChildAt(0).findViewById(R.id.radio_name);
        assertEquals("portal-guide.pdf", file.getText().toString());
        // Granted beforehand so the tap goes straight on to queue a download; no permission prompt
        // is exercised here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        file.performClick();
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request proves a single tap queued a single download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().startsWith("https://portal.corp.example/nmobile/File/Download?id="));
        // The saved file keeps the attachment's own name.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/portal-guide.pdf"));

        // the writer's card
        detail.findViewById(R.id.text_writer).performClick();
        // The card dialog lives in the child manager of the activity's first fragment and is found
        // there by its class-name tag.
        android.support.v4.app.FragmentManager cards = detail.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager();
        // The card is added after an asynchronous step, so it is polled for rather than looked up
        // at once.
        Stub.await("the writer's card", () -> cards.findFragmentByTag(UserInfoDialogFragment.class.getName()) != null);
        UserInfoDialogFragment card = (UserInfoDialogFragment) cards.findFragmentByTag(UserInfoDialogFragment.class.getName());
        TextView name = card.getDialog().findViewById(R.id.text_user_name);
        // The dialog fills the name after its own lookup; comparing before the text is non-empty
        // would race it.
        Stub.await("the writer", () -> name.getText().length() > 0);
        assertEquals("Frank Kang", name.getText().toString());

        // each view counts
        assertEquals("43", text(open(intent).findViewById(R.id.layout_board), R.id.text_view));
    }

    @Test
    public void aPostScreenRecreatedBeforeItsPostArrivedShowsIt() throws Exception {
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        treeRow(main, "Notice").findViewById(R.id.radio_name).performClick();
        rows(content(main, BoardListFragment.class)).getChildAt(0).performClick();
        // the first request brings no post (an outage), so the screen saves none
        Stub.failNext("/nmobile/Board/BoardView");
        // setup takes the activity through create, start and resume, so its first post request
        // goes out here and meets the failure queued just before.
        ActivityController<BoardDetailActivity> c = Robolectric.buildActivity(BoardDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Waiting for the error toast ensures the failed answer has been handled before the
        // activity is recreated.
        Stub.await("the failure", () -> "Service Unavailable".equals(Stub.toast()));
        // recreate saves and restores the activity; with no post in the saved state, the new
        // instance must ask again, and this time the stub answers.
        c.recreate();
        // c.get() now returns the recreated instance, not the one built by setup.
        BoardDetailActivity detail = c.get();
        Stub.await("the post", () -> Stub.shown(detail.findViewById(R.id.layout_board)));
        assertEquals("Welcome to the new portal", text(detail.findViewById(R.id.layout_board), R.id.text_subject));
    }

    @Test
    public void linksInAPostBodyOpenTheirScreensInTheAppOrTheBrowser() {
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        // The Board menu's first board and first post hold the body whose links are read below.
        main.onSideProfileMenuSelected(MenuId.Board);
        rows(content(main, BoardListFragment.class)).getChildAt(0).performClick();
        BoardDetailActivity detail = open(shadowOf(main).getNextStartedActivity());
        WebView body = detail.findViewById(R.id.webview_body);
        // The client the screen installed on the WebView; calling it directly plays the part of a
        // tap on a link.
        WebViewClient client = shadowOf(body).getWebViewClient();
        // Keyed by link text in body order; a repeated text would keep only its last URL.
        Map<String, String> links = new LinkedHashMap<>();
        // Matches only plain anchors: a double-quoted href and text with no nested tags.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(shadowOf(body).getLastLoadDataWithBaseURL().data);
        while (m.find()) {
            links.put(m.group(2), m.group(1));
        }

        // follow asserts the client handled the URL itself and returns the activity it started.
        Intent intent = follow(detail, client, links.get("Expense approval"));
        assertEquals(ApprovalDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("AP-1001", intent.getStringExtra(ApprovalDetailActivity.EXTRA_APPROVAL_ID));

        intent = follow(detail, client, links.get("Portal notice"));
        // A board link carries the board kind as one serializable extra holding both type and
        // master id.
        assertEquals("1", ((BoardKindResponse) intent.getSerializableExtra(BoardDetailActivity.EXTRA_BOARD_KIND)).BoardType);
        assertEquals("N1", ((BoardKindResponse) intent.getSerializableExtra(BoardDetailActivity.EXTRA_BOARD_KIND)).MasterID);
        // Opening that intent shows the welcome post, so the link resolves to a real post.
        assertEquals("Welcome to the new portal", text(open(intent).findViewById(R.id.layout_board), R.id.text_subject));

        intent = follow(detail, client, links.get("My schedules"));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MenuId.Work, intent.getSerializableExtra(MainActivity.EXTRA_MENU_ID));
        // Work links restart the main screen on the Work menu in a new task, clearing the current
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        // the list needs no VP, and a link may leave it out
        intent = follow(detail, client, "https://portal.corp.example/work/Framework/Main.aspx?VT=0");
        assertEquals(MenuId.Work, intent.getSerializableExtra(MainActivity.EXTRA_MENU_ID));
        // Each work link opens its own detail screen with a work id and a template extra; the
        // schedule's template is a mail address, the others a short code.
        work(follow(detail, client, links.get("Kick-off meeting")), WorkScheduleDetailActivity.class, "W1001", "alice@corp.example");
        work(follow(detail, client, links.get("Site survey task")), WorkTaskDetailActivity.class, "W2001", "T1");
        work(follow(detail, client, links.get("Weekly report")), WorkReportDetailActivity.class, "W3001", "R1");
        work(follow(detail, client, links.get("Monthly plan")), WorkPlanDetailActivity.class, "W4001", "P1");

        intent = follow(detail, client, links.get("Construction news"));
        // A link to a page the app does not know becomes a plain VIEW intent with no component,
        // leaving the choice of browser to the system.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.example.com/construction-news"), intent.getData());
        assertNull(intent.getComponent());
    }

    @Test
    public void postsThatAreGoneOrOfAnotherCompanysBoardAreRefused() {
        // a link to a notice that was taken down
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        main.onSideProfileMenuSelected(MenuId.Board);
        rows(content(main, BoardListFragment.class)).getChildAt(0).performClick();
        // This post is used only for its WebView client, to feed it hand-written URLs.
        BoardDetailActivity links = open(shadowOf(main).getNextStartedActivity());
        WebView body = links.findViewById(R.id.webview_body);
        Intent intent = follow(links, shadowOf(body).getWebViewClient(),
                "https://portal.corp.example/Portal/Contents/Board/SuiteBoardView.aspx?MasterID=N1&BoardID=N1-00");
        // refused waits for this exact toast and checks the post layout never appeared.
        refused(intent, "게시물이 없거나 삭제되었습니다.");

        // erin of Services has no Construction boards: none in her Board menu, and a news post's
        // link to one is refused
        main = Stub.login("erin");
        content(main, BoardHomeFragment.class);
        // HallaIn is a News board this user can see; its row 1 is the post whose subject is
        // checked next.
        treeRow(main, "HallaIn").findViewById(R.id.radio_name).performClick();
        rows(content(main, BoardListFragment.class)).getChildAt(1).performClick();
        BoardDetailActivity news = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Meet the QA team", text(news.findViewById(R.id.layout_board), R.id.text_subject));
        body = news.findViewById(R.id.webview_body);
        intent = follow(news, shadowOf(body).getWebViewClient(),
                "https://portal.corp.example/Portal/Contents/Board/SuiteBoardView.aspx?MasterID=B1&BoardID=B1-3");
        refused(intent, "이 게시판을 볼 권한이 없습니다.");
        main.onSideProfileMenuSelected(MenuId.Board);
        MainActivity erin = main;
        // The side panel must first switch from the News arguments and settle with one child view
        // before its tree is read; reading earlier could still see the News boards.
        Stub.await("the board menu", () -> erin.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu).getArguments().getBoolean("ARG_BOARD_IS_NEWS") == false
                && ((ViewGroup) erin.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu).getView()).getChildCount() == 1);
        // boards collects only visible name views, so an empty list means the Board menu shows no
        // board.
        assertTrue(BoardListFragmentTest.boards(main).isEmpty());
    }

    /** The post screen opened with the intent, once its post arrived. */
    private static BoardDetailActivity open(Intent intent) {
        // setup runs through resume, which sends the post request.
        BoardDetailActivity detail = Robolectric.buildActivity(BoardDetailActivity.class, intent).setup().get();
        // The post layout becoming shown is the sign that the answer was bound.
        Stub.await("the post", () -> Stub.shown(detail.findViewById(R.id.layout_board)));
        return detail;
    }

    /**
     * Builds the screen for a post that must be refused, waits until the given message is the
     * latest toast, then requires the post layout hidden so the refusal comes without content.
     */
    private static void refused(Intent intent, String message) {
        BoardDetailActivity detail = Robolectric.buildActivity(BoardDetailActivity.class, intent).setup().get();
        Stub.await("the refusal", () -> message.equals(Stub.toast()));
        assertFalse(Stub.shown(detail.findViewById(R.id.layout_board)));
    }

    /** The link tapped in the body: handled in the app, and the intent it started. */
    private static Intent follow(BoardDetailActivity detail, WebViewClient client, String url) {
        // true means the app handled the URL itself instead of letting the WebView load it; false
        // fails the test before any intent is read.
        assertTrue(client.shouldOverrideUrlLoading((WebView) detail.findViewById(R.id.webview_body), url));
        // getNextStartedActivity removes the intent it returns, so each follow sees only what its
        // own link started.
        return shadowOf(detail).getNextStartedActivity();
    }

    /**
     * Checks a work link's intent by screen class and two string extras read under their literal
     * key names.
     */
    private static void work(Intent intent, Class<?> screen, String workId, String template) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(workId, intent.getStringExtra("EXTRA_WORK_ID"));
        assertEquals(template, intent.getStringExtra("EXTRA_TEMPLATE"));
    }
}
