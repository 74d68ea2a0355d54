/*
 * Shows work reports as a paged list that the server filters by an optional date range, a search
 * type and a search text. requestWorkReportList is the single path for loading: first creation,
 * swipe refresh, a run search, a RESULT_OK from the write or detail screens and the adapter's
 * load-more callback all lead to it, and it keeps the page number and total count. Search criteria
 * live in two places: the panel widgets hold pending choices (dates in the date buttons' tags),
 * and the searchX fields hold the committed ones that requests read and onSaveInstanceState keeps.
 * Tapping a report opens it beside the list when the layout has a detail container, or in a
 * separate activity otherwise.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.response.WorkListResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.WorkReportDetailActivity;
import com.zentetor.share.activity.WorkReportWriteActivity;
import com.zentetor.share.adapter.WorkReportListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.listener.OnBaseFragmentListener;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.LinkUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for search clicks, the keyboard action, report taps, swipe refresh and
 * load-more, so each of these ends in a method of this class.
 */
public class WorkReportListFragment extends BaseFragment
        implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        WorkReportListRecyclerAdapter.WorkReportListAdapterListener,
        SwipeRefreshLayout.OnRefreshListener,
        OnLoadMoreListener {

    /**
     * Bundle keys for state kept across recreation; the page counters and committed search
     * criteria are stored under them next to the adapter's own saved entries.
     */
    private static final String KEY_SEARCH_START_DATE = "KEY_SEARCH_START_DATE";
    private static final String KEY_SEARCH_END_DATE = "KEY_END_DATE";
    private static final String KEY_SEARCH_TYPE = "KEY_SEARCH_TYPE";
    private static final String KEY_SEARCH_VALUE = "KEY_SEARCH_VALUE";
    private static final String KEY_TOTAL_COUNT = "KEY_SEARCH_TOTAL_COUNT";
    private static final String KEY_PAGE_SIZE = "KEY_PAGE_SIZE";
    private static final String KEY_PAGE_NUMBER = "KEY_PAGE_NUMBER";

    /**
     * Argument keys for a report to open once the list first loads; nextAction reads them and then
     * removes them.
     */
    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";


    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView reportRecyclerView;
    private WorkReportListRecyclerAdapter reportAdapter;
    private View warnEmptyText;

    private View searchLayout;          // 검색 레이아웃
    private View searchCoverLayout;          // 검색 커버 레이아웃

    private Button searchStartDateButton;
    private Button searchEndDateButton;

    private Spinner searchTypeSpinner;
    private EditText searchValueEdit;
    private View searchButton;


    private Context context;
    private PreferenceHelper pref;
    private WorkService workService;

    /**
     * isTwoPane is decided only by the inflated layout: true when it contains
     * report_detail_container. isSearchMode tracks whether the search panel is shown.
     */
    private boolean isTwoPane;
    private boolean isSearchMode;


    public WorkReportListListener listener;

    public interface WorkReportListListener {
        public void onWorkReportListTest();
    }

    /**
     * Request codes for the write and detail activities; a RESULT_OK under either one refreshes
     * the list from page 1.
     */
    public static final int REQUEST_WORK_REPORT_DETAIL = 40001;
    public static final int REQUEST_WORK_REPORT_WRITE = 40002;

    public static WorkReportListFragment newInstance() {
        WorkReportListFragment fragment = new WorkReportListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds on the no-argument newInstance so the arguments bundle already exists before the
     * report id and template go into it.
     */
    public static WorkReportListFragment newInstance(String workId, String template) {
        WorkReportListFragment fragment = newInstance();
        fragment.getArguments().putString(ARG_WORK_ID, workId);
        fragment.getArguments().putString(ARG_TEMPLATE, template);
        return fragment;
    }

    public WorkReportListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement WorkReportListListener; otherwise this fails at attach time with
        // a ClassCastException naming the interface.
        try {
            listener = (WorkReportListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + WorkReportListListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_work_report_list, container, false);

        isTwoPane = view.findViewById(R.id.report_detail_container) != null;

        swipeRefreshLayout = view.findViewById(R.id.refresh);
        reportRecyclerView = view.findViewById(R.id.list_report);
        warnEmptyText = view.findViewById(R.id.text_warn_empty);
        warnEmptyText.setVisibility(View.GONE);


        swipeRefreshLayout.setOnRefreshListener(this);
        createSearchView(view);
        setTitle(R.string.work_report_list);

        // context, pref and workService are set before the adapter and before any request, because
        // requestWorkReportList reads pref and workService.
        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

        createReportListAdapter(reportRecyclerView);
        // Hiding the panel does not read the search fields, so it can run before they are restored
        // below.
        setSearchMode(false);

        // On recreation the list is rebuilt from the bundle instead of reloaded: counters and
        // committed criteria come back, and the adapter created above is replaced by one restored
        // from the same bundle.
        if (savedInstanceState != null) {
            pageSize = savedInstanceState.getInt(KEY_PAGE_SIZE);
            pageNumber = savedInstanceState.getInt(KEY_PAGE_NUMBER);
            totalCount = savedInstanceState.getInt(KEY_TOTAL_COUNT);
            searchStartDate = (Date) savedInstanceState.getSerializable(KEY_SEARCH_START_DATE);
            searchEndDate = (Date) savedInstanceState.getSerializable(KEY_SEARCH_END_DATE);
            searchType = savedInstanceState.getString(KEY_SEARCH_TYPE);
            searchValue = savedInstanceState.getString(KEY_SEARCH_VALUE);
            // The panel's buttons hold the dates a search reads, so they get the restored ones.
            searchStartDateButton.setTag(searchStartDate);
            searchEndDateButton.setTag(searchEndDate);
            reportAdapter = WorkReportListRecyclerAdapter.restoreState(reportRecyclerView, this, savedInstanceState);
            // The restored adapter asks this list for its next pages, as the first one did.
            reportAdapter.setOnLoadMoreListener(this);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those read in onCreateView; the adapter writes its own
        // entries into the same bundle.
        reportAdapter.saveState(outState);
        outState.putInt(KEY_PAGE_SIZE, pageSize);
        outState.putInt(KEY_PAGE_NUMBER, pageNumber);
        outState.putInt(KEY_TOTAL_COUNT, totalCount);
        outState.putSerializable(KEY_SEARCH_START_DATE, searchStartDate);
        outState.putSerializable(KEY_SEARCH_END_DATE, searchEndDate);
        outState.putString(KEY_SEARCH_TYPE, searchType);
        outState.putString(KEY_SEARCH_VALUE, searchValue);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a fresh start fetches page 1; after recreation the restored adapter already holds
        // the loaded reports.
        if (savedInstanceState == null) {
            requestWorkReportList(true, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result other than RESULT_OK, leaves the list as it is.
        if (requestCode == REQUEST_WORK_REPORT_WRITE || requestCode == REQUEST_WORK_REPORT_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                onRefresh();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onFragmentBackPressed() {
        // 검색 선택중인 경우 back
        if (isSearchMode) {
            // 검색 모드 종료
            setSearchMode(false);
            return true;
        }

        // With the panel closed, the current widget values become the criteria, so a date picked
        // but never searched also counts here.
        searchStartDate = (Date) searchStartDateButton.getTag();
        searchEndDate = (Date) searchEndDateButton.getTag();
        searchValue = searchValueEdit.getText().toString();

        // 검색 수행
        if (searchStartDate != null || searchEndDate != null || !TextUtils.isEmpty(searchValue)) {
            // Clearing the widgets and running searchComplete reloads page 1 without the dates and
            // text, and back is consumed; the type spinner is left as selected, so its key stays
            // the search type. Only when nothing was set does back go to the host.
            searchStartDateButton.setTag(null);
            searchEndDateButton.setTag(null);
            searchValueEdit.setText("");
            searchComplete();

            return true;
        }

        // 뒤로 back
        return false;
    }


    @Override
    public OnBaseFragmentListener.HeaderType onFragmentHeaderType() {
        return OnBaseFragmentListener.HeaderType.Normal;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.work_report_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            setSearchMode(!isSearchMode);

        } else if (id == R.id.action_write) {
            writeWorkTemplate();

        }
        // Both handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Tapping the cover around the panel closes it without searching.
        if (v == searchCoverLayout) {
            setSearchMode(false);
        } else if (v == searchStartDateButton) {
            searchFromCalendar();

        } else if (v == searchEndDateButton) {
            searchToCalendar();

        } else if (v == searchButton) {
            searchComplete();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == searchValueEdit) {
            // Returns false in every case, so the framework still applies its default handling for
            // the action after the search starts.
            if (UiUtils.isEditActionDone(actionId, event)) {
                searchComplete();
            }
        }
        return false;
    }


    @Override
    public void onWorkReportListClick(WorkListItemResponse report) {
        this.detailReport(report);
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh starts again at page 1 with the committed criteria.
        requestWorkReportList(true, true);
    }

    @Override
    public void onLoadMore() {
        // Load-more asks for the page after pageNumber without a refresh of the adapter.
        requestWorkReportList(false, false);
    }


    /**
     * Committed search criteria sent with each request and saved across recreation; they change
     * only in searchComplete, onFragmentBackPressed and the restore in onCreateView.
     */
    private Date searchStartDate;
    private Date searchEndDate;
    /**
     * searchTypeKeys and searchTypeNames are parallel by index: the spinner shows the names and
     * the key at the selected position is what gets sent, e.g. position 3 shows the
     * subject-and-body label and sends TitleBody.
     */
    private String[] searchTypeKeys;
    private String[] searchTypeNames;
    private String searchType = "All";
    private String searchValue = "";

    @SuppressWarnings("unchecked")
    private void createSearchView(View view) {
        searchLayout = view.findViewById(R.id.layout_search);
        searchCoverLayout = view.findViewById(R.id.layout_search_cover);

        searchStartDateButton = view.findViewById(R.id.button_search_start_date);
        searchEndDateButton = view.findViewById(R.id.button_search_end_date);

        searchTypeSpinner   = view.findViewById(R.id.spin_search_type);
        searchValueEdit = view.findViewById(R.id.edit_search_value);
        searchButton    = view.findViewById(R.id.button_search);

        searchTypeKeys = new String[] {"All", "Title",
                "Body", "TitleBody", "Sender"};
        searchTypeNames = new String[] {
                getString(R.string.all),getString(R.string.subject),
                getString(R.string.body), getString(R.string.subjectbody),
                getString(R.string.sender)};
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, searchTypeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchTypeSpinner.setAdapter(adapter);
        searchTypeSpinner.setSelection(0);

        searchCoverLayout.setOnClickListener(this);
        searchStartDateButton.setOnClickListener(this);
        searchEndDateButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        searchValueEdit.setOnEditorActionListener(this);

    }


    // 업무 구분 선택
    private void writeWorkTemplate() {

        WorkTemplateDialogFragment templateDialogFragment =
                WorkTemplateDialogFragment.newInstance(false, false, new HashSet(),
                        new WorkTemplateDialogFragment.WorkTemplateDialogListener() {
                            @Override
                            public void onWorkTemplateDialogPositiveClick(Map<String, WorkListItemResponse> map) {

                                // The dialog returns a map keyed by template; a report is written
                                // only when exactly one entry is chosen, so an empty or multiple
                                // choice does nothing.
                                if (map.size() == 1) {
                                    // 양식이 하나만 선택된 경우
                                    for (String key : map.keySet()) {
                                        writeWork(key);
                                    }
                                }
                            }
                        });

        templateDialogFragment.show(getFragmentManager(), WorkTemplateDialogFragment.class.getName());
    }

    private void writeWork(String template) {
        Intent intent = new Intent(getActivity(), WorkReportWriteActivity.class);
        // An empty work id opens the writer for a new report; the request code makes a successful
        // save refresh the list.
        intent.putExtra("EXTRA_WORK_ID", "");
        intent.putExtra("EXTRA_TEMPLATE", template);
        startActivityForResult(intent, REQUEST_WORK_REPORT_WRITE);
    }

    private void detailReport(WorkListItemResponse report) {
        if (isTwoPane) {
            // In two-pane mode the detail replaces whatever the child container held; no activity
            // result comes back on this path, so it never triggers a refresh.
            WorkReportDetailFragment fragment = WorkReportDetailFragment.newInstance(report.WorkID, report.Template);
            getChildFragmentManager().beginTransaction().replace(R.id.report_detail_container, fragment).commit();

        } else {
            Intent intent = new Intent(getActivity(), WorkReportDetailActivity.class);
            intent.putExtra("EXTRA_WORK_ID", report.WorkID);
            intent.putExtra("EXTRA_TEMPLATE", report.Template);
            startActivityForResult(intent, REQUEST_WORK_REPORT_DETAIL);

        }
    }

    /**
     * pageNumber is the last page loaded successfully, counting from 1, and totalCount is the
     * count from the latest successful response, passed to the adapter after each request.
     */
    private int pageSize = 20;
    private int pageNumber = 1;
    private int totalCount = 0;

    private void createReportListAdapter(@NonNull RecyclerView recyclerView) {
        // The adapter starts empty and reports taps and load-more requests back to this fragment.
        ArrayList<WorkListItemResponse> reports = new ArrayList<>();
        reportAdapter = new WorkReportListRecyclerAdapter(recyclerView, reports, this);
        recyclerView.setAdapter(reportAdapter);
        reportAdapter.setOnLoadMoreListener(this);
    }

    // 기간 검색 날짜 선택
    private void searchFromCalendar() {

        // The picker opens on the committed start date, not on a pending pick; the chosen date
        // only goes into the button's text and tag, and becomes a criterion when a search is run.
        ControlUtils.dialogDate(this, searchStartDate, null, new MonthAdapter.CalendarDay(), new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);

                String dateStr = FormatUtils.date2string(date, DateFormat.MEDIUM);
                searchStartDateButton.setText(dateStr);
                searchStartDateButton.setTag(date);
            }
        });

    }

    // 기간 검색 날짜 선택
    private void searchToCalendar() {

        // Same as the start picker, for the end date.
        ControlUtils.dialogDate(this, searchEndDate, null, new MonthAdapter.CalendarDay(), new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);

                String dateStr = FormatUtils.date2string(date, DateFormat.MEDIUM);
                searchEndDateButton.setText(dateStr);
                searchEndDateButton.setTag(date);
            }
        });

    }

    // 검색 모드 선택/해제
    private void setSearchMode(boolean isSearchMode) {
        this.isSearchMode = isSearchMode;
        if (this.isSearchMode) {
            searchLayout.setVisibility(View.VISIBLE);

            // Opening the panel reloads the date texts, the type and the search text from the
            // committed criteria.
            searchStartDateButton.setText(searchStartDate == null ? "" : FormatUtils.date2string(searchStartDate, DateFormat.MEDIUM));
            searchEndDateButton.setText(searchEndDate  == null ? "" : FormatUtils.date2string(searchEndDate, DateFormat.MEDIUM));
            // 키 배열이 정렬되어 있지 않으므로 순차 검색
            searchTypeSpinner.setSelection(Arrays.asList(searchTypeKeys).indexOf(searchType));
            searchValueEdit.setText(searchValue);

        } else {
            searchLayout.setVisibility(View.GONE);
        }

    }


    // 검색 수행
    private void searchComplete() {
        // Copies the pending widget values into the committed fields before the request, which
        // reads only the fields; the type comes from the spinner position mapped through
        // searchTypeKeys.
        searchStartDate   = (Date) searchStartDateButton.getTag();
        searchEndDate     = (Date) searchEndDateButton.getTag();
        searchType  = searchTypeKeys[searchTypeSpinner.getSelectedItemPosition()];
        searchValue = searchValueEdit.getText().toString();

        requestWorkReportList(true, true);

        // The request has already read the committed fields, so closing the panel afterwards does
        // not change it.
        setSearchMode(false);
    }



    private void requestWorkReportList(final boolean isRefresh, final boolean isReset) {
        // Only one request runs at a time: a call while the adapter is loading is dropped, even a
        // refresh or a new search.
        if (reportAdapter.isLoading()) {
            return;
        }

        if (isRefresh) {
            // A refresh resets the adapter before the request, passing isReset on.
            reportAdapter.refresh(isReset);
        }

        String loginKey = pref.getLoginResponse().LoginKey;
        // Dates go to the server as yyyy-MM-dd text.
        String startDate = FormatUtils.date2string(searchStartDate, "yyyy-MM-dd");
        String endDate = FormatUtils.date2string(searchEndDate, "yyyy-MM-dd");

        // The page number advances only when the page arrives, so a failed load-more asks for it again.
        final int page = isRefresh ? 1 : pageNumber + 1;
        // Example: with pages 1 and 2 loaded, pageNumber is 2 and load-more asks for page 3; a
        // refresh asks for page 1 and sets pageNumber back to 1 once it arrives.
        workService.WorkReportList(loginKey, startDate, endDate, searchType, searchValue, pageSize, page)
                .enqueue(new ServiceCallback<ServiceResponse<WorkListResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<WorkListResponse> serviceResponse) {
                pageNumber = page;
                WorkListResponse value = serviceResponse.value;
                totalCount = value.Count;

                List<WorkListItemResponse> items = Arrays.asList(value.Items);
                reportAdapter.addReports(items, isRefresh);

                // The empty notice depends on everything the adapter holds, not just this page, so
                // an empty later page keeps it hidden.
                warnEmptyText.setVisibility(reportAdapter.getReports().size() == 0 ? View.VISIBLE : View.GONE);

                // Runs after every successful page, but acts only while the open-report arguments
                // are still present.
                nextAction();
            }

            @Override
            public void onComplete() {
                // Ending the load here lets the next request past the isLoading check; totalCount
                // is from the last successful response, or an earlier one if this request brought
                // none.
                reportAdapter.loaded(totalCount);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    private void nextAction() {
        String workId = getArguments().getString(ARG_WORK_ID);
        String template = getArguments().getString(ARG_TEMPLATE);

        // Both arguments must be non-empty; removing them before opening makes the report open
        // only once, even on later refreshes or when the fragment is recreated with the same
        // arguments bundle.
        if (!TextUtils.isEmpty(workId) && !TextUtils.isEmpty(template)) {
            getArguments().remove(ARG_WORK_ID);
            getArguments().remove(ARG_TEMPLATE);

            LinkUtils.workReportView(context, workId, template);
        }
    }
}
