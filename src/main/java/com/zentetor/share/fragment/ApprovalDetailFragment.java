/*
 * Shows one approval document loaded from a server and lets the user open overlay panels for its
 * attachments, its approval process list and a completion form. onCreateView binds the views and
 * builds the Retrofit service, then onActivityCreated either requests the approval or renders one
 * restored from saved state. responseApproval fills the header texts, requests the body into a
 * WebView, sets both list adapters and builds an ApprovalCompleteObject over a second WebView. The
 * visible overlay is kept in viewMode and changed only through setViewMode, which also creates and
 * dismisses the progress dialog; completion callbacks drive that mode and are finally reported to
 * the attached ApprovalDetailListener.
 */
package com.zentetor.share.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.api.response.ApprovalProcessResponse;
import com.zentetor.api.response.ApprovalResponse;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.ApprovalService;
import com.zentetor.common.R;
import com.zentetor.share.adapter.ApprovalProcessListRecyclerAdapter;
import com.zentetor.share.adapter.AttachListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.receiver.DownloadReceiver;
import com.zentetor.share.util.ApprovalCompleteObject;
import com.zentetor.share.util.BaseServiceCallback;
import com.zentetor.share.util.BodyWebViewUtils;
import com.zentetor.share.util.DateUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One instance handles view clicks, the summary checkbox, both adapters' item clicks and the
 * completion callbacks; onClick and onCheckedChanged tell sources apart by comparing view identity
 * against the bound fields.
 */
