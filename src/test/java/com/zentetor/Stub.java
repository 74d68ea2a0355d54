package com.zentetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.common.PreferenceUtils;
import com.zentetor.common.R;
import com.zentetor.share.activity.LoginActivity;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.util.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the stub server (stubs/server, started by the build) and the app's way in, the
 * login screen.
 */
public final class Stub {

    public static final String PASSWORD = "Passw0rd!";

    /**
     * Gives the stub server its seed state back and drops the app's singletons of earlier tests,
     * once the calls an earlier test left running have ended and their answers have gone.
     */
    public static void reset() throws Exception {
        Field services = ServiceUtils.class.getDeclaredField("instance");
        services.setAccessible(true);
        if (services.get(null) != null) {
            for (String name : new String[]{"retrofit", "gqmsRetrofit", "midashelpRetrofit"}) {
                Field field = ServiceUtils.class.getDeclaredField(name);
                field.setAccessible(true);
                Retrofit retrofit = (Retrofit) field.get(services.get(null));
                if (retrofit != null) {
                    Dispatcher dispatcher = ((OkHttpClient) retrofit.callFactory()).dispatcher();
                    dispatcher.cancelAll();
                    while (dispatcher.runningCallsCount() > 0) {
                        Thread.sleep(10);
                    }
                }
            }
            for (int i = 0; i < 10; i++) {
                try {
                    shadowOf(Looper.getMainLooper()).idle();
                    break;
                } catch (RuntimeException e) {
                    // an answer for a screen of the earlier test that is gone
                }
            }
            ShadowToast.reset();
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // started by the answers of an earlier test's screens
            }
        }
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://portal.corp.example/stub/reset")
                .post(RequestBody.create(null, new byte[0])).build()).execute()) {
            assertEquals(200, response.code());
        }
        for (Class<?> type : new Class<?>[]{PreferenceHelper.class, PreferenceUtils.class, ServiceUtils.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The server answers the next request of that call (such as "/nmobile/mail/MailList") with a bare 503, as an outage does. */
    public static void failNext(String path) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://portal.corp.example/stub/fail?path=" + path)
                .post(RequestBody.create(null, new byte[0])).build()).execute()) {
            assertEquals(200, response.code());
        }
    }

    /**
     * Keeps the stub server busy until the returned latch opens: it serves one request at a time,
     * and this one's body waits for the latch, so the app's requests meanwhile are answered after.
     */
    public static CountDownLatch holdServer() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch held = new CountDownLatch(1);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("hold");
                sink.flush();
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
        new OkHttpClient().newCall(new Request.Builder().url("https://portal.corp.example/stub/hold").post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        assertTrue(held.await(20, TimeUnit.SECONDS));
        Thread.sleep(200); // the server reads the body now
        return release;
    }

    /** Waits until the app's calls to the portal have all been answered, and lets the answers in. */
    public static void answered(Context context) {
        Dispatcher calls = ((OkHttpClient) ServiceUtils.getInstance().getRetrofit(context).callFactory()).dispatcher();
        await("the server's answers", () -> calls.runningCallsCount() == 0);
        idle();
    }

    /** The fragment replaced in its container by a new one made from its saved state, as a recreation makes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T restored(FragmentActivity activity, T fragment) {
        Fragment.SavedState state = activity.getSupportFragmentManager().saveFragmentInstanceState(fragment);
        T again;
        try {
            again = (T) fragment.getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        again.setArguments(fragment.getArguments());
        again.setInitialSavedState(state);
        activity.getSupportFragmentManager().beginTransaction().replace(fragment.getId(), again).commitNow();
        return again;
    }

    /** Runs the main looper until the condition holds (server answers arrive on it). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start a screen of that class (passing over any other it started) and returns its intent. */
    public static Intent started(Activity activity, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        await(type.getSimpleName(), () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            found[0] = next != null && type.getName().equals(next.getComponent().getClassName()) ? next : null;
            return found[0] != null;
        });
        return found[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Picks the day that many days from today in the date picker the button opens. */
    public static void pickDate(FragmentManager fragments, View button, int days) {
        button.performClick();
        idle();
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment) fragments
                .findFragmentByTag(CalendarDatePickerDialogFragment.class.getName());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The login screen, with the sites loaded from the server. */
    public static LoginActivity loginScreen() {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final Spinner domains = activity.findViewById(com.zentetor.hallaM.R.id.spin_app_type);
        await("the sites", () -> domains.getAdapter() != null);
        return activity;
    }

    /** A general login on the screen; returns the intent it starts MainActivity with, or null. */
    public static Intent loginByGeneral(LoginActivity activity, String userId, String password) {
        ((EditText) activity.findViewById(R.id.edit_user_id)).setText(userId);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        ShadowToast.reset();
        activity.findViewById(R.id.button_login).performClick();
        await("the login answer", () -> shadowOf(activity).peekNextStartedActivity() != null || toast() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs the user in through the login screen and starts the main screen as the login does. */
    public static MainActivity login(String userId) {
        return loginController(userId).get();
    }

    /** As login, with the main screen's controller, to recreate it as a rotation does. */
    public static ActivityController<MainActivity> loginController(String userId) {
        Intent intent = loginByGeneral(loginScreen(), userId, PASSWORD);
        if (intent == null) {
            fail("login refused: " + toast());
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Taps a radio of the side profile as a user does, later than its 100 ms debounce after the last one. */
    public static void check(Activity activity, int radioId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        try {
            Thread.sleep(150); // the debounce reads the wall clock, which idleFor does not move
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        activity.findViewById(radioId).performClick();
    }
}
