/*
 * Lets the user write a work report and send it to the server. On first start it fetches the
 * address list for the share-user field's autocomplete and the report to write, found by work id
 * and template. It then fills the title and share users and hands the body web view to a
 * WorkBodyObject. Sending runs from the menu item to getBodyText, then onWebViewBody, then
 * requestWorkReportEdit, and ends in the host's onWorkReportWriteSend. The host activity must
 * implement WorkReportWriteListener. The opened report and the adapter state are kept in the saved
 * instance state.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.request.WorkEditRequest;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.KeyDisplayNameResponse;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.response.WorkViewResponse;
import com.zentetor.api.service.InsaService;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.FileChooserUtils;
import com.zentetor.common.R;
import com.zentetor.share.activity.OrganActivity;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.zentetor.share.util.WorkBodyObject;
import com.zentetor.share.view.InsaAutoCompleteFilteredAdapter;
import com.zentetor.share.view.InsaTokenCompleteTextView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;

public class WorkReportWriteFragment extends BaseFragment
        implements View.OnClickListener,
        TokenCompleteTextView.TokenListener<AddressResponse>,
        WorkBodyObject.WorkWebViewListener {

    /**
     * Callback to the host, made once the server has accepted the edit; it receives the same
     * request object that was sent.
     */
    public interface WorkReportWriteListener {
        void onWorkReportWriteSend(WorkEditRequest request);
    }

    /**
     * Request code for the organisation picker started from the share-user button;
     * onActivityResult matches on it.
     */
    public static final int REQUEST_ORGAN_SHARE = 10001;

    private static final String KEY_WORK_REPORT = "KEY_WORK_REPORT";

    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";

    private Context context;

    private WorkReportWriteListener listener;

    private PreferenceHelper pref;
    private WorkService workService;
    private InsaService insaService;

    /**
     * Null until WorkReportWriteOpen answers. requestWorkReportEdit reads GUID, WorkID, Template
     * and CreateUser from it, so sending needs it to be set.
     */
    private WorkViewResponse workReport;

    private InsaAutoCompleteFilteredAdapter addressAdapter;

    private View shareUserButton;
    private InsaTokenCompleteTextView shareUserEdit;

    private EditText titleEdit;

    private WebView bodyWebView;

    /**
     * Stays null until the report has opened or been restored; onOptionsItemSelected relies on
     * this to block sending early.
     */
    private WorkBodyObject workBodyObject;

    /**
     * Filled by onWebViewBody just before requestWorkReportEdit reads it, so it always holds the
     * body fetched for the current send.
     */
    private String body;

    /**
     * The work id and template go into the arguments so they survive recreation; every later read
     * takes them from there.
     */
    public static WorkReportWriteFragment newInstance(String workId, String template) {
        WorkReportWriteFragment fragment = new WorkReportWriteFragment();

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
            // attaches rather than later, on send.
            listener = (WorkReportWriteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    WorkReportWriteListener.class.getSimpleName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_work_report_write, container, false);

        // Views are looked up before the saved-state restore below, because restoreState is given
        // shareUserEdit.
        createWriteView(view);

        setTitle(R.string.work_report_write);

        // The context must be set before the preference helper, Retrofit and the adapter restore,
        // all of which use it.
        context = getContext();

        pref = PreferenceHelper.getInstance(context);

        Retrofit retrofit = ServiceUtils.getInstance().getRetrofit(context);

        workService = retrofit.create(WorkService.class);
        insaService = retrofit.create(InsaService.class);

        if (savedInstanceState != null) {
            workReport = (WorkViewResponse) savedInstanceState.getSerializable(KEY_WORK_REPORT);

            // Rebuilds the autocomplete adapter from the bundle, so no new address-list request is
            // needed when a report was restored.
            addressAdapter = InsaAutoCompleteFilteredAdapter.restoreState(context, getBaseActivity(), savedInstanceState, shareUserEdit);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved even when null; onActivityCreated treats a null restored report as "not yet
        // opened" and requests again.
        outState.putSerializable(KEY_WORK_REPORT, workReport);

        if (addressAdapter != null) {
            addressAdapter.saveState(outState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The requests run on first creation, and on a recreation before the report had come (none
        // was saved). Otherwise the report was restored in onCreateView and the title and share
        // users come back with their views; the new web view loads the body page again.
        if (savedInstanceState == null || workReport == null) {
            requestAutoCompleteList();

            requestWorkReportWriteOpen();
        } else {
            // The body page is reloaded into the new web view with the same arguments used on
            // first open.
            workBodyObject = new WorkBodyObject(bodyWebView, pref.getLoginResponse().LoginKey, WorkListItemResponse.TYPE_REPORT,
                    getArguments().getString(ARG_TEMPLATE), getArguments().getString(ARG_WORK_ID), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ORGAN_SHARE && resultCode == Activity.RESULT_OK) {
            // The picker returns its chosen set under the same EXTRA_TO key that onClick sent.
            LinkedHashSet<MailAddressResponse> shareUserSet = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_TO");

            MailAddressResponse[] shareUserArray = shareUserSet.toArray(new MailAddressResponse[0]);

            // Tokens are added on top of the current ones; createWriteView set the field to refuse
            // duplicates.
            fillRecipients(shareUserEdit, shareUserArray, null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FileChooserUtils.onRequestPermissionsResult(this, "*/*", requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.work_report_write, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sending is two-step. The body is fetched from the WebView, and onWebViewBody then starts
        // the edit request. Before the report has opened there is nothing to send.
        if (id == R.id.action_write && workBodyObject != null) {
            workBodyObject.getBodyText(bodyWebView, this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == shareUserButton) {
            // The current tokens are turned into a set and passed as EXTRA_TO, so the picker opens
            // with them already chosen.
            LinkedHashSet<MailAddressResponse> shareUserSet = AddressResponse.toMailAddressSet(shareUserEdit.getObjects());

            Intent intent = new Intent(getActivity(), OrganActivity.class);

            intent.putExtra("EXTRA_CHOICE_USER", true);
            intent.putExtra("EXTRA_TO", shareUserSet);

            startActivityForResult(intent, REQUEST_ORGAN_SHARE);
        }
    }

    /**
     * Token changes need no action, because the share users are read from the field only at send
     * time.
     */
    @Override
    public void onTokenAdded(AddressResponse token) {

    }

    @Override
    public void onTokenRemoved(AddressResponse token) {

    }

    @Override
    public void onWebViewBody(String result) {
        body = result;

        requestWorkReportEdit();
    }

    private void createWriteView(View parent) {
        titleEdit = parent.findViewById(R.id.edit_title);

        shareUserEdit = parent.findViewById(R.id.edit_share_user);
        shareUserButton = parent.findViewById(R.id.button_share_user);

        bodyWebView = parent.findViewById(R.id.webview_body);

        // The dropdown is as wide as the screen, so long names and addresses in the suggestions
        // are not cut off by the field's width.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        shareUserEdit.setDropDownWidth(screenWidth);
        // With the Delete style, tapping a token removes it.
        shareUserEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        shareUserEdit.allowDuplicates(false);

        shareUserButton.setOnClickListener(this);
    }

    private void updateControls() {
        FragmentActivity activity = getActivity();

        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Adds one token for each address whose email is not empty and not equal to
     * excludeMailAddress; null excludes nothing. For example, with addresses a, "" and b and the
     * exclusion b, only a is added.
     */
    private void fillRecipients(InsaTokenCompleteTextView edit, MailAddressResponse[] mailAddresses, String excludeMailAddress) {
        for (MailAddressResponse mailAddress : mailAddresses) {
            if (!TextUtils.isEmpty(mailAddress.EMailAddress) && (excludeMailAddress == null || !TextUtils.equals(excludeMailAddress, mailAddress.EMailAddress))) {
                edit.addObject(mailAddress.toAddress());
            }
        }
    }

    private void requestAutoCompleteList() {
        LoginResponse loginResponse = pref.getLoginResponse();

        String loginKey = loginResponse.LoginKey;

        Call<ServiceResponse<AddressResponse[]>> call = insaService.AutoCompleteList(loginKey);

        call.enqueue(new ServiceCallback<ServiceResponse<AddressResponse[]>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<AddressResponse[]> body) {
                responseAutoCompleteList(body.value);
            }
        });
    }

    private void responseAutoCompleteList(AddressResponse[] addresses) {
        // A null answer becomes an empty list. Arrays.asList gives a fixed-size view of the array,
        // so its items are copied into an ArrayList the adapter can own.
        List<AddressResponse> addressList = (addresses == null ? new ArrayList<AddressResponse>() : new ArrayList<>(Arrays.asList(addresses)));

        addressAdapter = new InsaAutoCompleteFilteredAdapter(context, addressList, getBaseActivity());

        shareUserEdit.setAdapter(addressAdapter);
    }

    /**
     * Returns the email address of each token, in token order, taken from the LinkedHashSet that
     * toMailAddressSet builds.
     */
    private List<String> joinEmailAddress(InsaTokenCompleteTextView edit) {
        List<String> mailAddresses = new ArrayList<>();

        LinkedHashSet<MailAddressResponse> mailAddressSet = AddressResponse.toMailAddressSet(edit.getObjects());

        for (MailAddressResponse mailAddress : mailAddressSet) {
            mailAddresses.add(mailAddress.EMailAddress);
        }

        return mailAddresses;
    }

    private void requestWorkReportWriteOpen() {
        LoginResponse loginResponse = pref.getLoginResponse();

        final String loginKey = loginResponse.LoginKey;

        // Defaults to "" when an argument is missing, so the request never carries null here.
        String workId = getArguments().getString(ARG_WORK_ID, "");
        String template = getArguments().getString(ARG_TEMPLATE, "");

        Call<ServiceResponse<WorkViewResponse>> call = workService.WorkReportWriteOpen(loginKey, workId, template);

        call.enqueue(new ServiceCallback<ServiceResponse<WorkViewResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<WorkViewResponse> body) {
                // Stored before rendering because responseWorkReportWriteOpen and the later edit
                // request read the field.
                workReport = body.value;

                responseWorkReportWriteOpen();
            }
        });
    }

    private void responseWorkReportWriteOpen() {
        titleEdit.setText(workReport.Title);

        // Share users are optional; each one's display name and key become a MailAddressResponse,
        // which fillRecipients turns into a token.
        if (workReport.ShareUser != null) {
            int count = workReport.ShareUser.length;

            MailAddressResponse[] shareUserList = new MailAddressResponse[count];

            for (int i = 0; i < count; i++) {
                KeyDisplayNameResponse shareUser = workReport.ShareUser[i];

                shareUserList[i] = new MailAddressResponse(shareUser.DisplayName, shareUser.Key);
            }

            fillRecipients(shareUserEdit, shareUserList, null);
        }

        String loginKey = pref.getLoginResponse().LoginKey;

        String template = getArguments().getString(ARG_TEMPLATE);
        String workId = getArguments().getString(ARG_WORK_ID);

        // Created only now, so the send menu item does nothing until the report has arrived.
        workBodyObject = new WorkBodyObject(bodyWebView, loginKey, WorkListItemResponse.TYPE_REPORT, template, workId, true);
    }

    private void requestWorkReportEdit() {
        LoginResponse loginResponse = pref.getLoginResponse();

        final String loginKey = loginResponse.LoginKey;

        // Text still being typed in the share field is completed into a token before the tokens
        // are read below.
        shareUserEdit.performCompletion();

        String guid = workReport.GUID;
        String workId = workReport.WorkID;
        String template = workReport.Template;
        String title = titleEdit.getText().toString();
        // A new report (empty WorkID) is credited to the logged-in user's email; an existing one
        // keeps its creator's key.
        String createUser = TextUtils.isEmpty(workReport.WorkID) ? loginResponse.EmailAddress : workReport.CreateUser.Key;

        List<String> shareUserKeyList = joinEmailAddress(shareUserEdit);

        // Title, template, share users and body come from the screen and the opened report. The
        // fields left null are not filled by this screen.
        final WorkEditRequest request = new WorkEditRequest(loginKey, guid, workId, null, template, null, title, true, null, null,
                createUser, null, 3, shareUserKeyList, 5, null, null, null, body, null, null);

        Call<ServiceResponse<Void>> call = workService.WorkReportEdit(request);

        call.enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> body) {
                // The request is declared final so this callback can hand the sent data to the
                // host.
                listener.onWorkReportWriteSend(request);
            }
        });
    }
}
