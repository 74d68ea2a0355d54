/*
 * Lets the user fill in a work plan: a title, share users entered as tokens, and a body edited in
 * a WebView. On first creation it loads the autocomplete address list and opens the plan from the
 * server using the workId and template arguments. The answer fills the title and tokens, then
 * builds a WorkBodyObject that loads the body into the WebView. Saving takes two steps: the menu
 * action asks WorkBodyObject for the body, and onWebViewBody sends the edit. When the server
 * accepts it, the host activity receives the request through WorkPlanWriteListener.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import retrofit2.Retrofit;

public class WorkPlanWriteFragment extends BaseFragment implements View.OnClickListener,TokenCompleteTextView.TokenListener<AddressResponse>, WorkBodyObject.WorkWebViewListener {

    /**
     * The host activity must implement this, as onAttach checks. It receives the same request
     * object that was sent, and only after the server accepts the edit.
     */
    public interface WorkPlanWriteListener{
        void onWorkPlanWriteSend(WorkEditRequest request);
    }

    /**
     * Request code for the share-user picker in OrganActivity; onActivityResult only handles
     * results that carry this code.
     */
    public final static int REQUEST_ORGAN_SHARE = 10001;
    private static final String KEY_WORK_PLAN = "KEY_WORK_PLAN";
    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";
    /**
     * Plan returned by WorkPlanWriteOpen. It stays null until that answer arrives. Its GUID,
     * WorkID, Template and CreateUser feed the edit request, and it is kept in the saved instance
     * state.
     */
    private WorkViewResponse workPlan;
    private WorkPlanWriteListener listener;
    private PreferenceHelper pref;
    private WorkService workService;
    private EditText titleEdit;
    private InsaTokenCompleteTextView shareUserEdit;
    private View shareUserButton;
    private WebView bodyWebView;
    private InsaService insaService;
    private Context context;
    /**
     * Set only after the plan has opened or been restored, so while it is null the save menu
     * action does nothing.
     */
    private WorkBodyObject workBodyObject;
    /**
     * Set when the autocomplete list arrives or is restored from saved state; while it is null,
     * onSaveInstanceState has nothing to save for it.
     */
    private InsaAutoCompleteFilteredAdapter addressAdapter;
    /**
     * Body text last read from the WebView; onWebViewBody sets it just before requestWorkPlanEdit
     * puts it in the request.
     */
    private String body;

    /**
     * Both values go into the arguments so they survive recreation. They are read back when the
     * plan is opened and whenever a WorkBodyObject is built.
     */
    public static WorkPlanWriteFragment newInstance(String workId, String template) {
        WorkPlanWriteFragment fragment = new WorkPlanWriteFragment();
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
            // Fails with a message naming the interface when the host does not implement it, so
            // the listener is never left null after attach.
            listener = (WorkPlanWriteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + WorkPlanWriteListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_work_plan_write, container,
                false);

        // Must run before the restore below, because restoreState is given shareUserEdit, which is
        // only set here.
        createWriteView(view);
        setTitle(R.string.work_plan_write);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        // Both services are created from the same Retrofit instance.
        Retrofit retrofit = ServiceUtils.getInstance().getRetrofit(context);
        workService = retrofit.create(WorkService.class);
        insaService = retrofit.create(InsaService.class);

        if (savedInstanceState != null) {
            workPlan = (WorkViewResponse) savedInstanceState.getSerializable(KEY_WORK_PLAN);
            addressAdapter = InsaAutoCompleteFilteredAdapter.restoreState(context, getBaseActivity(), savedInstanceState, shareUserEdit);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // workPlan can still be null here if the open request has not answered; onActivityCreated
        // then loads everything again.
        outState.putSerializable(KEY_WORK_PLAN, workPlan);
        if (addressAdapter != null)
            addressAdapter.saveState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On first creation, and on a recreation before the plan had come (none was saved).
        // Otherwise the title and share users come back with their views, and the new web view
        // loads the body page again.
        if (savedInstanceState == null || workPlan == null) {
            requestAutoCompleteList();
            requestWorkPlanWriteOpen();
        } else {
            // On restore the plan is not fetched again; only the body view is rebuilt from the
            // arguments, with the same type and flag used after opening.
            workBodyObject = new WorkBodyObject(bodyWebView, pref.getLoginResponse().LoginKey, WorkListItemResponse.TYPE_PLAN,
                    getArguments().getString(ARG_TEMPLATE), getArguments().getString(ARG_WORK_ID), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ORGAN_SHARE) {
            if (resultCode == Activity.RESULT_OK) {
                @SuppressWarnings("unchecked")
                LinkedHashSet<MailAddressResponse> to = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_TO");
                // Each chosen address is added as a token; null means no sender address is
                // filtered out, and duplicate tokens are refused because of
                // allowDuplicates(false).
                fillRecipients(shareUserEdit, to.toArray(new MailAddressResponse[0]), null);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        FileChooserUtils.onRequestPermissionsResult(this, "*/*", requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.work_plan_write, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Saving takes two steps. The body is read from the WebView asynchronously, and
        // onWebViewBody sends the request. Before the plan has opened there is nothing to save.
        if (item.getItemId() == R.id.action_write && workBodyObject != null) {
            // Passes this fragment as the listener, so the result arrives in onWebViewBody.
            workBodyObject.getBodyText(bodyWebView,this);
        }

        return super.onOptionsItemSelected(item);
    }


    /*************************************************************************************
     * View.OnClickListener
     ************************************************************************************/

    @Override
    public void onClick(View v) {

        if (v == shareUserButton) {

            // The current tokens go to the picker as a set under EXTRA_TO.
            LinkedHashSet<MailAddressResponse> to = AddressResponse.toMailAddressSet(shareUserEdit.getObjects());

            Intent in = new Intent(getActivity(), OrganActivity.class);
            in.putExtra("EXTRA_CHOICE_USER", true);
            in.putExtra("EXTRA_TO", to);
            startActivityForResult(in, REQUEST_ORGAN_SHARE);
        }
    }

    @Override
    public void onWebViewBody(String body) {
        this.body = body;
        requestWorkPlanEdit();
    }


    private void createWriteView(View view) {
        titleEdit = view.findViewById(R.id.edit_title);
        shareUserEdit = view.findViewById(R.id.edit_share_user);
        shareUserButton = view.findViewById(R.id.button_share_user);
        bodyWebView = view.findViewById(R.id.webview_body);

        // The suggestion drop-down is as wide as the screen in pixels.
        int width = getResources().getDisplayMetrics().widthPixels;
        shareUserEdit.setDropDownWidth(width);

        // Tapping a token deletes it.
        shareUserEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        shareUserEdit.allowDuplicates(false);

        shareUserButton.setOnClickListener(this);
    }
    private void updateControls() {
            getActivity().supportInvalidateOptionsMenu();
    }
    /**
     * Adds a token for each address whose email is not empty, skipping fromAddress when one is
     * given. Example: "a@x", "" and "b@x" with fromAddress "b@x" adds only a@x.
     */
    private void fillRecipients(InsaTokenCompleteTextView editTo, MailAddressResponse[] to, String fromAddress) {
        for (MailAddressResponse ma : to) {
            if (!TextUtils.isEmpty(ma.EMailAddress) && (fromAddress == null || !TextUtils.equals(fromAddress, ma.EMailAddress))) {
                AddressResponse address = ma.toAddress();
                editTo.addObject(address);
            }
        }
    }
    /**
     * Loads the list of addresses for autocompletion in the share field; this callback only
     * handles success.
     */
    private void requestAutoCompleteList(){
        String loginKey = pref.getLoginResponse().LoginKey;

        insaService.AutoCompleteList(loginKey).enqueue(new ServiceCallback<ServiceResponse<AddressResponse[]>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<AddressResponse[]> response) {
                responseAutoCompleteList(response.value);
            }
        });
    }
    /**
     * A null list becomes an empty one, so the adapter is always installed. The copy into
     * ArrayList is needed because Arrays.asList returns a list of fixed size.
     */
    private void responseAutoCompleteList(AddressResponse[] addresses){
        ArrayList<AddressResponse> addressSet;
        if (addresses == null) {
            addressSet = new ArrayList<>();
        } else {
            addressSet = new ArrayList<>(Arrays.asList(addresses));
        }
        addressAdapter = new InsaAutoCompleteFilteredAdapter(context, addressSet, getBaseActivity());
        shareUserEdit.setAdapter(addressAdapter);
    }
    /**
     * Returns one email per current token, in the order of the set that toMailAddressSet builds.
     */
    private List<String> joinEmailAddress(InsaTokenCompleteTextView tokenTextView) {

        List<String> emails = new ArrayList<>();
        for (MailAddressResponse address : AddressResponse.toMailAddressSet(tokenTextView.getObjects())) {
            emails.add(address.EMailAddress);
        }

        return emails;
    }

    /*************************************************************************************
     * Servie 요청 / 응답 처리
     *************************************************************************************/

    private void requestWorkPlanWriteOpen() {

        // Missing arguments are sent as empty strings because of the "" defaults.
        String loginKey = pref.getLoginResponse().LoginKey;
        String workId = getArguments().getString(ARG_WORK_ID, "");
        String template = getArguments().getString(ARG_TEMPLATE, "");

        workService.WorkPlanWriteOpen(loginKey, workId, template).enqueue(new ServiceCallback<ServiceResponse<WorkViewResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<WorkViewResponse> response) {
                // workPlan must be set before responseWorkPlanWriteOpen reads it.
                workPlan = response.value;
                responseWorkPlanWriteOpen();
            }
        });

    }
    private void responseWorkPlanWriteOpen() {

        titleEdit.setText(workPlan.Title);

        if (workPlan.ShareUser != null) {
            // Each share user is turned into a MailAddressResponse built from its DisplayName and
            // Key, so fillRecipients can add it as a token.
            int shareUserCount = workPlan.ShareUser.length;
            MailAddressResponse[] shareUsers = new MailAddressResponse[shareUserCount];
            for (int i = 0; i < shareUserCount; i++) {
                KeyDisplayNameResponse shareUser = workPlan.ShareUser[i];
                shareUsers[i] = new MailAddressResponse(shareUser.DisplayName, shareUser.Key);
            }

            // 아이디 지우지 않음
            fillRecipients(shareUserEdit, shareUsers, null);
        }

        String loginKey = pref.getLoginResponse().LoginKey;
        String template = getArguments().getString(ARG_TEMPLATE);
        String workId = getArguments().getString(ARG_WORK_ID);

        // Created last, after the title and tokens are filled; from this point the save menu
        // action works.
        workBodyObject = new WorkBodyObject(bodyWebView, loginKey, WorkListItemResponse.TYPE_PLAN, template, workId, true);
    }
    private void requestWorkPlanEdit(){
        final LoginResponse login = pref.getLoginResponse();
        final String loginKey = login.LoginKey;
        // Completes any pending text in the share field before the tokens are read below.
        shareUserEdit.performCompletion();

        String guid = workPlan.GUID;
        String workId = workPlan.WorkID;
        String template = workPlan.Template;
        String title = titleEdit.getText().toString();
        // A plan without a WorkID uses the login's email as its creator, while an existing plan
        // keeps its CreateUser key. For example, WorkID "" gives login.EmailAddress.
        String createUserKey = TextUtils.isEmpty(workPlan.WorkID) ? login.EmailAddress : workPlan.CreateUser.Key;
        List<String> users = joinEmailAddress(shareUserEdit);

        // Carries the plan's ids, the edited title, the share emails and the body read from the
        // WebView. The numbers 3 and 5 are fixed values sent with every save.
        final WorkEditRequest request =  new WorkEditRequest(loginKey, guid, workId, null, template, null, title,
                true, null, null, createUserKey, null, 3, users,
                5, null, null, null, body, null, null);

        workService.WorkPlanEdit(request).enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> response) {
                // The host gets the exact request that was sent.
                listener.onWorkPlanWriteSend(request);
            }
        });
    }
    /**
     * TokenListener callbacks; nothing needs to happen when a token is added or removed.
     */
    @Override
    public void onTokenAdded(AddressResponse token) {
        // Do nothing
    }

    @Override
    public void onTokenRemoved(AddressResponse token) {
        // Do nothing
    }

}
