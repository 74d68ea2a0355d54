package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetor.Stub;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.common.R;
import com.zentetor.share.activity.MailWriteActivity;
import com.zentetor.share.activity.OrganActivity;
import com.zentetor.share.adapter.OrganAddressListRecyclerAdapter;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.view.InsaTokenCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrganFragmentTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    /** Job 3: mail write's picker puts a department into Cc and a person found by name into Bcc. */
    @Test
    public void mailWritePicksADepartmentAndAPersonIntoItsFields() {
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        Intent start = new Intent().putExtra(MailWriteActivity.EXTRA_WRITE_MODE, MailWriteFragment.WriteMode.Write);
        MailWriteActivity write = Robolectric.buildActivity(MailWriteActivity.class, start).setup().get();
        write.findViewById(R.id.button_cc).performClick();
        Intent pick = shadowOf(write).getNextStartedActivity();
        OrganActivity organ = Robolectric.buildActivity(OrganActivity.class, pick).setup().get();

        View chart = organ.findViewById(R.id.layout_organ);
        Stub.await("my organisation", () -> row(chart, "Bob Lee") != null);
        row(chart, "Planning Team").findViewById(R.id.check).performClick();
        organ.findViewById(R.id.button_add_cc).performClick();
        search(organ, "Kate");
        View staff = organ.findViewById(R.id.layout_employee);
        assertTrue(Stub.shown(staff));
        Stub.await("the staff found", () -> row(staff, "Kate Han") != null);
        row(staff, "Kate Han").findViewById(R.id.check).performClick();
        organ.findViewById(R.id.button_add_bcc).performClick();
        assertEquals("받는사람 0", text(organ, R.id.button_add_to));
        assertEquals("참조 1", text(organ, R.id.button_add_cc));
        organ.finish();
        shadowOf(write).receiveResult(pick, shadowOf(organ).getResultCode(), shadowOf(organ).getResultIntent());
        Stub.await("the tokens", () -> !addresses(write, R.id.edit_bcc).equals("[]"));

        assertEquals("[]", addresses(write, R.id.edit_to));
        assertEquals("[team-planning@corp.example]", addresses(write, R.id.edit_cc));
        assertEquals("[kate@corp.example]", addresses(write, R.id.edit_bcc));
    }

    /** The work, resource and share-user pickers: people only, with To as the one "choice" button. */
    @Test
    public void choicePickerOffersPeopleOnlyAndAddsToThePreselection() {
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        LinkedHashSet<MailAddressResponse> to = new LinkedHashSet<>();
        to.add(new MailAddressResponse("Bob Lee", "bob@corp.example"));
        Intent pick = new Intent().putExtra("EXTRA_CHOICE_USER", true).putExtra("EXTRA_TO", to);
        OrganActivity organ = Robolectric.buildActivity(OrganActivity.class, pick).setup().get();

        View chart = organ.findViewById(R.id.layout_organ);
        Stub.await("my organisation", () -> row(chart, "Design Part") != null);
        assertFalse(Stub.shown(row(chart, "Planning Team").findViewById(R.id.check)));
        assertFalse(Stub.shown(organ.findViewById(R.id.button_add_cc)));
        assertEquals("선택", text(organ, R.id.button_add_to));
        row(chart, "Alice Kim").findViewById(R.id.check).performClick();
        row(chart, "Bob Lee").findViewById(R.id.check).performClick();
        organ.findViewById(R.id.button_add_to).performClick();

        assertTrue(organ.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organ).getResultCode());
        assertEquals("[bob@corp.example, alice@corp.example]",
                emails((Collection<MailAddressResponse>) shadowOf(organ).getResultIntent().getSerializableExtra("EXTRA_TO")));
    }

    /** The address book tab: searches under two characters are not run, others page by 20. */
    @Test
    public void addressBookSearchesAndPages() {
        Stub.loginByGeneral(Stub.loginScreen(), "alice", Stub.PASSWORD);
        Intent pick = new Intent().putExtra("EXTRA_CHOICE_USER", true).putExtra("EXTRA_TO", new LinkedHashSet<MailAddressResponse>());
        OrganActivity organ = Robolectric.buildActivity(OrganActivity.class, pick).setup().get();
        RecyclerView list = organ.findViewById(R.id.list_address);
        organ.getTabLayout().getTabAt(0).select();

        search(organ, "k");
        Stub.await("the short search", () -> !((OrganAddressListRecyclerAdapter) list.getAdapter()).isLoading());
        assertTrue(Stub.shown(organ.findViewById(R.id.text_warn_input)));
        assertEquals(0, list.getAdapter().getItemCount());

        search(organ, "example");
        Stub.await("the first page", () -> list.getAdapter().getItemCount() == 20);
        assertFalse(Stub.shown(organ.findViewById(R.id.text_warn_input)));
        layout(list);
        Stub.await("the second page", () -> list.getAdapter().getItemCount() == 28);
        layout(list);
        assertFalse(((OrganAddressListRecyclerAdapter) list.getAdapter()).isLoading());
    }

    /** A layout pass tall enough to show every row (the list asks for more near its end). */
    static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
    }

    static void search(BaseActivity activity, String text) {
        EditText edit = activity.findViewById(R.id.edit_title_search);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String addresses(Activity activity, int id) {
        List<String> list = new ArrayList<>();
        for (AddressResponse a : ((InsaTokenCompleteTextView) activity.findViewById(id)).getObjects()) {
            list.add(a.EmailAddress);
        }
        return list.toString();
    }

    static String emails(Collection<MailAddressResponse> addresses) {
        List<String> list = new ArrayList<>();
        for (MailAddressResponse a : addresses) {
            list.add(a.EMailAddress);
        }
        return list.toString();
    }

    /** The row that shows the text (a department name, or the start of a member's line). */
    static View row(View root, String text) {
        if (root.getId() == R.id.radio_name && ((TextView) root).getText().toString().startsWith(text)) {
            while (root.findViewById(R.id.check) == null) {
                root = (View) root.getParent();
            }
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
