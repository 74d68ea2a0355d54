/*
 * Shows one work plan, identified by the work ID and template in its arguments, and lets a manager
 * edit or delete it. onAttach requires the host activity to implement WorkPlanDetailListener, and
 * onCreateView binds the views, builds the WorkService and restores any cached plan.
 * onActivityCreated then fetches through WorkPlanView or redraws from the restored value.
 * responseWorkPlan fills the title, creator and share list, loads the body into the WebView and
 * shows the manager buttons. Edit goes through WorkPlanWriteActivity and returns via
 * onActivityResult; delete calls WorkDelete. Both outcomes are reported to the host through the
 * listener.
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
import com.zentetor.share.activity.WorkPlanWriteActivity;
import com.zentetor.share.adapter.MailAddressListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.zentetor.share.util.WorkBodyObject;

import java.util.ArrayList;
import java.util.List;

public class WorkPlanDetailFragment
        extends BaseFragment
        implements MailAddressListRecyclerAdapter.MailAddressListAdapterListener,
                UserInfoDialogFragment.UserInfoDialogListener,
                View.OnClickListener{

    //<editor-fold desc="Arguments">
    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";
    //</editor-fold>

    //<editor-fold desc="Request & Result CODE">
    public static final int REQUEST_WORK_PLAN_WRITE = 20001;
    //</editor-fold>

    //<editor-fold desc="Interface">
    public interface WorkPlanDetailListener {
        /**
         * Called only when WorkPlanWriteActivity returns RESULT_OK, with the ID and template taken
         * from its result Intent.
         */
        void onWorkPlanDetailEdit(String workId, String template);
        /**
         * Called after WorkDelete succeeds, with the ID and template from this fragment's
         * arguments.
         */
        void onWorkPlanDetailRemove(String workId, String template);
    }
    //</editor-fold>

    //<editor-fold desc="UI">
    private View planLayout;
    private TextView titleText;
    private TextView regUserNameText;
    private RecyclerView shareUserRecyclerView;
    private WebView bodyWebView;
    private Button modifyButton;
    private Button removeButton;
    //</editor-fold>

    //<editor-fold desc="Objects">
    private Context context;
    private PreferenceHelper pref;
    /**
     * Null until WorkPlanView answers or a saved copy is restored; it is saved in
     * onSaveInstanceState.
     */
    private WorkViewResponse workPlan;
    private WorkService workService;
    /**
     * The host activity, set in onAttach; the edit and remove results go only through it.
     */
    private WorkPlanDetailListener listener;
    //</editor-fold>

    /**
     * 업무계획 상세 프래그먼트를 생성한다.
     * @param workId 업무 아이디
     * @param template 템플릿
     * @return 업무계획 상세 프래그먼트
     */
    public static WorkPlanDetailFragment newInstance(String workId, String template) {
        WorkPlanDetailFragment fragment = new WorkPlanDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WORK_ID, workId);
        args.putString(ARG_TEMPLATE, template);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // 객체를 설정한다.
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // that names the missing interface.
            listener = (WorkPlanDetailListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + WorkPlanDetailListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.fragment_work_plan_detail, container, false);

        // Views must be bound before onActivityCreated, which may call responseWorkPlan right away
        // with restored data.
        createPlanView(content);
        setTitle(R.string.work_plan_view);

        // 객체 설정
        {
            context = getContext();
            pref = PreferenceHelper.getInstance(context);
            workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

            // 상태값 복구
            if (savedInstanceState != null) {
                // A restored non-null plan lets onActivityCreated skip the network request.
                workPlan = (WorkViewResponse)savedInstanceState.getSerializable(KEY_WORK_PLAN);
            }
        }

        return content;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_WORK_PLAN, workPlan);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetches when starting fresh or when the plan was still null at save time, for example
        // after a rotation that happened before the response arrived.
        if (savedInstanceState == null || workPlan == null) {
            requestWorkPlan();
        } else {
            responseWorkPlan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-screen request code is handled; every result, handled or not, is still
        // passed to super.
        switch (requestCode) {
            case REQUEST_WORK_PLAN_WRITE:
                if (resultCode == Activity.RESULT_OK) {
                    // These are the same extra keys that editWork puts on the outgoing Intent.
                    String workId = data.getStringExtra("EXTRA_WORK_ID");
                    String template = data.getStringExtra("EXTRA_TEMPLATE");
                    listener.onWorkPlanDetailEdit(workId, template);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing, so OK in the user dialog only closes it.
     */
    @Override
    public void onUserInfoDialogPositiveClick() {

    }

    @Override
    public void onMailAddressListClick(MailAddressResponse address) {
        // The address passed here is the share user's Key, which responseWorkPlan put in the
        // address slot.
        UserInfoDialogFragment.newInstance(address.EMailAddress, this).show(getChildFragmentManager(), UserInfoDialogFragment.class.getName());
    }

    @Override
    public void onClick(View v) {
        if (v == regUserNameText) {
            popupFromEmailAddress();
        } else if (v == modifyButton) {
            editWork();
        } else if (v == removeButton) {
            requestRemoveWork();
        }
    }

    private void createPlanView(View content) {
        // 화면 구성
        {
            planLayout = content.findViewById(R.id.layout_plan);
            // Stays hidden until responseWorkPlan has data to show.
            planLayout.setVisibility(View.GONE);
            titleText = content.findViewById(R.id.text_title);
            regUserNameText = content.findViewById(R.id.text_reg_user_name);
            shareUserRecyclerView = content.findViewById(R.id.list_share_user);
            bodyWebView = content.findViewById(R.id.webview_body);
            modifyButton = content.findViewById(R.id.button_modify);
            removeButton = content.findViewById(R.id.button_remove);
            regUserNameText.setOnClickListener(this);
            modifyButton.setOnClickListener(this);
            removeButton.setOnClickListener(this);
        }
    }

    private void updateControls() {
        // Rebuilds the options menu whenever the controls are refreshed after a load.
        getActivity().supportInvalidateOptionsMenu();
        if (workPlan != null) {
            // Both buttons follow the same IsManager flag, so non-managers see neither edit nor
            // delete.
            modifyButton.setVisibility(workPlan.IsManager ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(workPlan.IsManager ? View.VISIBLE : View.GONE);
        }
    }

    private void popupFromEmailAddress() {
        // Skips the popup when the plan has no creator or the creator's key is empty.
        if (workPlan.CreateUser != null && !TextUtils.isEmpty(workPlan.CreateUser.Key)) {
            // The creator's Key is used as the address argument, in the same way the share list
            // uses it.
            UserInfoDialogFragment.newInstance(workPlan.CreateUser.Key, this).show(getChildFragmentManager(), UserInfoDialogFragment.class.getName());
        }
    }

    private void editWork() {
        Intent intent = new Intent(getActivity(), WorkPlanWriteActivity.class);
        intent.putExtra("EXTRA_WORK_ID", workPlan.WorkID);
        intent.putExtra("EXTRA_TEMPLATE", workPlan.Template);
        // The result arrives in onActivityResult under REQUEST_WORK_PLAN_WRITE.
        startActivityForResult(intent, REQUEST_WORK_PLAN_WRITE);
    }

    private void requestRemoveWork() {
        String loginKey = pref.getLoginResponse().LoginKey;
        // The IDs come from the arguments, not from workPlan, and are final so the callback can
        // pass them to the listener.
        final String workId = getArguments().getString(ARG_WORK_ID);
        final String template = getArguments().getString(ARG_TEMPLATE);

        workService.WorkDelete(loginKey, workId, "4").enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> response) {
                listener.onWorkPlanDetailRemove(workId, template);
            }
        });
    }

    private void requestWorkPlan() {
        String loginKey = pref.getLoginResponse().LoginKey;
        String workId = getArguments().getString(ARG_WORK_ID);
        String template = getArguments().getString(ARG_TEMPLATE);
        // On success the response is stored in workPlan and then drawn.
        workService.WorkPlanView(loginKey, workId, template).enqueue(new ServiceCallback<ServiceResponse<WorkViewResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<WorkViewResponse> response) {
                // The answer can arrive after the user has left the screen.
                if (!isAdded()) return;

                workPlan = response.value;
                responseWorkPlan();
            }
        });
    }

    private void responseWorkPlan() {
        // 공유자 목록을 주소 객체 배열로 변환한다.
        List<MailAddressResponse> addressList = new ArrayList<>();
        // Each share user becomes a MailAddressResponse of display name and key; an empty
        // ShareUser list gives an empty adapter.
        for (KeyDisplayNameResponse shareUser : workPlan.ShareUser) {
            addressList.add(new MailAddressResponse(shareUser.DisplayName, shareUser.Key));
        }
        MailAddressResponse[] addressArray = addressList.toArray(new MailAddressResponse[0]);
        shareUserRecyclerView.setAdapter(new MailAddressListRecyclerAdapter(addressArray, this));

        planLayout.setVisibility(View.VISIBLE);
        titleText.setText(workPlan.Title);
        regUserNameText.setText(workPlan.CreateUser.DisplayName);
        String loginKey = pref.getLoginResponse().LoginKey;
        String template = getArguments().getString(ARG_TEMPLATE);
        String workId = getArguments().getString(ARG_WORK_ID);
        // Passes the login key, the plan type, the template and the work ID with the WebView so
        // the plan body loads in it.
        new WorkBodyObject(bodyWebView, loginKey, WorkListItemResponse.TYPE_PLAN, template, workId, false);
        // Called last so the button visibility reflects the plan that was just drawn.
        updateControls();
    }

    //<editor-fold desc="Settings">
    private static final String KEY_WORK_PLAN = "KEY_WORK_PLAN";
    //</editor-fold>
}
