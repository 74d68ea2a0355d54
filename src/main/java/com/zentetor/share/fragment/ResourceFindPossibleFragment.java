/*
 * Lets the user search for resources that are free in a chosen area and time window, and start a
 * reservation for one of them. The areas are fetched first, and responseArea uses them to fill the
 * area, start-time and period controls. Only then does it show the search panel, because
 * searchComplete reads those arrays by spinner position. A search writes the committed criteria
 * into fields, which getFromAndTo turns into a start and end for the query and later for
 * reserveResource. A completed reservation, from the child form or from the activity result, ends
 * in listener.onResourceFindPossibleMyList.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ResourceAreaResponse;
import com.zentetor.api.response.ResourceFindPossibleItemResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.ResourceService;
import com.zentetor.app.AppConstants;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.ResourceWriteActivity;
import com.zentetor.share.adapter.ResourceFindPossibleRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

//시설 예약
public class ResourceFindPossibleFragment extends BaseFragment implements
        View.OnClickListener,
        ResourceFindPossibleRecyclerAdapter.ResourceFindPossibleAdapterListener,
        ResourceWriteFragment.ResourceWriteListener {
    /**
     * Passed to startActivityForResult in reserveResource and checked in onActivityResult; only
     * RESULT_OK with this code counts as a finished reservation.
     */
    public static final int REQUEST_RESOURCE_RESERVE = 61001;   //요청 - 예약

    /**
     * Bundle keys for the fetched areas and the committed search criteria; the list adapter saves
     * its own state separately through saveState.
     */
    private static final String KEY_AREAS = "KEY_AREAS";
    private static final String KEY_SEARCH_AREA = "KEY_SEARCH_AREA";
    private static final String KEY_SEARCH_FROM_DATE = "KEY_SEARCH_FROM_DATE";
    private static final String KEY_SEARCH_FROM_TIME = "KEY_SEARCH_FROM_TIME";
    private static final String KEY_SEARCH_PERIOD = "KEY_SEARCH_PERIOD";

    private Context context;
    private PreferenceHelper pref;
    private ResourceService resourceService;
    private RecyclerView resourceRecyclerView;
    private ResourceFindPossibleRecyclerAdapter resourceAdapter;
    private ResourceAreaResponse[] areas;
    private boolean isTwoPane;

    //search
    private View searchLayout;
    private Spinner searchAreaSpinner;
    private Button searchFromDateButton;
    private Spinner searchFromTimeSpinner;
    private Spinner searchPeriodSpinner;
    private View searchButton;
    /**
     * Committed criteria: set from defaults, restored state or searchComplete only, so the
     * controls can show choices that the last query and reserveResource do not use.
     */
    private String searchAreaCode;
    private String searchFromDate;
    private String searchFromTime;
    /**
     * Position in the period spinner, not minutes; getFromAndTo turns position n into n + 1
     * half-hour slots.
     */
    private int searchPeriod;
    /**
     * Parallel arrays rebuilt by responseArea: timeKeys holds "HH:mm:ss" values sent to the
     * server, timeNames the labels shown at the same positions.
     */
    private String[] timeKeys; //no need to save instance
    private String[] timeNames; //no need to save instance
    private View warnEmptyText;

    public ResourceFindPossibleFragment() {
    }

    public static ResourceFindPossibleFragment newInstance() {
        ResourceFindPossibleFragment fragment = new ResourceFindPossibleFragment();
        return fragment;
    }

    //communicate
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement ResourceFindPossibleListener. Otherwise attaching fails
        // at once.
        try {
            listener = (ResourceFindPossibleListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + ResourceFindPossibleListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_resource_find_possible, container, false);
        // Two-pane layout is detected by the presence of resource_detail_container, where
        // reserveResource puts the form, in the inflated view.
        isTwoPane = view.findViewById(R.id.resource_detail_container) != null;
        resourceRecyclerView = view.findViewById(R.id.list_resource);
        warnEmptyText = view.findViewById(R.id.text_warn_empty);
        warnEmptyText.setVisibility(View.GONE);
        createSearchView(view);

        setTitle(R.string.resource_menu_reserve);
        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        // The service is created once per view; every request uses it with the login key read from
        // preferences at call time.
        resourceService = ServiceUtils.getInstance().getRetrofit(context).create(ResourceService.class);
        createResourceListAdapter(resourceRecyclerView);

        if (savedInstanceState != null) {
            areas = (ResourceAreaResponse[]) savedInstanceState.getSerializable(KEY_AREAS);
            searchAreaCode = savedInstanceState.getString(KEY_SEARCH_AREA);
            searchFromDate = savedInstanceState.getString(KEY_SEARCH_FROM_DATE);
            searchFromTime = savedInstanceState.getString(KEY_SEARCH_FROM_TIME);
            searchPeriod = savedInstanceState.getInt(KEY_SEARCH_PERIOD);
            // The adapter rebuilt from the saved state takes the place of the empty one made just
            // above.
            resourceAdapter = ResourceFindPossibleRecyclerAdapter.restoreState(resourceRecyclerView, this, savedInstanceState);
        } else {
            // With no saved state, the default start rounds up to the next half hour: 14:10
            // becomes 14:30:00 and 14:45 becomes 15:00:00. Adding HOUR carries over midnight, so
            // 23:40 gives the next day at 00:00:00.
            Calendar cal = Calendar.getInstance();
            if (cal.get(Calendar.MINUTE) < 30) {
                cal.set(Calendar.MINUTE, 30);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            } else {
                cal.add(Calendar.HOUR, 1);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            }
            Date date = cal.getTime();
            searchFromDate = FormatUtils.date2string(date, "yyyy-MM-dd");
            searchFromTime = FormatUtils.date2string(date, "HH:mm:ss");
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter writes first, then the fragment's own keys; restoration reads them back in
        // onCreateView.
        resourceAdapter.saveState(outState);
        outState.putSerializable(KEY_AREAS, areas);
        outState.putString(KEY_SEARCH_AREA, searchAreaCode);
        outState.putString(KEY_SEARCH_FROM_DATE, searchFromDate);
        outState.putString(KEY_SEARCH_FROM_TIME, searchFromTime);
        outState.putInt(KEY_SEARCH_PERIOD, searchPeriod);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Areas are fetched on first creation. After recreation the saved ones fill the new
        // spinners, unless they had not arrived when the state was saved.
        if (savedInstanceState == null || areas == null) {
            requestAreas();
        } else {
            responseArea(areas);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached only in the single-pane path, where the form runs as a separate activity.
        if (requestCode == REQUEST_RESOURCE_RESERVE && resultCode == Activity.RESULT_OK) {
            onResourceWriteReserved();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //event
    @Override
    public void onClick(View view) {
        if (view == searchFromDateButton) {
            searchFromCalendar();
        } else if (view == searchButton) {
            searchComplete();
        }
    }

    @Override
    public void onResourceFindPossibleChoice(ResourceFindPossibleItemResponse item) {
        reserveResource(item);
    }

    @Override
    public void onResourceWriteReserved() {
        // Both reservation paths end here: directly from onActivityResult, and as the
        // ResourceWriteListener callback.
        listener.onResourceFindPossibleMyList();
    }

    public interface ResourceFindPossibleListener {
        void onResourceFindPossibleMyList();
    }

    public ResourceFindPossibleListener listener;

    private void createSearchView(View rootView) {
        searchLayout = rootView.findViewById(R.id.layout_search);
        searchAreaSpinner = rootView.findViewById(R.id.spin_search_area);
        searchFromDateButton = rootView.findViewById(R.id.button_search_from_date);
        searchFromTimeSpinner = rootView.findViewById(R.id.spin_search_from_time);
        searchPeriodSpinner = rootView.findViewById(R.id.spin_search_period);
        searchButton = rootView.findViewById(R.id.button_search);
        // Kept invisible until responseArea has filled the spinners, so a search cannot read areas
        // or timeKeys before they exist.
        searchLayout.setVisibility(View.INVISIBLE);

        searchFromDateButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    private void createResourceListAdapter(@NonNull RecyclerView recyclerView) {
        // The list starts with an empty array, so the adapter has data before any search runs.
        ResourceFindPossibleItemResponse[] data = new ResourceFindPossibleItemResponse[0];
        this.resourceAdapter = new ResourceFindPossibleRecyclerAdapter(data, this);
        recyclerView.setAdapter(resourceAdapter);
    }

    /**
     * The picker opens on the committed date. A pick only changes the button's text and tag, and
     * searchComplete reads the tag when it commits the search.
     */
    private void searchFromCalendar() {
        ControlUtils.dialogDate(this,
                FormatUtils.string2date(searchFromDate, "yyyy-MM-dd"),
                new MonthAdapter.CalendarDay(),
                null,
                new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        Date selectDate = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                        // After a pick the button shows a locale medium date, while responseArea
                        // writes the raw yyyy-MM-dd string; only the Date in the tag is used
                        // later.
                        String displayDate = FormatUtils.date2string(selectDate, DateFormat.MEDIUM);
                        searchFromDateButton.setText(displayDate);
                        searchFromDateButton.setTag(selectDate);
                    }
                });
    }

    /**
     * Joins the committed date and time and adds (searchPeriod + 1) × 30 minutes. Example: start
     * 14:30:00 with period position 2 gives an end of 16:00:00. Returns null when either string is
     * empty.
     */
    private String[] getFromAndTo() {
        String date = searchFromDate;
        String time = searchFromTime;
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(time)) {
            return null;
        }
        String from = String.format("%s %s", date, time);
        Date fromDate = FormatUtils.string2date(from, AppConstants.DATETIME_FORMAT);
        long millis = fromDate.getTime() + (long) ((searchPeriod + 1) * 30 * 60 * 1000);
        Date toDate = new Date(millis);
        String to = FormatUtils.date2string(toDate, AppConstants.DATETIME_FORMAT);
        String[] fromAndTo = new String[]{from, to};
        return fromAndTo;
    }

    private void searchComplete() {
        int areaIndex = searchAreaSpinner.getSelectedItemPosition();
        // Indexes by spinner position, which matches the areas array because responseArea built
        // the spinner list in the same order.
        searchAreaCode = areas[areaIndex].Value;
        Date selectFromDate = (Date) searchFromDateButton.getTag();
        searchFromDate = FormatUtils.date2string(selectFromDate, "yyyy-MM-dd");
        int timeIndex = searchFromTimeSpinner.getSelectedItemPosition();
        // Same position rule as areas: timeKeys[i] belongs to the label timeNames[i].
        searchFromTime = timeKeys[timeIndex];
        searchPeriod = searchPeriodSpinner.getSelectedItemPosition();

        // The criteria are stored before the request, so a later reserveResource uses this search
        // even if the controls change afterwards.
        requestFindPossible();
        UiUtils.hideKeyboard(getActivity());
    }

    private void requestAreas() {
        String authKey = pref.getLoginResponse().LoginKey;
        // Only the success callback is handled here; the spinners and search panel appear only
        // once it delivers the areas.
        resourceService.Areas(authKey).enqueue(new ServiceCallback<ServiceResponse<ResourceAreaResponse[]>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<ResourceAreaResponse[]> response) {
                responseArea(response.value);
            }
        });
    }

    /**
     * Used for fresh server data and for areas restored from the Bundle, so the new spinners come
     * back with the committed selections.
     */
    private void responseArea(ResourceAreaResponse[] value) {
        this.areas = value;
        int count = value.length;
        List<String> sourceList = new ArrayList<>();
        // Stays -1 when no area has MyArea set, and the first entry is then selected; if several
        // have it, the last one wins.
        int area = -1;
        for (int i = 0; i < count; i++) {
            ResourceAreaResponse item = value[i];
            sourceList.add(item.DisplayName);
            if (item.MyArea) {
                area = i;
            }
        }

        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, sourceList);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchAreaSpinner.setAdapter(spinAdapter);
        searchAreaSpinner.setSelection(area == -1 ? 0 : area);

        Date date = FormatUtils.string2date(searchFromDate, "yyyy-MM-dd");
        searchFromDateButton.setText(searchFromDate);
        // The tag holds a Date even if the picker is never opened, so searchComplete can always
        // read it.
        searchFromDateButton.setTag(date);

        // 30-minute slots from 00:30 to 23:30
        timeKeys = new String[47];
        timeNames = new String[47];
        Calendar calendar = Calendar.getInstance();
        // Clears the calendar to a midnight; only the time of day matters. Each pass adds 30
        // minutes first, so index 0 is 00:30 and index 46 is 23:30.
        calendar.set(0, 0, 0, 0, 0, 0);
        int timeIndex = -1;
        for (int i = 0; i < 47; i++) {
            calendar.add(Calendar.MINUTE, 30);
            String key = FormatUtils.date2string(calendar.getTime(), "HH:mm:ss");
            // The label uses the default locale's AM/PM marker, for example "PM 2:30" style
            // ordering per the pattern.
            String name = FormatUtils.date2string(calendar.getTime(), "a h:mm");
            timeKeys[i] = key;
            timeNames[i] = name;
            // If no key matches, for example a default of 00:00:00 after midnight rounding, the
            // spinner falls back to index 0, which is 00:30.
            if (key.equals(searchFromTime)) {
                timeIndex = i;
            }
        }
        ArrayAdapter<String> spinTimeAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, timeNames);
        spinTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchFromTimeSpinner.setAdapter(spinTimeAdapter);
        searchFromTimeSpinner.setSelection(timeIndex == -1 ? 0 : timeIndex);

        // Puts the period spinner back to the committed position, 0 when nothing was saved.
        searchPeriodSpinner.setSelection(searchPeriod);

        searchLayout.setVisibility(View.VISIBLE);
    }

    private void requestFindPossible() {
        String authKey = pref.getLoginResponse().LoginKey;
        String[] fromAndTo = getFromAndTo();
        if (fromAndTo == null) {
            return;
        }
        String dateFrom = fromAndTo[0];
        String dateTo = fromAndTo[1];

        //현재 보다 신청자는 가장 최근 시설부터 신청 가능하다
        Date fromDate = FormatUtils.string2date(dateFrom, AppConstants.DATETIME_FORMAT);
        Calendar cal = Calendar.getInstance();
        long currentMillis = cal.getTimeInMillis();
        // A start at or before now clears the list and shows the empty warning without calling the
        // server. Example: at 14:40, a 14:30:00 start gives an empty list.
        if (fromDate.getTime() <= currentMillis) {
            resourceAdapter.updateResources(new ResourceFindPossibleItemResponse[0]);
            warnEmptyText.setVisibility(View.VISIBLE);
            return;
        }

        resourceService.ResourceFindPossible(authKey, searchAreaCode, dateFrom, dateTo).enqueue(new ServiceCallback<ServiceResponse<ResourceFindPossibleItemResponse[]>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<ResourceFindPossibleItemResponse[]> response) {
                resourceAdapter.updateResources(response.value);
                // The warning follows the adapter's item count after the update, so an empty
                // server result also shows it.
                warnEmptyText.setVisibility(resourceAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void reserveResource(ResourceFindPossibleItemResponse item) {
        // The area and the time range both come from the last completed search, which found the
        // item.
        String areaCode = searchAreaCode;
        String resourceCode = item.Resource_code;
        // Recomputes the window from the committed fields; the existing comment's claim that the
        // item came from them holds only while no later search has changed them.
        String[] fromAndTo = getFromAndTo();
        String fromDateTime = fromAndTo[0];
        String toDateTime = fromAndTo[1];
        if (isTwoPane) {
            ResourceWriteFragment fragment = ResourceWriteFragment.newInstance(areaCode, resourceCode, fromDateTime, toDateTime);
            // Replace swaps out any earlier form in the detail container, so one form shows at a
            // time.
            getChildFragmentManager().beginTransaction().replace(R.id.resource_detail_container, fragment).commit();
        } else {
            Intent intent = new Intent(getActivity(), ResourceWriteActivity.class);
            // The form receives the area, resource code and full start and end strings under these
            // extra keys.
            intent.putExtra("EXTRA_AREA_CODE", areaCode);
            intent.putExtra("EXTRA_RESOURCE_CODE", resourceCode);
            intent.putExtra("EXTRA_STARTDATE_TIME", fromDateTime);
            intent.putExtra("EXTRA_ENDDATE_TIME", toDateTime);
            startActivityForResult(intent, REQUEST_RESOURCE_RESERVE);
        }
    }
}
