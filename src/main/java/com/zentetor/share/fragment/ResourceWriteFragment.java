/*
 * Shows a form for reserving one resource over a fixed start and end time and submits it with
 * optional attachments. The server's field list decides which inputs are visible. newInstance
 * stores the area code, resource code and time range in the arguments. onCreateView builds the
 * views and services, and onActivityCreated asks for the address autocomplete list and the field
 * list, whose answer drives responseFieldView. Attendee tokens come from typing with autocomplete
 * or from OrganActivity results, and files come from the picker through FileChooserUtils. On
 * reserve, each new attachment is uploaded under one shared upload code; an UploadServiceCallback
 * counter then sends the reservation and tells the host activity through ResourceWriteListener.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.request.ResourceWriteReservationRequest;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ResourceReservationFieldResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.InsaService;
import com.zentetor.api.service.ResourceService;
import com.zentetor.app.AppConstants;
import com.zentetor.common.FileChooserUtils;
import com.zentetor.share.util.FileUtils;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.activity.OrganActivity;
import com.zentetor.share.adapter.AttachListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.receiver.DownloadReceiver;
import com.zentetor.share.util.BaseServiceCallback;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.zentetor.share.view.InsaAutoCompleteFilteredAdapter;
import com.zentetor.share.view.InsaTokenCompleteTextView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Retrofit;

/**
 * The fragment is its own click, check-change, attachment-list and file-picker listener, so
 * onClick tells sources apart by comparing view references.
 */
