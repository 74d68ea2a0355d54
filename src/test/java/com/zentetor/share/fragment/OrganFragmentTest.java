/*
 * Robolectric tests for the organisation chart picker (OrganActivity) and for MainActivity's
 * organisation section. Each test logs in through Stub and opens a screen. It then clicks and
 * searches on views found by id or by their shown text, and checks labels, result intents and
 * dialogs. The static helpers walk the view tree for name views (id radio_name) and climb from a
 * name to the row that holds a check view. They also turn token fields and result collections into
 * bracketed address lists, so results can be compared as single strings.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zentetor.Stub;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.app.AppConstants;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.common.R;
import com.zentetor.share.activity.MailWriteActivity;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.activity.OrganActivity;
import com.zentetor.share.adapter.OrganAddressListRecyclerAdapter;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.view.InsaTokenCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import static com.zentetor.Stub.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrganFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test logs in again on its own and shares no screens with
        // the others.
        Stub.reset();
    }

    /** Mail write's picker puts a department into Cc and a person found by name into Bcc. */
    @Test
    public void mailWritePicksADepartmentAndAPersonIntoItsFields() {
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        // The writer opens in plain Write mode, so its Cc button starts the picker with all three
        // address fields.
        Intent start = new Intent().putExtra(MailWriteActivity.EXTRA_WRITE_MODE, MailWriteFragment.WriteMode.Write);
        MailWriteActivity write = Robolectric.buildActivity(MailWriteActivity.class, start).setup().get();
        write.findViewById(R.id.button_cc).performClick();
        // The picker is built from the intent the writer started, so it gets exactly the extras
        // the writer put in.
        Intent pick = shadowOf(write).getNextStartedActivity();
        OrganActivity organ = Robolectric.buildActivity(OrganActivity.class, pick).setup().get();

        View chart = organ.findViewById(R.id.layout_organ);
        // The chart loads asynchronously; the rows exist only after the user's organisation
        // arrives.
        Stub.await("my organisation", () -> row(chart, "Design Part") != null);
        // Checking the department row's check view and then pressing Add Cc moves it into the Cc
        // set.
        row(chart, "Planning Team").findViewById(R.id.check).performClick();
        organ.findViewById(R.id.button_add_cc).performClick();
        // A title search swaps the chart for the staff result list (layout_employee), which must
        // be shown before rows are looked for.
        search(organ, "Kate");
        View staff = organ.findViewById(R.id.layout_employee);
        assertTrue(Stub.shown(staff));
        Stub.await("the staff found", () -> row(staff, "Kate Han") != null);
        row(staff, "Kate Han").findViewById(R.id.check).performClick();
        organ.findViewById(R.id.button_add_bcc).performClick();
        // The button labels carry each field's count: To is still empty and Cc holds the one
        // department. The Bcc button's label is not checked here.
        assertEquals("받는사람 0", text(organ, R.id.button_add_to));
        assertEquals("참조 1", text(organ, R.id.button_add_cc));
        organ.finish();
        // Passing the same pick intent hands the picker's result code and intent to the writer, as
        // onActivityResult would after a real finish.
        shadowOf(write).receiveResult(pick, shadowOf(organ).getResultCode(), shadowOf(organ).getResultIntent());
        // The tokens are added after the result arrives, so the test waits until the Bcc field is
        // no longer the empty list.
        Stub.await("the tokens", () -> !addresses(write, R.id.edit_bcc).equals("[]"));

        assertEquals("[]", addresses(write, R.id.edit_to));
        // The department arrives as one group address of its own, not as its members' addresses.
        assertEquals("[team-planning@corp.example]", addresses(write, R.id.edit_cc));
        assertEquals("[kate@corp.example]", addresses(write, R.id.edit_bcc));
    }

    /** The work, resource and share-user pickers: people only, with To as the one "choice" button. */
    @Test
    public void choicePickerOffersPeopleOnlyAndAddsToThePreselection() {
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        LinkedHashSet<MailAddressResponse> to = new LinkedHashSet<>();
        to.add(new MailAddressResponse("Bob Lee", "bob@corp.example"));
        // EXTRA_CHOICE_USER switches the picker to people only. EXTRA_TO carries the preselection
        // as a serializable LinkedHashSet.
        Intent pick = new Intent().putExtra("EXTRA_CHOICE_USER", true).putExtra("EXTRA_TO", to);
        OrganActivity organ = Robolectric.buildActivity(OrganActivity.class, pick).setup().get();

        View chart = organ.findViewById(R.id.layout_organ);
        Stub.await("my organisation", () -> row(chart, "Design Part") != null);
        // In choice mode department rows hide their check view, so only people can be picked.
        assertFalse(Stub.shown(row(chart, "Planning Team").findViewById(R.id.check)));
        assertFalse(Stub.shown(organ.findViewById(R.id.button_add_cc)));
        // The To button becomes the single choice button, with its own label instead of a count.
        assertEquals("선택", text(organ, R.id.button_add_to));
        row(chart, "Alice Kim").findViewById(R.id.check).performClick();
        // This member is already in the preselection; checking them again must not add a second
        // entry.
        row(chart, "Bob Lee").findViewById(R.id.check).performClick();
        organ.findViewById(R.id.button_add_to).performClick();

        assertTrue(organ.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organ).getResultCode());
        // The result keeps insertion order and drops the duplicate. With a preselection of [Bob]
        // and picks Alice then Bob, it comes out as [Bob, Alice].
        assertEquals("[bob@corp.example, alice@corp.example]",
                emails((Collection<MailAddressResponse>) shadowOf(organ).getResultIntent().getSerializableExtra("EXTRA_TO")));
    }

    /** A member checked four levels down, none of whose departments is checked, is picked too. */
    @Test
    public void aMemberCheckedDeepInTheChartIsPicked() {
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        // An empty preselection means the result holds only what is checked in this picker.
        Intent pick = new Intent().putExtra("EXTRA_CHOICE_USER", true).putExtra("EXTRA_TO", new LinkedHashSet<MailAddressResponse>());
        OrganActivity organ = Robolectric.buildActivity(OrganActivity.class, pick).setup().get();

        View chart = organ.findViewById(R.id.layout_organ);
        Stub.await("my organisation", () -> row(chart, "Design Part") != null);
        // Clicking a department's name view (not its check) opens it, and its members load on
        // demand.
        named(chart, "Design Part").performClick();
        Stub.await("its members", () -> row(chart, "Grace Cho") != null);
        row(chart, "Grace Cho").findViewById(R.id.check).performClick();
        organ.findViewById(R.id.button_add_to).performClick();

        // The member is returned alone, although no department above them was checked.
        assertEquals("[grace@corp.example]",
                emails((Collection<MailAddressResponse>) shadowOf(organ).getResultIntent().getSerializableExtra("EXTRA_TO")));
    }

    /** A rotated picker shows its chart again, and the list of the addresses picked for a field, open then, shows them again. */
    @Test
    public void aRotatedPickerShowsItsChartAndItsPickedAddressesAgain() {
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        // Without EXTRA_CHOICE_USER and with all three sets, the picker offers the To, Cc and Bcc
        // buttons.
        Intent pick = new Intent().putExtra("EXTRA_TO", new LinkedHashSet<MailAddressResponse>())
                .putExtra("EXTRA_CC", new LinkedHashSet<MailAddressResponse>()).putExtra("EXTRA_BCC", new LinkedHashSet<MailAddressResponse>());
        ActivityController<OrganActivity> controller = Robolectric.buildActivity(OrganActivity.class, pick).setup();
        View chart = controller.get().findViewById(R.id.layout_organ);
        Stub.await("my organisation", () -> row(chart, "Design Part") != null);
        row(chart, "Planning Team").findViewById(R.id.check).performClick();
        // Here the button is pressed once the department is in Cc; the list of picked addresses
        // that is asserted after the rotation is a dialog.
        controller.get().findViewById(R.id.button_add_cc).performClick();
        Stub.idle();

        // recreate simulates a rotation: the activity and its fragments are destroyed and rebuilt
        // from saved state.
        controller.recreate();
        Stub.idle();
        // contentDialog looks under the user-info tag, because the picker shows a field's address
        // list under that tag too.
        Dialog list = contentDialog(controller.get());
        assertEquals("참조", text(list.getWindow().getDecorView(), R.id.layout_header));
        // The one department put into Cc is still listed after the rotation.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.list_text)).getAdapter().getItemCount());
        View again = controller.get().findViewById(R.id.layout_organ);
        Stub.await("my organisation again", () -> row(again, "Design Part") != null);
    }

    /** The address book tab: searches under two characters find nothing, others page by 20, also after a rotation; a row picked goes to To. */
    @Test
    public void addressBookSearchesAndPages() {
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        Intent pick = new Intent().putExtra("EXTRA_CHOICE_USER", true).putExtra("EXTRA_TO", new LinkedHashSet<MailAddressResponse>());
        ActivityController<OrganActivity> controller = Robolectric.buildActivity(OrganActivity.class, pick).setup();
        OrganActivity first = controller.get();
        RecyclerView firstList = first.findViewById(R.id.list_address);
        // Tab 0 is the address book tab, whose results go to list_address.
        first.getTabLayout().getTabAt(0).select();

        search(first, "k");
        // A one-character search sends nothing useful. The test waits for the adapter to stop
        // loading, then expects the warning and no rows.
        Stub.await("the short search", () -> !((OrganAddressListRecyclerAdapter) firstList.getAdapter()).isLoading());
        assertTrue(Stub.shown(first.findViewById(R.id.text_warn_input)));
        assertEquals(0, firstList.getAdapter().getItemCount());

        search(first, "example");
        // The first page of a search holds 20 rows.
        Stub.await("the first page", () -> firstList.getAdapter().getItemCount() == 20);
        assertFalse(Stub.shown(first.findViewById(R.id.text_warn_input)));
        controller.recreate();
        OrganActivity organ = controller.get();
        organ.getTabLayout().getTabAt(0).select();
        RecyclerView list = organ.findViewById(R.id.list_address);
        // The 20 rows survive the rotation without a new search, so no wait is needed here.
        assertEquals(20, list.getAdapter().getItemCount());
        // A layout pass 8000 pixels tall lays out every row, so the list reaches its end and asks
        // for the next page.
        layout(list);
        // 28 rows in all means the second page added 8, fewer than 20, so it is the last page.
        Stub.await("the second page", () -> list.getAdapter().getItemCount() == 28);
        // A second layout pass lets the list settle after the page is appended; the adapter must
        // no longer report loading.
        layout(list);
        assertFalse(((OrganAddressListRecyclerAdapter) list.getAdapter()).isLoading());

        row(list, "Aaron Webb").findViewById(R.id.check).performClick();
        organ.findViewById(R.id.button_add_to).performClick();
        assertEquals("[aaron.webb@vendor.example]",
                emails((Collection<MailAddressResponse>) shadowOf(organ).getResultIntent().getSerializableExtra("EXTRA_TO")));
    }

    /** The side panel shows the user's chain with the children loaded, selects the own department and shows it. */
    @Test
    public void sidePanelShowsMyOrganisationAndOpensTheChosenDepartment() {
        // The organisation section opens through MainActivity's side profile menu, not through
        // OrganActivity.
        MainActivity main = organ("alice");
        View side = main.findViewById(R.id.layout_side_menu);

        // The side panel shows the user's chain and the children of its departments, so a sibling
        // department (Site Team) appears too.
        Stub.await("the chain and its children", () -> named(side, "Design Part") != null && named(side, "Site Team") != null);
        // The side panel lists departments only; member lines appear in the content chart.
        assertNull(named(side, "Alice Kim"));
        Stub.await("the own department", () -> named(main.findViewById(R.id.layout_organ), "Design Part") != null);
        View chart = main.findViewById(R.id.layout_organ);
        // A member line reads name, title, then company and department in parentheses; named
        // matches it by its starting text.
        assertEquals("Alice Kim Manager(Construction/Planning Team)", ((TextView) named(chart, "Alice Kim")).getText().toString());
        assertNotNull(named(chart, "Bob Lee"));

        // A department outside the user's chain has its children fetched only when it is clicked.
        named(side, "Group Holdings").performClick();
        Stub.await("its children, on demand", () -> named(side, "Strategy Team") != null);
        named(side, "Strategy Team").performClick();
        Stub.await("the chosen department", () -> named(main.findViewById(R.id.layout_organ), "Frank Kang") != null);
        // A person holding more than one post appears under each department they belong to, here
        // the logged-in user again.
        assertEquals("[Alice Kim Manager(Group Holdings/Strategy Team), Frank Kang Senior Manager(Group Holdings/Strategy Team), "
                + "Olivia Kwon Staff(Group Holdings/Strategy Team), Peter Hwang Staff(Group Holdings/Strategy Team), "
                + "Quinn Song Staff(Group Holdings/Strategy Team)]", names(main.findViewById(R.id.layout_organ)).toString());
        // The side panel's departments are radio buttons, so choosing one unchecks the user's own
        // department.
        assertTrue(((RadioButton) named(side, "Strategy Team")).isChecked());
        assertFalse(((RadioButton) named(side, "Planning Team")).isChecked());
    }

    /** The side panel restored from its saved state shows the chain and its children again, and keeps the content. */
    @Test
    public void sidePanelRestoredFromItsSavedStateShowsTheChartAgain() {
        MainActivity main = organ("alice");
        View side = main.findViewById(R.id.layout_side_menu);
        Stub.await("the chain and its children", () -> named(side, "Design Part") != null && named(side, "Site Team") != null);
        Stub.await("the own department", () -> named(main.findViewById(R.id.layout_organ), "Design Part") != null);
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment content = fragments.findFragmentById(R.id.layout_content);

        // The side menu fragment is replaced by one restored from its saved state, as a rotation
        // would do.
        Fragment restored = Stub.restored(main, fragments.findFragmentById(R.id.layout_side_menu));

        Stub.await("the chain and its children again", () -> named(restored.getView(), "Design Part") != null && named(restored.getView(), "Site Team") != null);
        // The same content fragment instance is still there, so restoring the side panel did not
        // reload or replace the content.
        assertSame(content, fragments.findFragmentById(R.id.layout_content));
    }

    /** A member opens the user info with posts, phones and mail, and its call, SMS and mail actions. */
    @Test
    public void memberOpensUserInfoWithCallSmsAndMailWrite() {
        MainActivity main = organ("alice");
        Stub.await("the own department", () -> named(main.findViewById(R.id.layout_organ), "Bob Lee") != null);
        View chart = main.findViewById(R.id.layout_organ);

        row(chart, "Bob Lee").performClick();
        OrganFragment content = (OrganFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_content);
        // show() commits the dialog fragment asynchronously; executing pending transactions makes
        // it findable by tag at once.
        content.getChildFragmentManager().executePendingTransactions();
        DialogFragment info = (DialogFragment) content.getChildFragmentManager().findFragmentByTag(UserInfoDialogFragment.class.getName());
        Dialog dialog = info.getDialog();
        Stub.await("the user detail", () -> Stub.shown(dialog.findViewById(R.id.layout_content)));
        // The detail fields are joined with single spaces in the order of the ids passed to texts.
        assertEquals("Bob Lee E1002 Construction Planning Team Assistant Manager Member 02-3000-1002 010-0001-1002 bob@corp.example",
                texts(dialog, R.id.text_user_name, R.id.text_user_number, R.id.text_comp_name, R.id.text_dept_name, R.id.text_level_name,
                        R.id.text_position_name, R.id.text_location_phone, R.id.text_mobile_phone, R.id.text_email_address));

        dialog.findViewById(R.id.text_location_phone).performClick();
        // The office phone click starts a tel: intent whose number has the dashes of the shown
        // text removed.
        assertEquals("tel:0230001002", shadowOf(main).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.text_mobile_sms).performClick();
        // The mobile SMS view starts an smsto: intent, again with the dashes removed.
        assertEquals("smsto:01000011002", shadowOf(main).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.text_email_address).performClick();
        Intent write = shadowOf(main).getNextStartedActivity();
        assertEquals(MailWriteActivity.class.getName(), write.getComponent().getClassName());
        // Mail write receives the member's address as an AddressResponse extra, which pre-fills
        // the recipient.
        assertEquals("bob@corp.example", ((AddressResponse) write.getSerializableExtra(MailWriteActivity.EXTRA_MAIL_ADDRESS)).EmailAddress);
    }

    /** The user info's zoomed photo stays zoomed through a rotation, and unzooms back to its size. */
    @Test
    public void aZoomedPhotoStaysZoomedThroughARotation() {
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        Intent pick = new Intent().putExtra("EXTRA_CHOICE_USER", true).putExtra("EXTRA_TO", new LinkedHashSet<MailAddressResponse>());
        ActivityController<OrganActivity> controller = Robolectric.buildActivity(OrganActivity.class, pick).setup();
        View chart = controller.get().findViewById(R.id.layout_organ);
        Stub.await("my organisation", () -> row(chart, "Bob Lee") != null);
        row(chart, "Bob Lee").performClick();
        Dialog dialog = contentDialog(controller.get());
        Stub.await("the user detail", () -> Stub.shown(dialog.findViewById(R.id.layout_content)));
        // The layout width before zooming is the reference size for both checks below.
        int size = dialog.findViewById(R.id.image_photo).getLayoutParams().width;
        dialog.findViewById(R.id.button_zoom).performClick();
        // Zooming doubles the photo's layout width.
        assertEquals(2 * size, dialog.findViewById(R.id.image_photo).getLayoutParams().width);

        controller.recreate();
        Stub.idle();
        Dialog again = contentDialog(controller.get());
        // The zoomed state is restored after the rotation, not reset to the normal size.
        assertEquals(2 * size, again.findViewById(R.id.image_photo).getLayoutParams().width);
        again.findViewById(R.id.button_zoom).performClick();
        // Unzooming after the rotation returns exactly to the width taken before zooming.
        assertEquals(size, again.findViewById(R.id.image_photo).getLayoutParams().width);
    }

    /** The dialog the picker's content shows: the user info, or a field's list of addresses (under the same tag). */
    static Dialog contentDialog(OrganActivity organ) {
        Fragment content = organ.getSupportFragmentManager().findFragmentById(R.id.layout_content);
        // Executing pending transactions makes a dialog fragment shown moments ago findable;
        // without it the lookup can return null.
        content.getChildFragmentManager().executePendingTransactions();
        return ((DialogFragment) content.getChildFragmentManager().findFragmentByTag(UserInfoDialogFragment.class.getName())).getDialog();
    }

    /** All staff, a person once per post, departments that open on demand; short searches find nothing. */
    @Test
    public void titleSearchFindsStaffPerPostAndDepartments() {
        MainActivity main = organ("alice");
        Stub.await("the own department", () -> named(main.findViewById(R.id.layout_organ), "Bob Lee") != null);

        // A one-character search still opens the staff results but shows the short-input warning
        // instead of any rows.
        search(main, "K");
        View found = main.findViewById(R.id.layout_employee);
        assertTrue(Stub.shown(found));
        Stub.await("the short search", () -> Stub.shown(main.findViewById(R.id.text_warn_input)));
        assertNull(named(found, "Kate Han"));

        search(main, "kim");
        View found2 = main.findViewById(R.id.layout_employee);
        Stub.await("the staff found", () -> named(found2, "Alice Kim") != null);
        // The same person is listed once per post, each line naming its company and department.
        assertEquals("[Alice Kim Manager(Construction/Planning Team), Alice Kim Manager(Group Holdings/Strategy Team)]", names(found2).toString());

        search(main, "site");
        View found3 = main.findViewById(R.id.layout_employee);
        Stub.await("the department found", () -> named(found3, "Site Team") != null);
        // Departments found by the search open on a click and load their members into the same
        // result view.
        named(found3, "Site Team").performClick();
        Stub.await("its members", () -> named(found3, "Kate Han") != null);
    }

    /** UserDetail by mail address (mail, work and resource screens): outside contacts show, unknown addresses are refused. */
    @Test
    public void userInfoByAddressShowsContactsAndRefusesUnknownAddresses() {
        MainActivity main = Stub.login("alice");
        // The dialog is built from a mail address alone, with a callback that does nothing.
        UserInfoDialogFragment.newInstance("julia.ko@city.example", () -> { }).show(main.getSupportFragmentManager(), "contact");
        Dialog contact = dialog(main, "contact");
        Stub.await("the contact", () -> Stub.shown(contact.findViewById(R.id.layout_content)));
        // The outside contact has no employee number, so that field shows its placeholder text.
        assertEquals("Julia Ko 정보 없음 City Office Permits", texts(contact, R.id.text_user_name, R.id.text_user_number, R.id.text_comp_name, R.id.text_dept_name));

        UserInfoDialogFragment.newInstance("nobody@outside.example", () -> { }).show(main.getSupportFragmentManager(), "unknown");
        Dialog unknown = dialog(main, "unknown");
        // An address that is neither staff nor a contact is refused with this toast, and the
        // content layout stays hidden.
        Stub.await("the refusal", () -> "조직도에 없는 사용자입니다.".equals(Stub.toast()));
        assertFalse(Stub.shown(unknown.findViewById(R.id.layout_content)));
    }

    static Dialog dialog(MainActivity main, String tag) {
        // Executes pending transactions first so a dialog fragment shown just before is found by
        // its tag.
        main.getSupportFragmentManager().executePendingTransactions();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Logs in and opens the organisation section as the profile's Organ radio does. */
    static MainActivity organ(String userId) {
        MainActivity main = Stub.login(userId);
        // Calls the same handler the Organ radio of the side profile menu triggers, without
        // clicking the view.
        main.onSideProfileMenuSelected(AppConstants.MenuId.Organ);
        return main;
    }

    static String texts(Dialog dialog, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            // Adds a space only between values, so the result has no leading or trailing space.
            // Each id must name a TextView.
            sb.append(sb.length() == 0 ? "" : " ").append(((TextView) dialog.findViewById(id)).getText());
        }
        return sb.toString();
    }

    /** The names shown in a tree, in order. */
    static List<String> names(View root) {
        List<String> list = new ArrayList<>();
        // views returns only radio_name views in depth-first order, so the list follows the
        // on-screen order of the tree.
        for (View v : views(root)) {
            list.add(((TextView) v).getText().toString());
        }
        return list;
    }

    /** The name view (department or member line) that starts with the text. */
    static View named(View root, String text) {
        for (View v : views(root)) {
            // A prefix match, so a person's name finds their whole line. The first match in tree
            // order wins.
            if (((TextView) v).getText().toString().startsWith(text)) {
                return v;
            }
        }
        return null;
    }

    /** A layout pass tall enough to show every row (the list asks for more near its end). */
    static void layout(View list) {
        // 480 by 8000 pixels is tall enough to lay out every row, so the list sees its end and
        // requests the next page.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
    }

    static void search(BaseActivity activity, String text) {
        EditText edit = activity.findViewById(R.id.edit_title_search);
        // Setting the text alone does not search; the editor action below fires the same path as
        // the keyboard's search key.
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static String addresses(Activity activity, int id) {
        List<String> list = new ArrayList<>();
        // The token field's objects are read in order; an empty field yields the string "[]",
        // which the waits compare against.
        for (AddressResponse a : ((InsaTokenCompleteTextView) activity.findViewById(id)).getObjects()) {
            list.add(a.EmailAddress);
        }
        return list.toString();
    }

    static String emails(Collection<MailAddressResponse> addresses) {
        List<String> list = new ArrayList<>();
        for (MailAddressResponse a : addresses) {
            // MailAddressResponse names its field EMailAddress, unlike AddressResponse's
            // EmailAddress.
            list.add(a.EMailAddress);
        }
        return list.toString();
    }

    /** The row that shows the text (a department name, or the start of a member's line). */
    static View row(View root, String text) {
        View v = named(root, text);
        // findViewById also searches a view's descendants, so the first ancestor that contains a
        // check view is the row. A null start returns null.
        while (v != null && v.findViewById(R.id.check) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    static List<View> views(View root) {
        List<View> list = new ArrayList<>();
        // A null root yields an empty list, so named and row return null for a view that is not
        // there yet.
        if (root == null) {
            return list;
        } else if (root.getId() == R.id.radio_name) {
            // The walk stops at a name view and does not descend into it.
            list.add(root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                list.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return list;
    }
}
