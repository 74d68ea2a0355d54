/*
 * Shows one schedule item and lets a manager change or delete it. It fetches the item by work id
 * and template and renders title, color, period, calendar, parent task, resource, attendance and
 * share users, attachments and the body web view. The layout stays hidden until this rendering is
 * done. Modify opens WorkScheduleWriteActivity and reports an OK result through
 * onWorkScheduleDetailEdit; remove calls WorkDelete and then onWorkScheduleDetailRemove. Tapping a
 * user opens a user-info dialog, and tapping an attachment downloads it. The fetched schedule is
 * kept in the saved instance state, so it can be shown again without a new request.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.KeyDisplayNameResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.response.WorkViewResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.activity.WorkScheduleWriteActivity;
import com.zentetor.share.adapter.AttachListRecyclerAdapter;
import com.zentetor.share.adapter.MailAddressListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.receiver.DownloadReceiver;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.DateUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.zentetor.share.util.WorkBodyObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;

public class WorkScheduleDetailFragment extends BaseFragment
        implements MailAddressListRecyclerAdapter.MailAddressListAdapterListener,
        AttachListRecyclerAdapter.AttachListAdapterListener,
        UserInfoDialogFragment.UserInfoDialogListener,
        View.OnClickListener {

    /**
     * Callbacks to the host activity. Edit passes the ids returned by the write screen; remove
     * passes this fragment's own arguments.
     */
    public interface WorkScheduleDetailListener {
        void onWorkScheduleDetailEdit(String workId, String template);

        void onWorkScheduleDetailRemove(String workId, String template);
    }

    /**
     * Request code for WorkScheduleWriteActivity; onActivityResult forwards only OK results for
     * this code.
     */
    public static final int REQUEST_WORK_SCHEDULE_WRITE = 20001;

    private static final String KEY_WORK_SCHEDULE = "KEY_WORK_SCHEDULE";

    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";

    private Context context;

    private WorkScheduleDetailListener listener;

    private PreferenceHelper pref;
    private WorkService workService;

    /**
     * Null until WorkScheduleView answers or a saved copy is restored; the rendering methods and
     * editWork read it.
     */
    private WorkViewResponse workSchedule;

    private View scheduleLayout;

    private TextView titleText;
    private ImageView colorImage;
    private View calendarField;
    private TextView calendarText;
    private TextView periodText;
    private View parentTaskField;
    private TextView parentTaskText;
    private View resourceField;
    private TextView resourceText;
    private RecyclerView attendanceUserRecyclerView;
    private RecyclerView shareUserRecyclerView;
    private RecyclerView attachRecyclerView;

    private WebView bodyWebView;

    private Button modifyButton;
    private Button removeButton;

    /**
     * The ids are kept in the arguments so they survive recreation; the fetch, the delete and the
     * body web view all read them from there.
     */
    public static WorkScheduleDetailFragment newInstance(String workId, String template) {
        WorkScheduleDetailFragment fragment = new WorkScheduleDetailFragment();

        Bundle args = new Bundle();

        args.putString(ARG_WORK_ID, workId);
        args.putString(ARG_TEMPLATE, template);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host is cast here, so a host without the interface fails as soon as the fragment
            // attaches.
            listener = (WorkScheduleDetailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    WorkScheduleDetailListener.class.getSimpleName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_work_schedule_detail, container, false);

        createScheduleView(view);

        setTitle(R.string.work_schedule_view);

        context = getContext();

        pref = PreferenceHelper.getInstance(context);

        Retrofit retrofit = ServiceUtils.getInstance().getRetrofit(context);

        workService = retrofit.create(WorkService.class);

        // Restored before onActivityCreated, which decides from this value whether to fetch again.
        if (savedInstanceState != null) {
            workSchedule = (WorkViewResponse) savedInstanceState.getSerializable(KEY_WORK_SCHEDULE);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved even when null; a null restored schedule makes onActivityCreated fetch again.
        outState.putSerializable(KEY_WORK_SCHEDULE, workSchedule);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First creation fetches; recreation re-renders from the schedule restored in
        // onCreateView, or fetches too when the first answer had not come before the state was
        // saved.
        if (savedInstanceState == null || workSchedule == null) {
            requestWorkSchedule();
        } else {
            responseWorkSchedule();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WORK_SCHEDULE_WRITE && resultCode == Activity.RESULT_OK) {
            // The write screen reports the ids of the saved item, which go to the host unchanged.
            String workId = data.getStringExtra("EXTRA_WORK_ID");
            String template = data.getStringExtra("EXTRA_TEMPLATE");

            listener.onWorkScheduleDetailEdit(workId, template);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == modifyButton) {
            editWork();
        } else if (view == removeButton) {
            requestRemoveWork();
        }
    }

    @Override
    public void onMailAddressListClick(MailAddressResponse mailAddress) {
        // This fragment is passed as the dialog's listener; its positive click needs no action
        // here.
        UserInfoDialogFragment dialogFragment = UserInfoDialogFragment.newInstance(mailAddress.EMailAddress, this);

        dialogFragment.show(getChildFragmentManager(), UserInfoDialogFragment.class.getName());
    }

    @Override
    public void onAttachListClick(AttachmentResponse attachment) {
        // Starts a download of the attachment's URL under its own file name.
        DownloadReceiver.download(getActivity(), attachment.FileURL, attachment.FileName);
    }

    @Override
    public void onUserInfoDialogPositiveClick() {

    }

    private void createScheduleView(View parent) {
        scheduleLayout = parent.findViewById(R.id.layout_schedule);
        // Hidden until responseWorkSchedule has filled every field, so partly empty data is never
        // shown.
        scheduleLayout.setVisibility(View.GONE);

        calendarField = parent.findViewById(R.id.field_calendar);
        parentTaskField = parent.findViewById(R.id.field_parent_task);
        resourceField = parent.findViewById(R.id.field_resource);
        titleText = parent.findViewById(R.id.text_title);
        colorImage = parent.findViewById(R.id.image_color);
        calendarText = parent.findViewById(R.id.text_calendar);
        periodText = parent.findViewById(R.id.text_period);
        parentTaskText = parent.findViewById(R.id.text_parent_task);
        resourceText = parent.findViewById(R.id.text_resource);
        attendanceUserRecyclerView = parent.findViewById(R.id.list_attendance_user);
        shareUserRecyclerView = parent.findViewById(R.id.list_share_user);
        attachRecyclerView = parent.findViewById(R.id.list_attach);
        bodyWebView = parent.findViewById(R.id.webview_body);

        modifyButton = parent.findViewById(R.id.button_modify);
        removeButton = parent.findViewById(R.id.button_remove);

        modifyButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
    }

    /**
     * Before the schedule arrives, the buttons keep the visibility the layout gives them;
     * afterwards only managers see them.
     */
    private void updateControls() {
        FragmentActivity activity = getActivity();

        activity.supportInvalidateOptionsMenu();

        if (workSchedule != null) {
            modifyButton.setVisibility(workSchedule.IsManager ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(workSchedule.IsManager ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the ids from the loaded schedule rather than the arguments, so it needs workSchedule to
     * be set.
     */
    private void editWork() {
        Intent intent = new Intent(getActivity(), WorkScheduleWriteActivity.class);

        intent.putExtra("EXTRA_WORK_ID", workSchedule.WorkID);
        intent.putExtra("EXTRA_TEMPLATE", workSchedule.Template);

        startActivityForResult(intent, REQUEST_WORK_SCHEDULE_WRITE);
    }

    /**
     * Deletes by the argument work id; the host is told only after the server answers with
     * success.
     */
    private void requestRemoveWork() {
        String loginKey = pref.getLoginResponse().LoginKey;

        final String workId = getArguments().getString(ARG_WORK_ID);
        final String template = getArguments().getString(ARG_TEMPLATE);

        Call<ServiceResponse<Void>> call = workService.WorkDelete(loginKey, workId, "1");

        call.enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> body) {
                listener.onWorkScheduleDetailRemove(workId, template);
            }
        });
    }

    private void requestWorkSchedule() {
        final String loginKey = pref.getLoginResponse().LoginKey;
        final String workId = getArguments().getString(ARG_WORK_ID);
        final String template = getArguments().getString(ARG_TEMPLATE);

        Call<ServiceResponse<WorkViewResponse>> call = workService.WorkScheduleView(loginKey, workId, template);

        call.enqueue(new ServiceCallback<ServiceResponse<WorkViewResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<WorkViewResponse> body) {
                // The answer can arrive after the user has left the screen.
                if (!isAdded()) return;

                workSchedule = body.value;

                responseWorkSchedule();
            }
        });
    }

    private void responseWorkSchedule() {
        // Color.WHITE is treated as no color, leaving the drawable's own color in place.
        int color = ControlUtils.getColor(workSchedule.Color);

        if (color != Color.WHITE) {
            // DST_ATOP keeps the drawable's shape and fills it with the schedule color.
            colorImage.getDrawable().setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        }

        String period;

        // All-day items show only medium-format dates; others use DateUtils' long list-item
        // format. Either way the result reads "start ~ end".
        if (workSchedule.AllDay) {
            period = String.format("%s ~ %s", FormatUtils.date2string(workSchedule.StartDate, DateFormat.MEDIUM), FormatUtils.date2string(workSchedule.EndDate, DateFormat.MEDIUM));
        } else {
            period = String.format("%s ~ %s", DateUtils.formatListItemLong(context, workSchedule.StartDate), DateUtils.formatListItemLong(context, workSchedule.EndDate));
        }

        periodText.setText(period);

        // Only the first calendar is used, and only if its key is not empty; otherwise the text is
        // "" and the field is hidden.
        KeyDisplayNameResponse calendar = workSchedule.Calencars !=  null && workSchedule.Calencars.length > 0 && !TextUtils.isEmpty(workSchedule.Calencars[0].Key) ? workSchedule.Calencars[0] : null;

        String calendarText = calendar != null && !TextUtils.isEmpty(calendar.Key) ? calendar.DisplayName : "";

        // A field is also hidden when an item with a key has an empty display name, since only the
        // text is checked.
        calendarField.setVisibility(TextUtils.isEmpty(calendarText) ? View.GONE : View.VISIBLE);
        this.calendarText.setText(calendarText);

        // The parent task follows the same rule as the calendar: it is shown only with a non-empty
        // key and a non-empty name.
        KeyDisplayNameResponse parentTask = workSchedule.ParentTask != null && !TextUtils.isEmpty(workSchedule.ParentTask.Key) ? workSchedule.ParentTask : null;

        String parentTaskText = parentTask != null && !TextUtils.isEmpty(parentTask.Key) ? parentTask.DisplayName : "";

        parentTaskField.setVisibility(TextUtils.isEmpty(parentTaskText) ? View.GONE : View.VISIBLE);
        this.parentTaskText.setText(parentTaskText);

        // The resource follows the same rule as the calendar and the parent task.
        KeyDisplayNameResponse resource = workSchedule.Resource != null && !TextUtils.isEmpty(workSchedule.Resource.Key) ? workSchedule.Resource : null;

        String resourceText = resource != null && !TextUtils.isEmpty(resource.Key) ? resource.DisplayName : "";

        resourceField.setVisibility(TextUtils.isEmpty(resourceText) ? View.GONE : View.VISIBLE);
        this.resourceText.setText(resourceText);

        {
            List<MailAddressResponse> attendanceUserList = new ArrayList<>();

            // Each attendee's display name and key become a MailAddressResponse; this fragment
            // handles clicks on the list.
            for (KeyDisplayNameResponse attendanceUser : workSchedule.AttendanceUser) {
                attendanceUserList.add(new MailAddressResponse(attendanceUser.DisplayName, attendanceUser.Key));
            }

            MailAddressResponse[] mailAddressArray = attendanceUserList.toArray(new MailAddressResponse[0]);

            MailAddressListRecyclerAdapter mailAddressRecyclerAdapter = new MailAddressListRecyclerAdapter(mailAddressArray, this);

            attendanceUserRecyclerView.setAdapter(mailAddressRecyclerAdapter);
        }

        {
            List<MailAddressResponse> shareUserList = new ArrayList<>();

            // Share users are converted the same way as attendees, into a second list with the
            // same click handling.
            for (KeyDisplayNameResponse shareUser : workSchedule.ShareUser) {
                shareUserList.add(new MailAddressResponse(shareUser.DisplayName, shareUser.Key));
            }

            MailAddressResponse[] mailAddressArray = shareUserList.toArray(new MailAddressResponse[0]);

            MailAddressListRecyclerAdapter mailAddressRecyclerAdapter = new MailAddressListRecyclerAdapter(mailAddressArray, this);

            shareUserRecyclerView.setAdapter(mailAddressRecyclerAdapter);
        }

        String loginKey = pref.getLoginResponse().LoginKey;

        String template = getArguments().getString(ARG_TEMPLATE);
        String workId = getArguments().getString(ARG_WORK_ID);

        // Kept only as a local variable; constructing it loads the body into the web view, with
        // false where the write screen passes true.
        WorkBodyObject workBodyObject = new WorkBodyObject(bodyWebView, loginKey, WorkListItemResponse.TYPE_SCHEDULE, template, workId, false);

        // Shown once the detail fields are set, before the title and attachments are added.
        scheduleLayout.setVisibility(View.VISIBLE);

        titleText.setText(workSchedule.Title);

        AttachListRecyclerAdapter attachRecyclerAdapter = new AttachListRecyclerAdapter(workSchedule.Attachments, WorkScheduleDetailFragment.this);

        attachRecyclerView.setAdapter(attachRecyclerAdapter);

        // Runs last so the manager-only buttons reflect the schedule just shown.
        updateControls();
    }
}
