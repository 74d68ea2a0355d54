/*
 * Shows a paged, searchable list of work plans fetched from WorkService, and opens a plan's detail
 * or a form to write a new plan. Search filters are edited in a panel: the date buttons hold
 * picked dates in their tags, a spinner picks a key from searchTypeKeys, and a text box holds the
 * value. These become the committed fields only when searchComplete copies them and reloads page
 * 1. requestWorkPlanList is the only path to the server: a refresh asks for page 1, load-more asks
 * for pageNumber + 1, and the adapter's loading flag keeps requests from overlapping. Paging and
 * filter fields are saved in onSaveInstanceState and read back in onCreateView, and an OK result
 * from an opened screen triggers a refresh.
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
import com.zentetor.share.activity.WorkPlanDetailActivity;
import com.zentetor.share.activity.WorkPlanWriteActivity;
import com.zentetor.share.adapter.WorkPlanListRecyclerAdapter;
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

public class WorkPlanListFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        WorkPlanListRecyclerAdapter.WorkPlanListAdapterListener,
        SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener{

    private Context context;
    private PreferenceHelper pref;
    private WorkService workService;

    /**
     * Set in onAttach from the host context, which must implement WorkPlanListListener.
     */
    public WorkPlanListListener listener;

    private static final String KEY_PAGE_SIZE = "KEY_PAGE_SIZE";
    private static final String KEY_PAGE_NUMBER = "KEY_PAGE_NUMBER";
    /**
     * Bundle keys for the paging and committed search fields. onCreateView reads back exactly what
     * onSaveInstanceState writes under these keys.
     */
    private static final String KEY_TOTAL_COUNT = "KEY_SEARCH_TOTAL_COUNT";
    private static final String KEY_SEARCH_START_DATE = "KEY_SEARCH_START_DATE";
    private static final String KEY_SEARCH_END_DATE = "KEY_END_DATE";
    private static final String KEY_SEARCH_TYPE = "KEY_SEARCH_TYPE";
    private static final String KEY_SEARCH_VALUE = "KEY_SEARCH_VALUE";
    /**
     * Argument keys for a plan that nextAction opens after a successful load. Both values must be
     * non-empty for it to open.
     */
    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";
    /**
     * Page size sent with every request. pageNumber is the last page received, and totalCount is
     * the server's Count from the latest successful response.
     */
    private int pageSize = 20;
    private int pageNumber = 1;
    private int totalCount = 0;

    /**
     * Request codes for screens started from this list. onActivityResult refreshes the list when
     * either one returns RESULT_OK.
     */
    public static final int REQUEST_WORK_PLAN_DETAIL = 40001;
    public static final int REQUEST_WORK_PLAN_WRITE = 40002;

    private View searchLayout;
    private View searchCoverLayout;
    private Button searchStartDateButton;
    private Button searchEndDateButton;
    private Spinner searchTypeSpinner;
    private EditText searchValueEdit;
    private View searchButton;

    /**
     * Parallel arrays: spinner position i shows searchTypeNames[i] and sends searchTypeKeys[i] to
     * the server. A new search type must be added to both at the same index.
     */
    private String[] searchTypeKeys;
    private String[] searchTypeNames;
    /**
     * The committed filters below are what requests use and what gets saved. Edits in the panel
     * reach them only through searchComplete.
     */
    private boolean isSearchMode = false;
    private Date searchStartDate;
    private Date searchEndDate;
    private String searchType = "All";
    private String searchValue = "";

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView planRecyclerView;
    private WorkPlanListRecyclerAdapter planAdapter;
    private View warnEmptyText;

    /**
     * True when the inflated layout has a detail container. Tapped plans are then shown beside the
     * list instead of in a separate activity.
     */
    private boolean isTwoPane;

    /**
     * Always attaches an empty arguments Bundle, so nextAction and the two-argument factory can
     * call getArguments() without a null check.
     */
    public static WorkPlanListFragment newInstance() {
        WorkPlanListFragment fragment = new WorkPlanListFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Adds a plan to open automatically. nextAction consumes it once a list page has loaded.
     */
    public static WorkPlanListFragment newInstance(String workId, String template) {
        WorkPlanListFragment fragment = newInstance();
        fragment.getArguments().putString(ARG_WORK_ID, workId);
        fragment.getArguments().putString(ARG_TEMPLATE, template);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast fails when the host does not implement the interface. It is rethrown with a
        // message that names the host and the required interface.
        try{
            this.listener = (WorkPlanListListener) context;
        } catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement " +
                    WorkPlanListListener.class.getSimpleName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_work_plan_list, container, false);

        // The detail container exists only in the two-pane layout, so its presence alone decides
        // how detailPlan opens a plan.
        isTwoPane = rootView.findViewById(R.id.plan_detail_container)!=null;

        swipeRefreshLayout = rootView.findViewById(R.id.refresh);
        planRecyclerView = rootView.findViewById(R.id.list_plan);
        warnEmptyText = rootView.findViewById(R.id.text_warn_empty);
        warnEmptyText.setVisibility(View.GONE);
        swipeRefreshLayout.setOnRefreshListener(this);

        createSearchView(rootView);

        setTitle(R.string.work_plan_list);

        // context, pref and workService are set before any request. requestWorkPlanList depends on
        // all three.
        context = getContext();
        pref = PreferenceHelper.getInstance(context);

        workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

        // A fresh, empty adapter is always built first. On restore it is then replaced by the
        // adapter rebuilt from the saved state.
        createPlanListAdapter(planRecyclerView);
        // Starts with the search panel hidden.
        setSearchMode(false);
        // These keys must match those written in onSaveInstanceState. The search panel was already
        // hidden above, so restored values reach its texts only when the panel is next opened.
        if(savedInstanceState!=null) {
            pageSize = savedInstanceState.getInt(KEY_PAGE_SIZE);
            pageNumber = savedInstanceState.getInt(KEY_PAGE_NUMBER);
            totalCount = savedInstanceState.getInt(KEY_TOTAL_COUNT);
            searchStartDate = (Date)savedInstanceState.getSerializable(KEY_SEARCH_START_DATE);
            searchEndDate = (Date)savedInstanceState.getSerializable(KEY_SEARCH_END_DATE);
            searchType = savedInstanceState.getString(KEY_SEARCH_TYPE);
            searchValue = savedInstanceState.getString(KEY_SEARCH_VALUE);
            // The panel's buttons hold the dates a search reads, so they get the restored ones.
            searchStartDateButton.setTag(searchStartDate);
            searchEndDateButton.setTag(searchEndDate);
            planAdapter = WorkPlanListRecyclerAdapter.restoreState(planRecyclerView, this, savedInstanceState);
            // The restored adapter asks this list for its next pages, as the first one did.
            planAdapter.setOnLoadMoreListener(this);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter stores its own list state in the same Bundle that restoreState later reads.
        planAdapter.saveState(outState);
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
        // The first page is loaded only on a fresh start. On recreation the restored adapter
        // already holds the earlier items.
        if(savedInstanceState==null)
            requestWorkPlanList(true, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the write and detail screens report RESULT_OK when the list may be stale, so the
        // list reloads from page 1. Other results leave it as it is.
        switch(requestCode){
            case REQUEST_WORK_PLAN_WRITE:
            case REQUEST_WORK_PLAN_DETAIL:
                if(resultCode==Activity.RESULT_OK){
                    onRefresh();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back first closes an open search panel.
        if(isSearchMode){
            setSearchMode(false);
            return true;
        }
        // With the panel closed, back clears any active date or text filter and reloads, consuming
        // the press. Only when no such filter is set does back return false to the default
        // handling. The search type is left as the spinner shows it, because searchComplete reads
        // it again.
        searchStartDate = (Date) searchStartDateButton.getTag();
        searchEndDate = (Date) searchEndDateButton.getTag();
        searchValue = searchValueEdit.getText().toString();
        if(searchStartDate!=null || searchEndDate!=null || !TextUtils.isEmpty(searchValue)){

            searchStartDateButton.setTag(null);
            searchEndDateButton.setTag(null);
            searchValueEdit.setText("");
            searchComplete();
            return true;
        }
        return false;
    }

    @Override
    public OnBaseFragmentListener.HeaderType onFragmentHeaderType() {
        return OnBaseFragmentListener.HeaderType.Normal;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.work_plan_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_search){
            // The search action toggles the panel. Both actions still return the superclass
            // result.
            setSearchMode(!isSearchMode);
        }else if(id == R.id.action_write){
            writeWorkTemplate();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // One listener serves the panel's views. A tap on the cover area outside the panel closes
        // it without applying the edits.
        if(v == searchCoverLayout){
            setSearchMode(false);
        }else if(v == searchStartDateButton){
            searchFromCalendar();
        }else if(v == searchEndDateButton){
            searchToCalendar();
        }else if(v == searchButton){
            searchComplete();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard applies the search. Returning false leaves the key event to the
        // default editor handling.
        if(v == searchValueEdit && UiUtils.isEditActionDone(actionId, event)){
            searchComplete();
        }
        return false;
    }

    @Override
    public void onWorkPlanListClick(WorkListItemResponse plan) {
        detailPlan(plan);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh or an OK result reloads from page 1 with the committed filters.
        requestWorkPlanList(true, true);
    }

    @Override
    public void onLoadMore(){
        // Called by the adapter for the next page. It appends without resetting the list and
        // without the loading display.
        requestWorkPlanList(false, false);
    }

    private void createSearchView(View rootView) {
        searchLayout = rootView.findViewById(R.id.layout_search);
        searchCoverLayout = rootView.findViewById(R.id.layout_search_cover);
        searchStartDateButton = rootView.findViewById(R.id.button_search_start_date);
        searchEndDateButton = rootView.findViewById(R.id.button_search_end_date);
        searchTypeSpinner = rootView.findViewById(R.id.spin_search_type);
        searchValueEdit = rootView.findViewById(R.id.edit_search_value);
        searchButton = rootView.findViewById(R.id.button_search);

        // Keys sent as searchType in the request. "All" at index 0 matches the field's default and
        // the spinner's initial selection.
        searchTypeKeys = new String[]{"All", "Title", "Body", "TitleBody", "Sender"};

        searchTypeNames = new String[]{
                getString(R.string.all),
                getString(R.string.subject),
                getString(R.string.body),
                getString(R.string.subjectbody),
                getString(R.string.sender)
            };

        ArrayAdapter searchTypeAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, searchTypeNames);
        searchTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchTypeSpinner.setAdapter(searchTypeAdapter);
        searchTypeSpinner.setSelection(0);

        searchCoverLayout.setOnClickListener(this);
        searchStartDateButton.setOnClickListener(this);
        searchEndDateButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchValueEdit.setOnEditorActionListener(this);
    }

    private void writeWorkTemplate() {
        // The dialog is opened with two false flags and no preselected keys. A new plan is written
        // only when exactly one template is selected, so the loop runs just once.
        WorkTemplateDialogFragment dialog = WorkTemplateDialogFragment.newInstance(false, false, new HashSet<String>(), new WorkTemplateDialogFragment.WorkTemplateDialogListener() {
            @Override
            public void onWorkTemplateDialogPositiveClick(Map<String, WorkListItemResponse> selection) {
                if(selection.size()==1)
                for(String templateKey : selection.keySet()){
                    writeWork(templateKey);
                }

            }
        });
        dialog.show(getFragmentManager(), WorkTemplateDialogFragment.class.getName());
    }

    private void writeWork(String template) {
        Intent intent = new Intent(getActivity(), WorkPlanWriteActivity.class);
        // Passes an empty work id together with the chosen template key to the write screen.
        intent.putExtra("EXTRA_WORK_ID", "");
        intent.putExtra("EXTRA_TEMPLATE", template);
        startActivityForResult(intent, REQUEST_WORK_PLAN_WRITE);
    }

    private void detailPlan(WorkListItemResponse plan) {
        // In two-pane mode the detail fragment replaces whatever is in the container. No result
        // comes back, so the list does not refresh from it. In single-pane mode the detail
        // activity's RESULT_OK refreshes the list through onActivityResult.
        if(isTwoPane){
            WorkPlanDetailFragment workPlanDetailFragment = WorkPlanDetailFragment.newInstance(plan.WorkID, plan.Template);
            getChildFragmentManager().beginTransaction().replace(R.id.plan_detail_container, workPlanDetailFragment).commit();
        }else {
            Intent intent = new Intent(getActivity(), WorkPlanDetailActivity.class);
            intent.putExtra("EXTRA_WORK_ID", plan.WorkID);
            intent.putExtra("EXTRA_TEMPLATE", plan.Template);
            startActivityForResult(intent, REQUEST_WORK_PLAN_DETAIL);
        }
    }

    private void createPlanListAdapter(@NonNull RecyclerView recyclerView) {
        // The adapter starts empty. Items come only from addPlans in the response callback.
        final ArrayList<WorkListItemResponse> planItems = new ArrayList<>();
        planAdapter = new WorkPlanListRecyclerAdapter(recyclerView, planItems, this);
        recyclerView.setAdapter(planAdapter);
        planAdapter.setOnLoadMoreListener(this);
    }

    private void searchFromCalendar() {
        // The picker starts from the committed start date. A picked date is shown on the button in
        // MEDIUM format and stored in its tag, and searchStartDate stays unchanged until
        // searchComplete reads the tag.
        ControlUtils.dialogDate(this, searchStartDate, null, new MonthAdapter.CalendarDay(), new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                String dateString = FormatUtils.date2string(date, DateFormat.MEDIUM);
                searchStartDateButton.setText(dateString);
                searchStartDateButton.setTag(date);
            }
        });
    }

    private void searchToCalendar() {
        // Same as the start picker, but for the end date, which searchEndDate takes from the end
        // button's tag in searchComplete.
        ControlUtils.dialogDate(this, searchEndDate, null, new MonthAdapter.CalendarDay(), new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                String dateString = FormatUtils.date2string(date, DateFormat.MEDIUM);
                searchEndDateButton.setText(dateString);
                searchEndDateButton.setTag(date);
            }
        });
    }

    private void setSearchMode(boolean searchMode) {
        isSearchMode = searchMode;
        // Opening the panel fills the panel views from the committed fields, so the panel's dates,
        // type and text match the last applied search.
        if(isSearchMode){
            searchLayout.setVisibility(View.VISIBLE);
            searchStartDateButton.setText(searchStartDate==null?"":FormatUtils.date2string(searchStartDate, DateFormat.MEDIUM));
            searchEndDateButton.setText(searchEndDate==null?"":FormatUtils.date2string(searchEndDate, DateFormat.MEDIUM));
            // searchTypeKeys is not sorted, so a linear lookup is needed
            searchTypeSpinner.setSelection(Arrays.asList(searchTypeKeys).indexOf(searchType));
            searchValueEdit.setText(searchValue);
        }else{
            searchLayout.setVisibility(View.GONE);
        }
    }

    private void searchComplete(){
        // Commits the panel's values into the fields the request reads. The spinner position is
        // mapped to its key, so position 3 becomes "TitleBody".
        searchStartDate = (Date) searchStartDateButton.getTag();
        searchEndDate = (Date) searchEndDateButton.getTag();
        searchType = searchTypeKeys[searchTypeSpinner.getSelectedItemPosition()];
        searchValue = searchValueEdit.getText().toString();
        // The request goes out with the new fields, and then the panel is hidden.
        requestWorkPlanList(true, true);
        setSearchMode(false);
    }

    private void requestWorkPlanList(final boolean isRefresh, boolean showLoading) {
        // Only one request runs at a time. A refresh or load-more that arrives while the adapter
        // is loading is dropped.
        if(planAdapter.isLoading())
            return;
        if(isRefresh){
            planAdapter.refresh(showLoading);
        }
        String loginKey = pref.getLoginResponse().LoginKey;
        // Dates go to the service as yyyy-MM-dd strings built from the committed fields.
        String from = FormatUtils.date2string(searchStartDate, "yyyy-MM-dd");
        String to = FormatUtils.date2string(searchEndDate, "yyyy-MM-dd");
        // The page number advances only when the page arrives, so a failed load-more asks for it again.
        final int page = isRefresh ? 1 : pageNumber + 1;
        workService.WorkPlanList(loginKey, from, to, searchType, searchValue, pageSize, page)
                .enqueue(new ServiceCallback<ServiceResponse<WorkListResponse>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<WorkListResponse> body) {
                        // Example: after pages 1 to 3 have loaded, load-more asks for page 4 and
                        // sets pageNumber to 4 here. A refresh sets it back to 1.
                        pageNumber = page;
                        WorkListResponse listResponse = body.value;
                        totalCount = listResponse.Count;
                        List<WorkListItemResponse> planItems = Arrays.asList(listResponse.Items);
                        // isRefresh tells the adapter whether these items replace the list or are
                        // appended to it.
                        planAdapter.addPlans(planItems, isRefresh);
                        // The empty notice depends on the adapter's whole list, not this page. An
                        // empty later page therefore does not show it.
                        warnEmptyText.setVisibility(planAdapter.getPlans().size()==0?View.VISIBLE:View.GONE);
                        nextAction();
                    }

                    @Override
                    public void onComplete() {
                        // Passes the server total to the adapter and stops the swipe spinner.
                        // Unlike pageNumber, totalCount changes only in onSuccess.
                        planAdapter.loaded(totalCount);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    // Opens the plan passed in the arguments once, after the first list load
    private void nextAction() {
        String workId = getArguments().getString(ARG_WORK_ID);
        String template = getArguments().getString(ARG_TEMPLATE);
        if(!TextUtils.isEmpty(workId) && !TextUtils.isEmpty(template)){
            // Removing both arguments before opening the plan makes later loads skip this step.
            getArguments().remove(ARG_WORK_ID);
            getArguments().remove(ARG_TEMPLATE);
            LinkUtils.workPlanView(context, workId, template);
        }
    }

    /**
     * The host activity must implement this interface. onAttach throws if it does not.
     */
    public interface WorkPlanListListener{
        void onWorkPlanListTest();
    }

}
