/*
 * Shows the reservations the server returns for the stored login key as a paged, pull-to-refresh
 * list, with a hidden search panel that filters by a date range, a field and free text. Taps and
 * editor actions copy the panel's widgets into the committed search fields, and then
 * requestResourceMyList sends those fields with a page number and feeds each reply into the
 * adapter. Picked dates wait in the date buttons' tags until a search commits them, so the tags
 * and the searchFrom and searchTo fields can differ. Tapping a row opens its detail either in a
 * child pane or in a separate activity, and a change reported from the detail reloads the list
 * from page 1.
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
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ResourceMyReservationResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.ResourceService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.ResourceDetailActivity;
import com.zentetor.share.adapter.ResourceMyListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ResourceMyListFragment extends BaseFragment
        implements View.OnClickListener, TextView.OnEditorActionListener, SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener
        , ResourceMyListRecyclerAdapter.ResourceMyListAdapterListener, ResourceDetailFragment.ResourceDetailListener
{

    /**
     * Request code for the detail activity; onActivityResult reacts only to a result carrying this
     * code and RESULT_OK.
     */
    public static final int REQUEST_RESOURCE_DETAIL = 60001;

    /**
     * Bundle keys under which onSaveInstanceState stores the paging and search fields and
     * onCreateView reads them back.
     */
    private static final String KEY_PAGE = "KEY_PAGE";
    private static final String KEY_PAGE_SIZE = "KEY_PAGE_SIZE";
    private static final String KEY_TOTAL_COUNT = "KEY_TOTAL_COUNT";
    private static final String KEY_SEARCH_FROM = "KEY_SEARCH_FROM";
    private static final String KEY_SEARCH_TO = "KEY_SEARCH_TO";
    private static final String KEY_SEARCH_FIELD = "KEY_SEARCH_FIELD";
    private static final String KEY_SEARCH_TEXT = "KEY_SEARCH_TEXT";

    public static ResourceMyListFragment newInstance() {
        ResourceMyListFragment fragment = new ResourceMyListFragment();
        return fragment;
    }

    public interface ResourceMyListListener {
        void onResourceMyListReserve();
    }

    /**
     * Set in onAttach to the host context, so the reserve button can hand its tap to the activity.
     */
    public ResourceMyListListener listener;

    /**
     * True when the inflated layout has a detail container, which makes detailResource show
     * details beside the list instead of starting an activity.
     */
    private boolean isTwoPane;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView resourceRecyclerView;
    private View warnEmptyText;
    private Button reserveButton;

    private View searchLayout;
    private Button searchFromButton;
    private Button searchToButton;
    private Spinner searchFieldSpinner;
    private EditText searchTextEdit;
    private View searchButton;
    /**
     * Parallel arrays indexed by spinner position: the spinner shows the names, and searchComplete
     * sends the key at the same index.
     */
    private String[] searchFieldKeys;
    private String[] searchFieldNames;

    /**
     * Paging state: page is the last page that arrived, and totalCount is the server's count taken
     * from the first row of a clearing load.
     */
    private int page = 1;
    private int pageSize = 20;
    private int totalCount = 0;

    private Context context;
    private PreferenceHelper pref;

    private ResourceService resourceService;
    private ResourceMyListRecyclerAdapter resourceAdapter;
    private boolean isSearchMode;

    /**
     * Committed search filters that every request sends; the panel's widgets only change them in
     * searchComplete or onFragmentBackPressed.
     */
    private Date searchFrom;
    private Date searchTo;
    private String searchField = "0";
    private String searchText = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ResourceMyListListener; otherwise the cast failure is rethrown
        // with a message naming the context and the interface.
        try {
            listener = (ResourceMyListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + ResourceMyListListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_resource_my_list, container, false);
        isTwoPane = v.findViewById(R.id.resource_detail_container) != null;

        swipeRefreshLayout = v.findViewById(R.id.refresh);
        resourceRecyclerView = v.findViewById(R.id.list_resource);
        warnEmptyText = v.findViewById(R.id.text_warn_empty);
        reserveButton = v.findViewById(R.id.button_reserve);

        warnEmptyText.setVisibility(View.GONE);
        swipeRefreshLayout.setOnRefreshListener(this);
        reserveButton.setOnClickListener(this);

        createSearchView(v);

        setTitle(R.string.resource_menu_my);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        resourceService = ServiceUtils.getInstance().getRetrofit(context).create(ResourceService.class);
        createResourceListAdapter(resourceRecyclerView);
        // Runs before any restore, so the search panel always starts hidden, even after a
        // rotation.
        setSearchMode(false);

        if (savedInstanceState != null) {
            page = savedInstanceState.getInt(KEY_PAGE);
            pageSize = savedInstanceState.getInt(KEY_PAGE_SIZE);
            totalCount = savedInstanceState.getInt(KEY_TOTAL_COUNT);

            searchFrom = (Date) savedInstanceState.getSerializable(KEY_SEARCH_FROM);
            searchTo = (Date) savedInstanceState.getSerializable(KEY_SEARCH_TO);
            searchField = savedInstanceState.getString(KEY_SEARCH_FIELD);
            searchText = savedInstanceState.getString(KEY_SEARCH_TEXT);
            // A search reads the dates from the buttons' tags, so they come back with the dates.
            searchFromButton.setTag(searchFrom);
            searchToButton.setTag(searchTo);

            // Replaces the empty adapter that createResourceListAdapter just built with one
            // holding the saved rows.
            resourceAdapter = ResourceMyListRecyclerAdapter.restoreState(resourceRecyclerView, this, savedInstanceState);
            // The restored adapter asks this list for its next pages, as the first one did.
            resourceAdapter.setOnLoadMoreListener(this);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter writes its own rows into the same bundle, and restoreState reads them back
        // in onCreateView.
        resourceAdapter.saveState(outState);

        outState.putInt(KEY_PAGE, page);
        outState.putInt(KEY_PAGE_SIZE, pageSize);
        outState.putInt(KEY_TOTAL_COUNT, totalCount);

        outState.putSerializable(KEY_SEARCH_FROM, searchFrom);
        outState.putSerializable(KEY_SEARCH_TO, searchTo);
        outState.putString(KEY_SEARCH_FIELD, searchField);
        outState.putString(KEY_SEARCH_TEXT, searchText);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a fresh start loads page 1; after a restore the rows come from the saved adapter.
        if (savedInstanceState == null) {
            requestResourceMyList(true, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onResourceDetailChanged ignores the seq it is given and reloads the whole list.
        if (requestCode == REQUEST_RESOURCE_DETAIL && resultCode == Activity.RESULT_OK) {
            String seq = data.getStringExtra("EXTRA_SEQ");
            onResourceDetailChanged(seq);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onFragmentBackPressed() {
        if (isSearchMode) {
            setSearchMode(false);
            return true;
        }

        // Reads the tags rather than the fields, so a date picked but never searched also counts
        // as a filter to clear.
        searchFrom = (Date) searchFromButton.getTag();
        searchTo = (Date) searchToButton.getTag();
        searchText = searchTextEdit.getText().toString();
        if (searchFrom == null && searchTo == null && TextUtils.isEmpty(searchText)) {
            return false;
        }

        searchFromButton.setTag(null);
        searchToButton.setTag(null);
        searchTextEdit.setText("");
        searchComplete();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.board_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Toggles the panel and still passes the item to super.
            setSearchMode(!isSearchMode);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == searchButton) {
            searchComplete();
        } else if (v == searchFromButton) {
            searchFromCalendar();
        } else if (v == searchToButton) {
            searchToCalendar();
        } else if (v == reserveButton) {
            listener.onResourceMyListReserve();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == searchTextEdit
                && UiUtils.isEditActionDone(actionId, event)) {
            searchComplete();
        }
        return false;
    }

    @Override
    public void onRefresh() {
        // Both flags true: the adapter is reset, page 1 is asked for, and totalCount is taken
        // again.
        requestResourceMyList(true, true);
    }

    @Override
    public void onLoadMore() {
        // Both flags false: the adapter keeps its rows, and the next page is appended.
        requestResourceMyList(false, false);
    }

    @Override
    public void onResourceMyListClick(ResourceMyReservationResponse resourceMyReservation) {
        detailResource(resourceMyReservation.SEQ);
    }

    @Override
    public void onResourceMyListCancel(ResourceMyReservationResponse resourceMyReservation) {
        // Each reservation action sends its own state code for the row's SEQ, and on success the
        // list reloads from page 1.
        requestResourceReservationState(resourceMyReservation.SEQ, -2);
    }

    @Override
    public void onResourceMyListBegin(ResourceMyReservationResponse resourceMyReservation) {
        requestResourceReservationState(resourceMyReservation.SEQ, 2);

    }

    @Override
    public void onResourceMyListEnd(ResourceMyReservationResponse resourceMyReservation) {
        requestResourceReservationState(resourceMyReservation.SEQ, 3);
    }

    @Override
    public void onResourceDetailChanged(String seq) {
        onRefresh();
    }

    @Override
    public void onResourceDetailReplace(String seq) {

    }

    private void createSearchView(View v) {
        searchLayout = v.findViewById(R.id.layout_search);
        searchFromButton = v.findViewById(R.id.button_search_from);
        searchToButton = v.findViewById(R.id.button_search_to);
        searchFieldSpinner = v.findViewById(R.id.spin_search_field);
        searchTextEdit = v.findViewById(R.id.edit_search_text);
        searchButton = v.findViewById(R.id.button_search);

        // The keys are in ascending order, which setSearchMode's Arrays.binarySearch needs; for
        // example, key "1" is found at position 1, which selects the second name.
        searchFieldKeys = new String[]{"0", "1", "2"};
        searchFieldNames = new String[] {getString(R.string.resource_owner), getString(R.string.subject), getString(R.string.body)};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, searchFieldNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchFieldSpinner.setAdapter(spinnerAdapter);
        // Position 0 matches the default searchField "0".
        searchFieldSpinner.setSelection(0);

        searchButton.setOnClickListener(this);
        searchFromButton.setOnClickListener(this);
        searchToButton.setOnClickListener(this);
        searchTextEdit.setOnEditorActionListener(this);
    }

    private void createResourceListAdapter(@NonNull RecyclerView v) {
        ArrayList<ResourceMyReservationResponse> resources = new ArrayList<>();
        resourceAdapter = new ResourceMyListRecyclerAdapter(v, resources, this);
        v.setAdapter(resourceAdapter);
        resourceAdapter.setOnLoadMoreListener(this);
    }

    private void setSearchMode(boolean isSearchMode) {
        this.isSearchMode = isSearchMode;

        // Hides the keyboard on every toggle, whether the panel opens or closes.
        UiUtils.hideKeyboard(getActivity());

        if (this.isSearchMode) {
            searchLayout.setVisibility(View.VISIBLE);
            // On opening, the button texts and the editor are filled from the committed fields, so
            // the panel shows what the last search sent.
            searchFromButton.setText(searchFrom == null ? "" : FormatUtils.date2string(searchFrom, DateFormat.MEDIUM));
            searchToButton.setText(searchTo == null ? "" : FormatUtils.date2string(searchTo, DateFormat.MEDIUM));
            searchFieldSpinner.setSelection(Arrays.binarySearch(searchFieldKeys, searchField));
            searchTextEdit.setText(searchText);
        } else {
            searchLayout.setVisibility(View.GONE);
        }
    }

    private void searchFromCalendar() {
        // Starts the picker on the committed date; the chosen date only changes the button's text
        // and tag, and the search uses it after searchComplete.
        ControlUtils.dialogDate(this, searchFrom, null, null, new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                String string = FormatUtils.date2string(date, DateFormat.MEDIUM);
                searchFromButton.setText(string);
                searchFromButton.setTag(date);
            }
        });
    }

    private void searchToCalendar() {
        // Works like searchFromCalendar, but for the end date.
        ControlUtils.dialogDate(this, searchTo, null, null, new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                String string = FormatUtils.date2string(date, DateFormat.MEDIUM);
                searchToButton.setText(string);
                searchToButton.setTag(date);
            }
        });
    }

    private void searchComplete() {
        // Copies every widget into the committed fields before the request, so the request and any
        // later saved state use the new filters.
        searchFrom = (Date) searchFromButton.getTag();
        searchTo = (Date) searchToButton.getTag();
        searchField = searchFieldKeys[searchFieldSpinner.getSelectedItemPosition()];
        searchText = searchTextEdit.getText().toString();

        requestResourceMyList(true, true);
        // Closed after the request is queued; closing also hides the keyboard.
        setSearchMode(false);
    }

    private void requestResourceMyList(final boolean isRefresh, final boolean isClear) {
        // Drops the call while a load is still in flight, so a refresh and a load-more never
        // overlap.
        if (resourceAdapter.isLoading()) return;

        if (isRefresh) {
            // A refresh clears or resets the adapter before the request goes out, so the reply
            // becomes the new first page.
            resourceAdapter.refresh(isClear);
        }

        String loginKey = pref.getLoginResponse().LoginKey;

        // Without a start date the search begins today
        if (searchFrom == null) {
            // The default is written back into searchFrom, so later pages use the same start, and
            // the "from" button shows it the next time the panel opens.
            searchFrom = Calendar.getInstance().getTime();
        }
        String sf = FormatUtils.date2string(searchFrom, "yyyy-MM-dd");
        String st = FormatUtils.date2string(searchTo, "yyyy-MM-dd");

        // The page number is 1-based. A refresh asks for 1, and load-more for the next page; page
        // moves only when that page arrives, so a failed load-more asks for it again. With
        // pageSize 20, the second call asks for page 2, which is rows 21 to 40.
        final int nextPage = isRefresh ? 1 : page + 1;
        resourceService.ResourceMyReservation(loginKey, sf, st, searchField, searchText, pageSize, nextPage)
                .enqueue(new ServiceCallback<ServiceResponse<ResourceMyReservationResponse[]>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<ResourceMyReservationResponse[]> response) {
                        // page moves only inside onSuccess; a failed load-more leaves it
                        // unchanged.
                        page = nextPage;
                        if (response.value == null) {
                            // A null value is treated as an empty page, so asList works, and an
                            // empty first load shows the empty warning.
                            response.value = new ResourceMyReservationResponse[0];
                        }

                        List<ResourceMyReservationResponse> resources = Arrays.asList(response.value);

                        if (isClear) {
                            // Each row carries the server's total, so the first row supplies it;
                            // for example, 20 rows each with TotalCount 45 set totalCount to 45. A
                            // load-more keeps the earlier value.
                            totalCount = resources.size() > 0 ? resources.get(0).TotalCount : 0;
                        }

                        resourceAdapter.addResources(resources, isRefresh);
                        warnEmptyText.setVisibility(resourceAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        // Hands the adapter the total from the latest clearing load and stops the
                        // pull-to-refresh spinner.
                        resourceAdapter.loaded(totalCount);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void requestResourceReservationState(String seq, int state) {
        String loginKey = pref.getLoginResponse().LoginKey;

        resourceService.ResourceReservationState(loginKey, seq, state)
                .enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<Void> response) {
                        onRefresh();
                    }
                });
    }

    private void detailResource(String seq) {
        // In two-pane mode the detail replaces the child fragment in the container; otherwise the
        // activity gets the seq as EXTRA_SEQ, and onActivityResult reads the same extra back.
        if (isTwoPane) {
            ResourceDetailFragment detailFragment = ResourceDetailFragment.newInstance(seq);
            getChildFragmentManager().beginTransaction().
                    replace(R.id.resource_detail_container, detailFragment).commit();
        } else {
            Intent intent = new Intent(getActivity(), ResourceDetailActivity.class);
            intent.putExtra("EXTRA_SEQ", seq);
            startActivityForResult(intent, REQUEST_RESOURCE_DETAIL);
        }
    }
}
