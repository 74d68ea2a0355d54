/*
 * Drives the mail screens under Robolectric against the stub server. Each test logs a user in
 * through openMail, which opens the mail list in the main activity, and then taps the side panel's
 * folder tree, the list, its popups, and the detail and write activities the list starts. The
 * private helpers find views as a user would: folders by the start of their radio text, rows by
 * laying the RecyclerView out at a fixed size, and popup or dialog buttons by searching the newest
 * window first. Results are read from the list adapter's mails, the folder radios' unread counts
 * and the started intents, mostly after Stub.await so that server answers have arrived. The field
 * main holds the activity of the last login and every list helper reads it, so openMail must run
 * before any of them.
 */
package com.zentetor.share.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetor.Stub;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.MailListItemResponse;
import com.zentetor.app.AppConstants.MenuId;
import com.zentetor.common.R;
import com.zentetor.share.activity.MailDetailActivity;
import com.zentetor.share.activity.MailWriteActivity;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.adapter.MailAddressListRecyclerAdapter;
import com.zentetor.share.adapter.MailListRecyclerAdapter;
import com.zentetor.share.util.BodyWebViewUtils;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.view.InsaTokenCompleteTextView;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;


import static com.zentetor.Stub.idle;
import static com.zentetor.Stub.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mail through the main screen: the side panel's folders, the list and its actions, the detail and
 * the write screen, against the stub server (alice: 48 mails in her Inbox, 4 of them unread).
 */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    /**
     * Toast text the write screen is expected to show when a send is tried with no recipient; the
     * send test looks for it through ShadowToast.
     */
    private static final String NO_RECIPIENT = "받는 사람을 지정하세요.";

    /**
     * Main activity from the most recent openMail. Each login replaces it, so after openMail for
     * another user every helper reads that user's screens.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Resets the stub server before each test, since the tests move, delete, flag, read and
        // send mails that later tests would otherwise see.
        Stub.reset();
    }

    /** Inbox selected with its unread count, Projects under it; the tree follows the mails. */
    @Test
    public void folderTreeSelectsInboxNestsProjectsAndFollowsTheMails() {
        openMail("alice");
        assertTrue(folder("Inbox").isChecked());
        assertEquals("Inbox 4", folder("Inbox").getText().toString());
        assertEquals("Inbox", title());
        // radio returns null here because the collapsed Inbox row has no child views yet; clicking
        // the expand check on the Inbox radio's parent layout creates them.
        assertNull(folder("Projects"));

        ((View) folder("Inbox").getParent()).findViewById(R.id.check_expand).performClick();
        open("Projects");
        assertEquals(3, mails().size());

        // reading a mail refreshes the tree: Projects stays open and selected, Inbox still answers
        RadioButton before = folder("Projects");
        // The context read button toggles the read state. Row 0 of Projects starts unread and ends
        // read, and in Inbox the same button on row 0 lowers the count from 4 to 3.
        contextAction(0, R.id.button_context_read);
        // The refresh builds new radio views, so the wait compares against the old instance rather
        // than the checked state, which the old radio would still report.
        Stub.await("the refreshed folders", () -> folder("Projects") != before && folder("Projects") != null);
        assertTrue(folder("Projects").isChecked());
        assertTrue(mails().get(0).IsRead);
        open("Inbox");
        contextAction(0, R.id.button_context_read);
        Stub.await("the new count", () -> "Inbox 3".equals(folder("Inbox").getText().toString()));
    }

    /** The side panel restored from its saved state (as a rotation does) shows the folders again, the open ones open. */
    @Test
    public void sidePanelRestoredFromItsSavedStateShowsTheFoldersAgain() {
        openMail("alice");
        ((View) folder("Inbox").getParent()).findViewById(R.id.check_expand).performClick();
        // Projects only has a view once Inbox is expanded, so this sets up the open state that the
        // restore has to bring back.
        assertTrue(Stub.shown(folder("Projects")));

        // The side panel fragment is looked up by its container id and handed to Stub.restored
        // along with the activity that holds it.
        Stub.restored(main, main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu));
        Stub.await("the folders again", () -> Stub.shown(folder("Projects")));
        assertTrue(folder("Inbox").isChecked());
        open("Projects");
        assertEquals(3, mails().size());
    }

    /** A folder tree built without a listener selects the folder tapped. */
    @Test
    public void folderTreeWithoutListenerSelectsTheFolderTapped() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MailBoxResponse inbox = new MailBoxResponse(), sent = new MailBoxResponse();
        inbox.FolderId = "F1";
        inbox.FolderType = "INBOX";
        inbox.DisplayName = "Inbox";
        sent.FolderId = "F2";
        sent.FolderType = "SENTITEMS";
        sent.DisplayName = "Sent Items";
        // Null goes where the listener would, so only selection mode records the tap on the tree.
        TreeNode root = ControlUtils.getMailBoxTreeNodes(activity, new MailBoxResponse[]{inbox, sent}, null, R.layout.item_menu_list, true);
        AndroidTreeView tree = new AndroidTreeView(activity, root);
        tree.setSelectionModeEnabled(true);
        View view = tree.getView();
        activity.setContentView(view);

        radio(view, "Sent Items").performClick();
        idle();
        // getSelectedValues returns the MailBoxResponse objects of the selected nodes. Exactly
        // one, the sent box, is expected after the tap.
        assertEquals(Collections.singletonList(sent), tree.getSelectedValues(MailBoxResponse.class));
    }

    /** Pages of 20 while the server's total says there are more, refresh without doubles. */
    @Test
    public void listLoadsPagesUntilTheTotalAndRefreshesWithoutDoubles() {
        openMail("alice");
        // With 48 mails and pages of 20, the list grows from 20 to 40 and then to 48 across three
        // scrolls.
        assertEquals(20, mails().size());
        scrollToEnd();
        Stub.await("page 2", () -> !adapter().isLoading() && mails().size() == 40);
        scrollToEnd();
        Stub.await("page 3", () -> !adapter().isLoading() && mails().size() == 48);
        scrollToEnd();
        // Once the list holds 48 rows and has reached the total, a scroll to the end must start no
        // fourth load, so isLoading is false right after it.
        assertFalse(adapter().isLoading());
        // OffSet is zero-based: the last of 48 rows carries 47.
        assertEquals(47, mails().get(47).OffSet);
        assertEquals("Daily site report 1", mails().get(47).Subject);

        list().onRefresh();
        Stub.await("the refresh", () -> !adapter().isLoading());
        // A set of 48 distinct ids means all 48 rows survive the refresh and none is listed twice.
        HashSet<String> ids = new HashSet<>();
        for (MailListItemResponse m : mails()) {
            ids.add(m.ItemId);
        }
        assertEquals(48, ids.size());
    }

    /** A page that failed to load is asked for again, so no page of mails is skipped. */
    @Test
    public void pageThatFailedIsLoadedByTheNextScroll() throws Exception {
        openMail("alice");
        // The next list request fails, so the page 2 load started by the scroll ends with the list
        // still at 20 rows.
        Stub.failNext("/nmobile/Mail/MailList");
        scrollToEnd();
        Stub.await("the failure", () -> !adapter().isLoading());
        assertEquals(20, mails().size());
        scrollToEnd();
        Stub.await("page 2", () -> !adapter().isLoading() && mails().size() == 40);
        // Row 20 carrying offset 20 shows that the retried page starts where the failed one would
        // have, instead of one page further on.
        assertEquals(20, mails().get(20).OffSet);
    }

    /** The lists of two boxes saved one after the other each come back with their own mails, and page on. */
    @Test
    public void listsOfTwoBoxesRestoreTheirOwnMails() {
        openMail("alice");
        MailListFragment inbox = list();
        String inboxMails = subjects();
        // The Inbox state is saved while that list is attached. A second box's state is saved
        // after it, so the restore below must bring back the Inbox mails and not the ones saved
        // last.
        Fragment.SavedState inboxState = main.getSupportFragmentManager().saveFragmentInstanceState(inbox);
        open("Deleted Items");
        main.getSupportFragmentManager().saveFragmentInstanceState(list());

        // A new fragment with the Inbox arguments and saved state replaces the content. commitNow
        // attaches it before subjects() reads the rows.
        MailListFragment restored = new MailListFragment();
        restored.setArguments(inbox.getArguments());
        restored.setInitialSavedState(inboxState);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.layout_content, restored).commitNow();
        assertEquals(inboxMails, subjects());
        // Paging goes on from the restored 20 rows to 40.
        scrollToEnd();
        Stub.await("page 2", () -> !adapter().isLoading() && mails().size() == 40);
    }

    /** The search types, the period and the unread / flagged / today filters. */
    @Test
    public void searchPeriodAndFiltersNarrowTheList() {
        openMail("alice");
        // The first argument is the search type spinner's position. Each search replaces the
        // previous one's results.
        search(2, "carol");
        assertEquals("[Budget approval needed, Notice: new safety rules, Work report reminder]", subjects());
        search(1, "foundation");
        assertEquals("[Drawing revision C]", subjects());
        search(3, "team-planning");
        assertEquals("[Weekly planning meeting, QA inspection schedule]", subjects());

        // The search bar is opened again and a period set through the two date buttons. The text
        // is cleared so that only the period narrows the list.
        shadowOf(main).clickMenuItem(R.id.action_search);
        pickDate(R.id.button_search_from, -4);
        pickDate(R.id.button_search_to, -3);
        ((EditText) list().getView().findViewById(R.id.edit_search_value)).setText("");
        list().getView().findViewById(R.id.button_search).performClick();
        Stub.await("the period", () -> !adapter().isLoading());
        assertEquals("[Partnership proposal, Site photos]", subjects());
        // Back while searching is handled by the list: it returns true and reloads the unfiltered
        // list.
        assertTrue(list().onFragmentBackPressed());
        Stub.await("the whole list", () -> !adapter().isLoading());

        // Unread and flagged together leave one mail. The next call with today alone gives a
        // different set, which needs filter() to clear the earlier checks first.
        filter(R.id.check_unread, R.id.check_flag);
        assertEquals("[Budget approval needed]", subjects());
        filter(R.id.check_today);
        assertEquals("[Weekly planning meeting, Budget approval needed]", subjects());
    }

    /** Flag toggles, unread, move and delete on the selection; list and counts follow. */
    @Test
    public void actionModeFlagsMovesAndDeletesTheSelection() {
        openMail("alice");
        // one of the two is flagged: the button flags both; all flagged: it clears both
        select(0, 1).findViewById(R.id.button_flag).performClick();
        Stub.await("flags", () -> mails().get(0).FlagStatus && mails().get(1).FlagStatus);
        select(0, 1).findViewById(R.id.button_flag).performClick();
        Stub.await("no flags", () -> !mails().get(0).FlagStatus && !mails().get(1).FlagStatus);

        // Row 2 is read, so the toggle makes it unread and raises the Inbox count from 4 to 5.
        contextAction(2, R.id.button_context_read);
        Stub.await("unread", () -> "Inbox 5".equals(folder("Inbox").getText().toString()));

        // Row 0 goes to Drafts and the row below it moves up to position 0. The count falls back
        // to 4, so the moved mail was unread.
        select(0).findViewById(R.id.button_move).performClick();
        moveTo("Drafts");
        Stub.await("the move", () -> "Budget approval needed".equals(mails().get(0).Subject));
        Stub.await("the count", () -> "Inbox 4".equals(folder("Inbox").getText().toString()));

        // Deleting the new row 0 drops the count to 3 and sends that mail to Deleted Items, where
        // it appears first below.
        select(0).findViewById(R.id.button_remove).performClick();
        Stub.await("the delete", () -> "Strategy workshop materials".equals(mails().get(0).Subject));
        Stub.await("the count", () -> "Inbox 3".equals(folder("Inbox").getText().toString()));

        open("Drafts");
        assertEquals("[Weekly planning meeting]", subjects());
        // from Deleted Items the delete is for good
        open("Deleted Items");
        assertEquals("[Budget approval needed, Parking change, Old newsletter]", subjects());
        // Here the delete removes the mail instead of moving it: the list goes from 3 rows to 2
        // and stays so after reopening.
        select(0).findViewById(R.id.button_remove).performClick();
        Stub.await("the delete", () -> mails().size() == 2);
        open("Deleted Items");
        assertEquals("[Parking change, Old newsletter]", subjects());
    }

    /** Header, recipients, body with inline images, download, previous mail, flag and move. */
    @Test
    public void detailShowsTheMailDownloadsAndActsOnIt() {
        openMail("alice");
        // openRow returns the intent the list started. The same intent builds the detail and later
        // lets receiveResult match the result to its request.
        Intent start = openRow(2);
        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, start).setup().get();
        awaitDetail(detail, "Strategy workshop materials");
        assertEquals("Frank Kang", text(detail, R.id.text_from));
        // The recipient and attachment lists are RecyclerViews, counted by their adapters' item
        // counts.
        assertEquals(2, count(detail, R.id.list_to));
        assertEquals(1, count(detail, R.id.list_cc));
        // The body HTML passed to the WebView must have its cid: references replaced by the
        // server's download addresses.
        String body = shadowOf((WebView) detail.findViewById(R.id.webview_body)).getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("<img src=\"https://portal.corp.example/nmobile/File/Download?id="));
        assertFalse(body.contains("cid:"));
        assertEquals(1, count(detail, R.id.list_attach));

        // Storage permission is granted before the tap. The test then expects the first enqueued
        // DownloadManager request, at index 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(detail.findViewById(R.id.list_attach), 0).findViewById(R.id.radio_name).performClick();
        DownloadManager dm = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().startsWith("https://portal.corp.example/nmobile/File/Download?id="));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/workshop.pdf"));
        // Marks request 0 as done and broadcasts its completion with id 0. The detail is then
        // expected to start an activity for the file: peek waits without taking the intent, then
        // get takes it to check the PDF MIME type.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        detail.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Stub.await("the downloaded file opened", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("application/pdf", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());

        // the newer mail: the detail reads it; unflag and move it, the list follows on return
        shadowOf(detail).clickMenuItem(R.id.action_prev);
        // action_prev showed the newer neighbour of row 2, which is row 1.
        awaitDetail(detail, "Budget approval needed");
        detail.findViewById(R.id.button_flag).performClick();
        Stub.await("the flag cleared", () -> detail.findViewById(R.id.image_flag_mark).getVisibility() != View.VISIBLE);
        detail.findViewById(R.id.button_move).performClick();
        moveTo("Drafts");
        // The detail's result is delivered to the main activity by hand through receiveResult,
        // with the intent that started the detail.
        Stub.answered(main);
        detail.finish();
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        // The list drops the moved mail, so the mail from row 2 moves up to row 1. The count goes
        // from 4 to 3 because the detail read the moved mail.
        assertEquals("Weekly planning meeting", mails().get(0).Subject);
        assertEquals("Strategy workshop materials", mails().get(1).Subject);
        Stub.await("the count", () -> "Inbox 3".equals(folder("Inbox").getText().toString()));
        open("Drafts");
        // Drafts keeps the state set in the detail: read and unflagged.
        assertTrue(mails().get(0).IsRead);
        assertFalse(mails().get(0).FlagStatus);
    }

    /** Rotated before its mail arrives the detail loads it; rotated with the move dialog open, the dialog closes. */
    @Test
    public void detailRotatedBeforeItsMailAndWithTheMoveDialogOpen() throws Exception {
        openMail("alice");
        // The first request for the mail fails and the activity is recreated. The new instance is
        // then expected to show the subject, so it must load the mail itself.
        Stub.failNext("/nmobile/Mail/Mail");
        ActivityController<MailDetailActivity> controller = Robolectric.buildActivity(MailDetailActivity.class, openRow(2)).setup();
        Stub.answered(main);
        controller.recreate();
        awaitDetail(controller.get(), "Strategy workshop materials");

        controller.get().findViewById(R.id.button_move).performClick();
        // Waits until the move dialog lists its folders, searched from the root of the window that
        // holds the OK button.
        Stub.await("the move dialog's folders", () -> radio(window(R.id.button_ok).getRootView(), "Drafts") != null);
        controller.recreate();
        idle();
        // After recreation no move dialog is left, looked up by the tag made from its class name.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(MailMoveDialogFragment.class.getName()));
        awaitDetail(controller.get(), "Strategy workshop materials");
    }

    /** Inline images whose file names hold brackets or parentheses are shown from the server. */
    @Test
    public void bodyShowsInlineImagesWhoseNamesHoldBrackets() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        AttachmentResponse plan = new AttachmentResponse(), photo = new AttachmentResponse();
        plan.FileName = "plan (v2).png";
        plan.FileURL = "https://portal.corp.example/nmobile/File/Download?id=1";
        photo.FileName = "photo[1.png";
        photo.FileURL = "https://portal.corp.example/nmobile/File/Download?id=2";
        // Both file names hold characters that are special in regular expressions, a parenthesis
        // and a bracket. Each cid reference is the file name followed by an @ suffix, and each
        // must become its attachment's FileURL, in order.
        BodyWebViewUtils.body(view, "<p><img src=\"cid:plan (v2).png@01D9\"><img src=\"cid:photo[1.png@01D9\"></p>", new AttachmentResponse[]{plan, photo});
        String body = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("<img src=\"" + plan.FileURL + "\"><img src=\"" + photo.FileURL + "\">"));
    }

    /** Recipients saved and parceled come back as Android 4 (the oldest the app runs on) reads them: an Object[]. */
    @Test
    public void recipientsRestoredFromAParceledState() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        MailAddressResponse[] addresses = {new MailAddressResponse("Bob Lee", "bob@corp.example"), new MailAddressResponse("Carol Park", "carol@corp.example")};
        Bundle saved = new Bundle();
        new MailAddressListRecyclerAdapter(addresses, address -> { }).saveState(saved);
        // saveState is expected to write a single key, so the first key of the Bundle is taken.
        String key = saved.keySet().iterator().next();
        // Arrays.copyOf with Object[].class gives the same addresses in an array whose runtime
        // type is Object[], the form that restoreState then has to accept.
        saved.putSerializable(key, Arrays.copyOf(addresses, addresses.length, Object[].class));
        // Writing the Bundle to a Parcel, rewinding with setDataPosition(0) and reading it back
        // with the test's class loader forces the serializable value to be rebuilt, as after
        // process death.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle parceled = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        // restoreState rebuilds the adapter on the given RecyclerView; both addresses must come
        // back.
        MailAddressListRecyclerAdapter.restoreState(recycler, address -> { }, parceled);
        assertEquals(2, recycler.getAdapter().getItemCount());
    }

    /** From Deleted Items the detail deletes for good; the list loses the mail. */
    @Test
    public void detailDeletesForGoodFromDeletedItems() {
        openMail("alice");
        open("Deleted Items");
        Intent start = openRow(0);
        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, start).setup().get();
        awaitDetail(detail, "Parking change");
        // Remove asks for confirmation in a dialog, whose yes button window() finds. The detail
        // finishing marks the delete as done.
        detail.findViewById(R.id.button_remove).performClick();
        idle();
        window(R.id.button_yes).performClick();
        Stub.await("the delete", detail::isFinishing);
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        // Old newsletter is all that is left, both in the returned list and after reopening the
        // folder, so the server removed the mail.
        assertEquals("[Old newsletter]", subjects());
        open("Deleted Items");
        assertEquals("[Old newsletter]", subjects());
    }

    /** Recipients by autocomplete and server search; refused without any; delivered to a team and a person. */
    @Test
    public void newMailWithAttachmentReachesUsersAndTeams() throws Exception {
        openMail("alice");
        list().getView().findViewById(R.id.button_write).performClick();
        // The write button starts MailWriteActivity; its intent is taken from main and used to
        // build the write screen.
        MailWriteActivity write = Robolectric.buildActivity(MailWriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) write.findViewById(R.id.edit_subject)).setText("Site plan v2");
        ((EditText) write.findViewById(R.id.edit_body)).setText("Hi all,\nthe new plan is attached.");
        // A send with subject and body but no recipient must show NO_RECIPIENT and leave the
        // screen open.
        shadowOf(write).clickMenuItem(R.id.action_send);
        Stub.await("the refusal", () -> ShadowToast.showedToast(NO_RECIPIENT));
        assertFalse(write.isFinishing());

        // The address-me check is expected to put the user into To, which shows as the first token
        // below.
        write.findViewById(R.id.check_address_me).performClick();
        idle();
        InsaTokenCompleteTextView to = write.findViewById(R.id.edit_to), cc = write.findViewById(R.id.edit_cc), bcc = write.findViewById(R.id.edit_bcc);
        // The address list loads in the background, so completion waits until the field has an
        // adapter.
        Stub.await("the address list", () -> to.getAdapter() != null);
        // complete() waits for the given number of suggestions: one for a known name, none for an
        // outside address, which still becomes a token.
        complete(to, "Bob", 1);
        complete(to, "guest@else.example", 0);
        complete(cc, "Design", 1);
        // A name with no local match gets no suggestion. IME_ACTION_DONE then asks the server,
        // which returns one suggestion to complete.
        bcc.append("Kang");
        Stub.await("no suggestion", () -> bcc.getAdapter().getCount() == 0);
        bcc.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Stub.await("the server's suggestion", () -> bcc.getAdapter().getCount() == 1);
        bcc.performCompletion();
        assertEquals("[Alice Kim, Bob Lee, guest@else.example]", tokens(write, R.id.edit_to));
        assertEquals("[Design Part]", tokens(write, R.id.edit_cc));
        assertEquals("[Frank Kang]", tokens(write, R.id.edit_bcc));
        // A small file is written to the cache, and its file Uri is handed to the fragment's
        // onActivityResult with REQUEST_ATTACH, as a picker's result would arrive.
        File file = new File(write.getCacheDir(), "site-plan.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("plan".getBytes("UTF-8"));
        }
        MailWriteFragment form = (MailWriteFragment) write.getSupportFragmentManager().findFragmentById(R.id.layout_content);
        form.onActivityResult(MailWriteFragment.REQUEST_ATTACH, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(write).clickMenuItem(R.id.action_send);
        Stub.await("the send", write::isFinishing);

        // alice wrote to herself too: a refresh puts it on top of her Inbox
        list().onRefresh();
        // 21 is one more than the 20-row first page shown before, and the count goes from 4 to 5
        // because the new mail is unread.
        Stub.await("the new mail", () -> "Site plan v2".equals(mails().get(0).Subject));
        assertEquals(21, mails().size());
        Stub.await("the count", () -> "Inbox 5".equals(folder("Inbox").getText().toString()));
        open("Sent Items");
        // In Sent Items the Sender field holds the To names joined in token order.
        assertEquals("Alice Kim, Bob Lee, guest@else.example", mails().get(0).Sender);
        assertTrue(mails().get(0).IsHasAttach);

        // Each other recipient finds the mail at the top of their Inbox, unread and with its
        // attachment.
        for (String user : new String[]{"henry", "frank"}) {
            openMail(user);
            assertEquals("Site plan v2", mails().get(0).Subject);
            assertFalse(mails().get(0).IsRead);
            assertTrue(mails().get(0).IsHasAttach);
        }
    }

    /** A reply whose source mail (and address list) has not arrived is rotated (and then loads it) or sent. */
    @Test
    public void replyWhoseSourceMailHasNotArrivedIsRotatedOrSent() throws Exception {
        openMail("alice");
        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, openRow(2)).setup().get();
        awaitDetail(detail, "Strategy workshop materials");

        // Both the source mail and the address list fail once. After recreation the quoted subject
        // still arrives, so the new instance loads the source itself.
        Stub.failNext("/nmobile/Mail/Mail");
        Stub.failNext("/nmobile/Insa/AutoCompleteList");
        ActivityController<MailWriteActivity> controller = replyController(detail);
        Stub.answered(main);
        controller.recreate();
        Stub.await("the source mail", () -> "RE: Strategy workshop materials".equals(text(controller.get(), R.id.edit_subject)));

        // This time the source fails and the reply is sent without it, with an address typed in
        // and a subject. The write screen finishing, and the mail in the recipient's list, show
        // that the send went through.
        Stub.failNext("/nmobile/Mail/Mail");
        MailWriteActivity write = replyController(detail).get();
        Stub.answered(main);
        ((EditText) write.findViewById(R.id.edit_to)).append("frank@corp.example");
        ((EditText) write.findViewById(R.id.edit_subject)).setText("Workshop");
        shadowOf(write).clickMenuItem(R.id.action_send);
        Stub.await("the send", write::isFinishing);
        openMail("frank");
        assertEquals("Workshop", mails().get(0).Subject);
    }

    /** Reply-all and forward load and quote the source; forward drops a removed attachment. */
    @Test
    public void replyAllAndForwardQuoteTheSourceMail() {
        openMail("alice");
        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, openRow(2)).setup().get();
        awaitDetail(detail, "Strategy workshop materials");

        // Reply-all fills To and CC from the source and quotes its body in the WebView.
        MailWriteActivity write = writeFrom(detail, R.id.button_menu_reply_all, "RE: Strategy workshop materials");
        assertEquals("[Frank Kang, Bob Lee]", tokens(write, R.id.edit_to));
        assertEquals("[Carol Park]", tokens(write, R.id.edit_cc));
        assertTrue(shadowOf((WebView) write.findViewById(R.id.webview_body)).getLastLoadDataWithBaseURL().data.contains("Slides attached."));
        ((EditText) write.findViewById(R.id.edit_body)).setText("Thanks");
        shadowOf(write).clickMenuItem(R.id.action_send);
        Stub.await("the reply", write::isFinishing);

        detail = Robolectric.buildActivity(MailDetailActivity.class, openRow(2)).setup().get();
        awaitDetail(detail, "Strategy workshop materials");
        write = writeFrom(detail, R.id.button_menu_forward, "FW: Strategy workshop materials");
        // The forward lists two attachment rows. After row 1 is removed, the forwarded mail
        // reaches its recipient with no attachment flag.
        RecyclerView attachs = write.findViewById(R.id.list_attach);
        assertEquals(2, attachs.getAdapter().getItemCount());
        row(attachs, 1).findViewById(R.id.button_remove).performClick();
        ((EditText) write.findViewById(R.id.edit_to)).append("dave@corp.example");
        shadowOf(write).clickMenuItem(R.id.action_send);
        Stub.await("the forward", write::isFinishing);

        // the source is marked as answered; carol got the reply, dave the forward without the pdf
        open("Inbox");
        // Inbox is reopened so its rows come from the server; row 2 is the source mail, carrying
        // the answered status the reply set.
        assertEquals("F", mails().get(2).ReturnStatus);
        openMail("carol");
        assertEquals("RE: Strategy workshop materials", mails().get(0).Subject);
        openMail("dave");
        assertEquals("FW: Strategy workshop materials", mails().get(0).Subject);
        assertFalse(mails().get(0).IsHasAttach);
    }

    // ---------------------------------------------------------------------------------------------

    private void openMail(String user) {
        main = Stub.login(user);
        // The Mail menu swaps the content to the mail list. The wait checks instanceof first, so
        // list() isn't cast while another fragment still shows.
        main.onSideProfileMenuSelected(MenuId.Mail);
        // the News home the login opens on may show first
        Stub.await("the mail list", () -> main.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof MailListFragment
                && !adapter().isLoading() && !mails().isEmpty());
    }

    /** Picks a folder in the side panel; again a moment later if the tree ignored a quick repeat. */
    private void open(String folder) {
        // While the content is still the old list, each check idles 200 ms of main-looper time,
        // clicks the folder and returns false. Once a new list has replaced it, the check waits
        // for the folder's title and for the load to end.
        MailListFragment before = list();
        Stub.await(folder, () -> {
            if (list() == before) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                folder(folder).performClick();
                return false;
            }
            return folder.equals(title()) && !adapter().isLoading();
        });
    }

    private MailListFragment list() {
        // Throws ClassCastException if the content area holds another fragment.
        return (MailListFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_content);
    }

    private RecyclerView recycler() {
        return list().getView().findViewById(R.id.list_email);
    }

    private MailListRecyclerAdapter adapter() {
        return (MailListRecyclerAdapter) recycler().getAdapter();
    }

    private List<MailListItemResponse> mails() {
        // Rows as the adapter holds them, including pages appended by scrolling.
        return adapter().getMails();
    }

    private String subjects() {
        // Subjects in list order in List.toString form, for example [A, B], so a whole list
        // compares as one string.
        List<String> result = new ArrayList<>();
        for (MailListItemResponse m : mails()) {
            result.add(m.Subject);
        }
        return result.toString();
    }

    private String title() {
        return ((TextView) main.getTitleView()).getText().toString();
    }

    /** A laid-out row of a list (its clickable part for the mail list). */
    private static View row(RecyclerView recycler, int position) {
        // findViewHolderForAdapterPosition returns null for rows that aren't laid out, so layout
        // runs first. Mail rows take their clicks on layout_container, while other lists use the
        // item view.
        layout(recycler, position);
        View item = recycler.findViewHolderForAdapterPosition(position).itemView;
        return item.findViewById(R.id.layout_container) != null ? item.findViewById(R.id.layout_container) : item;
    }

    private static void layout(RecyclerView recycler, int position) {
        // scrollToPosition only records the target. The explicit 480 by 800 measure and layout
        // make the RecyclerView bind the rows around it.
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    /** Scrolls the list to its last row, where it asks for the next page. */
    private void scrollToEnd() {
        layout(recycler(), mails().size() - 1);
        // Runs the work posted to the main thread so that the page load started by the layout can
        // begin.
        idle();
    }

    /** The action mode with the rows selected; returns the list's view for its bottom bar. */
    private View select(int... positions) {
        // action_edit enters selection mode; each row click then toggles that row's selection.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        for (int p : positions) {
            row(recycler(), p).performClick();
        }
        return list().getView();
    }

    private void contextAction(int position, int button) {
        // A long press opens a popup, whose button window() finds among the open windows.
        row(recycler(), position).performLongClick();
        window(button).performClick();
    }

    private Intent openRow(int position) {
        row(recycler(), position).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private void search(int type, String value) {
        // The search bar is opened through the menu on every call; type is the spinner position.
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((Spinner) list().getView().findViewById(R.id.spin_search_type)).setSelection(type);
        ((EditText) list().getView().findViewById(R.id.edit_search_value)).setText(value);
        list().getView().findViewById(R.id.button_search).performClick();
        Stub.await("the search", () -> !adapter().isLoading());
    }

    private void pickDate(int button, int days) {
        Stub.pickDate(main.getSupportFragmentManager(), list().getView().findViewById(button), days);
    }

    private void filter(int... checks) {
        // Tapping the title opens the filter popup. All three checks are cleared first so that a
        // previous call's choice doesn't remain, then only the given ones are set before applying.
        main.getTitleView().performClick();
        for (int check : new int[]{R.id.check_unread, R.id.check_flag, R.id.check_today}) {
            ((android.widget.CheckBox) window(check)).setChecked(false);
        }
        for (int check : checks) {
            ((android.widget.CheckBox) window(check)).setChecked(true);
        }
        window(R.id.button_filter).performClick();
        Stub.await("the filter", () -> !adapter().isLoading());
    }

    /** Picks a folder in the move dialog and confirms. */
    private void moveTo(String folder) {
        // The dialog's folders appear only after it opens, so the radio is waited for. The idle
        // between the pick and OK lets the choice settle before it is confirmed.
        Stub.await("the move dialog's folders", () -> radio(window(R.id.button_ok).getRootView(), folder) != null);
        radio(window(R.id.button_ok).getRootView(), folder).performClick();
        idle();
        window(R.id.button_ok).performClick();
        idle();
    }

    private static ActivityController<MailWriteActivity> replyController(MailDetailActivity detail) {
        // Reply opens a menu popup whose reply item starts the write screen. The controller is
        // returned after setup so that callers can recreate the activity.
        detail.findViewById(R.id.button_reply).performClick();
        window(R.id.button_menu_reply).performClick();
        return Robolectric.buildActivity(MailWriteActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
    }

    private MailWriteActivity writeFrom(MailDetailActivity detail, int menu, String subject) {
        detail.findViewById(R.id.button_reply).performClick();
        window(menu).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        MailWriteActivity write = Robolectric.buildActivity(MailWriteActivity.class, intent).setup().get();
        // The prefixed subject arrives only after the source mail loads, so its arrival marks the
        // screen as ready.
        Stub.await(subject, () -> subject.equals(text(write, R.id.edit_subject)));
        return write;
    }

    /** Types into a recipient field, waits for the suggestions, and completes as the comma key does. */
    private static void complete(InsaTokenCompleteTextView field, String text, int suggestions) {
        // append starts filtering. performCompletion turns the text or the offered suggestion into
        // a token once the adapter holds the expected count.
        field.append(text);
        Stub.await(text, () -> field.getAdapter().getCount() == suggestions);
        field.performCompletion();
    }

    private static String tokens(Activity activity, int id) {
        List<String> names = new ArrayList<>();
        // getObjects gives the tokens in order; only their Name fields are kept.
        for (AddressResponse a : ((InsaTokenCompleteTextView) activity.findViewById(id)).getObjects()) {
            names.add(a.Name);
        }
        return names.toString();
    }

    private static void awaitDetail(FragmentActivity detail, String subject) {
        // The detail counts as ready once its subject view shows the expected subject.
        Stub.await(subject, () -> subject.equals(text(detail, R.id.text_subject)));
    }

    private static int count(Activity activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    /** The side panel's radio of a folder, by the start of its text. */
    private RadioButton folder(String name) {
        // Searches the whole side panel and returns null when the folder has no view, such as a
        // child of a collapsed folder.
        return radio(main.findViewById(R.id.layout_side_menu), name);
    }

    private static RadioButton radio(View root, String name) {
        // Depth-first in child order, and the first match wins. startsWith lets a name match a
        // radio that also shows its unread count, so Inbox matches Inbox 4.
        if (root instanceof RadioButton && ((TextView) root).getText().toString().startsWith(name)) {
            return (RadioButton) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RadioButton found = radio(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A view of the newest window (popup, dialog) that has it. */
    private static View window(int id) {
        // Walks the window list from its end, the newest window, so a popup over the activity is
        // searched before the activity itself. The AssertionError names the id when no window has
        // it.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no window shows " + id);
    }
}
