/*
 * Lets the user write or edit a task: the server opens the task, and the fragment fills the title,
 * date buttons, attendee and share tokens, colour choices, attachment list and a WebView body. The
 * state shared between steps is workTask, which comes from the open call or the saved state, plus
 * the two adapters, which are kept across recreation. Sending runs in a fixed order: the write
 * action asks WorkBodyObject for the body text, onWebViewBody stores it, new files are uploaded,
 * and then the edit request is sent. The host activity must implement WorkTaskWriteListener, and
 * it receives the request once the server accepts the edit.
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.request.WorkEditRequest;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.KeyDisplayNameResponse;
import com.zentetor.api.response.KeyValueResponse;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.response.WorkViewResponse;
import com.zentetor.api.service.InsaService;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.FileChooserUtils;
import com.zentetor.share.util.FileUtils;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.activity.OrganActivity;
import com.zentetor.share.adapter.AttachListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.receiver.DownloadReceiver;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.zentetor.share.util.WorkBodyObject;
import com.zentetor.share.view.InsaAutoCompleteFilteredAdapter;
import com.zentetor.share.view.InsaTokenCompleteTextView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Retrofit;

/**
 * 일정작성
 */
public class WorkTaskWriteFragment extends BaseFragment implements View.OnClickListener,
		TokenCompleteTextView.TokenListener<AddressResponse>, AttachListRecyclerAdapter.AttachListAdapterListener,
		FileChooserUtils.OnFilePickerListener, WorkBodyObject.WorkWebViewListener {

	/**
	 * Implemented by the host activity and enforced in onAttach. It is called only after the
	 * server has accepted the edit, and it receives the same request object that was sent.
	 */
	public interface WorkTaskWriteListener {
		void onWorkTaskWriteSend(WorkEditRequest request);
	}

	/**
	 * Bundle key under which workTask is saved and read back, even when it is still null.
	 */
	private static final String KEY_WORK_TASK = "KEY_WORK_TASK";

	private static final String ARG_WORK_ID = "ARG_WORK_ID";
	private static final String ARG_TEMPLATE = "ARG_TEMPLATE";

	/**
	 * Request codes that onActivityResult uses to tell the two organisation pickers and the file
	 * picker apart.
	 */
	public static final int REQUEST_ORGAN_ATTENDANCE = 10001;
	public static final int REQUEST_ORGAN_SHARE = 10002;
	public static final int REQUEST_ATTACH = 10003;
	private WorkTaskWriteListener listener;

	private Context context;

	private PreferenceHelper pref;

	private WorkService workService;
	private InsaService insaService;

	/**
	 * Null until WorkTaskWriteOpen answers or a saved copy is restored. requestWorkTaskEdit can
	 * only run once workBodyObject exists, and that object is created after this field is set.
	 */
	private WorkViewResponse workTask;
	/**
	 * Set by onWebViewBody just before requestWorkTaskEdit copies it into the request.
	 */
	private String body;
	/**
	 * Null until the task has opened, and onOptionsItemSelected uses it as the gate for the write
	 * action.
	 */
	private WorkBodyObject workBodyObject;

	private InsaAutoCompleteFilteredAdapter addressAdapter;
	private AttachListRecyclerAdapter attachAdapter;

	private EditText titleEdit;
	private Button startDateButton;
	private Button endDateButton;
	private InsaTokenCompleteTextView attendanceUserEdit;
	private View attendanceUserButton;
	private InsaTokenCompleteTextView shareUserEdit;
	private View shareUserButton;
	private ViewGroup colorGroup;
	private RecyclerView attachRecyclerView;
	private WebView bodyWebView;

	/**
	 * Both IDs go into the arguments. requestWorkTaskWriteOpen reads them with "" as the default,
	 * while WorkBodyObject receives them as stored, which may be null.
	 */
	public static WorkTaskWriteFragment newInstance(String workID, String templateID) {
		WorkTaskWriteFragment fragment = new WorkTaskWriteFragment();

		Bundle arguments = new Bundle();
		arguments.putString(ARG_WORK_ID, workID);
		arguments.putString(ARG_TEMPLATE, templateID);

		fragment.setArguments(arguments);
		return fragment;
	}

	public WorkTaskWriteFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement the listener fails here, with a message naming the
			// host class.
			listener = (WorkTaskWriteListener)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + WorkTaskWriteListener.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_work_task_write, container, false);
		// Views are bound before the restore below, because the restore hands these views to the
		// adapters.
		createWriteView(rootView);

		setTitle(R.string.work_task_write);

		context = getContext();

		pref = PreferenceHelper.getInstance(context);

		// The services are created here so they exist before onActivityCreated starts its
		// requests.
		Retrofit retrofit = ServiceUtils.getInstance().getRetrofit(context);
		workService = retrofit.create(WorkService.class);
		insaService = retrofit.create(InsaService.class);

		if (savedInstanceState != null) {
			workTask = (WorkViewResponse)savedInstanceState.getSerializable(KEY_WORK_TASK);

			// The attachments were saved only with an opened task.
			if (workTask != null) {
				attachAdapter = AttachListRecyclerAdapter.restoreState(attachRecyclerView, this, savedInstanceState);
			}
			// The address list is restored whether or not a task was saved. The autocomplete
			// request runs again only when no task was saved.
			addressAdapter = InsaAutoCompleteFilteredAdapter.restoreState(context, getBaseActivity(), savedInstanceState, attendanceUserEdit, shareUserEdit);
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The task is saved even when null; a null task on restore makes onActivityCreated refetch
		// everything.
		outState.putSerializable(KEY_WORK_TASK, workTask);

		// The adapters are still null if their responses had not arrived, and saving is skipped
		// for them in that case.
		if (attachAdapter != null) {
			attachAdapter.saveState(outState);
		}
		if (addressAdapter != null) {
			addressAdapter.saveState(outState);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Server data is fetched on a fresh start, and on a recreation before the task had come
		// (none was saved). Otherwise the task, attachments and address list come from the saved
		// state; the colours are fetched again and the new web view loads the body page again.
		if (savedInstanceState == null || workTask == null) {
			// The three calls finish in any order. The task and colour callbacks both call
			// setWorkColor, so whichever of the two arrives second applies the task's colour to
			// the built colour group.
			requestAutoCompleteList();
			requestWorkColor();
			requestWorkTaskWriteOpen();
		} else {
			requestWorkColor();
			// The body page is not saved, so the new WebView gets a fresh WorkBodyObject built
			// from the same login key and arguments.
			workBodyObject = new WorkBodyObject(bodyWebView, pref.getLoginResponse().LoginKey, WorkListItemResponse.TYPE_TASK,
					getArguments().getString(ARG_TEMPLATE), getArguments().getString(ARG_WORK_ID), true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ORGAN_ATTENDANCE:
				if (resultCode == Activity.RESULT_OK) {
					@SuppressWarnings("unchecked")
					LinkedHashSet<MailAddressResponse> addressSet = (LinkedHashSet<MailAddressResponse>)data.getSerializableExtra("EXTRA_TO");
					// In the attendance field, fillRecipients keeps only the first usable address
					// of the selection.
					fillRecipients(attendanceUserEdit, addressSet.toArray(new MailAddressResponse[]{}), null);
				}
				break;

			case REQUEST_ORGAN_SHARE:
				if (resultCode == Activity.RESULT_OK) {
					@SuppressWarnings("unchecked")
					LinkedHashSet<MailAddressResponse> addressSet = (LinkedHashSet<MailAddressResponse>)data.getSerializableExtra("EXTRA_TO");
					fillRecipients(shareUserEdit, addressSet.toArray(new MailAddressResponse[]{}), null);
				}
				break;

			case REQUEST_ATTACH:
				// The result code is passed on unchecked. FileChooserUtils decides what to do with
				// it and calls onFilePickerListener when it yields a file.
				FileChooserUtils.openFilePickerActivityResult(resultCode, data, this);
				break;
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
		menuInflater.inflate(R.menu.work_task_write, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_attach) {
			FileChooserUtils.openFilePicker(getActivity(), this, "*/*", REQUEST_ATTACH);
		} else if (itemId == R.id.action_write && workBodyObject != null) {
			// The body is read from the WebView asynchronously. Sending continues in onWebViewBody
			// once the text arrives. Before the task has opened there is nothing to send.
			workBodyObject.getBodyText(bodyWebView, this);
		}

		// Returns the superclass result instead of true, so the item is also offered to other
		// handlers.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v == attendanceUserButton) {
			// The attendance picker opens with an empty preselection, while the share picker below
			// starts from the current share tokens.
			Set<MailAddressResponse> addressSet = new LinkedHashSet<>();

			Intent intent = new Intent(getActivity(), OrganActivity.class);
			intent.putExtra("EXTRA_CHOICE_USER", true);
			// The cast to LinkedHashSet keeps the extra Serializable and matches the type read
			// back in onActivityResult. For the share field this requires toMailAddressSet to
			// return a LinkedHashSet.
			intent.putExtra("EXTRA_TO", (LinkedHashSet<MailAddressResponse>)addressSet);

			startActivityForResult(intent, REQUEST_ORGAN_ATTENDANCE);
		} else if (v == shareUserButton) {
			Set<MailAddressResponse> addressSet = AddressResponse.toMailAddressSet(shareUserEdit.getObjects());

			Intent intent = new Intent(getActivity(), OrganActivity.class);
			intent.putExtra("EXTRA_CHOICE_USER", true);
			intent.putExtra("EXTRA_TO", (LinkedHashSet<MailAddressResponse>)addressSet);

			startActivityForResult(intent, REQUEST_ORGAN_SHARE);
		} else if (v == startDateButton) {
			startDateCalendar();
		} else if (v == endDateButton) {
			endDateCalendar();
		}
	}

	@Override
	public void onTokenAdded(AddressResponse token) {

	}

	@Override
	public void onTokenRemoved(AddressResponse token) {

	}

	@Override
	public void onAttachListClick(AttachmentResponse attachListResponse) {
		// Tapping an attachment downloads it by its FileURL and saves it under its FileName.
		DownloadReceiver.download(getActivity(), attachListResponse.FileURL, attachListResponse.FileName);
	}

	@Override
	public void onFilePickerListener(Uri uri) {
		// The content URI is turned into a file path. The adapter records the file as an added
		// attachment, and requestWorkTaskEdit later reads its FileURL back as that local path.
		String realPath = FileUtils.getPath(context, uri);
		File selectedFile = new File(realPath);

		attachAdapter.attachFile(selectedFile);
	}

	@Override
	public void onWebViewBody(String body) {
		// This is the second half of the write action: the body arrives here asynchronously, and
		// then the upload and edit start.
		this.body = body;
		requestWorkTaskEdit();
	}

	private void createWriteView(View rootView) {
		titleEdit = rootView.findViewById(R.id.edit_title);
		startDateButton = rootView.findViewById(R.id.button_start_date);
		endDateButton = rootView.findViewById(R.id.button_end_date);
		attendanceUserEdit = rootView.findViewById(R.id.edit_attendance_user);
		attendanceUserButton = rootView.findViewById(R.id.button_attendance_user);
		shareUserEdit = rootView.findViewById(R.id.edit_share_user);
		shareUserButton = rootView.findViewById(R.id.button_share_user);
		colorGroup = rootView.findViewById(R.id.group_color);
		attachRecyclerView = rootView.findViewById(R.id.list_attach);
		bodyWebView = rootView.findViewById(R.id.webview_body);

		// The suggestion drop-downs span the full screen width.
		int width = getResources().getDisplayMetrics().widthPixels;
		attendanceUserEdit.setDropDownWidth(width);
		shareUserEdit.setDropDownWidth(width);
		// Clicking a token deletes it, and the same person cannot appear twice in one field.
		attendanceUserEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		shareUserEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		attendanceUserEdit.allowDuplicates(false);
		shareUserEdit.allowDuplicates(false);
		// The dates are kept in the buttons' texts, so they are saved with the view state.
		startDateButton.setFreezesText(true);
		endDateButton.setFreezesText(true);

		attendanceUserButton.setOnClickListener(this);
		shareUserButton.setOnClickListener(this);
		startDateButton.setOnClickListener(this);
		endDateButton.setOnClickListener(this);
	}

	private void updateControls() {
		//invalidate menu
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Addresses with an empty EMailAddress, or equal to exceptAddress, are skipped. The attendance
	 * field is cleared and receives only the first remaining address, while the share field
	 * appends all of them. For example, [empty, b, c] leaves only b in attendance but adds b and c
	 * to share.
	 */
	private void fillRecipients(InsaTokenCompleteTextView addressEdit, MailAddressResponse[] addresses, String exceptAddress) {
		for (MailAddressResponse address : addresses) {
			if (TextUtils.isEmpty(address.EMailAddress) || (exceptAddress != null && TextUtils.equals(exceptAddress, address.EMailAddress))) {
				continue;
			}

			if (addressEdit == attendanceUserEdit) {
				addressEdit.clear();
				addressEdit.addObject(address.toAddress());
				break;
			} else {
				addressEdit.addObject(address.toAddress());
			}
		}
	}

	private void startDateCalendar() {
		// The date dialog opens on the date parsed from the button's current MEDIUM-format text.
		ControlUtils.dialogDate(this, FormatUtils.string2date(startDateButton.getText().toString(), DateFormat.MEDIUM),
				null, null, new CalendarDatePickerDialogFragment.OnDateSetListener() {
					@Override
					public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth) {
						// The picked date is written back in the same MEDIUM format, so
						// getStartDate can parse it again.
						String dateString = FormatUtils.date2string(FormatUtils.createDate(year, monthOfYear, dayOfMonth), DateFormat.MEDIUM);
						startDateButton.setText(dateString);
					}
				});
	}

	/**
	 * Reparses the button text and reformats it as "yyyy-MM-dd" for the request. No time part
	 * survives, which matches allDay being sent as true.
	 */
	private String getStartDate() {
		Date date = FormatUtils.string2date(startDateButton.getText().toString(), DateFormat.MEDIUM);
		return FormatUtils.date2string(date, "yyyy-MM-dd");
	}

	private void endDateCalendar() {
		ControlUtils.dialogDate(this, FormatUtils.string2date(endDateButton.getText().toString(), DateFormat.MEDIUM),
				null, null, new CalendarDatePickerDialogFragment.OnDateSetListener() {
					@Override
					public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth) {
						String dateString = FormatUtils.date2string(FormatUtils.createDate(year, monthOfYear, dayOfMonth), DateFormat.MEDIUM);
						endDateButton.setText(dateString);
					}
				});
	}

	/**
	 * Converts the end button's text to "yyyy-MM-dd" in the same way as getStartDate, passing the
	 * date through a Calendar on the way.
	 */
	private String getEndDate() {
		Date date = FormatUtils.string2date(endDateButton.getText().toString(), DateFormat.MEDIUM);
		FormatUtils.date2string(date, "yyyy-MM-dd");

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return FormatUtils.date2string(calendar.getTime(), "yyyy-MM-dd");
	}

	private void requestAutoCompleteList() {
		String loginKey = pref.getLoginResponse().LoginKey;

		// Fetches the people list for autocomplete suggestions in both recipient fields.
		insaService.AutoCompleteList(loginKey).enqueue(new ServiceCallback<ServiceResponse<AddressResponse[]>>(getBaseActivity()) {
			@Override
			public void onSuccess(ServiceResponse<AddressResponse[]> response) {
				responseAutoCompleteList(response.value);
			}
		});
	}

	private void responseAutoCompleteList(AddressResponse[] addresses) {
		List<AddressResponse> addressList;
		// A null array becomes an empty list, so the adapter is always built and attached.
		if (addresses == null) {
			addressList = new ArrayList<>();
		} else {
			addressList = new ArrayList<>(Arrays.asList(addresses));
		}
		// One adapter instance serves both fields, and it is the one saved and restored with the
		// state.
		addressAdapter = new InsaAutoCompleteFilteredAdapter(context, addressList, getBaseActivity());

		attendanceUserEdit.setAdapter(addressAdapter);
		shareUserEdit.setAdapter(addressAdapter);
	}

	private void requestFileUpload(String guid, List<File> files, ServiceCallback<ServiceResponse<Void>> callback) {
		// With nothing to upload, the callback's onComplete runs directly, so the edit request is
		// still sent without a network call.
		if (files.size() == 0) {
			callback.onComplete();
			return;
		}

		String loginKey = pref.getLoginResponse().LoginKey;

		// The login key, GUID and task type travel as multipart form fields next to the files.
		RequestBody loginKeyBody = RequestBody.create(MediaType.parse("multipart/form-data"), loginKey);
		RequestBody guidBody = RequestBody.create(MediaType.parse("multipart/form-data"), guid);
		RequestBody typeBody = RequestBody.create(MediaType.parse("multipart/form-data"), WorkListItemResponse.TYPE_TASK);

		int index = 0;
		List<MultipartBody.Part> parts = new ArrayList<>();
		for (File file : files) {
			// create RequestBody instance from file
			RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

			// The pre-increment names the parts "file1", "file2" and so on; three files give file1
			// to file3.
			MultipartBody.Part part = MultipartBody.Part.createFormData("file" + ++index, file.getName(), requestFile);
			parts.add(part);
		}

		workService.FileUpload(loginKeyBody, guidBody, typeBody, parts).enqueue(callback);
	}

	private List<String> joinEmailAddress(InsaTokenCompleteTextView addressEdit) {
		List<String> addressList = new ArrayList<>();
		// The tokens pass through a set first, so duplicate addresses collapse and set order is
		// kept.
		Set<MailAddressResponse> addressSet = AddressResponse.toMailAddressSet(addressEdit.getObjects());
		for (MailAddressResponse address : addressSet) {
			addressList.add(address.EMailAddress);
		}

		return addressList;
	}

	private void requestWorkColor() {
		String loginKey = pref.getLoginResponse().LoginKey;

		workService.WorkColor(loginKey, "0").enqueue(new ServiceCallback<ServiceResponse<KeyValueResponse[]>>(getBaseActivity()) {
			@Override
			public void onSuccess(ServiceResponse<KeyValueResponse[]> response) {
				KeyValueResponse[] colors = response.value;
				// The colour choices are built from the server list each time, including after
				// recreation.
				ControlUtils.makeWorkColors(context, colorGroup, colors);
				// The task's colour is checked when the task came first (or was restored).
				if (workTask != null) {
					ControlUtils.setWorkColor(colorGroup, workTask.Color);
				}
			}
		});
	}

	private void requestWorkTaskWriteOpen() {
		String loginKey = pref.getLoginResponse().LoginKey;
		// Missing arguments are sent as empty strings to the open call.
		String workID = getArguments().getString(ARG_WORK_ID, "");
		String template = getArguments().getString(ARG_TEMPLATE, "");

		workService.WorkTaskWriteOpen(loginKey, workID, template).enqueue(new ServiceCallback<ServiceResponse<WorkViewResponse>>(getBaseActivity()) {
			@Override
			public void onSuccess(ServiceResponse<WorkViewResponse> response) {
				workTask = response.value;
				responseWorkTaskWriteOpen();
			}
		});
	}

	private void responseWorkTaskWriteOpen() {
		// When either date is missing, start is the next half hour and end is 30 minutes later. At
		// 10:12 the start becomes 10:30 and the end 11:00; at 10:45 the start becomes 11:00 and
		// the end 11:30.
		if (workTask.StartDate == null || workTask.EndDate == null) {
			Calendar calendar = Calendar.getInstance();

			int minute = calendar.get(Calendar.MINUTE);
			if (minute < 30) {
				calendar.set(Calendar.MINUTE, 30);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
			} else {
				calendar.add(Calendar.HOUR, 1);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
			}

			workTask.StartDate = calendar.getTime();
			calendar.add(Calendar.MINUTE, 30);
			workTask.EndDate = calendar.getTime();
		}

		titleEdit.setText(workTask.Title);
		startDateButton.setText(FormatUtils.date2string(workTask.StartDate, DateFormat.MEDIUM));
		endDateButton.setText(FormatUtils.date2string(workTask.EndDate, DateFormat.MEDIUM));

		// Each attendee's DisplayName and Key are passed to MailAddressResponse. fillRecipients
		// then drops entries whose EMailAddress is empty and keeps only the first attendee.
		if (workTask.AttendanceUser != null) {
			MailAddressResponse[] addressArray = new MailAddressResponse[workTask.AttendanceUser.length];
			for (int i = 0, size = addressArray.length; i < size; i++) {
				KeyDisplayNameResponse address = workTask.AttendanceUser[i];
				addressArray[i] = new MailAddressResponse(address.DisplayName, address.Key);
			}
			fillRecipients(attendanceUserEdit, addressArray, null);
		}

		if (workTask.ShareUser != null) {
			MailAddressResponse[] addressArray = new MailAddressResponse[workTask.ShareUser.length];
			for (int i = 0, size = addressArray.length; i < size; i++) {
				KeyDisplayNameResponse address = workTask.ShareUser[i];
				addressArray[i] = new MailAddressResponse(address.DisplayName, address.Key);
			}
			fillRecipients(shareUserEdit, addressArray, null);
		}

		ControlUtils.setWorkColor(colorGroup, workTask.Color);
		// Existing attachments are shown in remove mode. Removed ones are reported later by
		// getRemoveAttachs, and added ones by getAddAttachs.
		attachAdapter = new AttachListRecyclerAdapter(workTask.Attachments, this);
		attachRecyclerView.setAdapter(attachAdapter);
		attachAdapter.setRemoveMode(true);

		String loginKey = pref.getLoginResponse().LoginKey;
		String template = getArguments().getString(ARG_TEMPLATE);
		String workID = getArguments().getString(ARG_WORK_ID);

		// Created last, so the write action becomes available only once every field has been
		// filled from the task.
		workBodyObject = new WorkBodyObject(bodyWebView, loginKey, WorkListItemResponse.TYPE_TASK, template, workID, true);
	}

	private void requestWorkTaskEdit() {
		final LoginResponse login = pref.getLoginResponse();
		final String loginKey = login.LoginKey;

		// Typed text not yet turned into a token becomes one here, so joinEmailAddress sees it.
		attendanceUserEdit.performCompletion();
		shareUserEdit.performCompletion();

		final String guid = workTask.GUID;
		final String workID = workTask.WorkID;
		final String template = workTask.Template;
		final String color = ControlUtils.getWorkColor(colorGroup);
		final String title = titleEdit.getText().toString();
		final boolean allDay = true;
		final String startDate = getStartDate();
		final String endDate = getEndDate();
		// A task with an empty WorkID is new and is credited to the logged-in user's email;
		// otherwise the existing creator's Key is kept.
		final String createUser = TextUtils.isEmpty(workTask.WorkID) ? login.EmailAddress : workTask.CreateUser.Key;
		final List<String> attendanceUser = joinEmailAddress(attendanceUserEdit);
		final int attendanceLevel = 2;
		final List<String> shareUser = joinEmailAddress(shareUserEdit);
		final int shareLevel = 4;
		final String parentTask = null;
		final String resourceKey = null;
		final String resourceName = null;

		// Only file names go into the request; the added files themselves are uploaded separately
		// below under the task's GUID.
		final List<AttachmentResponse> addAttachs = attachAdapter.getAddAttachs();
		final List<String> newFileList = new ArrayList<>();
		for (AttachmentResponse attach : addAttachs) {
			newFileList.add(attach.FileName);
		}

		final List<AttachmentResponse> removeAttachs = attachAdapter.getRemoveAttachs();
		final List<String> deleteFileList = new ArrayList<>();
		for (AttachmentResponse attach : removeAttachs) {
			deleteFileList.add(attach.FileName);
		}

		// The request is built inside onComplete, so it is sent only after the upload call has
		// finished, or at once when there were no files to upload.
		ServiceCallback<ServiceResponse<Void>> callback = new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
			@Override
			public void onComplete() {
				final WorkEditRequest request = new WorkEditRequest(loginKey, guid, workID, null, template, color, title,
						allDay, startDate, endDate, createUser, attendanceUser, attendanceLevel, shareUser, shareLevel,
						parentTask, resourceKey, resourceName, body, newFileList, deleteFileList);

				workService.WorkTaskEdit(request).enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
					@Override
					public void onSuccess(ServiceResponse<Void> response) {
						// The host receives the request only after the edit succeeds.
						listener.onWorkTaskWriteSend(request);
					}
				});
			}
		};

		List<File> fileList = new ArrayList<>();
		for (AttachmentResponse attach : addAttachs) {
			// The FileURL of an added attachment is treated as a local file path for the upload.
			File file = new File(attach.FileURL);
			fileList.add(file);
		}

		// Uploading comes first, and the callback above sends the edit when the upload ends.
		requestFileUpload(guid, fileList, callback);
	}
}
