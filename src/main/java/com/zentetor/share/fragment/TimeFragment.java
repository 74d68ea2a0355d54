/*
 * Lets the user view one day's start and end times with weekly and monthly OT values, and save new
 * times. onCreateView builds 96 quarter-hour slots for both spinners and keeps the time layout
 * hidden until data arrives. onActivityCreated either requests the day or redraws from a saved
 * response. Each response goes into timeGet and is drawn by responseGetTime. Picking a date loads
 * that day, and saving sends the chosen slots for timeGet's date and then reloads it. The date
 * picker and save both read timeGet.Date, so they depend on a response having been stored.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.exception.ExpiredLoginKeyException;
import com.zentetor.api.exception.InvalidLoginKeyException;
import com.zentetor.api.exception.ServiceException;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.TimeGetResponse;
import com.zentetor.api.service.TimeService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.util.BaseServiceCallback;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class TimeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle key for the last loaded response, so a recreated fragment can redraw without a new
     * request.
     */
    private static final String KEY_TIME = "KEY_TIME";

    private Context context;
    private PreferenceHelper pref;
    private TimeService timeService;

    private TimeListener listener;

    /**
     * Last day loaded from the server; null until the first request succeeds.
     */
    private TimeGetResponse timeGet;
    /**
     * Parallel arrays by spinner position: timeKeys holds zero-padded "HH:mm" strings in ascending
     * order, which the binary search in responseGetTime needs, and timeNames holds the labels
     * shown.
     */
    private String[] timeKeys;
    private String[] timeNames;

    private View timeLayout;
    private Button dateButton;
    private Spinner startTimeSpinner;
    private Spinner endTimeSpinner;
    private TextView otWeekText;
    private TextView otMonthText;
    private TextView errorText;
    private Button saveButton;

    public static TimeFragment newInstance() {
        return new TimeFragment();
    }

    public TimeFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement TimeListener; any other host fails at attach with a message
            // naming it.
            listener = (TimeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + TimeListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_time, container, false);

        timeLayout = view.findViewById(R.id.layout_time);
        dateButton = view.findViewById(R.id.button_date);
        startTimeSpinner = view.findViewById(R.id.spin_start_time);
        endTimeSpinner = view.findViewById(R.id.spin_end_time);
        otWeekText = view.findViewById(R.id.text_ot_week);
        otMonthText = view.findViewById(R.id.text_ot_month);
        errorText = view.findViewById(R.id.text_error);
        saveButton = view.findViewById(R.id.button_save);
        dateButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Kept hidden until responseGetTime has filled it with a day's data.
        timeLayout.setVisibility(View.GONE);

        setTitle(R.string.time);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        timeService = ServiceUtils.getInstance().getRetrofit(context).create(TimeService.class);

        // 96 slots are the quarter hours of one day (24 × 4).
        timeKeys = new String[96];
        timeNames = new String[96];

        Calendar calendar = Calendar.getInstance();
        // Only the time of day is used: the loop starts at 00:00 and adds 15 minutes each step, so
        // index i is i×15 minutes after midnight; for example, i = 37 is "09:15".
        calendar.set(0, 0, 0, 0, 0, 0);
        for (int i = 0; i < 96; i++) {
            String key = FormatUtils.date2string(calendar.getTime(), "HH:mm");
            timeKeys[i] = key;
            // The first four slots (00:00 to 00:45) use a pattern with a literal 0 for the hour,
            // so they read as hour 0 rather than the 12 that "h" gives.
            if (i < 4) {
                timeNames[i] = FormatUtils.date2string(calendar.getTime(), "a 0:mm");
            } else {
                timeNames[i] = FormatUtils.date2string(calendar.getTime(), "a h:mm");
            }
            calendar.add(Calendar.MINUTE, +15);
        }

        // Both spinners share one adapter over timeNames, so a selected position is also the index
        // into timeKeys.
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(getContext(), R.layout.item_time_spinner, timeNames);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startTimeSpinner.setAdapter(timeAdapter);
        endTimeSpinner.setAdapter(timeAdapter);

        if (savedInstanceState != null) {
            // The restored response lets onActivityCreated redraw the saved day without a request.
            timeGet = (TimeGetResponse) savedInstanceState.getSerializable(KEY_TIME);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_TIME, timeGet);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null restored response means the first request had not answered: it runs again.
        if (savedInstanceState == null || timeGet == null) {
            // The day asked for is that of the current time less 100 000 ms (100 seconds), so in
            // the first 100 seconds after midnight the previous day is loaded.
            Date date = new Date();
            date.setTime(date.getTime() - 100000);
            requestGetTime(date);
        } else {
            responseGetTime();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == dateButton) {
            dialogCalendar();
        } else if (v == saveButton) {
            requestSetTime();
        }
    }

    public interface TimeListener {
        void onTimeTest();
    }

    private void dialogCalendar() {
        // The picker opens on the loaded date, and the picked year, month and day become a new
        // request that replaces timeGet.
        ControlUtils.dialogDate(this, timeGet.Date, null, null, new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                requestGetTime(date);
            }
        });
    }

    private void requestGetTime(Date date) {
        String loginKey = pref.getLoginResponse().LoginKey;
        String dateKey = FormatUtils.date2string(date, "yyyy-MM-dd");

        timeService.TimeGet(loginKey, dateKey).enqueue(new ServiceCallback<ServiceResponse<TimeGetResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<TimeGetResponse> response) {
                // The response is stored before drawing so it is saved on rotation and used by
                // later date and save actions; any old error text is cleared.
                timeGet = response.value;
                responseGetTime();
                errorText.setText("");
            }
        });
    }

    private void responseGetTime() {
        timeLayout.setVisibility(View.VISIBLE);

        // Matches are exact strings: "09:15" finds index 37, while "09:10" is off the 15-minute
        // grid and gives a negative result.
        int startIndex = Arrays.binarySearch(timeKeys, timeGet.StartTime);
        int endIndex = Arrays.binarySearch(timeKeys, timeGet.EndTime);
        // times not on the 15-minute grid fall back to the first entry
        startTimeSpinner.setSelection(startIndex < 0 ? 0 : startIndex);
        endTimeSpinner.setSelection(endIndex < 0 ? 0 : endIndex);

        dateButton.setText(FormatUtils.date2string(timeGet.Date, "yyyy-MM-dd"));
        otWeekText.setText(FormatUtils.double2string(timeGet.OTWeek, "0.##"));
        otMonthText.setText(FormatUtils.double2string(timeGet.OTMonth, "0.##"));
        // The server's UseButton flag decides whether saving is offered for this day.
        saveButton.setVisibility(timeGet.UseButton ? View.VISIBLE : View.GONE);
    }

    private void requestSetTime() {
        int startIndex = startTimeSpinner.getSelectedItemPosition();
        int endIndex = endTimeSpinner.getSelectedItemPosition();
        // Spinner positions index timeKeys directly, so the 24-hour keys are sent, not the shown
        // labels.
        String startTime = timeKeys[startIndex];
        String endTime = timeKeys[endIndex];

        String loginKey = pref.getLoginResponse().LoginKey;
        String dateKey = FormatUtils.date2string(timeGet.Date, "yyyy-MM-dd");
        // Meal and OT types are always sent as 0.
        int mealType = 0;
        int otType = 0;

        // This callback shows progress around the call and handles failures itself instead of
        // using the activity-bound callback from requestGetTime.
        timeService.TimeSet(loginKey, dateKey, startTime, endTime, mealType, otType).enqueue(new ServiceCallback<>(new BaseServiceCallback.ServiceCallbackListener() {
            @Override
            public void onCallbackBegin() {
                getBaseActivity().beginProgress();
            }

            @Override
            public void onCallbackEnd(boolean success, String message, Throwable cause) {
                getBaseActivity().endProgress();
                errorText.setText("");

                if (success) {
                    // On success the same date is reloaded, so the spinners and OT values show
                    // what the server now holds.
                    requestGetTime(timeGet.Date);
                    Toast.makeText(context, R.string.time_save, Toast.LENGTH_SHORT).show();
                } else if (cause instanceof ExpiredLoginKeyException) {
                    Toast.makeText(context, R.string.service_exception_expired_login_key, Toast.LENGTH_SHORT).show();
                } else if (cause instanceof InvalidLoginKeyException) {
                    Toast.makeText(context, R.string.service_exception_invalid_login_key, Toast.LENGTH_SHORT).show();
                } else if (cause instanceof ServiceException) {
                    errorText.setText(message);
                } else if (cause instanceof IOException) {
                    Toast.makeText(context, R.string.service_exception_io, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }
}
