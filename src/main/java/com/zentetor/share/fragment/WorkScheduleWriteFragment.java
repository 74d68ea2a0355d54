/*
 * Shows a form for writing or editing one schedule entry and sends it to the server.
 * onActivityCreated asks WorkService for the entry (WorkScheduleWriteOpen), the colour choices
 * and, through InsaService, the address suggestions, and responseWorkScheduleWriteOpen copies the
 * entry into the views. The selected calendar, parent task and resource ids live in their buttons'
 * view tags, and the dates live as the text of the date buttons. The write menu action reads the
 * body HTML from the web view, uploads newly added files, and then sends WorkScheduleEdit. When
 * that succeeds, the host activity gets the request through WorkScheduleWriteListener. The write
 * action needs workSchedule, workBodyObject and attachAdapter, which only exist once the open
 * request has answered or the state has been restored.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.request.WorkEditRequest;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.KeyDisplayNameResponse;
import com.zentetor.api.response.KeyValueResponse;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ResourceFindPossibleItemResponse;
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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Retrofit;

/**
 * Activities containing this fragment MUST implement the {@link WorkScheduleWriteListener}
 * interface.
 */
public class WorkScheduleWriteFragment extends BaseFragment
        implements View.OnClickListener
        , CompoundButton.OnCheckedChangeListener
        , TokenCompleteTextView.TokenListener<AddressResponse>
        , AttachListRecyclerAdapter.AttachListAdapterListener
        , FileChooserUtils.OnFilePickerListener
        , WorkBodyObject.WorkWebViewListener
{
    /**
     * Bundle keys for the newInstance arguments. ARG_DATE holds a Calendar that gives the default
     * start time when the loaded entry has no dates.
     */
    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";
    private static final String ARG_DATE = "ARG_DATE";

    /**
     * Bundle key under which onSaveInstanceState stores workSchedule, which may be null.
     */
    private static final String KEY_WORK_SCHEDULE = "KEY_WORK_SCHEDULE";

    /**
     * Request codes that onActivityResult switches on: the organisation picker for attendees, the
     * organisation picker for sharers, and the file picker.
     */
    public static final int REQUEST_ORGAN_ATTENDANCE = 10001;
    public static final int REQUEST_ORGAN_SHARE = 10002;
    public static final int REQUEST_ATTACH = 10003;

    /**
     * Set in onCreateView from getContext and used for preferences, Retrofit, adapters and path
     * lookup.
     */
    private Context context;
    /**
     * The host activity, cast in onAttach. It is called only after WorkScheduleEdit succeeds.
     */
    private WorkScheduleWriteListener listener;
    private InsaService insaService;
    private WorkService workService;
    private PreferenceHelper pref;

    private Button detailButton;
    private View optionLayout;
    private TextView calendarButton;
    private View calendarRemoveButton;
    private EditText titleEdit;
    private Button startDateButton;
    private Button endDateButton;
    private Spinner startTimeSpin;
    private Spinner endTimeSpin;
    private CheckBox periodAlldayCheck;
    private TextView parentTaskButton;
    private View parentTaskRemoveButton;
    /**
     * Token field for attendees. createWriteView makes its tokens delete on click and refuses
     * duplicate tokens.
     */
    private InsaTokenCompleteTextView attendanceUserEdit;
    private View attendanceUserButton;
    private InsaTokenCompleteTextView shareUserEdit;
    private View shareUserButton;
    private RecyclerView attachRecyclerView;
    private ViewGroup colorGroup;
    private TextView resourceButton;
    private View resourceRemoveButton;
    private WebView bodyWebView;

    /**
     * One adapter instance is shared by both token fields. It stays null until the suggestion list
     * answers or is restored, so onSaveInstanceState checks for null.
     */
    private InsaAutoCompleteFilteredAdapter addressAdapter;

    /**
     * Parallel arrays of 47 half-hour slots. Spinner position i maps to timeKeys[i] when the
     * request is built, and to timeNames[i] on screen.
     */
    private String[] timeKeys;
    private String[] timeNames;

    /**
     * Both fields are hidden by setCalendar whenever a calendar other than the user's own is
     * chosen.
     */
    private View shareUserField;
    private View optionField;

    /**
     * The entry from WorkScheduleWriteOpen. It is null until that answers, and its dates and
     * Template can be filled in locally before sending.
     */
    private WorkViewResponse workSchedule;

    /**
     * Created in responseWorkScheduleWriteOpen or restored from the bundle. It keeps the lists of
     * added and removed attachments that requestWorkScheduleEdit reads.
     */
    private AttachListRecyclerAdapter attachAdapter;

    /**
     * Body HTML, set by onWebViewBody just before requestWorkScheduleEdit reads it.
     */
    private String body;

    /**
     * Created at the end of responseWorkScheduleWriteOpen. The write menu action uses it to read
     * the body out of bodyWebView.
     */
    private WorkBodyObject workBodyObject;

    public WorkScheduleWriteFragment()
    {
    }

    /**
     * An empty or null workId reaches WorkScheduleWriteOpen as an empty string. The date is only
     * read when the loaded entry lacks a start or end date.
     */
    public static WorkScheduleWriteFragment newInstance(String workId, String template, Calendar date)
    {
        WorkScheduleWriteFragment fragment = new WorkScheduleWriteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WORK_ID, workId);
        args.putString(ARG_TEMPLATE, template);
        args.putSerializable(ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast fails early if the host does not implement WorkScheduleWriteListener. The new
     * ClassCastException names the host and the interface.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (WorkScheduleWriteListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement " + WorkScheduleWriteListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The views are bound before context, preferences and services are set. createWriteView
        // only needs the layout and resources, while the services are first used in
        // onActivityCreated.
        View rootView = inflater.inflate(R.layout.fragment_work_schedule_write, container, false);

        createWriteView(rootView);

        setTitle(R.string.work_schedule_write);

        this.context = getContext();
        this.pref = PreferenceHelper.getInstance(context);

        Retrofit retrofit = ServiceUtils.getInstance().getRetrofit(this.context);
        this.workService = retrofit.create(WorkService.class);
        this.insaService = retrofit.create(InsaService.class);
        // On recreation the schedule, attachments and address suggestions come back from the
        // bundle. A null schedule means the first requests had not answered when the state was
        // saved: nothing else was saved then, and onActivityCreated sends the requests again.
        if (savedInstanceState != null)
        {
            this.workSchedule = (WorkViewResponse) savedInstanceState.getSerializable(KEY_WORK_SCHEDULE);
            if (this.workSchedule != null)
            {
                this.attachAdapter = AttachListRecyclerAdapter.restoreState(attachRecyclerView, this, savedInstanceState);
                this.addressAdapter = InsaAutoCompleteFilteredAdapter.restoreState(
                        context, getBaseActivity(), savedInstanceState
                        , attendanceUserEdit, shareUserEdit);
            }
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The attachment adapter saves its own state next to the schedule, once the schedule has
        // loaded. The address adapter is saved only once its suggestion list has loaded.
        outState.putSerializable(KEY_WORK_SCHEDULE, this.workSchedule);
        // Either adapter can still be null here, because each one is only built after its own
        // request answers.
        if (this.attachAdapter != null)
        {
            this.attachAdapter.saveState(outState);
        }
        if (this.addressAdapter != null)
        {
            this.addressAdapter.saveState(outState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The three requests are sent on first creation, and again when the schedule had not
        // arrived before the state was saved. A recreated form fetches its colours again and is
        // refilled from the saved schedule; the views then restore what the user entered in them,
        // and the attachments come back with the files added and removed since.
        if (savedInstanceState == null || this.workSchedule == null)
        {
            // All three answers arrive asynchronously and in any order. requestWorkColor and
            // responseWorkScheduleWriteOpen each apply the entry's colour, so it is set whichever
            // comes second.
            requestAutoCompleteList();
            requestWorkColor();
            requestWorkScheduleWriteOpen();
        }
        else
        {
            // The suggestion list is not requested again here, because onCreateView already
            // restored addressAdapter along with the schedule.
            requestWorkColor();
            responseWorkScheduleWriteOpen();
            // responseWorkScheduleWriteOpen has just replaced the adapter restored in onCreateView
            // with one built from the server attachments. Restoring it again brings back the
            // pending additions and removals.
            this.attachAdapter = AttachListRecyclerAdapter.restoreState(attachRecyclerView, this, savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_ORGAN_ATTENDANCE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The organisation screen replies with the same EXTRA_TO key that onClick
                    // sent. fillRecipients adds each address as a token, and the field's
                    // no-duplicates setting drops any address already present.
                    LinkedHashSet<MailAddressResponse> toValues = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_TO");
                    // A zero-length array lets toArray allocate one of the set's size, keeping the
                    // set's insertion order.
                    MailAddressResponse[] array = toValues.toArray(new MailAddressResponse[0]);
                    fillRecipients(attendanceUserEdit, array, null);
                }
                break;

            case REQUEST_ORGAN_SHARE:
                if (resultCode == Activity.RESULT_OK)
                {
                    LinkedHashSet<MailAddressResponse> toValues = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_TO");
                    MailAddressResponse[] array = toValues.toArray(new MailAddressResponse[0]);
                    fillRecipients(shareUserEdit, array, null);
                }
                break;

            case REQUEST_ATTACH:
                // Runs for any result code. FileChooserUtils gets this fragment as its
                // OnFilePickerListener, so a picked file ends up in onFilePickerListener.
                FileChooserUtils.openFilePickerActivityResult(resultCode, data, this);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Forwards every permission result so FileChooserUtils can go on with picking any file
        // type.
        FileChooserUtils.onRequestPermissionsResult(this, "*/*", requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.work_schedule_write, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // action_write does not send anything directly. It asks workBodyObject for the body, the
        // answer comes back in onWebViewBody, and that calls requestWorkScheduleEdit.
        if (itemId == R.id.action_attach)
        {
            FileChooserUtils.openFilePicker(getActivity(), this, "*/*", REQUEST_ATTACH);
        }
        else if (itemId == R.id.action_write)
        {
            this.workBodyObject.getBodyText(this.bodyWebView, this);
        }

        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        // A single click listener serves all buttons and dispatches by view identity. Each remove
        // button passes nulls to its setter, which restores the default label and hides the remove
        // button.
        if (view == this.detailButton)
        {
            this.detailButton.setVisibility(View.GONE);
            this.optionLayout.setVisibility(View.VISIBLE);
        }
        else if (view == this.attendanceUserButton)
        {
            // The attendee tokens already present are converted to a mail address set and sent as
            // EXTRA_TO. The reply comes back under REQUEST_ORGAN_ATTENDANCE.
            LinkedHashSet<MailAddressResponse> toValues = AddressResponse.toMailAddressSet(attendanceUserEdit.getObjects());

            Intent intent = new Intent(getActivity(), OrganActivity.class);
            intent.putExtra("EXTRA_CHOICE_USER", true);
            intent.putExtra("EXTRA_TO", toValues);
            startActivityForResult(intent, REQUEST_ORGAN_ATTENDANCE);
        }
        else if (view == this.shareUserButton)
        {
            LinkedHashSet<MailAddressResponse> toValues = AddressResponse.toMailAddressSet(shareUserEdit.getObjects());

            Intent intent = new Intent(getActivity(), OrganActivity.class);
            intent.putExtra("EXTRA_CHOICE_USER", true);
            intent.putExtra("EXTRA_TO", toValues);
            startActivityForResult(intent, REQUEST_ORGAN_SHARE);
        }
        else if (view == this.startDateButton)
        {
            startDateCalendar();
        }
        else if (view == this.endDateButton)
        {
            endDateCalendar();
        }
        else if (view == this.calendarButton)
        {
            selectCalendar();
        }
        else if (view == this.calendarRemoveButton)
        {
            // A null id means the user's own calendar, so the share and option fields are shown
            // again.
            setCalendar(null, null);
        }
        else if (view == this.parentTaskButton)
        {
            selectParentTask();
        }
        else if (view == this.parentTaskRemoveButton)
        {
            setParentTask(null, null);
        }
        else if (view == this.resourceButton)
        {
            selectResource();
        }
        else if (view == this.resourceRemoveButton)
        {
            setResource(null, null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked)
    {
        if (view == this.periodAlldayCheck)
        {
            // Only the all-day box is listened to. Checking it disables both time spinners, and
            // getStartDate and getEndDate then ignore them.
            updateControls();
        }
    }

    @Override
    public void onAttachListClick(AttachmentResponse response)
    {
        DownloadReceiver.download(getActivity(), response.FileURL, response.FileName);
    }

    @Override
    public void onFilePickerListener(Uri uri)
    {
        // The picked content Uri is turned into a file path. attachAdapter must already exist,
        // which needs the open request to have answered.
        String realPath = FileUtils.getPath(this.context, uri);
        File file = new File(realPath);
        attachAdapter.attachFile(file);
    }

    @Override
    public void onWebViewBody(String html)
    {
        // Last step before sending: the HTML is kept in body, where the edit request's callback
        // reads it.
        this.body = html;
        requestWorkScheduleEdit();
    }

    private void createWriteView(View rootView)
    {
        detailButton = rootView.findViewById(R.id.button_detail);
        optionLayout = rootView.findViewById(R.id.layout_option);
        shareUserField = rootView.findViewById(R.id.field_share_user);
        optionField = rootView.findViewById(R.id.field_option);
        calendarButton = rootView.findViewById(R.id.button_calendar);
        calendarRemoveButton = rootView.findViewById(R.id.button_calendar_remove);
        titleEdit = rootView.findViewById(R.id.edit_title);
        startDateButton = rootView.findViewById(R.id.button_start_date);
        endDateButton = rootView.findViewById(R.id.button_end_date);
        startTimeSpin = rootView.findViewById(R.id.spin_start_time);
        endTimeSpin = rootView.findViewById(R.id.spin_end_time);
        periodAlldayCheck = rootView.findViewById(R.id.check_period_allday);
        parentTaskButton = rootView.findViewById(R.id.button_parent_task);
        parentTaskRemoveButton = rootView.findViewById(R.id.button_parent_task_remove);
        attendanceUserEdit = rootView.findViewById(R.id.edit_attendance_user);
        attendanceUserButton = rootView.findViewById(R.id.button_attendance_user);
        shareUserEdit = rootView.findViewById(R.id.edit_share_user);
        shareUserButton = rootView.findViewById(R.id.button_share_user);
        attachRecyclerView = rootView.findViewById(R.id.list_attach);
        colorGroup = rootView.findViewById(R.id.group_color);
        resourceButton = rootView.findViewById(R.id.button_resource);
        resourceRemoveButton = rootView.findViewById(R.id.button_resource_remove);
        bodyWebView = rootView.findViewById(R.id.webview_body);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.attendanceUserEdit.setDropDownWidth(metrics.widthPixels);
        this.shareUserEdit.setDropDownWidth(metrics.widthPixels);
        // Clicking a token removes it. With duplicates disallowed, adding the same address twice
        // keeps one token.
        this.attendanceUserEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        this.shareUserEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        this.attendanceUserEdit.allowDuplicates(false);
        this.shareUserEdit.allowDuplicates(false);
        this.detailButton.setOnClickListener(this);
        this.attendanceUserButton.setOnClickListener(this);
        this.shareUserButton.setOnClickListener(this);
        this.startDateButton.setOnClickListener(this);
        this.endDateButton.setOnClickListener(this);
        this.calendarButton.setOnClickListener(this);
        this.calendarRemoveButton.setOnClickListener(this);
        this.parentTaskButton.setOnClickListener(this);
        this.parentTaskRemoveButton.setOnClickListener(this);
        this.resourceButton.setOnClickListener(this);
        this.resourceRemoveButton.setOnClickListener(this);
        this.periodAlldayCheck.setOnCheckedChangeListener(this);

        // The calendar starts at midnight and 30 minutes are added before each slot, so slot 0 is
        // 00:30:00 and slot 46 is 23:30:00. Midnight itself is not among the keys.
        this.timeKeys = new String[47];
        this.timeNames = new String[47];
        Calendar calendar = Calendar.getInstance();
        // Only the time of day is formatted, so the lenient year 0, month 0, day 0 date part never
        // shows.
        calendar.set(0, 0, 0, 0, 0, 0);
        for (int i = 0; i < 47; i++)
        {
            calendar.add(Calendar.MINUTE, 30);
            // Keys use 24-hour "HH:mm:ss", which keeps them in ascending string order for the
            // binarySearch in responseWorkScheduleWriteOpen. Names use the locale's AM/PM marker
            // with a 12-hour clock.
            String key = FormatUtils.date2string(calendar.getTime(), "HH:mm:ss");
            String val = FormatUtils.date2string(calendar.getTime(), "a h:mm");

            this.timeKeys[i] = key;
            this.timeNames[i] = val;
        }

        // Both spinners share one adapter over the same names, so one position means the same slot
        // in each.
        ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, this.timeNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.startTimeSpin.setAdapter(arrayAdapter);
        // The real positions are set from the entry in responseWorkScheduleWriteOpen.
        this.startTimeSpin.setSelection(-1);
        this.endTimeSpin.setAdapter(arrayAdapter);
        this.endTimeSpin.setSelection(-1);

        // The options stay hidden until the detail button is tapped. onClick then hides that
        // button and shows the layout.
        this.optionLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the checkbox state instead of taking a parameter, so it matches the box whatever
     * triggered it.
     */
    private void updateControls()
    {
        boolean isChecked = this.periodAlldayCheck.isChecked();
        this.startTimeSpin.setEnabled(!isChecked);
        this.endTimeSpin.setEnabled(!isChecked);
    }

    private void selectCalendar()
    {
        // The view tag holds the chosen calendar id, or null for the user's own calendar, in which
        // case no preselection is passed.
        String currentId = (this.calendarButton.getTag() == null) ? null : (String)this.calendarButton.getTag();
        WorkShareCalendarDialogFragment.newInstance(
                false, (TextUtils.isEmpty(currentId)) ? null : new String[] { currentId }
                , new WorkShareCalendarDialogFragment.WorkShareCalendarDialogListener()
                {
                    @Override
                    public void onWorkShareCalendarDialogPositiveClick(Map<String, String> selectedValues)
                    {
                        // Each entry with a non-empty caption is applied in turn, so if the map
                        // yields several, the last one stays.
                        for (Map.Entry<String, String> pairs : selectedValues.entrySet())
                        {
                            if (!TextUtils.isEmpty(pairs.getValue()))
                            {
                                setCalendar(pairs.getKey(), pairs.getValue());
                            }
                        }
                    }
                }).show(getFragmentManager(), WorkShareCalendarDialogFragment.class.getName());
    }

    /**
     * An empty or null id means the user's own calendar: the tag is cleared, the label shows the
     * default string, the remove button is hidden, and the share and option fields are shown. A
     * real id does the opposite.
     */
    private void setCalendar(String id, String caption)
    {
        boolean hasKey = !TextUtils.isEmpty(id);
        this.calendarButton.setTag((hasKey) ? id : null);
        this.calendarButton.setText((!hasKey) ? getString(R.string.work_schedule_my) : caption);
        this.calendarRemoveButton.setVisibility((hasKey) ? View.VISIBLE : View.GONE);

        boolean isMyCalendar = TextUtils.isEmpty(id);
        this.shareUserField.setVisibility((isMyCalendar) ? View.VISIBLE : View.GONE);
        this.optionField.setVisibility((isMyCalendar) ? View.VISIBLE : View.GONE);
    }

    private String getCalendar()
    {
        // Returns null for the user's own calendar. That null goes into the edit request
        // unchanged.
        return (String) this.calendarButton.getTag();
    }

    private void selectParentTask()
    {
        // The current parent task id, if any, is the dialog's preselection.
        HashSet<String> selected = new HashSet<>();
        String tag = (String) this.parentTaskButton.getTag();
        if (tag != null)
        {
            selected.add(tag);
        }

        WorkTaskDialogFragment.newInstance(
                false, selected
                , new WorkTaskDialogFragment.WorkTaskDialogListener()
                {
                    @Override
                    public void onWorkTaskDialogPositiveClick(Map<String, WorkListItemResponse> selectedValues)
                    {
                        for (Map.Entry<String, WorkListItemResponse> entry : selectedValues.entrySet())
                        {
                            String id = entry.getKey();
                            WorkListItemResponse item = entry.getValue();
                            // The task's Title becomes the caption. As with calendars, the last
                            // entry the map yields wins.
                            setParentTask(id, item.Title);
                        }
                    }
                }).show(getFragmentManager(), WorkTaskDialogFragment.class.getName());
    }

    /**
     * The id is kept in the button's tag and the caption as its text. An empty id restores the
     * default label and hides the remove button.
     */
    private void setParentTask(String id, String caption)
    {
        boolean hasKey = !TextUtils.isEmpty(id);
        this.parentTaskButton.setTag((!hasKey) ? null : id);
        this.parentTaskButton.setText((hasKey) ? caption : getString(R.string.work_task_select));

        this.parentTaskRemoveButton.setVisibility((hasKey) ? View.VISIBLE : View.GONE);

    }

    private String getParentTask()
    {
        String tag = (String) this.parentTaskButton.getTag();
        // Returns an empty string rather than null, so the request always carries a string.
        return (TextUtils.isEmpty(tag)) ? "" : tag;
    }

    private void selectResource()
    {
        // The dialog gets the period in request form: a plain "yyyy-MM-dd" for all-day entries,
        // otherwise with the slot time appended.
        ResourceDialogFragment.newInstance(
                getStartDate(), getEndDate()
                , new ResourceDialogFragment.ResourceFindPossibleDialogListener()
                {
                    @Override
                    public void onResourceDialogPositiveClick(ResourceFindPossibleItemResponse item)
                    {
                        // The resource code goes into the tag and its name onto the button.
                        // requestWorkScheduleEdit later sends both.
                        setResource(item.Resource_code, item.Resource_name);
                    }
                }).show(getFragmentManager(), ResourceDialogFragment.class.getName());

    }

    private void setResource(String id, String caption)
    {
        boolean hasKey = !TextUtils.isEmpty(id);
        this.resourceButton.setTag((!hasKey) ? null : id);
        this.resourceButton.setText((hasKey) ? caption : getString(R.string.work_resource_select));

        this.resourceRemoveButton.setVisibility((hasKey) ? View.VISIBLE : View.GONE);
    }

    private String getResource()
    {
        String tag = (String) this.resourceButton.getTag();
        // As with getParentTask, no resource becomes an empty string.
        return (TextUtils.isEmpty(tag)) ? "" : tag;
    }

    /**
     * Skips addresses with an empty EMailAddress, and any equal to excludeEmail when that is
     * non-null. Every caller here passes null, so only empty addresses are skipped.
     */
    private void fillRecipients(InsaTokenCompleteTextView textView, MailAddressResponse[] mailAddresses, String excludeEmail)
    {
        for (MailAddressResponse mail : mailAddresses)
        {
            if (!TextUtils.isEmpty(mail.EMailAddress))
            {
                if (excludeEmail != null && TextUtils.equals(excludeEmail, mail.EMailAddress))
                {
                    continue;
                }

                textView.addObject(mail.toAddress());
            }
        }
    }

    private void startDateCalendar()
    {
        // The button text is both the shown value and the stored value. It is parsed back with the
        // same DateFormat.MEDIUM style used to write it in onDateSet.
        Date date = FormatUtils.string2date(this.startDateButton.getText().toString(), DateFormat.MEDIUM);
        ControlUtils.dialogDate(this, date, null, null
                , new CalendarDatePickerDialogFragment.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth)
                    {
                        // The picked date is written back in the same MEDIUM style that
                        // getStartDate and the next dialog parse.
                        Date pickedDate = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                        String calString = FormatUtils.date2string(pickedDate, DateFormat.MEDIUM);
                        startDateButton.setText(calString);
                    }
                });
    }

    /**
     * The date is taken from the button text, and for timed entries the key of the selected slot
     * is appended. For example, position 17 is (17 + 1) × 30 = 540 minutes, giving "yyyy-MM-dd
     * 09:00:00".
     */
    private String getStartDate()
    {
        boolean isAllDay = this.periodAlldayCheck.isChecked();
        Date startDate = FormatUtils.string2date(this.startDateButton.getText().toString(), DateFormat.MEDIUM);

        String startDateSrc = FormatUtils.date2string(startDate, "yyyy-MM-dd");
        if (isAllDay)
        {
            return startDateSrc;
        }

        return String.format("%s %s", startDateSrc, this.timeKeys[this.startTimeSpin.getSelectedItemPosition()]);
    }

    private void endDateCalendar()
    {
        // The end date follows the same text round trip as the start date.
        Date date = FormatUtils.string2date(this.endDateButton.getText().toString(), DateFormat.MEDIUM);
        ControlUtils.dialogDate(this, date, null, null
                , new CalendarDatePickerDialogFragment.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth)
                    {
                        Date pickedDate = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                        String calString = FormatUtils.date2string(pickedDate, DateFormat.MEDIUM);
                        endDateButton.setText(calString);
                    }
                });
    }

    private String getEndDate()
    {
        boolean isAllDay = this.periodAlldayCheck.isChecked();
        Date endDate = FormatUtils.string2date(this.endDateButton.getText().toString(), DateFormat.MEDIUM);

        String endDateSrc = FormatUtils.date2string(endDate, "yyyy-MM-dd");
        if (isAllDay)
        {
            // The all-day date passes through a Calendar unchanged and is formatted in the same
            // pattern, so it equals endDateSrc.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            return FormatUtils.date2string(calendar.getTime(), "yyyy-MM-dd");
        }

        // The end slot is looked up the same way as the start slot, from the end spinner's
        // position.
        return String.format("%s %s", endDateSrc, this.timeKeys[this.endTimeSpin.getSelectedItemPosition()]);
    }

    private void requestAutoCompleteList()
    {
        // Every request in this class takes the login key from the stored login response.
        String loginKey = this.pref.getLoginResponse().LoginKey;

        this.insaService
                .AutoCompleteList(loginKey)
                .enqueue(new ServiceCallback<ServiceResponse<AddressResponse[]>>(getBaseActivity())
                {
                    @Override
                    public void onSuccess(ServiceResponse<AddressResponse[]> response)
                    {
                        responseAutoCompleteList(response.value);
                    }
                });
    }

    private void responseAutoCompleteList(AddressResponse[] value)
    {
        // A null list becomes an empty one, so the adapter is always built and both fields get
        // one.
        ArrayList<AddressResponse> data = (value == null) ? new ArrayList<AddressResponse>() : new ArrayList<AddressResponse>(Arrays.asList(value));

        this.addressAdapter = new InsaAutoCompleteFilteredAdapter(this.context, data, getBaseActivity());
        this.attendanceUserEdit.setAdapter(this.addressAdapter);
        this.shareUserEdit.setAdapter(this.addressAdapter);
    }

    private void requestFileUpload(String guid, final List<File> fileList, ServiceCallback<ServiceResponse<Void>> callback)
    {
        // With no new files there is no upload, and onComplete is called at once so the edit is
        // still sent.
        if (fileList.size() == 0)
        {
            callback.onComplete();
            return;
        }

        final String loginKey = this.pref.getLoginResponse().LoginKey;
        // The login key, guid and entry type go as plain form parts beside the files.
        final RequestBody loginKeyBody = RequestBody.create(MediaType.parse("multipart/form-data"), loginKey);
        final RequestBody guidBody = RequestBody.create(MediaType.parse("multipart/form-data"), guid);
        final RequestBody typeBody = RequestBody.create(MediaType.parse("multipart/form-data"), WorkListItemResponse.TYPE_SCHEDULE);
        int index = 0;
        List<MultipartBody.Part> data = new ArrayList<>();
        for (File file : fileList)
        {
            index++;
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            // Parts are numbered from 1, so two files are sent as "file1" and "file2".
            MultipartBody.Part part = MultipartBody.Part.createFormData("file" + index, file.getName(), fileBody);
            data.add(part);
        }
        // The same callback handles the upload. Sending the edit therefore depends on
        // ServiceCallback calling onComplete once the upload ends.
        this.workService.FileUpload(loginKeyBody, guidBody, typeBody, data).enqueue(callback);
    }

    /**
     * Returns the EMailAddress of each entry in the set built from the field's tokens, in the
     * set's iteration order.
     */
    private List<String> joinEmailAddress(InsaTokenCompleteTextView textField)
    {
        List<String> result = new ArrayList<>();
        LinkedHashSet<MailAddressResponse> mailAddresses = AddressResponse.toMailAddressSet(textField.getObjects());

        for (MailAddressResponse address : mailAddresses)
        {
            result.add(address.EMailAddress);
        }
        return result;
    }

    private void requestWorkColor()
    {
        String loginKey = this.pref.getLoginResponse().LoginKey;

        this.workService
                .WorkColor(loginKey, "1")
                .enqueue(new ServiceCallback<ServiceResponse<KeyValueResponse[]>>(getBaseActivity())
                {
                    @Override
                    public void onSuccess(ServiceResponse<KeyValueResponse[]> response)
                    {
                        KeyValueResponse[] value = response.value;
                        // The color choices are built inside colorGroup. The schedule's own color
                        // is selected in responseWorkScheduleWriteOpen through
                        // ControlUtils.setWorkColor, or here when the choices come after it.
                        ControlUtils.makeWorkColors(context, colorGroup, value);
                        // The colour choices can answer before the entry does. In that case
                        // workSchedule is still null and responseWorkScheduleWriteOpen applies the
                        // colour instead.
                        if (workSchedule != null)
                        {
                            ControlUtils.setWorkColor(colorGroup, workSchedule.Color);
                        }
                    }
                });
    }

    private void requestWorkScheduleWriteOpen()
    {
        LoginResponse loginResponse = this.pref.getLoginResponse();
        String loginKey = loginResponse.LoginKey;
        String workId = getArguments().getString(ARG_WORK_ID, "");
        String templateArgument = getArguments().getString(ARG_TEMPLATE, "");
        // With no template argument, the logged-in user's email address is sent as the template.
        String template = (TextUtils.isEmpty(templateArgument)) ? loginResponse.EmailAddress : templateArgument;

        this.workService
                .WorkScheduleWriteOpen(loginKey, workId, template)
                .enqueue(new ServiceCallback<ServiceResponse<WorkViewResponse>>(getBaseActivity())
                {
                    @Override
                    public void onSuccess(ServiceResponse<WorkViewResponse> response)
                    {
                        // The answer can arrive after the user has left the screen.
                        if (!isAdded()) return;

                        workSchedule = response.value;
                        responseWorkScheduleWriteOpen();

                        // An entry that already has a WorkID keeps its calendar: the calendar
                        // button stops taking taps and the remove button is hidden. This is not
                        // repeated when the form is restored from saved state.
                        if (!TextUtils.isEmpty(workSchedule.WorkID))
                        {
                            calendarButton.setClickable(false);
                            calendarRemoveButton.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void responseWorkScheduleWriteOpen()
    {
        // Missing dates are derived from ARG_DATE, rounded up to the next half hour, with a
        // 30-minute length. From 10:10 the start becomes 10:30 and the end 11:00; from 10:45 the
        // start becomes 11:00 and the end 11:30. ARG_DATE must be non-null on this path.
        if (this.workSchedule.StartDate == null || this.workSchedule.EndDate == null)
        {
            Calendar calendar = (Calendar) getArguments().getSerializable(ARG_DATE);
            if (calendar.get(Calendar.MINUTE) < 30)
            {
                calendar.set(Calendar.MINUTE, 30);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
            else
            {
                // Adding one hour and zeroing the minutes moves 10:45 to 11:00. Adding to
                // Calendar.HOUR carries into the day as needed.
                calendar.add(Calendar.HOUR, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }

            this.workSchedule.StartDate = calendar.getTime();

            calendar.add(Calendar.MINUTE, 30);
            this.workSchedule.EndDate = calendar.getTime();
        }

        this.titleEdit.setText(this.workSchedule.Title);

        // Only the first calendar is used. A missing list or an empty first key means the user's
        // own calendar.
        KeyDisplayNameResponse calendar = (this.workSchedule.Calencars == null || this.workSchedule.Calencars.length == 0 || TextUtils.isEmpty(this.workSchedule.Calencars[0].Key)) ? null : this.workSchedule.Calencars[0];
        setCalendar((calendar==null)?null:calendar.Key, (calendar==null)?null:calendar.DisplayName);

        this.startDateButton.setText(FormatUtils.date2string(this.workSchedule.StartDate, DateFormat.MEDIUM));
        // binarySearch works because the keys are sorted. A start of 09:00:00 gives index 17,
        // which selects the slot named for nine in the morning.
        this.startTimeSpin.setSelection(Arrays.binarySearch(this.timeKeys, FormatUtils.date2string(this.workSchedule.StartDate, "HH:mm:ss")));
        this.endDateButton.setText(FormatUtils.date2string(this.workSchedule.EndDate, DateFormat.MEDIUM));
        this.endTimeSpin.setSelection(Arrays.binarySearch(this.timeKeys, FormatUtils.date2string(this.workSchedule.EndDate, "HH:mm:ss")));

        // setChecked calls onCheckedChanged only when the state actually changes. If the box was
        // already in this state, the spinners keep their current enabled state.
        this.periodAlldayCheck.setChecked(this.workSchedule.AllDay);

        KeyDisplayNameResponse parentTask = (this.workSchedule.ParentTask == null || TextUtils.isEmpty(this.workSchedule.ParentTask.Key)) ? null : this.workSchedule.ParentTask;
        setParentTask((parentTask==null)?null:parentTask.Key, (parentTask==null)?null:parentTask.DisplayName);

        // Each user's DisplayName and Key are wrapped in a MailAddressResponse, and fillRecipients
        // adds them as attendee tokens.
        if (this.workSchedule.AttendanceUser != null)
        {
            int length = this.workSchedule.AttendanceUser.length;
            MailAddressResponse[] attendanceUser = new MailAddressResponse[length];
            for (int i = 0; i < length; i++)
            {
                KeyDisplayNameResponse user = this.workSchedule.AttendanceUser[i];
                attendanceUser[i] = new MailAddressResponse(user.DisplayName, user.Key);
            }
            fillRecipients(this.attendanceUserEdit, attendanceUser, null);
        }

        if (this.workSchedule.ShareUser != null)
        {
            int length = this.workSchedule.ShareUser.length;
            MailAddressResponse[] shareUser = new MailAddressResponse[length];
            for (int i = 0; i < length; i++)
            {
                KeyDisplayNameResponse user = this.workSchedule.ShareUser[i];
                shareUser[i] = new MailAddressResponse(user.DisplayName, user.Key);
            }
            fillRecipients(this.shareUserEdit, shareUser, null);
        }

        KeyDisplayNameResponse resource = (this.workSchedule.Resource == null || TextUtils.isEmpty(this.workSchedule.Resource.Key)) ? null : this.workSchedule.Resource;
        setResource((resource==null)?null:resource.Key, (resource==null)?null:resource.DisplayName);

        // Does nothing visible until the colour choices exist. The colour request's callback then
        // applies workSchedule.Color again.
        ControlUtils.setWorkColor(this.colorGroup, workSchedule.Color);

        // A new adapter is built from the server's attachment list on every call.
        // onActivityCreated replaces it with the restored one after recreation.
        this.attachAdapter = new AttachListRecyclerAdapter(this.workSchedule.Attachments, this);
        this.attachRecyclerView.setAdapter(this.attachAdapter);

        this.attachAdapter.setRemoveMode(true); // 첨부파일 삭제기능

        // The raw fragment arguments are passed here and can be null.
        // requestWorkScheduleWriteOpen, by contrast, defaults them to empty or to the user's
        // email.
        String loginKey = this.pref.getLoginResponse().LoginKey;
        String template = getArguments().getString(ARG_TEMPLATE);
        String workId = getArguments().getString(ARG_WORK_ID);

        this.workBodyObject = new WorkBodyObject(this.bodyWebView, loginKey, WorkListItemResponse.TYPE_SCHEDULE, template, workId, true);
    }

    private void requestWorkScheduleEdit()
    {
        final LoginResponse loginResponse = this.pref.getLoginResponse();

        final String loginKey = loginResponse.LoginKey;
        // Text still being typed in each field is turned into a token, so joinEmailAddress sees
        // it.
        this.attendanceUserEdit.performCompletion();
        this.shareUserEdit.performCompletion();

        final String guid = this.workSchedule.GUID;
        // The fallback template is written back into workSchedule, so a later send reuses it.
        if (TextUtils.isEmpty(this.workSchedule.Template))
        {
            this.workSchedule.Template = loginResponse.EmailAddress;
        }

        final String workId = this.workSchedule.WorkID;
        final String calendarId = getCalendar();
        final String template = this.workSchedule.Template;
        final String color = ControlUtils.getWorkColor(this.colorGroup);
        final String title = this.titleEdit.getText().toString();
        // Every value is captured now as a final local. The upload's callback builds the request
        // from these, so later edits to the form do not change it.
        final Boolean allDay = this.periodAlldayCheck.isChecked();
        final String startDate = getStartDate();
        final String endDate = getEndDate();
        // A new entry (empty WorkID) is created by the current user. An existing entry keeps its
        // creator's key, or null when none was sent.
        final String createUser = (TextUtils.isEmpty(this.workSchedule.WorkID)) ? loginResponse.EmailAddress
                : ((this.workSchedule.CreateUser == null) ? null : this.workSchedule.CreateUser.Key);
        final List<String> attendanceUser = joinEmailAddress(attendanceUserEdit);
        final List<String> shareUser = joinEmailAddress(shareUserEdit);
        final String parentTask = getParentTask();
        final String resource = getResource();
        // This is the button text, so with no resource chosen it is the default label string
        // rather than an empty name.
        final String resourceName = this.resourceButton.getText().toString();

        // Only file names go into the edit request. The added files themselves are uploaded first
        // under the entry's GUID.
        final List<AttachmentResponse> addAttachs = this.attachAdapter.getAddAttachs();
        final List<String> newFileList = new ArrayList<>();
        for (AttachmentResponse attachment : addAttachs)
        {
            newFileList.add(attachment.FileName);
        }
        final List<AttachmentResponse> removeAttachs = this.attachAdapter.getRemoveAttachs();
        final List<String> deleteFileList = new ArrayList<>();
        for (AttachmentResponse attachment : removeAttachs)
        {
            deleteFileList.add(attachment.FileName);
        }

        ServiceCallback<ServiceResponse<Void>> callback = new ServiceCallback<ServiceResponse<Void>>(getBaseActivity())
        {
            @Override
            public void onComplete()
            {
                // The body is read from the field when the upload finishes, not when the write
                // action starts.
                final WorkEditRequest requestBody = new WorkEditRequest(loginKey, guid, workId, calendarId, template, color, title, allDay, startDate, endDate, createUser, attendanceUser, 3, shareUser, 5, parentTask, resource, resourceName, WorkScheduleWriteFragment.this.body, newFileList, deleteFileList);

                workService.WorkScheduleEdit(requestBody).enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity())
                {
                    @Override
                    public void onSuccess(ServiceResponse<Void> response)
                    {
                        // The host receives the exact request object sent, only after the server
                        // reports success.
                        listener.onWorkScheduleWriteSend(requestBody);
                    }
                });
            }
        };

        List<File> fileList = new ArrayList<>();
        for (AttachmentResponse attachment : addAttachs)
        {
            // Each added attachment's FileURL is opened as a local file for the upload.
            fileList.add(new File(attachment.FileURL));
        }

        requestFileUpload(guid, fileList, callback);
    }

    @Override
    public void onTokenAdded(AddressResponse token)
    {

    }

    @Override
    public void onTokenRemoved(AddressResponse token)
    {

    }

    /**
     * The host must implement this interface. onAttach enforces it, and the fragment calls it once
     * per successful send.
     */
    public interface WorkScheduleWriteListener
    {
        void onWorkScheduleWriteSend(WorkEditRequest item);
    }

}
