/*
 * Tests the main screen's board side panel, the News home and the post lists the panel opens,
 * under Robolectric against the stub server. The package-level static helpers are shared with
 * BoardDetailFragmentTest. content polls the layout_content container until a fragment of the
 * wanted type is there and, for a list, loaded; treeRow and boards read the side panel's visible
 * name views. rows reaches a list's RecyclerView, and subjects binds each adapter position into a
 * fresh holder to read its subject. Most tests first wait for the home, then pick a board in the
 * tree, then act on its list.
 */
package com.zentetor.share.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetor.Stub;
import com.zentetor.app.AppConstants.MenuId;
import com.zentetor.common.R;
import com.zentetor.share.activity.BoardDetailActivity;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.adapter.BoardListRecyclerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zentetor.Stub.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boards from the main screen: the News and Board menus' board trees, the News home and the post
 * lists, against the stub server's boards (stubs/server/data/board.json).
 */
@RunWith(RobolectricTestRunner.class)
public class BoardListFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Each test logs in afresh, so every test starts from the stub's reset state rather than
        // one left by an earlier test.
        Stub.reset();
    }

    @Test
    public void newsAndBoardMenusShowTheirBoardTreesAndSelectOne() {
        // alice opens on News: the group-wide boards, and the home as no board is remembered
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        // boards lists only visible rows, so Notice's child stays out of the list until Notice is
        // expanded.
        assertEquals(Arrays.asList("Notice", "Press", "HallaIn"), boards(main));
        // Notice's child shows when it is expanded
        treeRow(main, "Notice").findViewById(R.id.check_expand).performClick();
        assertEquals(Arrays.asList("Notice", "HR Notice", "Press", "HallaIn"), boards(main));

        // the Board menu: her company's boards, the first one selected
        main.onSideProfileMenuSelected(MenuId.Board);
        // Switching menus reloads the tree asynchronously; waiting for two names avoids reading
        // the News boards still on screen.
        Stub.await("the company's boards", () -> boards(main).size() == 2);
        assertEquals(Arrays.asList("Free Board", "Gallery"), boards(main));
        BoardListFragment list = content(main, BoardListFragment.class);
        // The first board is selected on its own: its radio is checked, the title follows it and
        // the list holds its posts.
        assertTrue(((CompoundButton) treeRow(main, "Free Board").findViewById(R.id.radio_name)).isChecked());
        assertEquals("Free Board", title(main));
        assertEquals(Arrays.asList("Useful links", "Meeting notes template", "Selling a bicycle", "Lunch club this Thursday"), subjects(rows(list)));

        // a child board picked in the tree
        treeRow(main, "Gallery").findViewById(R.id.check_expand).performClick();
        treeRow(main, "Site Photos").findViewById(R.id.radio_name).performClick();
        // The child board's list replaces the fragment, so the wait is for a different instance,
        // not a changed one.
        Stub.await("the child board", () -> content(main, BoardListFragment.class) != list);
        assertEquals("Site Photos", title(main));
        assertEquals(Arrays.asList("Foundation work done"), subjects(rows(content(main, BoardListFragment.class))));
    }

    @Test
    public void aMenuPickedBeforeTheNewsBoardsArriveStays() {
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        main.onSideProfileMenuSelected(MenuId.News);
        // Board is picked before the News pick's board request can answer.
        main.onSideProfileMenuSelected(MenuId.Board);
        BoardListFragment list = content(main, BoardListFragment.class);
        // the News panel's late answer changes nothing
        long until = System.currentTimeMillis() + 1000;
        Stub.await("a while", () -> System.currentTimeMillis() > until);
        // Same instance: the content was not replaced after the Board list loaded.
        assertEquals(list, main.getSupportFragmentManager().findFragmentById(R.id.layout_content));
        assertEquals(Arrays.asList("Free Board", "Gallery"), boards(main));
    }

    @Test
    public void aListAndItsBoardTreeRestoredFromTheirSavedStateShowThemAgainAndPageOn() {
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        treeRow(main, "Notice").findViewById(R.id.check_expand).performClick();
        treeRow(main, "Notice").findViewById(R.id.radio_name).performClick();
        BoardListFragment shown = content(main, BoardListFragment.class);
        // Read before the restore so the rebuilt list can be compared with it.
        List<String> subjects = subjects(rows(shown));

        // The returned fragment is the rebuilt instance, which the rest of the test works on.
        BoardListFragment list = Stub.restored(main, shown);
        assertEquals(subjects, subjects(rows(list)));
        Stub.idle();
        rows(list).scrollBy(0, 100000);
        // 25 is the 20 restored rows plus the last 5, so the restored list asked for page 2 rather
        // than page 1 again.
        Stub.await("page 2", () -> rows(list).getAdapter().getItemCount() == 25);

        // the boards come again, Notice expanded and selected; the restored list stays
        Stub.restored(main, main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu));
        // The tree comes back asynchronously; the following idle lets the selection be applied
        // before it is checked.
        Stub.await("the boards", () -> !boards(main).isEmpty());
        Stub.idle();
        assertEquals(Arrays.asList("Notice", "HR Notice", "Press", "HallaIn"), boards(main));
        assertTrue(((CompoundButton) treeRow(main, "Notice").findViewById(R.id.radio_name)).isChecked());
        // Restoring the side panel must not replace the restored list in the content area.
        assertEquals(list, main.getSupportFragmentManager().findFragmentById(R.id.layout_content));
    }

    @Test
    public void homeShowsTheLatestNewsAndOpensPostsAndBoards() {
        MainActivity main = Stub.login("alice");
        BoardHomeFragment home = content(main, BoardHomeFragment.class);
        RecyclerView notice = home.getView().findViewById(R.id.list_notice);
        // The notice list gaining an adapter marks the home's data as arrived; the other sections
        // are read right after.
        Stub.await("the home", () -> notice.getAdapter() != null);
        assertEquals(Arrays.asList("Welcome to the new portal", "Security badge audit", "Mentoring programme", "Library opening", "Year-end tax guide"), subjects(notice));
        assertEquals(Arrays.asList("New plant opens in Busan", "Record quarterly results", "Group wins design award"), subjects(home.getView().findViewById(R.id.list_press)));
        assertEquals(Arrays.asList("Volunteer weekend", "Meet the QA team"), subjects(home.getView().findViewById(R.id.list_hallain)));
        // the picture of a post that has one
        assertTrue(Stub.shown(notice.getChildAt(0).findViewById(R.id.image_photo)));
        // Only the first notice has a picture; the second keeps its photo view hidden.
        assertFalse(Stub.shown(notice.getChildAt(1).findViewById(R.id.image_photo)));

        // a tap opens the post
        notice.getChildAt(0).findViewById(R.id.text_subject).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        BoardDetailActivity detail = Robolectric.buildActivity(BoardDetailActivity.class, intent).setup().get();
        TextView subject = detail.findViewById(R.id.text_subject);
        Stub.await("the post", () -> subject.getText().length() > 0);
        assertEquals("Welcome to the new portal", subject.getText().toString());
        // The detail screen's title names the board the post belongs to.
        assertEquals("Notice", title(detail));

        // more opens the section's board in the News menu
        home.getView().findViewById(R.id.button_press_more).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuId.News, intent.getSerializableExtra(MainActivity.EXTRA_MENU_ID));
        // Building the main screen from the more intent checks that it lands on Press with that
        // tree row selected.
        MainActivity news = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        BoardListFragment press = content(news, BoardListFragment.class);
        assertEquals("Press", title(news));
        assertTrue(((CompoundButton) treeRow(news, "Press").findViewById(R.id.radio_name)).isChecked());
        // Press holds three posts in all, the same three the home showed.
        assertEquals(3, rows(press).getAdapter().getItemCount());
    }

    @Test
    public void listShowsPagesOfTwentyWithMarksAndLoadsMoreUntilAllAreThere() {
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        treeRow(main, "Notice").findViewById(R.id.radio_name).performClick();
        BoardListFragment list = content(main, BoardListFragment.class);
        RecyclerView rows = rows(list);
        // A first page holds 20 rows.
        assertEquals(20, rows.getAdapter().getItemCount());
        // newest first; a thumbnail and the clip of the attached guide, none on a plain post
        View first = rows.getChildAt(0);
        assertEquals("Welcome to the new portal", text(first, R.id.text_subject));
        assertEquals("Frank Kang", text(first, R.id.text_writer));
        assertEquals("41", text(first, R.id.text_view));
        assertTrue(Stub.shown(first.findViewById(R.id.image_photo)));
        assertTrue(Stub.shown(first.findViewById(R.id.image_attach)));
        assertFalse(Stub.shown(rows.getChildAt(1).findViewById(R.id.image_photo)));
        assertFalse(Stub.shown(rows.getChildAt(1).findViewById(R.id.image_attach)));
        // the clip of a post with files only
        assertTrue(Stub.shown(rows.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.image_attach)));

        // scrolling to the end loads page 2: the last 5 of 25
        rows.scrollBy(0, 100000);
        // 20 from page 1 plus 5 from page 2; position 24 is the oldest post.
        Stub.await("page 2", () -> rows.getAdapter().getItemCount() == 25);
        assertEquals("New year greetings", subjects(rows).get(24));
        // nothing more to load
        rows.scrollBy(0, 100000);
        // After the short last page a further scroll leaves the adapter idle and the count at 25.
        assertFalse(((BoardListRecyclerAdapter) rows.getAdapter()).isLoading());
        assertEquals(25, rows.getAdapter().getItemCount());

        // a refresh brings page 1 again without doubling what is shown
        list.onRefresh();
        Stub.await("the refresh", () -> !((BoardListRecyclerAdapter) rows.getAdapter()).isLoading());
        // Still 25 rather than 45: the refreshed first page is not appended on top of the rows
        // already shown.
        assertEquals(25, rows.getAdapter().getItemCount());
        assertEquals("Welcome to the new portal", subjects(rows).get(0));
    }

    @Test
    public void aPageThatFailedToLoadIsAskedForAgain() throws Exception {
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        treeRow(main, "Notice").findViewById(R.id.radio_name).performClick();
        RecyclerView rows = rows(content(main, BoardListFragment.class));

        // Only the next list request fails, so the scroll's page 2 request gets Service
        // Unavailable.
        Stub.failNext("/nmobile/Board/BoardList");
        rows.scrollBy(0, 100000);
        Stub.await("the failure", () -> !((BoardListRecyclerAdapter) rows.getAdapter()).isLoading());
        assertEquals("Service Unavailable", Stub.toast());
        // Still 20: the failed page adds nothing.
        assertEquals(20, rows.getAdapter().getItemCount());
        // the next scroll brings page 2, none skipped
        rows.scrollBy(0, -100000);
        // Scrolling up then down reaches the end again; reaching 25 shows page 2 was asked for
        // again, not page 3.
        rows.scrollBy(0, 100000);
        Stub.await("page 2", () -> rows.getAdapter().getItemCount() == 25);
        assertEquals("New year greetings", subjects(rows).get(24));
    }

    @Test
    public void searchFiltersByTheChosenFieldAndBackClearsIt() {
        MainActivity main = Stub.login("alice");
        content(main, BoardHomeFragment.class);
        treeRow(main, "Notice").findViewById(R.id.radio_name).performClick();
        BoardListFragment list = content(main, BoardListFragment.class);
        RecyclerView rows = rows(list);

        // search opens the panel, picks spinner position 1, types the keyword, taps search and
        // waits for the load to end.
        search(list, 1, "security");
        // A finished search leaves the panel closed.
        assertFalse(Stub.shown(list.getView().findViewById(R.id.layout_search)));
        assertEquals(Arrays.asList("Security badge audit", "Security training due", "Security update for all PCs"), subjects(rows));
        // the panel opens again on the last search
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(1, ((Spinner) list.getView().findViewById(R.id.spin_search_type)).getSelectedItemPosition());
        assertEquals("security", ((EditText) list.getView().findViewById(R.id.edit_search_value)).getText().toString());
        // The same menu item closes the panel again, since search requires it to open on its next
        // call.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));

        search(list, 2, "portal is open");
        assertEquals(Arrays.asList("Welcome to the new portal"), subjects(rows));
        search(list, 3, "grace");
        assertEquals(5, rows.getAdapter().getItemCount());
        search(list, 0, "employees");
        // A broad keyword is paged like the whole board, so only 20 come first.
        assertEquals(20, rows.getAdapter().getItemCount());
        search(list, 0, "no such words");
        assertEquals(0, rows.getAdapter().getItemCount());
        // No match: zero rows and the empty warning shown.
        assertTrue(Stub.shown(list.getView().findViewById(R.id.text_warn_empty)));

        // back clears the keyword and shows the whole board again
        main.onBackPressed();
        // Back with a keyword set clears it and reloads the whole board instead of leaving the
        // screen.
        Stub.await("the whole board", () -> rows.getAdapter().getItemCount() == 20);
        assertFalse(Stub.shown(list.getView().findViewById(R.id.text_warn_empty)));
    }

    /**
     * Runs one search through the toolbar item; it expects the panel to be closed when called,
     * opens it, asserts it is shown, fills the field and keyword and waits until the adapter stops
     * loading.
     */
    private static void search(BoardListFragment list, int field, String keyword) {
        View view = list.getView();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertTrue(Stub.shown(view.findViewById(R.id.layout_search)));
        ((Spinner) view.findViewById(R.id.spin_search_type)).setSelection(field);
        ((EditText) view.findViewById(R.id.edit_search_value)).setText(keyword);
        view.findViewById(R.id.button_search).performClick();
        Stub.await("the search", () -> !((BoardListRecyclerAdapter) rows(list).getAdapter()).isLoading());
    }

    /** The content fragment once it is of the given type (and, for a list, its first page arrived). */
    static <T extends Fragment> T content(MainActivity main, Class<T> type) {
        // Polls because fragment changes and first pages arrive asynchronously; for a list it also
        // requires loaded, so callers can read rows right away.
        Stub.await(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.layout_content))
                && (type != BoardListFragment.class || loaded((BoardListFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_content))));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.layout_content));
    }

    static boolean loaded(BoardListFragment list) {
        // A fragment whose view is not created yet has none, which counts as not loaded.
        RecyclerView rows = list.getView() == null ? null : (RecyclerView) list.getView().findViewById(R.id.list_board);
        // Either rows or the empty warning ends the wait, so an empty board or a zero-result
        // search also counts as loaded.
        return rows != null && (rows.getAdapter().getItemCount() > 0 || Stub.shown(list.getView().findViewById(R.id.text_warn_empty)));
    }

    static RecyclerView rows(BoardListFragment list) {
        // Needs the fragment's view; callers reach it through content, which has already waited
        // for it.
        return list.getView().findViewById(R.id.list_board);
    }

    /** The board names of the side panel's tree as shown, top to bottom. */
    static List<String> boards(MainActivity main) {
        List<String> names = new ArrayList<>();
        // names walks the side panel's whole view tree depth-first, so the order is top to bottom
        // as drawn.
        for (TextView name : names(main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu).getView(), new ArrayList<>())) {
            names.add(name.getText().toString());
        }
        return names;
    }

    /** The tree row of the named board. */
    static View treeRow(MainActivity main, String name) {
        // Waits until the name is visible, so a board inside a collapsed parent must be expanded
        // first or the wait fails.
        Stub.await("board " + name, () -> boards(main).contains(name));
        for (TextView view : names(main.getSupportFragmentManager().findFragmentById(R.id.layout_side_menu).getView(), new ArrayList<>())) {
            if (view.getText().toString().equals(name)) {
                // The name's parent is the row holding radio_name and check_expand, which callers
                // click.
                return (View) view.getParent();
            }
        }
        // Reached only if the name disappeared between the wait and the walk.
        throw new AssertionError(name);
    }

    private static List<TextView> names(View view, List<TextView> out) {
        // Matched by id, so every radio_name in the panel counts as a board name.
        if (view.getId() == R.id.radio_name) {
            out.add((TextView) view);
        }
        // instanceof is tested first in the loop guard, so a leaf view ends the recursion without
        // a failed cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            // An INVISIBLE or GONE child prunes its whole subtree, which is how collapsed children
            // stay out.
            if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                names(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The subjects the rows show (the rows the adapter holds, bound one by one). */
    static List<String> subjects(RecyclerView rows) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // A holder is created and bound for each position, so positions that are not laid out
            // on screen are read too.
            RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(i));
            rows.getAdapter().bindViewHolder(holder, i);
            subjects.add(text(holder.itemView, R.id.text_subject));
        }
        return subjects;
    }

    static String title(android.app.Activity activity) {
        // Works on any activity with a title bar, the main screen or a post screen.
        return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
    }
}
