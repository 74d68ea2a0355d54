/*
 * Composes and sends a mail in one of five modes: a new mail, a reply, a reply to all, or a
 * forward with or without the original recipients. On a fresh start onActivityCreated asks for the
 * form (fetching the source mail except in Write mode) and for the address autocomplete list. The
 * responses fill the recipient token fields, subject, quoted body and attachment adapter.
 * Recipients come from typing with autocomplete, from the organization picker returned through
 * onActivityResult, or from the "address me" checkbox, which is kept in step with the To field.
 * Sending uploads each newly added file, counted down by UploadServiceCallback, then posts one
 * send request and reports it to the host activity.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.request.MailSendRequest;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.MailResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.InsaService;
import com.zentetor.api.service.MailService;
import com.zentetor.common.FileChooserUtils;
import com.zentetor.share.util.FileUtils;
import com.zentetor.common.R;
import com.zentetor.share.activity.OrganActivity;
import com.zentetor.share.adapter.AttachListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.receiver.DownloadReceiver;
import com.zentetor.share.util.BaseServiceCallback;
import com.zentetor.share.util.BodyWebViewUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.zentetor.share.view.InsaAutoCompleteFilteredAdapter;
import com.zentetor.share.view.InsaTokenCompleteTextView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * The fragment is its own listener for the picker buttons, the checkbox, token changes in all
 * three fields, attachment clicks and file picks.
 */
public class MailWriteFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TokenCompleteTextView.TokenListener<AddressResponse>, AttachListRecyclerAdapter.AttachListAdapterListener, FileChooserUtils.OnFilePickerListener {

    /**
     * The two request codes let onActivityResult tell the organization picker's result from the
     * file picker's.
     */
    public static final int REQUEST_ORGAN = 10001;
    public static final int REQUEST_ATTACH = 10002;

    /**
     * In requestMailSend, Write maps to mailType "1", Reply to "2", ReplyAll to "3", and both
     * forward modes to "4".
     */
    public enum WriteMode {
        Write,
        Reply,
        ReplyAll,
        Transfer,
        TransferAll,
    }

    private static final String ARG_WRITE_MODE = "ARG_WRITE_MODE";
    private static final String ARG_MAIL_ADDRESS = "ARG_MAIL_ADDRESS";
    private static final String ARG_MAIL_ID = "ARG_MAIL_ID";
    private static final String ARG_OFFSET = "ARG_OFFSET";

    private Context context;
    private PreferenceHelper pref;
    private InsaService insaService;
    private MailService mailService;
    private MailWriteListener listener;

    private InsaTokenCompleteTextView toEdit;
    private InsaTokenCompleteTextView ccEdit;
    private InsaTokenCompleteTextView bccEdit;
    private View toButton;
    private View ccButton;
    private View bccButton;
    private CheckBox addressMeCheck;
    private EditText subjectEdit;
    private EditText bodyEdit;
    private WebView bodyWebView;
    private RecyclerView attachRecyclerView;

    private InsaAutoCompleteFilteredAdapter addressAdapter;
    private AttachListRecyclerAdapter attachAdapter;

