/*
 * Robolectric tests of the attendance-time screen, reached by logging in as "alice" and checking
 * the time radio menu. setUp resets the stub, logs in, switches menus and waits until the time
 * layout is shown, then keeps that layout in screen. Every test and helper below reads its views
 * from screen. The tests cover today's defaults and the overtime totals after a save, inline
 * server refusals and a closed day, and a fragment restored before its first answer came.
 */
package com.zentetor.share.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.zentetor.Stub;
import com.zentetor.common.R;
import com.zentetor.share.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Attendance time of alice (00002): 15-minute spinners, index = minutes / 15. */
@RunWith(RobolectricTestRunner.class)
public class TimeFragmentTest {

    /**
     * Spinner positions are minutes since midnight divided by 15, so 08:30 is 510 / 15 = 34, 18:00
     * is 1080 / 15 = 72 and 22:00 is 1320 / 15 = 88.
     */
    private static final int H0830 = 34, H0900 = 36, H1800 = 72, H1900 = 76, H2200 = 88;

    private MainActivity main;
    private View screen;

    @Before
    public void setUp() throws Exception {
        // Reset runs before login so each test starts from the stub's reset state and not from
        // what an earlier test saved.
        Stub.reset();
        main = Stub.login("alice");
        Stub.check(main, R.id.radio_menu_time);
        // Waiting first means screen is the displayed time layout, not a lookup made before the
        // menu switch has finished.
        Stub.await("the time screen", () -> Stub.shown(main.findViewById(R.id.layout_time)));
        screen = main.findViewById(R.id.layout_time);
    }

    @Test
    public void todayShowsTheDefaultsAndASaveComesBackWithItsOvertime() {
        assertEquals(LocalDate.now().toString(), text(R.id.button_date));
        assertEquals(H0900, spinner(R.id.spin_start_time).getSelectedItemPosition());
        assertEquals(H1800, spinner(R.id.spin_end_time).getSelectedItemPosition());
        // The totals before the save are kept so the later checks compare a difference, not
        // absolute values that depend on the stub's other days.
        double week = Double.parseDouble(text(R.id.text_ot_week));
        double month = Double.parseDouble(text(R.id.text_ot_month));

        save(H0830, H1900);
        // A change in the week total signals that the save's answer has been applied, and the
        // toast and spinners are checked only after it.
        Stub.await("the saved day", () -> Double.parseDouble(text(R.id.text_ot_week)) != week);
        assertEquals(main.getString(R.string.time_save), Stub.toast());
        assertEquals(H0830, spinner(R.id.spin_start_time).getSelectedItemPosition());
        assertEquals(H1900, spinner(R.id.spin_end_time).getSelectedItemPosition());
        // Going from 09:00-18:00 to 08:30-19:00 adds half an hour before and an hour after, which
        // is 1.5 hours added to both totals.
        assertEquals(week + 1.5, Double.parseDouble(text(R.id.text_ot_week)), 0.001);
        assertEquals(month + 1.5, Double.parseDouble(text(R.id.text_ot_month)), 0.001);
    }

    @Test
    public void invalidEntriesShowTheServersMessageInlineAndClosedDaysCannotBeSaved() {
        // An end index of 34 with a start index of 76 puts the end before the start, and the
        // server's message is expected inline in text_error.
        save(H1900, H0830);
        Stub.await("the refusal", () -> !text(R.id.text_error).isEmpty());
        assertEquals("퇴근 시간은 출근 시간보다 늦어야 합니다.", text(R.id.text_error));

        // Picking another date must clear the earlier error, so the wait needs both the new date
        // text and an empty error.
        pickDate(LocalDate.now().plusDays(1));
        Stub.await("tomorrow", () -> text(R.id.button_date).equals(LocalDate.now().plusDays(1).toString()) && text(R.id.text_error).isEmpty());
        save(H0900, H1800);
        Stub.await("the refusal", () -> !text(R.id.text_error).isEmpty());
        assertEquals("미래 날짜의 근태는 입력할 수 없습니다.", text(R.id.text_error));

        // A day 25 days back is expected to be closed: its stored end loads as index 88 (22:00),
        // and the save button is hidden.
        pickDate(LocalDate.now().minusDays(25));
        Stub.await("a closed day", () -> text(R.id.button_date).equals(LocalDate.now().minusDays(25).toString()));
        assertEquals(H2200, spinner(R.id.spin_end_time).getSelectedItemPosition());
        assertFalse(Stub.shown(screen.findViewById(R.id.button_save)));
    }

    @Test
    public void aScreenRecreatedBeforeItsFirstAnswerAsksAgain() {
        // commitNow attaches the new fragment synchronously, so it exists before it is saved and
        // restored.
        TimeFragment first = TimeFragment.newInstance();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.layout_content, first).commitNow();
        // saved before the first answer has come, as a rotation at once does
        TimeFragment restored = Stub.restored(main, first);

        View view = restored.getView();
        // The restored fragment's own view must show today's date and the 09:00 start, which
        // proves that it asked for its data again.
        Stub.await("the time screen", () -> Stub.shown(view.findViewById(R.id.layout_time)));
        assertEquals(LocalDate.now().toString(), Stub.text(view, R.id.button_date));
        assertEquals(H0900, ((Spinner) view.findViewById(R.id.spin_start_time)).getSelectedItemPosition());
    }

    /**
     * Only sets the selections and clicks save; the answer comes asynchronously, so callers wait
     * on a view change afterwards.
     */
    private void save(int start, int end) {
        spinner(R.id.spin_start_time).setSelection(start);
        spinner(R.id.spin_end_time).setSelection(end);
        screen.findViewById(R.id.button_save).performClick();
    }

    /** The date button's calendar: the day picked, then its done button. */
    private void pickDate(LocalDate day) {
        screen.findViewById(R.id.button_date).performClick();
        // The picker is a dialog fragment whose tag is its class name, and it appears only after
        // the click has been processed.
        Stub.await("the calendar", () -> main.getSupportFragmentManager().findFragmentByTag(CalendarDatePickerDialogFragment.class.getName()) != null);
        CalendarDatePickerDialogFragment calendar = (CalendarDatePickerDialogFragment) main.getSupportFragmentManager().findFragmentByTag(CalendarDatePickerDialogFragment.class.getName());
        // The picker takes a zero-based month, so LocalDate's 1-12 month is reduced by one; for
        // example, March is passed as 2.
        calendar.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        calendar.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
    }

    private Spinner spinner(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return Stub.text(screen, id);
    }
}
