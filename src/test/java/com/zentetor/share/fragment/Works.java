package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentetor.Stub;
import com.zentetor.common.R;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.activity.OrganActivity;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test support of the work screens: the way in through the main screen, and what a screen shows. */
final class Works {

    /** The intent of the last activity opened with next(). */
    static Intent started;

    /** Logs in and opens the work section through the profile's radio; the schedule month shows. */
    static MainActivity work(String user) throws Exception {
        MainActivity main = Stub.login(user);
        Stub.check(main, R.id.radio_menu_work);
        Stub.await("the schedule month", () -> content(main) instanceof WorkScheduleListFragment && content(main).getView() != null
                && ((com.zentetor.share.view.WorkCalendarView) content(main).getView().findViewById(R.id.work_calendar)).getWorks().length > 0);
        return main;
    }

    /** Picks a work menu in the side panel (its name with its count) and waits for its list. */
    static <T extends Fragment> T menu(MainActivity main, String name, Class<T> type) {
        click(main.findViewById(R.id.layout_side_menu), name);
        Stub.await(name, () -> type.isInstance(content(main)));
        return type.cast(content(main));
    }

    static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_content);
    }

    static void option(Fragment fragment, int itemId) {
        fragment.onOptionsItemSelected(new RoboMenuItem(itemId));
    }

    /** The dialog of that type the activity shows, once it is there. */
    static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        Stub.await(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return true;
                }
            }
            return false;
        });
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static View root(android.support.v4.app.DialogFragment dialog) {
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** The texts of the visible text views under the view, after a layout pass (lists bind their rows). */
    static List<String> texts(View view) {
        layout(view);
        List<String> texts = new ArrayList<>();
        collect(view, texts, null);
        return texts;
    }

    /** The visible text view whose text contains the given text, or null. */
    static TextView find(View view, String text) {
        layout(view);
        List<TextView> found = new ArrayList<>();
        collect(view, new ArrayList<>(), v -> {
            if (found.isEmpty() && v.getText().toString().contains(text)) {
                found.add(v);
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the text: the nearest view from it up that listens to clicks. */
    static void click(View view, String text) {
        View v = find(view, text);
        assertNotNull("no " + text + " in " + texts(view), v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        Stub.await("the tap", () -> true);
    }

    /** In the row of a list or tree that shows the text, its view of that id. */
    static View row(View view, String text, int id) {
        View v = find(view, text);
        assertNotNull("no " + text + " in " + texts(view), v);
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** Answers the organisation screen the given screen opened last with the people picked there. */
    static void organ(Activity from, String... emails) {
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(OrganActivity.class.getName(), request.getComponent().getClassName());
        LinkedHashSet<MailAddressResponse> picked = new LinkedHashSet<>();
        for (String email : emails) {
            picked.add(new MailAddressResponse(email.substring(0, email.indexOf('@')), email));
        }
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("EXTRA_TO", picked));
        Stub.await("the pick", () -> true);
    }

    /** Today plus the given days, at midnight (as a day of the month grid). */
    static Calendar day(int plus) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, plus);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    static int count(View view, String text) {
        int n = 0;
        for (String t : texts(view)) {
            n += t.equals(text) ? 1 : 0;
        }
        return n;
    }

    /** Starts, as the framework would, the activity the screen asked for last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        started = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it (with next()). */
    static void back(Activity from, Intent request, Activity done) {
        try {
            Stub.await("the screen to close", done::isFinishing);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " (toast: " + Stub.toast() + ")");
        }
        shadowOf(from).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The write page hands the body over by navigating to appfunc://<encoded body>, as its WebSave does. */
    static void save(Fragment write, String body) throws Exception {
        option(write, R.id.action_write);
        WebView page = write.getView().findViewById(R.id.webview_body);
        assertEquals("javascript:WebSave();", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "appfunc://" + URLEncoder.encode(body, "UTF-8").replace("+", "%20"));
    }

    /** A page the app's web view loads. */
    static String page(WebView view) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(view).getLastLoadedUrl()).build()).execute()) {
            return response.body().string();
        }
    }

    private static void layout(View view) {
        view = view.getRootView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(12000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 12000);
        bind(view);
    }

    /** Lists in dialogs and scroll views: laid out at their full height, so that every row is bound. */
    private static void bind(View view) {
        if (view instanceof android.support.v7.widget.RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, 1080, view.getMeasuredHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                bind(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void collect(View view, List<String> texts, java.util.function.Consumer<TextView> each) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
            if (each != null) {
                each.accept((TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, each);
            }
        }
    }
}