    /**
     * The address is read only in Write mode, to prefill To. The mail id and offset are used to
     * fetch the source mail in the other modes, and the mail id is also sent with the mail.
     */
    public static MailWriteFragment newInstance(WriteMode writeMode, AddressResponse address, String mailId, int offset) {
        MailWriteFragment fragment = new MailWriteFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_WRITE_MODE, writeMode);
        args.putSerializable(ARG_MAIL_ADDRESS, address);
        args.putString(ARG_MAIL_ID, mailId);
        args.putInt(ARG_OFFSET, offset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement MailWriteListener, because it is told about each
            // successful send. Any other host fails here at attach time.
            this.listener = (MailWriteListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + MailWriteListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_mail_write, container, false);
        createWriteView(view);
        setTitle(R.string.mail_write);

        // ****************************************************************************************
        // 서비스
        // ****************************************************************************************
        this.context = getContext();
        this.pref = PreferenceHelper.getInstance(context);
        // Both services are built from the one Retrofit instance that ServiceUtils gives for this
        // context.
        Retrofit retrofit = ServiceUtils.getInstance().getRetrofit(context);
        this.mailService = retrofit.create(MailService.class);
        this.insaService = retrofit.create(InsaService.class);

        // ****************************************************************************************
        // 레스토어
        // ****************************************************************************************
        if (savedInstanceState != null) {
            // Restored adapters replace the network loads. onActivityCreated skips both requests
            // when saved state exists, so recipients and attachments are not added a second time.
            // The attachment adapter comes back null when the source mail had not arrived before
            // the save; onActivityCreated then loads the form again.
            this.attachAdapter = AttachListRecyclerAdapter.restoreState(this.attachRecyclerView, this, savedInstanceState);
            this.addressAdapter = InsaAutoCompleteFilteredAdapter.restoreState(context, getBaseActivity(), savedInstanceState, this.toEdit, this.ccEdit, this.bccEdit);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The attachment adapter exists only after the form has been filled (in the reply and
        // forward modes, once the source mail has arrived), and the address adapter only after
        // the autocomplete list has arrived, so either may still be null here.
        if (this.attachAdapter != null) {
            this.attachAdapter.saveState(outState);
        }
        if (this.addressAdapter != null) {
            this.addressAdapter.saveState(outState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Load only on a fresh start. After recreation the restored state already holds the form
        // and address list, unless the source mail had not arrived before the save: then the form
        // is loaded as on a fresh start.
        if (savedInstanceState == null) {
            requestWriteForm();
            requestAutoCompleteList();
        } else if (this.attachAdapter == null) {
            requestWriteForm();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two request codes defined above are handled here. Every result is still passed
        // on to the superclass afterwards.
        if (requestCode == REQUEST_ORGAN) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the full edited sets for all three fields, seeded from the
                // ones sent in onClick.
                LinkedHashSet<MailAddressResponse> toMailAddress = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_TO");
                LinkedHashSet<MailAddressResponse> ccMailAddress = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_CC");
                LinkedHashSet<MailAddressResponse> bccMailAddress = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_BCC");

                // Passing null as myEmail keeps every returned address, including the user's own.
                // Addresses already in a field rely on allowDuplicates(false), which
                // createWriteView sets.
                fillRecipients(this.toEdit, toMailAddress.toArray(new MailAddressResponse[0]), null);
                fillRecipients(this.ccEdit, ccMailAddress.toArray(new MailAddressResponse[0]), null);
                fillRecipients(this.bccEdit, bccMailAddress.toArray(new MailAddressResponse[0]), null);
            }
        } else if (requestCode == REQUEST_ATTACH) {
            // FileChooserUtils handles the picker result and reports the chosen file to
            // onFilePickerListener on this fragment.
            FileChooserUtils.openFilePickerActivityResult(resultCode, data, this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FileChooserUtils.onRequestPermissionsResult(this, "*/*", requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mail_write, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Attach opens the file picker under REQUEST_ATTACH, and Send starts the upload-then-send
        // chain in requestMailSend.
        if (id == R.id.action_attach) {
            FileChooserUtils.openFilePicker(getActivity(), this, "*/*", REQUEST_ATTACH);
        } else if (id == R.id.action_send) {
            requestMailSend();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // All three buttons open the same picker, seeded with the current tokens of every field,
        // so the user edits the To, Cc and Bcc lists together.
        if (v == this.toButton || v == this.ccButton || v == this.bccButton) {
            Intent intent = new Intent(getActivity(), OrganActivity.class);
            LinkedHashSet<MailAddressResponse> toMailAddress = AddressResponse.toMailAddressSet(this.toEdit.getObjects());
            LinkedHashSet<MailAddressResponse> ccMailAddress = AddressResponse.toMailAddressSet(this.ccEdit.getObjects());
            LinkedHashSet<MailAddressResponse> bccMailAddress = AddressResponse.toMailAddressSet(this.bccEdit.getObjects());
            intent.putExtra("EXTRA_TO", toMailAddress);
            intent.putExtra("EXTRA_CC", ccMailAddress);
            intent.putExtra("EXTRA_BCC", bccMailAddress);
            startActivityForResult(intent, REQUEST_ORGAN);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == this.addressMeCheck) {
            // Checking adds the user's own address to To, with the same "U" type used for reply
            // senders. Unchecking removes it.
            String displayName = this.pref.getLoginResponse().DisplayName;
            String emailAddress = this.pref.getLoginResponse().EmailAddress;
            AddressResponse addressResponse = new AddressResponse(displayName, emailAddress, "U");
            if (isChecked) {
                this.toEdit.addObject(addressResponse);
            } else {
                this.toEdit.removeObject(addressResponse);
            }
        }
    }

    @Override
    public void onTokenAdded(AddressResponse token) {
        // A token added or removed in any of the three fields re-syncs the checkbox. For example,
        // deleting one's own token from To by hand unchecks it.
        updateMyAddress();
    }

    @Override
    public void onTokenRemoved(AddressResponse token) {
        updateMyAddress();
    }

    @Override
    public void onAttachListClick(AttachmentResponse attach) {
        // Tapping an attachment downloads it by its URL, saved under its file name.
        DownloadReceiver.download(getActivity(), attach.FileURL, attach.FileName);
    }

    @Override
    public void onFilePickerListener(Uri uri) {
        // The picked content URI is turned into a file path through FileUtils, and that file
        // becomes a new attachment. requestMailSend later reads it back through getAddAttachs.
        String path = FileUtils.getPath(this.context, uri);
        File file = new File(path);
        // Until the source mail has arrived there is no attachment list to add the file to.
        if (this.attachAdapter != null) {
            this.attachAdapter.attachFile(file);
        }
    }

    // ********************************************************************************************
    // 전용
    // ********************************************************************************************
    private void createWriteView(View view) {
        // ****************************************************************************************
        // 뷰 세팅
        // ****************************************************************************************
        this.toEdit = view.findViewById(R.id.edit_to);
        // The view references must be set before onCreateView restores state, because the restore
        // calls receive the recycler view and the three token fields.
        this.ccEdit = view.findViewById(R.id.edit_cc);
        this.bccEdit = view.findViewById(R.id.edit_bcc);
        this.toButton = view.findViewById(R.id.button_to);
        this.ccButton = view.findViewById(R.id.button_cc);
        this.bccButton = view.findViewById(R.id.button_bcc);
        this.addressMeCheck = view.findViewById(R.id.check_address_me);
        this.subjectEdit = view.findViewById(R.id.edit_subject);
        this.bodyEdit = view.findViewById(R.id.edit_body);
        this.attachRecyclerView = view.findViewById(R.id.list_attach);
        this.bodyWebView = view.findViewById(R.id.webview_body);

        // 화면에 꽉차게
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.toEdit.setDropDownWidth(displayMetrics.widthPixels);
        this.ccEdit.setDropDownWidth(displayMetrics.widthPixels);
        this.bccEdit.setDropDownWidth(displayMetrics.widthPixels);

        // ****************************************************************************************
        // 이벤트
        // ****************************************************************************************
        this.toEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        // A tap deletes a token, and each field refuses duplicates. Token events from all three
        // fields come back to this fragment.
        this.ccEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        this.bccEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        this.toEdit.allowDuplicates(false);
        this.ccEdit.allowDuplicates(false);
        this.bccEdit.allowDuplicates(false);
        this.toButton.setOnClickListener(this);
        this.ccButton.setOnClickListener(this);
        this.bccButton.setOnClickListener(this);
        this.toEdit.setTokenListener(this);
        this.ccEdit.setTokenListener(this);
        this.bccEdit.setTokenListener(this);
        // This listener is detached and reattached in updateMyAddress, so only the user's taps
        // reach onCheckedChanged.
        this.addressMeCheck.setOnCheckedChangeListener(this);
    }

    /**
     * Only the To field counts. The box is checked when any To token's address equals the login
     * address under TextUtils.equals, so the match is case-sensitive and two nulls count as equal.
     */
    private void updateMyAddress() {
        String myEmailAddress = this.pref.getLoginResponse().EmailAddress;
        boolean hasMyAddress = false;
        for (AddressResponse address : this.toEdit.getObjects()) {
            if (TextUtils.equals(address.EmailAddress, myEmailAddress)) {
                hasMyAddress = true;
                break;
            }
        }
        // Without detaching, setChecked would call onCheckedChanged. That would add or remove a
        // token, fire token events and land back here.
        this.addressMeCheck.setOnCheckedChangeListener(null);
        this.addressMeCheck.setChecked(hasMyAddress);
        this.addressMeCheck.setOnCheckedChangeListener(this);
    }

    /**
     * With myEmail null every recipient is added; otherwise entries whose address equals myEmail
     * are skipped. For example, a ReplyAll to a mail sent to the user and one colleague fills To
     * with the sender and only the colleague.
     */
    private void fillRecipients(InsaTokenCompleteTextView edit, MailAddressResponse[] recipients, String myEmail) {
        for (MailAddressResponse recipientAddress : recipients) {
            // 내 자신은 빼야 함
            if (myEmail == null || !TextUtils.equals(myEmail, recipientAddress.EMailAddress)) {
                AddressResponse address = recipientAddress.toAddress();
                edit.addObject(address);
            }
        }
    }

    // ********************************************************************************************
    // 서비스 - 메일 불러오기
    // ********************************************************************************************
    private void requestWriteForm() {
        // The mode, mail id and offset are read from the arguments set in newInstance, so the same
        // form can be rebuilt after recreation.
        WriteMode writeMode = (WriteMode) this.getArguments().getSerializable(ARG_WRITE_MODE);
        String mailId = this.getArguments().getString(ARG_MAIL_ID);
        int offset = this.getArguments().getInt(ARG_OFFSET);
        if (writeMode == WriteMode.Write) {
            responseMail(writeMode, null);
        } else {
            requestMail(writeMode, mailId, offset);
        }
    }

    private void requestMail(final WriteMode writeMode, String mailId, int offset) {
        String loginKey = this.pref.getLoginResponse().LoginKey;
        // The login key and list offset identify the source mail for the server. Only the
        // response's value reaches responseMail.
        Call<ServiceResponse<MailResponse>> call = this.mailService.Mail(loginKey, offset, this.getArguments().getString(ARG_MAIL_ID), mailId, null, null, false, false, false, null, null, null);
        call.enqueue(new ServiceCallback<ServiceResponse<MailResponse>>(this.getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<MailResponse> mailResponse) {
                MailWriteFragment.this.responseMail(writeMode, mailResponse.value);
            }
        });
    }

    /**
     * mail is null only in Write mode. Every other branch reads its fields without a null check.
     */
    private void responseMail(WriteMode writeMode, MailResponse mail) {
        ArrayList<AttachmentResponse> attachs = new ArrayList<>();

        // 글쓰기
        if (writeMode == WriteMode.Write) {
            // A new mail has no quoted original, so the web view is hidden. The other modes show
            // the source body and its attachments in it.
            this.bodyWebView.setVisibility(View.GONE);
            AddressResponse replyAddress = (AddressResponse)this.getArguments().getSerializable(ARG_MAIL_ADDRESS);
            if (replyAddress != null) {
                toEdit.addObject(replyAddress);
            }
        } else {
            this.bodyWebView.setVisibility(View.VISIBLE);
            BodyWebViewUtils.body(this.bodyWebView, mail.Body, mail.Attachments);
        }

        // 불러오기 제목
        String subject = "";
        // A null or missing subject becomes "". For example, "Hello" gives "RE: Hello" or "FW:
        // Hello", and a null subject gives "RE: ". Write mode leaves the subject field as it is.
        if (mail != null && mail.Subject != null) {
            subject = mail.Subject;
        }

        // 회신
        if (writeMode == WriteMode.Reply || writeMode == WriteMode.ReplyAll) {
            this.subjectEdit.setText(String.format("RE: %s", subject));
            // The sender is added only when it has a display name. Its address is not checked.
            if (!TextUtils.isEmpty(mail.FromName)) {
                this.toEdit.addObject(new AddressResponse(mail.FromName, mail.FromEmailAddress, "U"));
            }

            // ReplyAll copies all three original recipient lists, leaving out the user's own
            // address.
            if (writeMode == WriteMode.ReplyAll) {
                String myEmail = pref.getLoginResponse().EmailAddress;
                fillRecipients(toEdit, mail.ToRecipients, myEmail);
                fillRecipients(ccEdit, mail.CcRecipients, myEmail);
                fillRecipients(bccEdit, mail.BccRecipients, myEmail);
            }
        }

        // 전달
        if (writeMode == WriteMode.Transfer || writeMode == WriteMode.TransferAll) {
            this.subjectEdit.setText(String.format("FW: %s", subject));
            // Forwards carry the original attachments into the new list. Replies and new mails
            // start with an empty one.
            attachs.addAll(Arrays.asList(mail.Attachments));

            // TransferAll copies the original recipients with the user included, unlike ReplyAll.
            if (writeMode == WriteMode.TransferAll) {
                fillRecipients(toEdit, mail.ToRecipients, null);
                fillRecipients(ccEdit, mail.CcRecipients, null);
                fillRecipients(bccEdit, mail.BccRecipients, null);
            }
        }

        // 첨부파일
        this.attachAdapter = new AttachListRecyclerAdapter(attachs, this);
        // Creating the adapter marks the form as loaded. onActivityCreated, onSaveInstanceState,
        // onFilePickerListener and requestMailSend all test attachAdapter for null.
        this.attachRecyclerView.setAdapter(this.attachAdapter);
        // Remove mode lets the user drop any listed attachment. Removed entries are reported
        // through getRemoveAttachs when sending.
        this.attachAdapter.setRemoveMode(true); // 여기까지 온 사람은 제거 가능
    }

    // ********************************************************************************************
    // 서비스 - 자동완성 리스트
    // ********************************************************************************************
    private void requestAutoCompleteList() {
        String loginKey = this.pref.getLoginResponse().LoginKey;
        // The whole autocomplete list is fetched once with the login key. Filtering is left to the
        // adapter.
        Call<ServiceResponse<AddressResponse[]>> callerList = this.insaService.AutoCompleteList(loginKey);
        callerList.enqueue(new ServiceCallback<ServiceResponse<AddressResponse[]>>(this.getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<AddressResponse[]> response) {
                MailWriteFragment.this.responseAutoCompleteList(response.value);
            }
        });
    }

    private void responseAutoCompleteList(AddressResponse[] responses) {
        List<AddressResponse> addressList;
        // A null response becomes an empty list, so the adapter is still created and attached.
        if (responses == null) {
            addressList = new ArrayList<>();
        } else {
            addressList = new ArrayList<>(Arrays.asList(responses));
        }

        // One adapter instance serves all three recipient fields.
        this.addressAdapter = new InsaAutoCompleteFilteredAdapter(context, addressList, getBaseActivity());
        this.toEdit.setAdapter(this.addressAdapter);
        this.ccEdit.setAdapter(this.addressAdapter);
        this.bccEdit.setAdapter(this.addressAdapter);
    }

    // ********************************************************************************************
    // 서비스 - 파일 업로드
    // ********************************************************************************************
    private void requestFileUpload(File file, ServiceCallback<ServiceResponse<Void>> serviceCallback) {
        // USER_KEY 포함해서 보내기
        String loginKey = this.pref.getLoginResponse().LoginKey;

        // 파일이름 설정하기
        RequestBody loginKeyBody = RequestBody.create(MediaType.parse("multipart/form-data"), loginKey);
        // The request has two multipart parts: the login key as a form field, and the file under
        // the field name "file" with its own name.
        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        final Call<ServiceResponse<Void>> caller = this.mailService.Fileupload(loginKeyBody, body);
        // Every upload is enqueued with the same callback, whose counter decides when the mail is
        // sent.
        caller.enqueue(serviceCallback);
    }

    // ********************************************************************************************
    // 서비스 - 메일 보내기
    // ********************************************************************************************
    private void requestMailSend() {
        // Text still being typed in each field is committed as a token before the tokens are read.
        // Otherwise a half-typed address would not be sent.
        this.toEdit.performCompletion();
        this.ccEdit.performCompletion();
        this.bccEdit.performCompletion();

        final WriteMode writeMode = (WriteMode) this.getArguments().getSerializable(ARG_WRITE_MODE);

        LinkedHashSet<MailAddressResponse> toMailAddress = AddressResponse.toMailAddressSet(this.toEdit.getObjects());
        LinkedHashSet<MailAddressResponse> ccMailAddress = AddressResponse.toMailAddressSet(this.ccEdit.getObjects());
        LinkedHashSet<MailAddressResponse> bccMailAddress = AddressResponse.toMailAddressSet(this.bccEdit.getObjects());

        final String loginKey = this.pref.getLoginResponse().LoginKey;
        final String mailType;
        // Both forward modes fall through to "4", so the server cannot tell Transfer from
        // TransferAll by type.
        if (writeMode == WriteMode.Write) {
            mailType = "1";
        } else if (writeMode == WriteMode.Reply) {
            mailType = "2";
        } else if (writeMode == WriteMode.ReplyAll) {
            mailType = "3";
        } else {
            mailType = "4";
        }
        final String mailId = this.getArguments().getString(ARG_MAIL_ID);
        // Subject and body are taken from the plain edit fields. The quoted web view body is not
        // read here.
        final String subject = this.subjectEdit.getText().toString();
        final String body = this.bodyEdit.getText().toString();
        // Each field's tokens become an array for the request, keeping the order of the
        // LinkedHashSet.
        final MailAddressResponse[] toRecipients = toMailAddress.toArray(new MailAddressResponse[0]);
        final MailAddressResponse[] ccRecipients = ccMailAddress.toArray(new MailAddressResponse[0]);
        final MailAddressResponse[] bccRecipients = bccMailAddress.toArray(new MailAddressResponse[0]);

        // Only file names go in the send request. New files are uploaded separately below, and
        // removed ones are listed for deletion by name. Before the source mail has arrived there is
        // no attachment list, so none is added or removed.
        List<AttachmentResponse> addAttachs = this.attachAdapter != null ? this.attachAdapter.getAddAttachs() : new ArrayList<AttachmentResponse>();
        List<String> newFiles = new ArrayList<>();
        for (AttachmentResponse attachment : addAttachs) {
            newFiles.add(attachment.FileName);
        }
        final String[] newFileList = newFiles.toArray(new String[0]);

        List<AttachmentResponse> removeAttachs = this.attachAdapter != null ? this.attachAdapter.getRemoveAttachs() : new ArrayList<AttachmentResponse>();
        List<String> deleteFiles = new ArrayList<>();
        for (AttachmentResponse attachment : removeAttachs) {
            deleteFiles.add(attachment.FileName);
        }
        final String[] deleteFileList = deleteFiles.toArray(new String[0]);

        // 파일 업로드 하고 메일 보내기
        ServiceCallback<ServiceResponse<Void>> callback = new UploadServiceCallback(getBaseActivity(), addAttachs.size()) {
            @Override
            void afterUpload() {
                // The request uses values captured before the uploads began, so edits made while
                // files upload are not sent.
                final MailSendRequest requestBody = new MailSendRequest(loginKey, mailType, mailId, subject, body, toRecipients, ccRecipients, bccRecipients, newFileList, deleteFileList);
                Call<ServiceResponse<Void>> caller = MailWriteFragment.this.mailService.MailSend(requestBody);
                caller.enqueue(new ServiceCallback<ServiceResponse<Void>>(MailWriteFragment.this.getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<Void> response) {
                        // The host activity receives the exact request that was sent, and only
                        // after the server reports success.
                        MailWriteFragment.this.listener.onMailWriteSend(requestBody);
                    }
                });
            }
        };

        // There is one upload per new attachment, and each reads the attachment's FileURL as a
        // local path. With no new files this loop does nothing, and the callback's constructor has
        // already sent the mail.
        for (AttachmentResponse attachment : addAttachs) {
            File file = new File(attachment.FileURL);
            requestFileUpload(file, callback);
        }
    }

    // ********************************************************************************************
    // 서비스 콜백
    // ********************************************************************************************
    public abstract class UploadServiceCallback extends ServiceCallback<ServiceResponse<Void>> {

        /**
         * fileCount holds the number of uploads not yet reported complete.
         */
        private int fileCount;

        public UploadServiceCallback(BaseServiceCallback.ServiceCallbackListener listener, int fileCount) {
            super(listener);
            this.fileCount = fileCount;
            // The count is checked at once. With zero files, afterUpload runs inside the
            // constructor, before any upload is enqueued.
            checkUploadComplete();
        }

        @Override
        public void onComplete() {
            // Each onComplete counts one upload down. For two files the count goes 2 to 1 with no
            // send, then 1 to 0 and the mail is sent.
            this.fileCount--;
            checkUploadComplete();
        }

        private void checkUploadComplete() {
            if (this.fileCount <= 0) {
                afterUpload();
            }
        }

        /**
         * The subclass supplies the step that runs once the count reaches zero.
         */
        abstract void afterUpload();
    }

    // ********************************************************************************************
    // 리스너
    // ********************************************************************************************
    public interface MailWriteListener {
        /**
         * Called once the server accepts the send, with the request that was sent.
         */
        void onMailWriteSend(MailSendRequest requestBody);
    }

}
