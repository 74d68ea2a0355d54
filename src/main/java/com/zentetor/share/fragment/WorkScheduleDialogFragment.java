/*
 * Shows the work schedule entries for one day in a dialog and lets the user pick an entry or ask
 * to add one for that day. The day comes in the arguments as a Calendar. After onCreateDialog has
 * inflated the views and built the WorkService, onActivityCreated calls processWorkScheduleList,
 * which sets the title and fills the RecyclerView. It either filters an array the caller supplied
 * or fetches that day from the server. Header taps and eligible item taps go to the listener held
 * in a field, and each one then closes the dialog.
 */
package com.zentetor.share.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.response.WorkListResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.adapter.WorkScheduleListRecyclerAdapter;
import com.zentetor.share.base.BaseDialogFragment;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WorkScheduleDialogFragment extends BaseDialogFragment implements WorkScheduleListRecyclerAdapter.WorkScheduleListAdapterListener, View.OnClickListener {

    /**
     * ARG_WORK_SCHEDULES is optional; when it is absent, processWorkScheduleList takes the server
     * request path instead of the filter path.
     */
    private static final String ARG_DATE = "ARG_DATE";
    private static final String ARG_WORK_SCHEDULES = "ARG_WORK_SCHEDULES";

    /**
     * Each callback is followed at once by dismiss().
     */
    public interface WorkScheduleDialogListener {

        void onWorkScheduleDialogAdd(Calendar cal);

        void onWorkScheduleDialogClick(WorkListItemResponse workSchedule);
    }

    private WorkService workService;
    private WorkScheduleDialogListener listener;
    private View headerLayout;
    private ScrollView scroll;
    private TextView dateText;
    private RecyclerView workRecyclerView;
    private Button okButton;
    private Context context;
    private PreferenceHelper pref;

    /**
     * The listener goes into a plain field, not the arguments Bundle, so it is lost if the system
     * recreates the fragment; only the date is kept in the arguments.
     */
    public static WorkScheduleDialogFragment newInstance(Calendar cal, @NonNull WorkScheduleDialogListener listener) {

        WorkScheduleDialogFragment dialogFragment = new WorkScheduleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_DATE, cal);
        dialogFragment.setArguments(bundle);
        dialogFragment.listener = listener;

        return dialogFragment;
    }

    /**
     * Builds the single-date instance first and adds the array to the same Bundle. A null array is
     * stored as null, which later makes processWorkScheduleList fetch from the server instead.
     */
    public static WorkScheduleDialogFragment newInstance(Calendar cal, WorkListItemResponse[] workSchedules, @NonNull WorkScheduleDialogListener listener) {

        WorkScheduleDialogFragment dialogFragment = newInstance(cal, listener);
        Bundle bundle = dialogFragment.getArguments();
        bundle.putSerializable(ARG_WORK_SCHEDULES, workSchedules);

        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener (kept only in a field), so it closes.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_work_schedule, null);
        headerLayout = contentView.findViewById(R.id.layout_header);
        scroll = contentView.findViewById(R.id.scroll);
        dateText = contentView.findViewById(R.id.text_date);
        workRecyclerView = contentView.findViewById(R.id.list_work);
        okButton = contentView.findViewById(R.id.button_ok);

        headerLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // These three fields are set here and read later by the loaders, so
        // processWorkScheduleList depends on onCreateDialog having run first.
        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(contentView);

        return builder.create();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Loads only on first creation; when the fragment is restored from saved state, nothing is
        // loaded here, as the restored dialog has closed itself in onCreate.
        if (savedInstanceState == null) {
            processWorkScheduleList();
        }
    }

    @Override
    public void onWorkScheduleListClick(WorkListItemResponse workSchedule) {

        // Only entries with MemberLevel below 5 are handed back. A level-4 entry reaches the
        // listener and closes the dialog, while a tap on a level-5 entry does nothing and leaves
        // the dialog open.
        if (workSchedule.MemberLevel < 5) {

            listener.onWorkScheduleDialogClick(workSchedule);
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        // The header acts as the add control and returns the same Calendar the dialog was opened
        // with.
        if (v == headerLayout) {

            Calendar cal = (Calendar) getArguments().getSerializable(ARG_DATE);
            listener.onWorkScheduleDialogAdd(cal);
            dismiss();
        } else if (v == okButton) {

            dismiss();
        }
    }

    private void processWorkScheduleList() {

        Calendar cal = (Calendar) getArguments().getSerializable(ARG_DATE);

        String title = FormatUtils.date2string(cal.getTime(), DateFormat.FULL);
        dateText.setText(title);

        WorkListItemResponse[] workSchedules = (WorkListItemResponse[]) getArguments().getSerializable(ARG_WORK_SCHEDULES);

        // A supplied array, even an empty one, is only filtered and never fetched again; only a
        // missing array triggers the request.
        if (workSchedules == null) {
            requestWorkScheduleList(cal);
        } else {
            filterWorkScheduleList(cal, workSchedules);
        }
    }

    private void scrollTop() {

        // Posting defers the scroll until after messages already queued on this thread's looper,
        // such as the layout of the adapter just set, so it runs once the list is in place.
        new Handler().post(new Runnable() { @Override public void run() { scroll.smoothScrollTo(0, 0); }});
    }

    private void requestWorkScheduleList(Calendar cal) {

        // Start and end are the same day string, so the request covers exactly the dialog's day,
        // and the server's items are shown without the local date filter.
        String startDate = FormatUtils.date2string(cal.getTime(), "yyyy-MM-dd");
        String endDate = startDate;
        String loginKey = pref.getLoginResponse().LoginKey;

        workService.WorkList(loginKey, startDate, endDate, "All", "", 9999, 1).enqueue(new ServiceCallback<ServiceResponse<WorkListResponse>>(getBaseActivity()) {

            @Override
            public void onSuccess(ServiceResponse<WorkListResponse> result) {

                WorkListItemResponse[] workSchedules = result.value.Items;
                workRecyclerView.setAdapter(new WorkScheduleListRecyclerAdapter(workSchedules, WorkScheduleDialogFragment.this));

                scrollTop();
            }
        });
    }

    /**
     * Keeps the entries whose date span, compared by calendar day only, includes the dialog's day,
     * in their original order.
     */
    private void filterWorkScheduleList(Calendar cal, WorkListItemResponse[] workSchedules) {

        ArrayList<WorkListItemResponse> filterWorkSchedules = new ArrayList<>();

        for (WorkListItemResponse workSchedule : workSchedules) {

            Calendar startDate = FormatUtils.createCalendar(workSchedule.StartDate);
            Calendar endDate = FormatUtils.createCalendar(workSchedule.EndDate);

            // tasks are shown only on their end date
            if (TextUtils.equals(workSchedule.WorkType, WorkListItemResponse.TYPE_TASK)) {
                startDate = endDate;
            }

            // Fixed-width yyyyMMdd strings sort in the same order as the days they represent, so
            // compareTo gives day order while hours and minutes are ignored.
            String startDateString = FormatUtils.date2string(startDate.getTime(), "yyyyMMdd");
            String endDateString = FormatUtils.date2string(endDate.getTime(), "yyyyMMdd");
            String dateString = FormatUtils.date2string(cal.getTime(), "yyyyMMdd");

            // Both ends are inclusive. An entry running from 23:00 the day before to 01:00 on the
            // dialog's day has a start string below the day string and an end string equal to it,
            // so it is kept. A task is kept only when its end day equals the day.
            if (startDateString.compareTo(dateString) <= 0 && endDateString.compareTo(dateString) >= 0) {

                filterWorkSchedules.add(workSchedule);
            }
        }

        workRecyclerView.setAdapter(new WorkScheduleListRecyclerAdapter(filterWorkSchedules, this));

        scrollTop();
    }
}