public class ResourceWriteFragment extends BaseFragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        AttachListRecyclerAdapter.AttachListAdapterListener,
        FileChooserUtils.OnFilePickerListener {

    /**
     * Host callback: onAttach requires the attaching context to implement it, and it is called
     * only after the reservation request succeeds.
     */
    public interface ResourceWriteListener {
        void onResourceWriteReserved();
    }

    /**
     * Request codes passed to startActivityForResult or the file picker. onActivityResult branches
     * on them to route OrganActivity results to the mandatory or optional token view, or an attach
     * result to FileChooserUtils.
     */
    public static final int REQUEST_ORGAN_MANDATORY = 10001;
    public static final int REQUEST_ORGAN_SELECT = 10002;
    public static final int REQUEST_ATTACH = 10003;

    /**
     * Bundle keys under which newInstance stores its four strings. They are read back from
     * getArguments in requestResourceWriteField, responseFieldView and requestResourceReserve.
     */
    private static final String ARG_AREA_CODE = "ARG_AREA_CODE";
    private static final String ARG_RESOURCE_CODE = "ARG_RESOURCE_CODE";
    private static final String ARG_STARTDATE_TIME = "ARG_STARTDATE_TIME";
    private static final String ARG_ENDDATE_TIME = "ARG_ENDDATE_TIME";

    /**
     * Set in onCreateView after createWriteView runs. It is used to build the autocomplete adapter
     * and to resolve picked file paths.
     */
    private Context context;
    private PreferenceHelper pref;
    private ResourceWriteListener listener;

    private ResourceService resourceService;
    private InsaService insaService;

    private AttachListRecyclerAdapter attachAdapter;
    /**
     * Stays null until the autocomplete list arrives or is restored from saved state, which is why
     * onSaveInstanceState checks it before saving.
     */
    private InsaAutoCompleteFilteredAdapter addressAdapter;

    /**
     * Wrapper views whose visibility responseFieldView sets from the server field list.
     */
    private View attendanceField;
    private View phoneField;
    private View mandatoryUserField;
    private View selectUserField,rtypeField;
    private View reserveTimeField;
    private View purposeField, attendeesField, commentField;

    private Spinner attendanceSpinner;
    private EditText phoneEdit, purposeEdit, attendeesEdit, commentEdit;
    private CheckBox schedule0Check, schedule1Check;

    private InsaTokenCompleteTextView mandatoryUserEdit, selectUserEdit;
    private View mandatoryUserButton, selectUserButton;

    private RadioButton rtype1Radio,rtype2Radio,rtype3Radio,rtype4Radio;
    private TextView reservationTimeText;

    private RecyclerView attachRecyclerView;
    private Button reserveButton;

    /**
     * Parallel arrays for the attendance spinner: position i holds head count i in the keys and
     * its label in the names. They stay null unless the attendance field is shown.
     */
    private String[] searchAttendanceNames;
    private int[] searchAttendanceKeys;


    public ResourceWriteFragment() {
        // Required empty public constructor
    }

    /**
     * The start and end strings are later parsed with AppConstants.DATETIME_FORMAT, both for
     * display in responseFieldView and as-is in the reservation request.
     */
    public static ResourceWriteFragment newInstance(String areaCode, String resourceCode, String start, String end) {
        ResourceWriteFragment fragment = new ResourceWriteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AREA_CODE, areaCode);
        args.putString(ARG_RESOURCE_CODE, resourceCode);
        args.putString(ARG_STARTDATE_TIME, start);
        args.putString(ARG_ENDDATE_TIME, end);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Casting fails fast when the host activity lacks the callback, and the rethrown
            // exception names the missing interface.
            listener = (ResourceWriteListener)context;
        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString() + " must implement " +
                    ResourceWriteListener.class.getSimpleName());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_resource_write, container, false);

        // Views and an empty attachment adapter are set up first, so restoreState below can
        // replace that adapter on the same RecyclerView.
        createWriteView(v);

        setTitle(R.string.resource_menu_reserve);

        context = getContext();

        pref = PreferenceHelper.getInstance(context);
        Retrofit retrofit = ServiceUtils.getInstance().getRetrofit(context);

        // Both services come from the shared Retrofit instance and are recreated each time the
        // view is created.
        resourceService = retrofit.create(ResourceService.class);
        insaService = retrofit.create(InsaService.class);

        if (savedInstanceState != null) {

            // On recreation, attachments and the address adapter are rebuilt from the bundle
            // filled by onSaveInstanceState; the restore is given both token views.
            attachAdapter = AttachListRecyclerAdapter.restoreState(attachRecyclerView, this, savedInstanceState);
            addressAdapter = InsaAutoCompleteFilteredAdapter.restoreState(context, getBaseActivity(), savedInstanceState, mandatoryUserEdit, selectUserEdit);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // attachAdapter is always set by createWriteView or restoreState, so unlike addressAdapter
        // it is saved without a null check.
        attachAdapter.saveState(outState);
        if (addressAdapter != null) {
            addressAdapter.saveState(outState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The address list is asked for only on first creation; after recreation it comes from the
        // saved state instead. The fields are not saved, so the new views are filled by asking again.
        if (savedInstanceState == null) {

            requestAutoCompleteList();


        }
        requestResourceWriteField();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_ORGAN_MANDATORY) {

            if (resultCode == Activity.RESULT_OK) {
                // OrganActivity returns the chosen people as a LinkedHashSet under EXTRA_TO, the
                // same extra onClick sends. They are appended to the matching token view with
                // nothing excluded.
                LinkedHashSet<MailAddressResponse> set = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_TO");
                fillRecipients(mandatoryUserEdit, set.toArray(new MailAddressResponse[0]), null);
            }

        } else if (requestCode == REQUEST_ORGAN_SELECT) {

            if (resultCode == Activity.RESULT_OK) {
                LinkedHashSet<MailAddressResponse> set = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_TO");
                fillRecipients(selectUserEdit, set.toArray(new MailAddressResponse[0]), null);
            }
        } else if (requestCode == REQUEST_ATTACH) {

            // Passes this fragment as the OnFilePickerListener, whose onFilePickerListener adds
            // the picked file to the attachment list.
            FileChooserUtils.openFilePickerActivityResult(resultCode, data, this);
        }

        // super runs for every request code, after the branches above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        FileChooserUtils.onRequestPermissionsResult(this, "*/*", requestCode, permissions, grantResults);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.resource_write, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_attach) {
            // Opens the picker for any file type; the result comes back under REQUEST_ATTACH.
            FileChooserUtils.openFilePicker(getActivity(), this, "*/*", REQUEST_ATTACH);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        if (v == mandatoryUserButton) {

            // The view's current tokens go out as EXTRA_TO, the extra onActivityResult reads back
            // from the result.
            LinkedHashSet<MailAddressResponse> set = AddressResponse.toMailAddressSet(mandatoryUserEdit.getObjects());

            Intent intent = new Intent(getActivity(), OrganActivity.class);
            intent.putExtra("EXTRA_CHOICE_USER", true);
            intent.putExtra("EXTRA_TO", set);

            startActivityForResult(intent, REQUEST_ORGAN_MANDATORY);

        } else if (v == selectUserButton) {

            LinkedHashSet<MailAddressResponse> set = AddressResponse.toMailAddressSet(selectUserEdit.getObjects());

            Intent intent = new Intent(getActivity(), OrganActivity.class);
            intent.putExtra("EXTRA_CHOICE_USER", true);
            intent.putExtra("EXTRA_TO", set);

            startActivityForResult(intent, REQUEST_ORGAN_SELECT);


        } else if (v == reserveButton) {

            requestResourceReserve();

        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only the first schedule checkbox has this listener registered. The second is read only
        // at submit time.
        if (buttonView == schedule0Check) {

            updateControls();
        }
    }


    @Override
    public void onAttachListClick(AttachmentResponse item) {

        DownloadReceiver.download(getActivity(), item.FileURL, item.FileName);
    }

    @Override
    public void onFilePickerListener(Uri uri) {

        // Turns the picked Uri into a filesystem path. requestResourceReserve later opens each
        // added attachment with new File(FileURL).
        String path = FileUtils.getPath(context, uri);

        File file = new File(path);

        attachAdapter.attachFile(file);
    }

    private void createWriteView(View v) {

        attendanceField = v.findViewById(R.id.field_attendance);
        phoneField = v.findViewById(R.id.field_phone);
        mandatoryUserField = v.findViewById(R.id.field_mandatory_user);
        selectUserField = v.findViewById(R.id.field_select_user);
        rtypeField = v.findViewById(R.id.field_rtype);
        reserveTimeField = v.findViewById(R.id.field_reservation_time);
        purposeField = v.findViewById(R.id.field_purpose);
        attendeesField = v.findViewById(R.id.field_attendees);
        commentField = v.findViewById(R.id.field_comment);

        attendanceSpinner = v.findViewById(R.id.spin_attendance);
        phoneEdit = v.findViewById(R.id.edit_phone);
        schedule0Check = v.findViewById(R.id.check_schedule_0);
        schedule1Check = v.findViewById(R.id.check_schedule_1);
        mandatoryUserEdit = v.findViewById(R.id.edit_mandatory_user);
        mandatoryUserButton = v.findViewById(R.id.button_mandatory_user);
        selectUserEdit = v.findViewById(R.id.edit_select_user);
        selectUserButton = v.findViewById(R.id.button_select_user);

        rtype1Radio = v.findViewById(R.id.radio_rtype_1);
        rtype2Radio = v.findViewById(R.id.radio_rtype_2);
        rtype3Radio = v.findViewById(R.id.radio_rtype_3);
        rtype4Radio = v.findViewById(R.id.radio_rtype_4);
        reservationTimeText = v.findViewById(R.id.text_reservation_time);
        purposeEdit = v.findViewById(R.id.edit_purpose);
        attendeesEdit = v.findViewById(R.id.edit_attendees);
        commentEdit = v.findViewById(R.id.edit_comment);

        attachRecyclerView = v.findViewById(R.id.list_attach);
        reserveButton = v.findViewById(R.id.button_reserve);

        // Token drop-downs span the full screen width, tapping a token deletes it, and duplicate
        // tokens are turned off in both views.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        mandatoryUserEdit.setDropDownWidth(screenWidth);
        selectUserEdit.setDropDownWidth(screenWidth);

        mandatoryUserEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        selectUserEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        mandatoryUserEdit.allowDuplicates(false);
        selectUserEdit.allowDuplicates(false);

        mandatoryUserButton.setOnClickListener(this);
        selectUserButton.setOnClickListener(this);
        reserveButton.setOnClickListener(this);
        schedule0Check.setOnCheckedChangeListener(this);

        // The list starts empty with removal mode on. Removed entries are subtracted from the
        // additions when the reservation is sent.
        ArrayList<AttachmentResponse> attachments = new ArrayList<>();

        attachAdapter = new AttachListRecyclerAdapter(attachments, this);

        attachRecyclerView.setAdapter(attachAdapter);
        attachAdapter.setRemoveMode(true);
    }


    private void updateControls() {

        // Checked shows both attendee pickers and unchecked hides them. Because responseFieldView
        // calls this last, this setting overrides the server's visibility flags for those two
        // fields.
        boolean mode = schedule0Check.isChecked();

        mandatoryUserField.setVisibility(mode ? View.VISIBLE : View.GONE);
        selectUserField.setVisibility(mode ? View.VISIBLE : View.GONE);

    }



    /**
     * Adds each address as a token, skipping an entry whose EMailAddress equals except when except
     * is non-null. Both callers pass null, so every returned address is added.
     */
    private void fillRecipients(InsaTokenCompleteTextView editText, MailAddressResponse[] addresses, String except) {

        for (MailAddressResponse item : addresses) {

            //제외할 것을 제외한 나머지중에
            if (except == null || !TextUtils.equals(except, item.EMailAddress)) {
                editText.addObject(item.toAddress());
            }
        }
    }

    private void requestAutoCompleteList() {

        // Uses the login key from the stored login response. On success the address array is
        // passed to responseAutoCompleteList.
        String loginKey = pref.getLoginResponse().LoginKey;
        insaService.AutoCompleteList(loginKey).enqueue(new ServiceCallback<ServiceResponse<AddressResponse[]>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<AddressResponse[]> data) {

                responseAutoCompleteList(data.value);
            }
        });

    }

    private void responseAutoCompleteList(AddressResponse[] addresses) {

        // A null array gives an empty list, so the adapter is always built. A single adapter
        // instance serves both token views.
        ArrayList<AddressResponse> ads = (addresses == null) ? new ArrayList<AddressResponse>() : new ArrayList<AddressResponse>(Arrays.asList(addresses));
        addressAdapter = new InsaAutoCompleteFilteredAdapter(context, ads, getBaseActivity());
        mandatoryUserEdit.setAdapter(addressAdapter);
        selectUserEdit.setAdapter(addressAdapter);
    }

    private void requestResourceWriteField() {

        String loginKey = pref.getLoginResponse().LoginKey;
        // Requests the field list for this resource code; the answer is passed to
        // responseFieldView.
        String reserveCode = getArguments().getString(ARG_RESOURCE_CODE);

        resourceService.ResourceWriteReservationField(loginKey, reserveCode).enqueue(new ServiceCallback<ServiceResponse<ResourceReservationFieldResponse[]>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<ResourceReservationFieldResponse[]> data) {

                responseFieldView(data.value);
            }
        });

    }

    private void responseFieldView(ResourceReservationFieldResponse[] fields) {

        //기본적으로 보이지 안흔다.
        attendanceField.setVisibility(View.GONE);
        phoneField.setVisibility(View.GONE);
        schedule0Check.setVisibility(View.GONE);
        schedule1Check.setVisibility(View.GONE);
        mandatoryUserField.setVisibility(View.GONE);
        selectUserField.setVisibility(View.GONE);
        rtypeField.setVisibility(View.GONE);
        reserveTimeField.setVisibility(View.GONE);
        purposeField.setVisibility(View.GONE);
        attendeesField.setVisibility(View.GONE);
        commentField.setVisibility(View.GONE);

        //fields 정보를 해당 필드에 넣는다.
        for (ResourceReservationFieldResponse item : fields) {


            // Each server field is matched by its exact name and counts only when FiledView is
            // true; names not checked here are ignored.
            if ("참석인원수".equals(item.FiledName) && item.FiledView) {
                attendanceField.setVisibility(View.VISIBLE);

                String unit = getString(R.string.person_unit);
                // FiledValue is the largest head count, plus one slot for zero. For example, "10"
                // gives 11 entries, 0 to 10, each labelled with R.string.person_unit, and the
                // selection starts at index 10. A non-numeric value makes parseInt throw
                // NumberFormatException.
                int maxPerson = Integer.parseInt(item.FiledValue)+1;
                searchAttendanceKeys = new int[maxPerson];
                searchAttendanceNames = new String[maxPerson];

                for (int i = 0; i < maxPerson; i++) {
                    searchAttendanceKeys[i] = i;
                    searchAttendanceNames[i] = i + unit;

                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                        getContext(), android.R.layout.simple_spinner_item, searchAttendanceNames);

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                attendanceSpinner.setAdapter(spinnerArrayAdapter);
                attendanceSpinner.setSelection(maxPerson-1);

            }

            if ("비상연락처".equals(item.FiledName) && item.FiledView) {

                // The server value pre-fills the phone edit.
                phoneEdit.setText(item.FiledValue);
                phoneField.setVisibility(View.VISIBLE);
            }

            if ("참석인원선택".equals(item.FiledName) && item.FiledView) {

                schedule0Check.setVisibility(View.VISIBLE);
            }

            if ("일정에추가하기".equals(item.FiledName) && item.FiledView) {

                schedule1Check.setVisibility(View.VISIBLE);
            }

            if ("필수참석인원".equals(item.FiledName) && item.FiledView) {

                mandatoryUserField.setVisibility(View.VISIBLE);
            }

            if ("선택참석인원".equals(item.FiledName) && item.FiledView) {

                selectUserField.setVisibility(View.VISIBLE);
            }

            if ("회의성격".equals(item.FiledName) && item.FiledView) {

                rtypeField.setVisibility(View.VISIBLE);
            }

            if ("예약시간".equals(item.FiledName) && item.FiledView) {

                reserveTimeField.setVisibility(View.VISIBLE);
            }

            if ("사용목적".equals(item.FiledName) && item.FiledView) {

                purposeField.setVisibility(View.VISIBLE);
            }

            if ("참석업체명".equals(item.FiledName) && item.FiledView) {

                attendeesField.setVisibility(View.VISIBLE);
            }

            if ("설명".equals(item.FiledName) && item.FiledView) {

                commentField.setVisibility(View.VISIBLE);
            }

        }


        String start = getArguments().getString(ARG_STARTDATE_TIME);
        String end = getArguments().getString(ARG_ENDDATE_TIME);
        // Shows the range as two "yyyy-MM-dd HH:mm" strings joined by "~". The raw argument
        // strings are what the reservation request sends.
        String timeRange = String.format("%s~%s",
                FormatUtils.string2datestring(start, AppConstants.DATETIME_FORMAT, "yyyy-MM-dd HH:mm"),
                FormatUtils.string2datestring(end, AppConstants.DATETIME_FORMAT, "yyyy-MM-dd HH:mm"));
        reservationTimeText.setText(timeRange);

        updateControls();
    }


    /**
     * Holds the count of outstanding uploads that all file uploads of one reservation share, and
     * runs afterUpload when the count reaches zero or below. With a count of zero the constructor
     * calls afterUpload at once, so a reservation without attachments is sent immediately.
     */
    public abstract class UploadServiceCallback extends ServiceCallback<ServiceResponse<Void>> {

        private int fileCount;

        public UploadServiceCallback(final BaseServiceCallback.ServiceCallbackListener listener, int fileCount) {
            super(listener);

            this.fileCount = fileCount;
            checkUploadComplete();
        }


        @Override
        public void onComplete() {
            // Each onComplete call from the base callback lowers the count by one before
            // rechecking.
            --fileCount;
            checkUploadComplete();
        }

        private void checkUploadComplete() {
            if (fileCount <= 0) {
                afterUpload();
            }
        }

        abstract void afterUpload();

    }


    /**
     * Sends one file as a multipart request: the login key as a form-data body, the upload code as
     * a plain argument, and the file as the part "file" under its own name.
     */
    private void requestFileUpload(String uploadFileCode, File file, ServiceCallback<ServiceResponse<Void>> callback) {

        String loginKey = pref.getLoginResponse().LoginKey;

        RequestBody _loginKey = RequestBody.create(MediaType.parse("multipart/form-data"), loginKey);
        RequestBody _file = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        MultipartBody.Part _fileEntity = MultipartBody.Part.createFormData(
                "file", file.getName(), _file);

        resourceService.Fileupload(_loginKey, uploadFileCode, _fileEntity)
                .enqueue(callback);
    }

    /**
     * Joins the view's token addresses with semicolons; for example, tokens a and b give "a;b",
     * and no tokens give "".
     */
    private String joinEmailAddress(InsaTokenCompleteTextView textView) {

        List<String> emailAddresses = new ArrayList<>();

        for (MailAddressResponse mailAddressResponse : AddressResponse.toMailAddressSet(textView.getObjects()))
            emailAddresses.add(mailAddressResponse.EMailAddress);

        return TextUtils.join(";", emailAddresses);
    }

    /**
     * Returns the tag of the first checked button in argument order, or null if none is checked. A
     * checked button must carry a tag, since toString is called on it.
     */
    private String getRadioTag(RadioButton... radioButtons) {

        for (RadioButton radio : radioButtons) {

            if (radio.isChecked()) return radio.getTag().toString();

        }

        return null;
    }

    private void requestResourceReserve() {

        final String loginKey = pref.getLoginResponse().LoginKey;
        final String uploadFileCode;

        // Commits any pending completion in both token views before their tokens are read below.
        mandatoryUserEdit.performCompletion();
        selectUserEdit.performCompletion();

        // The upload code is the current year and month as yyyyMM, a slash, then a random UUID
        // with dashes removed (32 hex characters). Every file in this submission shares it.
        uploadFileCode = String.format("%s/%s", FormatUtils.date2string(
                new Date(), "yyyyMM"),
                UUID.randomUUID().toString().replace("-", ""));

        final String areaCode = getArguments().getString(ARG_AREA_CODE);
        final String reserveCode = getArguments().getString(ARG_RESOURCE_CODE);

        // The spinner position maps to a head count through searchAttendanceKeys, which is filled
        // in responseFieldView only when the resource shows that field; without it the count is 0.
        final int person = searchAttendanceKeys == null ? 0 : searchAttendanceKeys[attendanceSpinner.getSelectedItemPosition()];
        final String phone = phoneEdit.getText().toString();
        final String isAddSchedule = (schedule1Check.isChecked()) ? "1" : "0";

        // Attendee lists are sent only when the first schedule checkbox is checked, the same flag
        // that controls their visibility; otherwise they are empty strings.
        final String requirePerson = schedule0Check.isChecked() ? joinEmailAddress(mandatoryUserEdit) : "";
        final String nonRequirePerson = schedule0Check.isChecked() ? joinEmailAddress(selectUserEdit) : "";
        final String rtype = getRadioTag(rtype1Radio, rtype2Radio,rtype3Radio,rtype4Radio);
        final String start = getArguments().getString(ARG_STARTDATE_TIME);
        final String end = getArguments().getString(ARG_ENDDATE_TIME);
        final String purpose = purposeEdit.getText().toString();
        final String attendees = attendeesEdit.getText().toString();
        final String comment = commentEdit.getText().toString();

        // The attachments to upload are the new ones minus those the user removed, and their
        // number sets the upload counter.
        final List<AttachmentResponse> addAttaches = attachAdapter.getAddAttachs();

        addAttaches.removeAll(attachAdapter.getRemoveAttachs());

        //파일 업로드가 완료 되면,실행할 내용
        UploadServiceCallback attachFileUpload = new UploadServiceCallback(getBaseActivity(), addAttaches.size()) {
            @Override
            void afterUpload() {

                // All values were captured before any upload began. The upload code is sent only
                // when files were uploaded; otherwise an empty string goes in its place.
                ResourceWriteReservationRequest request = new ResourceWriteReservationRequest(loginKey, areaCode, reserveCode, person, phone,
                        isAddSchedule,requirePerson, nonRequirePerson, rtype,start,end,purpose,attendees,comment,
                        addAttaches.size() == 0 ? "" : uploadFileCode);

                resourceService.ResourceWriteReservation(request)
                        .enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
                            @Override
                            public void onSuccess(ServiceResponse<Void> data) {

                                // The host is notified only when the reservation call succeeds.
                                listener.onResourceWriteReserved();
                            }
                        });
            }
        };

        for (final AttachmentResponse attachment : addAttaches) {

            // Each attachment's FileURL is read as a local path. All uploads share the counting
            // callback, so the reservation goes out after the last one completes.
            File file = new File(attachment.FileURL);

            requestFileUpload(uploadFileCode, file, attachFileUpload);
        }

    }

}
