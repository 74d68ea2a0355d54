/*
 * Shows one work report read-only: its title, creator name, share users and a body loaded into a
 * WebView. The report comes from WorkReportView, or from saved state after a recreation. Rendering
 * creates a WorkBodyObject whose body text returns through onWebViewBody and decides whether the
 * modify and remove buttons show. Modify opens WorkReportWriteActivity and passes its returned id
 * and template to the host. Remove calls WorkDelete and tells the host once the call succeeds.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.KeyDisplayNameResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.response.WorkViewResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.R;
import com.zentetor.share.activity.WorkReportWriteActivity;
import com.zentetor.share.adapter.MailAddressListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.zentetor.share.util.WorkBodyObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;

public class WorkReportDetailFragment extends BaseFragment implements MailAddressListRecyclerAdapter.MailAddressListAdapterListener,
        UserInfoDialogFragment.UserInfoDialogListener, WorkBodyObject.WorkWebViewListener, View.OnClickListener{

    /**
     * The host activity must implement this, as onAttach checks. Edit is called after the write
     * screen returns RESULT_OK, and remove after the delete call succeeds.
     */
    public interface WorkReportDetailListener{
        void onWorkReportDetailEdit(String workId, String template);
        void onWorkReportDetailRemove(String workId, String template);
    }

    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";
    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String KEY_WORK_REPORT = "KEY_WORK_REPORT";
    /**
     * Request code for WorkReportWriteActivity; onActivityResult only acts on results that carry
     * it.
     */
    public static final int REQUEST_WORK_REPORT_WRITE = 20001;
    private WorkReportDetailListener listener;
    private PreferenceHelper pref;
    private WorkService workService;
    private View reportLayout;
    private TextView titleText;
    private TextView regUserNameText;
    private RecyclerView shareUserRecyclerView;
    private WebView bodyWebView;
    /**
     * Report from WorkReportView, null until it arrives. It is saved across recreation so the
     * screen can be redrawn without a new request.
     */
    private WorkViewResponse workReport;
    private WorkBodyObject workBodyObject;
    private Button modifyButton, removeButton;
    /**
     * Body text read from the WebView; whether it is empty decides the visibility of both buttons.
     */
    private String body;
    private Context context;


    /**
     * Both values are stored in the arguments so they survive recreation, and the load and delete
     * requests read them back from there.
     */
    public static WorkReportDetailFragment newInstance(String workId, String template) {
        WorkReportDetailFragment fragment = new WorkReportDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WORK_ID, workId);
        args.putString(ARG_TEMPLATE, template);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (WorkReportDetailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + WorkReportDetailListener.class.getSimpleName());
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // May store null when the report has not arrived yet; onActivityCreated then requests it
        // again.
        outState.putSerializable(KEY_WORK_REPORT, workReport);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_work_report_detail, container,
                false);

        // createReportView hides the report layout until responseWorkReport shows it.
        createReportView(view);
        setTitle(R.string.work_report_view);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);

        Retrofit retrofit = ServiceUtils.getInstance().getRetrofit(context);
        workService = retrofit.create(WorkService.class);

        if (savedInstanceState != null) {
            workReport = (WorkViewResponse) savedInstanceState.getSerializable(KEY_WORK_REPORT);
        }

        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First creation, or a recreation before the first answer had come (nothing was saved),
        // loads from the server; otherwise the saved report is rendered directly.
        if (savedInstanceState == null || workReport == null) {
            requestWorkReport();
        } else {
            // Redraws the saved report, which also builds a new WorkBodyObject for the new
            // WebView.
            responseWorkReport();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WORK_REPORT_WRITE) {
            if (resultCode == Activity.RESULT_OK) {
                // The write screen returns the id and template under the same extra keys that
                // editWork sends.
                String workId = data.getStringExtra("EXTRA_WORK_ID");
                String template = data.getStringExtra("EXTRA_TEMPLATE");
                listener.onWorkReportDetailEdit(workId, template);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity; createReportView gives this listener only to these three
        // views.
        if (v == regUserNameText) {
            popupFromEmailAddress();
        } else if (v == modifyButton) {
            editWork();
        } else if (v == removeButton) {
            requestRemoveWork();
        }
    }

    /*************************************************************************************
     * MailAddressListAdapterListener
     *************************************************************************************/

    @Override
    public void onMailAddressListClick(MailAddressResponse address) {
        // Opens the user info dialog for the tapped share user's email, with this fragment as its
        // listener.
        UserInfoDialogFragment.newInstance(address.EMailAddress, this).show(getChildFragmentManager(),
                UserInfoDialogFragment.class.getName());
    }

    /*************************************************************************************
     * UserInfoDialogFragment.UserInfoDialogListener
     *************************************************************************************/

    @Override
    public void onUserInfoDialogPositiveClick() {
        // Do nothing
    }
    @Override
    public void onWebViewBody(String body) {
        this.body = body;
        updateControls();
    }

    private void createReportView(View view){

        reportLayout = view.findViewById(R.id.layout_report);
        // Hidden so that empty fields are not shown before the report arrives.
        reportLayout.setVisibility(View.GONE);
        titleText = view.findViewById(R.id.text_title);
        regUserNameText = view.findViewById(R.id.text_reg_user_name);
        shareUserRecyclerView = view.findViewById(R.id.list_share_user);
        bodyWebView = view.findViewById(R.id.webview_body);
        modifyButton = view.findViewById(R.id.button_modify);
        removeButton = view.findViewById(R.id.button_remove);
        regUserNameText.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
    }
    /**
     * Refreshes the menu, then shows both buttons only for a manager while the body is empty. For
     * example, IsManager true with body "" shows them, body "text" hides them, and IsManager false
     * hides them. Before the report arrives the buttons are left as they are.
     */
    private void updateControls() {
            getActivity().supportInvalidateOptionsMenu();

        if (workReport != null) {
            boolean isEmptyBody = TextUtils.isEmpty(body);
            modifyButton.setVisibility(workReport.IsManager ? (isEmptyBody ? View.VISIBLE : View.GONE) : View.GONE);
            removeButton.setVisibility(workReport.IsManager ? (isEmptyBody ? View.VISIBLE : View.GONE) : View.GONE);
        }
    }
    private void popupFromEmailAddress() {
        // Opens the dialog only when the creator has a non-empty key, which is passed as the
        // address.
        if (workReport.CreateUser != null && !TextUtils.isEmpty(workReport.CreateUser.Key)) {
            UserInfoDialogFragment.newInstance(workReport.CreateUser.Key, this).show(getChildFragmentManager(),
                    UserInfoDialogFragment.class.getName());
        }
    }
    private void editWork() {
        // Uses the WorkID and Template of the loaded report rather than the fragment arguments.
        Intent intent = new Intent(getActivity(), WorkReportWriteActivity.class);
        intent.putExtra("EXTRA_WORK_ID", workReport.WorkID);
        intent.putExtra("EXTRA_TEMPLATE", workReport.Template);
        startActivityForResult(intent, REQUEST_WORK_REPORT_WRITE);
    }

    /*************************************************************************************
     * Service 요청 / 응답 처리
     *************************************************************************************/
    private void requestRemoveWork() {

        // Deletes using the ids in the arguments and the fixed "3" value. The id and template are
        // final so the callback can pass them to the host.
        String loginKey = pref.getLoginResponse().LoginKey;
        final String workId = getArguments().getString(ARG_WORK_ID);
        final String template = getArguments().getString(ARG_TEMPLATE);

        workService.WorkDelete(loginKey, workId, "3").enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> response) {
                listener.onWorkReportDetailRemove(workId, template);
            }
        });
    }
    private void requestWorkReport() {

        String loginKey = pref.getLoginResponse().LoginKey;
        String workId = getArguments().getString(ARG_WORK_ID);
        String template = getArguments().getString(ARG_TEMPLATE);

        workService.WorkReportView(loginKey, workId, template).enqueue(new ServiceCallback<ServiceResponse<WorkViewResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<WorkViewResponse> response) {
                // The answer can arrive after the user has left the screen.
                if (!isAdded()) return;

                // Stored before rendering, because responseWorkReport reads every field from
                // workReport.
                workReport = response.value;
                responseWorkReport();
            }
        });
    }

    private void responseWorkReport() {
        // Share users are built from DisplayName and Key for the list; a tap on one returns
        // through onMailAddressListClick.
        List<MailAddressResponse> shareUsers = new ArrayList<>();
        for (KeyDisplayNameResponse shareUser : workReport.ShareUser) {
            shareUsers.add(new MailAddressResponse(shareUser.DisplayName, shareUser.Key));
        }

        MailAddressListRecyclerAdapter addressAdapter = new MailAddressListRecyclerAdapter(shareUsers.toArray(new MailAddressResponse[0]), this);
        shareUserRecyclerView.setAdapter(addressAdapter);

        // The layout becomes visible only now that the report's fields are filled.
        reportLayout.setVisibility(View.VISIBLE);
        titleText.setText(workReport.Title);
        regUserNameText.setText(workReport.CreateUser.DisplayName);

        String loginKey = pref.getLoginResponse().LoginKey;
        String template = getArguments().getString(ARG_TEMPLATE);
        String workId = getArguments().getString(ARG_WORK_ID);

        // Built with TYPE_REPORT and a false flag. body is still null the first time
        // updateControls runs below, so a manager sees both buttons until onWebViewBody supplies a
        // non-empty body.
        workBodyObject = new WorkBodyObject(bodyWebView, loginKey, WorkListItemResponse.TYPE_REPORT, template, workId, false);
        updateControls();
    }
}
