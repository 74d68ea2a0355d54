/*
 * Shows one work task, loaded by the id and template stored in the arguments, and lets a manager
 * edit or delete it. onCreateView binds the views and the service and takes back any saved
 * response. onActivityCreated then either requests the task or redraws the saved one through
 * responseWorkTask. responseWorkTask fills the period, the attendee and sharer lists, the
 * attachments and the body web view, and shows the edit and remove buttons only when IsManager is
 * true. Edits go through WorkTaskWriteActivity for a result and deletes go through WorkDelete.
 * Both results are passed on to the host activity, which must implement WorkTaskDetailListener.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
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
import com.zentetor.share.activity.WorkTaskWriteActivity;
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

/**
 * 일과일 일상. 일정 보기 Fragment
 */
public class WorkTaskDetailFragment extends BaseFragment
        implements MailAddressListRecyclerAdapter.MailAddressListAdapterListener,
        AttachListRecyclerAdapter.AttachListAdapterListener,
        UserInfoDialogFragment.UserInfoDialogListener,
        View.OnClickListener
{
    /**
     * Argument keys for newInstance. They are read back by requestWorkTask, requestRemoveWork and
     * responseWorkTask, so the id and template survive recreation.
     */
    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";
    /**
     * Bundle key under which the loaded response is kept across recreation.
     */
    private static final String KEY_WORK_TASK = "KEY_WORK_TASK";

    /**
     * Request code for the write screen; onActivityResult reacts only to this code combined with
     * RESULT_OK.
     */
    public static final int REQUEST_WORK_TASK_WRITE = 20001;

    private Context context;
    private WorkService workService;
    private PreferenceHelper pref;
    private WorkTaskDetailListener listener;

    private ImageView colorImage;
    private TextView titleText;
    private TextView periodText;
    private View taskLayout;
    private RecyclerView attendanceUserRecyclerView;
    private RecyclerView shareUserRecyclerView;
    private RecyclerView attachRecyclerView;
    private WebView bodyWebView;
    private Button modifyButton;
    private Button removeButton;

    /**
     * Last task response. It is null until the first answer arrives or it is restored from saved
     * state.
     */
    private WorkViewResponse workTask;

    public static WorkTaskDetailFragment newInstance(String workId, String template)
    {
        WorkTaskDetailFragment fragment = new WorkTaskDetailFragment();

        Bundle args = new Bundle();
        args.putString(ARG_WORK_ID, workId);
        args.putString(ARG_TEMPLATE, template);
        fragment.setArguments(args);

        return fragment;
    }

    //region Override
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The host is cast at attach time, so a host without the interface fails at once with
            // a message naming the interface.
            listener = (WorkTaskDetailListener) context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement " + WorkTaskDetailListener.class.getSimpleName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_work_task_detail, container, false);
        // Views are bound before workTask can be restored, so responseWorkTask can draw into them
        // later.
        createTaskView(view);

        setTitle(R.string.work_task_view);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        // A new service proxy is created each time the view is created.
        workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

        // On recreation a saved response is reused, so onActivityCreated redraws it instead of
        // requesting it again.
        if(savedInstanceState != null)
        {
            workTask = (WorkViewResponse) savedInstanceState.getSerializable(KEY_WORK_TASK);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_WORK_TASK, workTask);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so the views and the service are ready. A recreation
        // before the first answer had come saved no task, so it requests it as a first start does.
        if(savedInstanceState == null || workTask == null)
        {
            requestWorkTask();
        }
        else
        {
            responseWorkTask();
        }
    }
    //endregion Override

    //region Event Handler
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if((requestCode == REQUEST_WORK_TASK_WRITE) && (resultCode == Activity.RESULT_OK))
        {
            // The ids come from the write screen's result, not from this fragment's arguments, and
            // go straight to the host.
            String workId = data.getStringExtra("EXTRA_WORK_ID");
            String template = data.getStringExtra("EXTRA_TEMPLATE");

            // data is read without a null check, which relies on the write screen returning
            // RESULT_OK only together with these extras.
            listener.onWorkTaskDetailEdit(workId, template);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        // Both buttons share this listener, so the clicked view is matched by identity.
        if(v == modifyButton)
        {
            editWork();
        }
        else if(v == removeButton)
        {
            requestRemoveWork();
        }
    }

    @Override
    public void onMailAddressListClick(MailAddressResponse mailAddr)
    {
        // The person's address opens the user info dialog, with this fragment as its listener.
        UserInfoDialogFragment userInfoFragment = UserInfoDialogFragment.newInstance(mailAddr.EMailAddress, this);
        userInfoFragment.show(getChildFragmentManager(), UserInfoDialogFragment.class.getName());
    }

    @Override
    public void onAttachListClick(AttachmentResponse attach)
    {
        // Hands the attachment's URL and file name to DownloadReceiver, which performs the
        // download.
        DownloadReceiver.download(getActivity(), attach.FileURL, attach.FileName);
    }

    @Override
    public void onUserInfoDialogPositiveClick()
    {
        // do nothing
    }
    //endregion Event Handler

    //region Private Methods
    private void createTaskView(View parent)
    {
        taskLayout = parent.findViewById(R.id.layout_task);
        // The task layout stays hidden until responseWorkTask has data to show in it.
        taskLayout.setVisibility(View.GONE);

        titleText = parent.findViewById(R.id.text_title);
        colorImage = parent.findViewById(R.id.image_color);
        periodText = parent.findViewById(R.id.text_period);

        attendanceUserRecyclerView = parent.findViewById(R.id.list_attendance_user);
        shareUserRecyclerView = parent.findViewById(R.id.list_share_user);

        attachRecyclerView = parent.findViewById(R.id.list_attach);
        bodyWebView = parent.findViewById(R.id.webview_body);

        modifyButton = parent.findViewById(R.id.button_modify);
        removeButton = parent.findViewById(R.id.button_remove);
        modifyButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
    }

    private void updateControls()
    {
        // Rebuilds the host's options menu so it can reflect the newly loaded task.
        getActivity().supportInvalidateOptionsMenu();
        if(workTask != null)
        {
            // Only a manager sees the edit and delete buttons. IsManager is unboxed, so a null
            // value would throw here.
            modifyButton.setVisibility(workTask.IsManager.booleanValue() ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(workTask.IsManager.booleanValue() ? View.VISIBLE : View.GONE);
        }
    }

    private void editWork()
    {
        Intent intent = new Intent(getActivity(), WorkTaskWriteActivity.class);
        // The write screen is given the WorkID and Template from the loaded response, not the
        // fragment's arguments.
        intent.putExtra("EXTRA_WORK_ID", workTask.WorkID);
        intent.putExtra("EXTRA_TEMPLATE", workTask.Template);
        startActivityForResult(intent, REQUEST_WORK_TASK_WRITE);
    }

    private void requestRemoveWork()
    {
        String loginKey = pref.getLoginResponse().LoginKey;
        final String workId = getArguments().getString(ARG_WORK_ID);
        final String template = getArguments().getString(ARG_TEMPLATE);

        // The host is told about the removal only on success. Other outcomes are left to
        // ServiceCallback, which is built with the base activity.
        workService.WorkDelete(loginKey, workId, "2").enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity())
        {
            @Override
            public void onSuccess(ServiceResponse<Void> response)
            {
                listener.onWorkTaskDetailRemove(workId, template);
            }
        });
    }

    private void requestWorkTask()
    {
        String loginKey = pref.getLoginResponse().LoginKey;
        String workId = getArguments().getString(ARG_WORK_ID);
        String template = getArguments().getString(ARG_TEMPLATE);

        // The task is requested by login key, id and template. The answer is stored in workTask
        // and then drawn.
        workService.WorkTaskView(loginKey, workId, template).enqueue(new ServiceCallback<ServiceResponse<WorkViewResponse>>(getBaseActivity())
        {
            @Override
            public void onSuccess(ServiceResponse<WorkViewResponse> response)
            {
                // The answer can arrive after the user has left the screen.
                if (!isAdded()) return;

                workTask = response.value;
                responseWorkTask();
            }
        });
    }

    private void responseWorkTask()
    {
        // White is treated as "no colour", so the icon keeps its own drawable colour. Any other
        // colour is laid over it with DST_ATOP.
        int color = ControlUtils.getColor(workTask.Color);
        if(color != Color.WHITE)
        {
            colorImage.getDrawable().setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        }

        String period;
        // All-day tasks show medium-style dates. Other tasks use the longer list-item format.
        if(workTask.AllDay)
        {
            period = String.format("%s ~ %s", FormatUtils.date2string(workTask.StartDate, DateFormat.MEDIUM),
                                              FormatUtils.date2string(workTask.EndDate, DateFormat.MEDIUM));
        }
        else
        {
            period = String.format("%s ~ %s", DateUtils.formatListItemLong(context, workTask.StartDate),
                                              DateUtils.formatListItemLong(context, workTask.EndDate));
        }
        periodText.setText(period);

        List<MailAddressResponse> attendanceUserMailList = new ArrayList<>();
        // Each attendee's DisplayName and Key are passed to a MailAddressResponse, so that the
        // same adapter and user info dialog can serve both people lists.
        for(KeyDisplayNameResponse attendanceUser : workTask.AttendanceUser)
        {
            attendanceUserMailList.add(new MailAddressResponse(attendanceUser.DisplayName, attendanceUser.Key));
        }
        // Passing an empty array makes toArray allocate an array of exactly the list's size.
        MailAddressResponse[] attendances = attendanceUserMailList.toArray(new MailAddressResponse[] {});

        MailAddressListRecyclerAdapter attendanceListRecyclerAdapter = new MailAddressListRecyclerAdapter(attendances, this);
        attendanceUserRecyclerView.setAdapter(attendanceListRecyclerAdapter);

        List<MailAddressResponse> shareUserMailList = new ArrayList<>();
        for(KeyDisplayNameResponse shareUser : workTask.ShareUser)
        {
            shareUserMailList.add(new MailAddressResponse(shareUser.DisplayName, shareUser.Key));
        }
        MailAddressResponse[] shares = shareUserMailList.toArray(new MailAddressResponse[] {});

        MailAddressListRecyclerAdapter shareListRecyclerAdapter = new MailAddressListRecyclerAdapter(shares, this);
        shareUserRecyclerView.setAdapter(shareListRecyclerAdapter);

        // The layout is made visible only once all the list data has been set.
        taskLayout.setVisibility(View.VISIBLE);
        titleText.setText(workTask.Title);

        AttachListRecyclerAdapter attachListRecyclerAdapter = new AttachListRecyclerAdapter(workTask.Attachments, this);
        attachRecyclerView.setAdapter(attachListRecyclerAdapter);

        String loginKey = pref.getLoginResponse().LoginKey;
        String template = getArguments().getString(ARG_TEMPLATE);
        String workId = getArguments().getString(ARG_WORK_ID);
        // WorkBodyObject is built only for its effect on the web view; the reference is not kept.
        // The login key, template and id are read again here rather than taken from the response.
        new WorkBodyObject(bodyWebView, loginKey, WorkListItemResponse.TYPE_TASK, template, workId, false);

        // Runs last, so the button visibility matches the workTask just drawn.
        updateControls();
    }
    //endregion Private Methods

    public interface WorkTaskDetailListener
    {
        /**
         * Called after the write screen returns RESULT_OK, with the ids from its result.
         */
        void onWorkTaskDetailEdit(String workId, String template);
        /**
         * Called after a successful delete, with this fragment's own argument ids.
         */
        void onWorkTaskDetailRemove(String workId, String template);
    }
}