public class ApprovalDetailFragment    extends BaseFragment
    implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        AttachListRecyclerAdapter.AttachListAdapterListener,
        ApprovalProcessListRecyclerAdapter.ApprovalProcessListAdapterListener,
        ApprovalCompleteObject.ApprovalCompleteListener {


    /* Statics ================================================================================== */

    private static final String ARG_APPROVAL_BOX = "ARG_APPROVAL_BOX";
    /**
     * Read in onActivityCreated to fetch the approval when there is no usable saved copy.
     */
    private static final String ARG_APPROVAL_ID = "ARG_APPROVAL_ID";

    /**
     * False keeps the flag menu item hidden in onCreateOptionsMenu, though onOptionsItemSelected
     * still routes it to requestApprovalFavorites.
     */
    private static final boolean IS_USE_FLAG = false;

    /**
     * Bundle key for the loaded approval, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String KEY_APPROVAL = "KEY_APPROVAL";


    /* Listeners ================================================================================ */

    public interface ApprovalDetailListener {
        /**
         * Called from onApprovalCompleteEnd with the same success flag and message that were just
         * shown in a toast.
         */
        void onApprovalDetailComplete(boolean success, String message);
        void onApprovalDetailReplace(ApprovalBoxResponse box, String approvalID);
    }


    /* Fields =================================================================================== */

    private ApprovalDetailListener listener;


    /* Controls ================================================================================= */

    private View approvalLayout;

    private TextView subjectText;
    private CheckBox summaryCheck;
    private View summaryLayout;

    private TextView docKeyText;
    private TextView securityText;
    private TextView periodText;
    private TextView docClassNameText;
    private TextView displayNameText;
    private TextView createDateText;

    private WebView bodyWebView;
    private WebView completeWebView;
    private View attachLayout;

    private View attachCoverLayout;
    private RecyclerView attachRecyclerView;
    private View processLayout;
    private View processCoverLayout;
    private View processCloseButton;
    private RecyclerView processRecyclerView;
    private View completeLayout;
    private View completeCoverLayout;
    private View completeCloseButton;

    private EditText opinionEdit;

    private ProgressDialog progressDialog;
    private View bottomAppBar;
    private Button processButton;
    private Button completeButton;

    private Button completeApprovalButton;
    private Button completeBudgetControlButton;
    private Button completeBudgetSupplyButton;
    private Button completeAssessButton;
    private Button completeAgreeButton;
    private Button completeAcceptDecideButton;
    private Button completeDiffButton;
    private Button completeAgainButton;
    private Button completeRejectButton;


    /* Model ==================================================================================== */

    public enum ViewMode {
        Normal,
        Attach,
        Complete,
        Process,
        /**
         * Shows none of the three panels; instead setViewMode opens a blocking progress dialog.
         */
        CompleteProgress
    }

    /**
     * Normal means all three panels are hidden; the back button and the cover layouts return here.
     */
    private ViewMode viewMode;

    private Context context;
    private PreferenceHelper pref;
    private ApprovalService approvalService;
    /**
     * Null until requestApproval's callback stores the response or onCreateView restores it;
     * getBookmarkItem and onCreateOptionsMenu check for null before using it.
     */
    private ApprovalResponse approval;

    /**
     * Built anew on each responseApproval and used by onApprovalCompletePrepare.
     */
    private ApprovalCompleteObject approvalCompleteObject;


    /* Constructors ============================================================================= */

    public ApprovalDetailFragment() {
        super();
    }

    /**
     * The box only supplies the title; the ID is what requestApproval sends to the server.
     */
    public static ApprovalDetailFragment newInstance(ApprovalBoxResponse box, String approvalID) {
        ApprovalDetailFragment fragment = new ApprovalDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_APPROVAL_BOX, box);
        args.putString(ARG_APPROVAL_ID, approvalID);
        fragment.setArguments(args);
        return fragment;
    }


    /* Apps ===================================================================================== */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener, otherwise attaching fails with a
            // ClassCastException naming the context.
            listener = (ApprovalDetailListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                + " must implement "
                + ApprovalDetailListener.class.getSimpleName());
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        try {
            // A child fragment attached to this one replaces the activity as listener and must
            // implement the interface too, or the same exception is thrown.
            listener = (ApprovalDetailListener) childFragment;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(childFragment.toString()
                + " must implement "
                + ApprovalDetailListener.class.getSimpleName());
        }
    }


    /* Fragment Events ========================================================================== */

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        super.onCreateView(
                inflater,
                container,
                savedInstanceState);

        View view = inflater.inflate(
                R.layout.fragment_approval_detail,
                container,
                false);

        createApprovalView(view);

        // A missing box leaves an empty title rather than failing.
        ApprovalBoxResponse box = (ApprovalBoxResponse)
                getArguments().getSerializable(ARG_APPROVAL_BOX);
        setTitle(box != null ? box.DisplayName : "");

        // context, pref and approvalService are only assigned here, so every request must come
        // after onCreateView; onActivityCreated runs after it.
        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        approvalService = ServiceUtils.getInstance()
                .getRetrofit(context)
                .create(ApprovalService.class);

        // Only restores the model; rendering waits for onActivityCreated so the restored copy is
        // not fetched again.
        if (savedInstanceState != null) {
            approval = (ApprovalResponse) savedInstanceState.getSerializable(KEY_APPROVAL);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves null if the first request has not answered yet, which onActivityCreated then
        // treats like a first start.
        outState.putSerializable(KEY_APPROVAL, approval);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no saved state, the approval is fetched from the server. After recreation, the
        // approval restored in onCreateView is rendered directly with no new request; a null one
        // means the first request had not answered, so it is fetched as on a first start.
        if (savedInstanceState == null || approval == null) {
            String approvalID = getArguments().getString(ARG_APPROVAL_ID);
            requestApproval(approvalID);
        }
        else {
            responseApproval();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-requests only the body image so the WebView is redrawn for the new configuration; the
        // header texts and lists stay as they are.
        if (approval != null) {
            requestApprovalBody(approval.ApprovalID);
        }
    }


    /* Interfaces =============================================================================== */

    @Override
    public boolean onFragmentBackPressed() {
        // Any open panel, including CompleteProgress, is closed and the back press consumed;
        // setViewMode dismisses the dialog.
        if (viewMode != ViewMode.Normal) {
            setViewMode(ViewMode.Normal);
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.approval_detail, menu);

        MenuItem attachMenuItem = menu.findItem(R.id.action_attach);
        // Shown only once an approval with at least one file is loaded; responseApproval
        // invalidates the menu so this runs again after loading.
        attachMenuItem.setVisible(approval != null && approval.Files.length > 0);

        MenuItem bookmarkItem = menu.findItem(R.id.action_flag);
        bookmarkItem.setVisible(IS_USE_FLAG);
        // Before loading getBookmarkItem returns 0 instead of a drawable.
        bookmarkItem.setIcon(getBookmarkItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.action_attach) {
            // Toggles: tapping again while in Attach returns to Normal, and from Process or
            // Complete it switches straight to Attach.
            setViewMode(viewMode == ViewMode.Attach ? ViewMode.Normal : ViewMode.Attach);
        }
        else if (itemId == R.id.action_flag) {
            requestApprovalFavorites(item);
        }

        // The superclass result is returned even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttachListClick(AttachmentResponse attach) {
        // Passes the file's URL and name with the activity to DownloadReceiver.download.
        DownloadReceiver.download(getActivity(), attach.FileURL, attach.FileName);
    }

    @Override
    public void onApprovalProcessListClick(ApprovalProcessResponse item) {

    }

    @Override
    public void onApprovalCompleteButtonState(boolean visible) {
        // ApprovalCompleteObject decides when the bottom bar's complete button may appear;
        // responseApproval hides it first.
        completeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onApprovalCompletePrepare(String eventID) {
        // The opinion text is read at this moment, so edits made after this call are not sent.
        approvalCompleteObject.complete(
                getFragmentManager(),
                completeWebView,
                eventID,
                opinionEdit.getText().toString());
    }

    @Override
    public void onApprovalCompleteBegin(String eventID) {
        // Completion has started; the progress dialog blocks input until onApprovalCompleteEnd.
        setViewMode(ViewMode.CompleteProgress);
    }

    @Override
    public void onApprovalCompleteEnd(boolean success, String message) {
        // Returning to Normal dismisses the progress dialog before the toast and the listener
        // call.
        setViewMode(ViewMode.Normal);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        listener.onApprovalDetailComplete(success, message);
    }


    /* Evnets =================================================================================== */

    @Override
    public void onClick(View v) {
        // The cover layouts lie outside the panels, so tapping beside a panel closes it like its
        // close button.
        if (v == attachCoverLayout
                || v == processCoverLayout
                || v == processCloseButton) {
            setViewMode(ViewMode.Normal);
        }
        else if (v == completeCoverLayout
                || v == completeCloseButton) {
            setViewMode(ViewMode.Normal);
        }
        else if (v == processButton) {
            // Same toggle rule as the attach menu item: a second tap closes, a tap from another
            // panel switches.
            setViewMode(viewMode == ViewMode.Process ? ViewMode.Normal : ViewMode.Process);
        }
        else if (v == completeButton) {
            setViewMode(viewMode == ViewMode.Complete ? ViewMode.Normal : ViewMode.Complete);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == summaryCheck) {
            // Keeps the summary area in step with the checkbox and refreshes the menu.
            updateControls();
        }
    }

    /**
     * Assigns every view field, so it must run before any call to setViewMode or responseApproval.
     */
    private void createApprovalView(View fragmentView) {

        approvalLayout = fragmentView.findViewById(R.id.layout_approval);

        subjectText = fragmentView.findViewById(R.id.text_subject);
        summaryCheck = fragmentView.findViewById(R.id.check_summary);
        summaryLayout = fragmentView.findViewById(R.id.layout_summary);

        docKeyText = fragmentView.findViewById(R.id.text_doc_key);
        securityText = fragmentView.findViewById(R.id.text_security);
        periodText = fragmentView.findViewById(R.id.text_period);
        docClassNameText = fragmentView.findViewById(R.id.text_doc_class_name);
        displayNameText = fragmentView.findViewById(R.id.text_display_name);
        createDateText = fragmentView.findViewById(R.id.text_create_date);

        bodyWebView = fragmentView.findViewById(R.id.webview_body);
        completeWebView = fragmentView.findViewById(R.id.webview_complete);

        attachLayout = fragmentView.findViewById(R.id.layout_attach);
        attachCoverLayout = fragmentView.findViewById(R.id.layout_attach_cover);
        attachRecyclerView = fragmentView.findViewById(R.id.list_attach);

        processLayout = fragmentView.findViewById(R.id.layout_process);
        processCoverLayout = fragmentView.findViewById(R.id.layout_process_cover);
        processCloseButton = fragmentView.findViewById(R.id.button_process_close);
        processRecyclerView = fragmentView.findViewById(R.id.list_process);

        completeLayout = fragmentView.findViewById(R.id.layout_complete);
        completeCoverLayout = fragmentView.findViewById(R.id.layout_complete_cover);
        completeCloseButton = fragmentView.findViewById(R.id.button_complete_close);
        opinionEdit = fragmentView.findViewById(R.id.edit_opinion);
        completeApprovalButton = fragmentView.findViewById(R.id.button_btnApproval);
        completeBudgetControlButton = fragmentView.findViewById(R.id.button_btnBudgetControl);
        completeBudgetSupplyButton = fragmentView.findViewById(R.id.button_btnBudgetSupply);
        completeAssessButton = fragmentView.findViewById(R.id.button_btnAssess);
        completeAgreeButton = fragmentView.findViewById(R.id.button_btnAgree);
        completeAcceptDecideButton = fragmentView.findViewById(R.id.button_btnAcceptDecide);
        completeDiffButton = fragmentView.findViewById(R.id.button_btnDiff);
        completeAgainButton = fragmentView.findViewById(R.id.button_btnAgain);
        completeRejectButton = fragmentView.findViewById(R.id.button_btnReject);

        bottomAppBar = fragmentView.findViewById(R.id.appbar_bottom);
        completeButton = fragmentView.findViewById(R.id.button_complete);
        processButton = fragmentView.findViewById(R.id.button_process);

        // The document and bottom bar stay hidden until responseApproval shows them.
        approvalLayout.setVisibility(View.GONE);
        bottomAppBar.setVisibility(View.GONE);
        // Runs before context is assigned in onCreateView; this works only because Normal never
        // opens the progress dialog.
        setViewMode(ViewMode.Normal);

        // The nine completion buttons get no listener here; responseApproval hands them to
        // ApprovalCompleteObject keyed by event ID.
        summaryCheck.setOnCheckedChangeListener(this);
        attachCoverLayout.setOnClickListener(this);
        processCoverLayout.setOnClickListener(this);
        processCloseButton.setOnClickListener(this);
        completeCoverLayout.setOnClickListener(this);
        completeCloseButton.setOnClickListener(this);

        processButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    private void updateControls() {
        // Menu refresh lets onCreateOptionsMenu recompute the attach item's visibility.
        getActivity().supportInvalidateOptionsMenu();
        summaryLayout.setVisibility(summaryCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void setViewMode(ViewMode viewMode) {

        // The only place the three panels' visibility is set: at most one of them is visible, and
        // none in Normal or CompleteProgress.
        this.viewMode = viewMode;

        attachLayout.setVisibility(this.viewMode == ViewMode.Attach ? View.VISIBLE : View.GONE);
        completeLayout.setVisibility(this.viewMode == ViewMode.Complete ? View.VISIBLE : View.GONE);
        processLayout.setVisibility(this.viewMode == ViewMode.Process ? View.VISIBLE : View.GONE);

        // Indeterminate and not cancelable (last argument false), so only a later setViewMode can
        // close it.
        if (this.viewMode == ViewMode.CompleteProgress) {
            progressDialog = ProgressDialog.show(
                    context, "진행중", "진행중입니다.", true, false);
            progressDialog.show();
        }
        else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        updateControls();
    }

    /**
     * A null Flag counts as not flagged, giving the normal icon; 0 is returned while nothing is
     * loaded.
     */
    private int getBookmarkItem() {
        if (approval == null) {
            return 0;
        }
        return (approval.Flag != null && approval.Flag) ? R.drawable.ic_bookmark_selected : R.drawable.ic_bookmark_normal;
    }


    /* API ====================================================================================== */

    private void requestApprovalFavorites(final MenuItem flagItem) {

        String loginKey = pref.getLoginResponse().LoginKey;
        String approvalID = approval.ApprovalID;
        // The server is asked for the opposite of the current flag; the local flag and icon change
        // only in onSuccess, so a failed call leaves both as they were.
        final boolean state = !approval.Flag;

        final Call<ServiceResponse<Void>> call = approvalService.ApprovalFavorites(
                loginKey,
                approvalID,
                state);

        call.enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> serviceResponse) {
                approval.Flag = state;
                flagItem.setIcon(getBookmarkItem());
            }
        });
    }

    private void requestApproval(String approvalID) {

        String loginKey = pref.getLoginResponse().LoginKey;

        final Call<ServiceResponse<ApprovalResponse>> call = approvalService.Approval(loginKey, approvalID);
        call.enqueue(new ServiceCallback<ServiceResponse<ApprovalResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<ApprovalResponse> serviceResponse) {
                // Stores the server's value and renders it at once.
                approval = serviceResponse.value;
                responseApproval();
            }
        });
    }

    private void responseApproval() {
        // The answer can arrive after this screen was recreated or closed.
        if (!isAdded()) return;

        subjectText.setText(approval.Title);
        docKeyText.setText(approval.DocKey);
        securityText.setText(approval.Security);
        try {
            // Period is a month count as text, e.g. "24" gives 24 for convertMonthCountToLocale; a
            // null or non-numeric value makes parseInt throw and leaves the text empty.
            int totalMonths = Integer.parseInt(approval.Period);
            periodText.setText(DateUtils.convertMonthCountToLocale(context, totalMonths));
        }
        catch (Exception e) {
            periodText.setText("");
        }
        docClassNameText.setText(approval.DocClassName);
        displayNameText.setText(approval.DisplayName);
        createDateText.setText(DateUtils.formatDetail(context, approval.CreateDate));

        // The body is fetched in a separate request on every render, including after restoration.
        requestApprovalBody(approval.ApprovalID);

        // Adapters are rebuilt on each render so a restored or reloaded approval replaces the old
        // lists.
        attachRecyclerView.setAdapter(new AttachListRecyclerAdapter(approval.Files, this));

        processRecyclerView.setAdapter(new ApprovalProcessListRecyclerAdapter(approval.Process, this));

        // Clears any opinion left from an earlier render, since onApprovalCompletePrepare sends
        // whatever this field holds.
        opinionEdit.setText("");

        approvalLayout.setVisibility(View.VISIBLE);
        bottomAppBar.setVisibility(View.VISIBLE);

        // Buttons keyed by the event IDs used on the completion page
        HashMap<String, Button> eventControls = new HashMap<>();
        eventControls.put("btnApproval", completeApprovalButton);
        eventControls.put("btnBudgetControl", completeBudgetControlButton);
        eventControls.put("btnBudgetSupply", completeBudgetSupplyButton);
        eventControls.put("btnAssess", completeAssessButton);
        eventControls.put("btnAgree", completeAgreeButton);
        eventControls.put("btnAcceptDecide", completeAcceptDecideButton);
        eventControls.put("btnDiff", completeDiffButton);
        eventControls.put("btnAgain", completeAgainButton);
        eventControls.put("btnReject", completeRejectButton);

        // Gets the completion WebView, the approval's process URL, the event-to-button map and
        // this fragment as the listener for its callbacks.
        approvalCompleteObject = new ApprovalCompleteObject(
                completeWebView,
                approval.ProcessUrl,
                eventControls,
                this);

        // Stays hidden until ApprovalCompleteObject calls onApprovalCompleteButtonState.
        completeButton.setVisibility(View.GONE);
        // Makes onCreateOptionsMenu run again so the attach item reflects this approval's files.
        getBaseActivity().invalidateOptionsMenu();
        // Closes any panel left open from before the reload.
        setViewMode(ViewMode.Normal);
    }

    private void requestApprovalBody(String approvalID) {

        String loginKey = pref.getLoginResponse().LoginKey;

        Call<ResponseBody> call = approvalService.ApprovalBody(loginKey, approvalID);
        call.enqueue(new BaseServiceCallback<ResponseBody>(getBaseActivity()) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Success is reported first with the HTTP message and code; if reading or
                    // rendering then throws, for example because a non-2xx answer has a null body,
                    // failure is reported as well.
                    result(true, response.message(), response.code(), null);
                    byte[] buffer = response.body().bytes();
                    // The raw body bytes are handed to BodyWebViewUtils.image for display in the
                    // body WebView.
                    BodyWebViewUtils.image(bodyWebView, buffer);
                }
                catch (Exception e) {
                    result(false, response.message(), response.code(), null);
                }
            }
        });
    }
}
