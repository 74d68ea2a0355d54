/*
 * Shows a paged list of approvals for one approval box, with pull-to-refresh, load-more paging, a
 * sort popup and a search panel that holds two keyed search fields, a drafting-department text and
 * a date range. Every load goes through requestApprovalList, which sends the committed filter
 * fields and a page number to ApprovalService and feeds the result to the adapter. The adapter's
 * loading flag drops any request made while another is still running. searchMode decides whether
 * the sort popup, the search panel or neither is shown. Widget values become committed fields only
 * in searchComplete, sortComplete and the back-press handler. Selecting an item opens its detail
 * in a side container on two-pane layouts, or in a separate activity whose OK result reloads the
 * list.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.api.response.ApprovalListItemResponse;
import com.zentetor.api.response.ApprovalListResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.ApprovalService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.ApprovalDetailActivity;
import com.zentetor.share.adapter.ApprovalListRecyclerAdapter;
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

/**
 * The host activity must implement ApprovalListListener, or onAttach throws. This fragment
 * registers itself as the listener for all of its own widgets and routes each event to the mode,
 * search, sort or paging logic.
 */
public class ApprovalListFragment extends BaseFragment
		implements PopupWindow.OnDismissListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		TextView.OnEditorActionListener, ApprovalListRecyclerAdapter.ApprovalListAdapterListener,
		SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener,
		ApprovalDetailFragment.ApprovalDetailListener {

	/**
	 * Argument keys. The box is read back from the arguments each time it is needed. The id is
	 * optional: it is opened once, after the first successful load.
	 */
	private static final String ARG_APPROVAL_BOX = "ARG_APPROVAL_BOX";
	private static final String ARG_APPROVAL_ID = "ARG_APPROVAL_ID";

	/**
	 * Keys under which the paging and committed filter fields are saved to and restored from the
	 * instance bundle.
	 */
	private static final String KEY_PAGE_SIZE = "KEY_PAGE_SIZE";
	private static final String KEY_PAGE_NUMBER = "KEY_PAGE_NUMBER";
	private static final String KEY_TOTAL_COUNT = "KEY_TOTAL_COUNT";
	private static final String KEY_SEARCH_TYPE1 = "KEY_SEARCH_TYPE1";
	private static final String KEY_SEARCH_VALUE1 = "KEY_SEARCH_VALUE1";
	private static final String KEY_SEARCH_TYPE2 = "KEY_SEARCH_TYPE2";
	private static final String KEY_SEARCH_VALUE2 = "KEY_SEARCH_VALUE2";
	private static final String KEY_DRAFT_DEPT_SEARCH = "KEY_DRAFT_DEPT_SEARCH";

	private static final String KEY_START_DATE = "KEY_START_DATE";
	private static final String KEY_END_DATE = "KEY_END_DATE";
	private static final String KEY_SORT = "KEY_SORT";
	private static final String KEY_IS_FLAG = "KEY_IS_FLAG";

	/**
	 * Request code for the detail activity. onActivityResult reloads the list only when this code
	 * comes back with RESULT_OK.
	 */
	public static final int REQUEST_APPROVAL_DETAIL = 50001;

	public interface ApprovalListListener {
		void onApprovalListChanged();
	}

	/**
	 * The box must be present, because onCreateView reads its DisplayName without a null check.
	 */
	public static ApprovalListFragment newInstance(ApprovalBoxResponse approvalBox) {
		ApprovalListFragment fragment = new ApprovalListFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_APPROVAL_BOX, approvalBox);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Also stores an approval id, which nextAction opens automatically once the list has first
	 * loaded.
	 */
	public static ApprovalListFragment newInstance(ApprovalBoxResponse approvalBox, String approvalId) {
		ApprovalListFragment fragment = newInstance(approvalBox);
		fragment.getArguments().putString(ARG_APPROVAL_ID, approvalId);
		return fragment;
	}

	/**
	 * Sort shows the popup, Search shows the panel and Normal shows neither, so at most one of
	 * them is open at a time.
	 */
	private enum SearchMode {
		Normal, Sort, Search
	}

	/**
	 * Set in onAttach and notified each time a detail completes, after the reload has been
	 * requested.
	 */
	public ApprovalListListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (ApprovalListListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + ApprovalListListener.class.getSimpleName());
		}
	}

	/**
	 * True when the inflated layout has a detail container. detailApproval uses it to choose
	 * between replacing a fragment and starting an activity.
	 */
	private boolean isTwoPane;

	private Context context;
	private PreferenceHelper pref;

	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView approvalRecyclerView;
	private View warnEmptyText;

	/**
	 * Starts as null, so the first setSearchMode(Normal) in onCreateView gets past the equality
	 * check and hides the panel.
	 */
	private SearchMode searchMode;
	private View searchCoverLayout;
	private View searchLayout;
	private Spinner searchType1Spinner;
	private EditText searchValue1Edit;
	private View search1Button;
	private Spinner searchType2Spinner;
	private EditText searchValue2Edit;
	private View search2Button;
	private EditText draftDeptSearchEdit;
	private View draftDeptButton;
	private Button startDateButton;
	private Button endDateButton;

	private RadioGroup filterGroup;
	private PopupWindow sortPopup;
	private RadioButton sortCreateDateRadio;
	private RadioButton sortCompleteDateRadio;

	private ApprovalService approvalService;
	private ApprovalListRecyclerAdapter approvalAdapter;

	/**
	 * pageNumber is the last page actually received, and totalCount is the server's total, which
	 * is handed to the adapter after each request.
	 */
	private int pageSize = 20;
	private int pageNumber = 1;
	private int totalCount = 0;
	private String[] searchType1Keys;
	private String[] searchType1Names;
	/**
	 * The type fields hold keys from searchType1Keys and searchType2Keys. These keys are sent to
	 * the server and mapped back to spinner positions with indexOf.
	 */
	private String searchType1 = "TITLE";
	private String searchValue1 = "";
	private String[] searchType2Keys;
	private String[] searchType2Names;
	private String searchType2 = "DRAFT";
	private String searchValue2 = "";
	private String draftDeptSearch = "";
	/**
	 * The committed date range that is sent to the server. Dates picked but not yet searched live
	 * only in the date buttons' tags.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * "R" matches the create-date radio and "C" the complete-date radio.
	 */
	private String sort = "R";
	private boolean isFlag = false;

	public ApprovalListFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_approval_list, container, false);

		isTwoPane = view.findViewById(R.id.approval_detail_container) != null;

		swipeRefreshLayout = view.findViewById(R.id.refresh);
		approvalRecyclerView = view.findViewById(R.id.list_approval);
		warnEmptyText = view.findViewById(R.id.text_warn_empty);
		warnEmptyText.setVisibility(View.GONE);

		swipeRefreshLayout.setOnRefreshListener(this);

		// The popup and the search views must exist before setSearchMode on 196 touches them.
		createSortPopup();
		createSearchView(view);

		ApprovalBoxResponse approvalBox = (ApprovalBoxResponse) getArguments().getSerializable(ARG_APPROVAL_BOX);
		setTitle(approvalBox.DisplayName);

		context = getContext();
		pref = PreferenceHelper.getInstance(context);

		approvalService = ServiceUtils.getInstance().getRetrofit(context).create(ApprovalService.class);

		// The context field is assigned on 189 and must be set before this call, because the
		// adapter is built with that field.
		createApprovalListAdapter(approvalRecyclerView);

		setSearchMode(SearchMode.Normal);

		// After recreation, the saved fields overwrite the defaults, and the adapter built on 194
		// is replaced by one rebuilt from the bundle. That new object needs its load-more listener
		// attached again.
		if (savedInstanceState != null) {
			pageSize = savedInstanceState.getInt(KEY_PAGE_SIZE);
			pageNumber = savedInstanceState.getInt(KEY_PAGE_NUMBER);
			totalCount = savedInstanceState.getInt(KEY_TOTAL_COUNT);
			searchType1 = savedInstanceState.getString(KEY_SEARCH_TYPE1);
			searchValue1 = savedInstanceState.getString(KEY_SEARCH_VALUE1);
			searchType2 = savedInstanceState.getString(KEY_SEARCH_TYPE2);
			searchValue2 = savedInstanceState.getString(KEY_SEARCH_VALUE2);
			draftDeptSearch = savedInstanceState.getString(KEY_DRAFT_DEPT_SEARCH);
			startDate = (Date) savedInstanceState.getSerializable(KEY_START_DATE);
			endDate = (Date) savedInstanceState.getSerializable(KEY_END_DATE);
			// The tags hold the searched dates that searchComplete and back read again.
			startDateButton.setTag(startDate);
			endDateButton.setTag(endDate);
			sort = savedInstanceState.getString(KEY_SORT);
			isFlag = savedInstanceState.getBoolean(KEY_IS_FLAG);
			approvalAdapter = ApprovalListRecyclerAdapter.restoreState(context, approvalRecyclerView, this, savedInstanceState);
			approvalAdapter.setOnLoadMoreListener(this);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter writes its own list state into the same bundle that onCreateView passes to
		// restoreState.
		approvalAdapter.saveState(outState);
		outState.putInt(KEY_PAGE_SIZE, pageSize);
		outState.putInt(KEY_PAGE_NUMBER, pageNumber);
		outState.putInt(KEY_TOTAL_COUNT, totalCount);
		outState.putString(KEY_SEARCH_TYPE1, searchType1);
		outState.putString(KEY_SEARCH_VALUE1, searchValue1);
		outState.putString(KEY_SEARCH_TYPE2, searchType2);
		outState.putString(KEY_SEARCH_VALUE2, searchValue2);
		outState.putString(KEY_DRAFT_DEPT_SEARCH, draftDeptSearch);
		outState.putSerializable(KEY_START_DATE, startDate);
		outState.putSerializable(KEY_END_DATE, endDate);
		outState.putString(KEY_SORT, sort);
		outState.putBoolean(KEY_IS_FLAG, isFlag);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs only on first creation. After recreation the items come from the bundle, so no
		// request is sent.
		if (savedInstanceState == null) {

			ApprovalBoxResponse approvalBox = (ApprovalBoxResponse) getArguments().getSerializable(ARG_APPROVAL_BOX);
			// Boxes other than "ARRIVE" default to the last month up to now, for example 15 March
			// back to 15 February. The tags are set too, so that a later searchComplete keeps this
			// range.
			if (!TextUtils.equals(approvalBox.FolderId, "ARRIVE")) {
				Calendar calendar = Calendar.getInstance();
				endDate = calendar.getTime();
				endDateButton.setTag(endDate);

				calendar.add(Calendar.MONTH, -1);
				startDate = calendar.getTime();
				startDateButton.setTag(startDate);
			}

			requestApprovalList(true, true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the detail activity reloads the list and notifies the host. Any
		// other code or result goes straight to super.
		switch (requestCode) {
			case REQUEST_APPROVAL_DETAIL:
				switch (resultCode) {
					case Activity.RESULT_OK:
						onApprovalDetailComplete(true, null);
						break;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles back in stages. The first press closes an open popup or panel. The next press clears
	 * the dates and both search texts and searches again. Only when none of them is set does it
	 * return false and let the host handle back. Clearing also drops the default one-month range
	 * set in onActivityCreated.
	 */
	@Override
	public boolean onFragmentBackPressed() {
		// 닫히는 팝업창
		if (searchMode != SearchMode.Normal) {
			setSearchMode(SearchMode.Normal);
			return true;
		}

		// 날짜 설정한 값이 있을 때
		// 날짜 필터를 설정했었으면 초기화
		startDate = (Date) startDateButton.getTag();
		endDate = (Date) endDateButton.getTag();

		// 검색값이 설정되었으면
		// 검색 초기화
		searchValue1 = searchValue1Edit.getText().toString();
		searchValue2 = searchValue2Edit.getText().toString();

		if (startDate != null || endDate != null ||
				!TextUtils.isEmpty(searchValue1) || !TextUtils.isEmpty(searchValue2)) {
			// searchComplete reads these cleared tags and texts back, so the reload runs without
			// those filters. It also commits whatever the spinners currently show.
			startDateButton.setTag(null);
			endDateButton.setTag(null);
			searchValue1Edit.setText("");
			searchValue2Edit.setText("");
			searchComplete();
			return true;
		}

		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.approval_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search:
				// Pressing the same action again returns to Normal. Pressing the other action
				// switches mode directly, and setSearchMode closes whichever view was open.
				setSearchMode(searchMode == SearchMode.Search ? SearchMode.Normal : SearchMode.Search);
				break;

			case R.id.action_sort:
				setSearchMode(searchMode == SearchMode.Sort ? SearchMode.Normal : SearchMode.Sort);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs when the popup closes, including by an outside touch. When setSearchMode itself
	 * dismisses the popup, the mode is already updated, so this call stops at the equality check.
	 */
	@Override
	public void onDismiss() {
		setSearchMode(SearchMode.Normal);
	}

	@Override
	public void onClick(View v) {
		// Touching the cover closes the panel. Any of the three search buttons commits every field
		// in the panel, not only the one next to it.
		if (v == searchCoverLayout) {
			setSearchMode(SearchMode.Normal);

		} else if (v == search1Button || v == search2Button || v == draftDeptButton) {
			searchComplete();

		} else if (v == startDateButton) {
			startDateCalendar();

		} else if (v == endDateButton) {
			endDateCalendar();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// sort
		if (checkedId == sortCreateDateRadio.getId() || checkedId == sortCompleteDateRadio.getId()) {
			sortComplete();
			sortPopup.dismiss();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// search
		if (v == searchValue1Edit || v == searchValue2Edit || v == draftDeptSearchEdit) {
			if (UiUtils.isEditActionDone(actionId, event)) {
				searchComplete();
			}
		}
		return false;
	}

	@Override
	public void onApprovalListClick(ApprovalListItemResponse approval) {
		detailApproval(approval.ApprovalID);
	}

	@Override
	public void onRefresh() {
		// A swipe reloads page 1 without the adapter's progress view, since the swipe indicator is
		// already showing.
		requestApprovalList(true, false);
	}

	@Override
	public void onLoadMore() {
		// Appends the next page. The adapter calls this through the listener set in
		// createApprovalListAdapter.
		requestApprovalList(false, false);
	}

	@Override
	public void onApprovalDetailReplace(ApprovalBoxResponse approvalBox, String id) {

	}

	@Override
	public void onApprovalDetailComplete(boolean isChanged, String message) {
		// The list is reloaded and the host notified whatever isChanged and message are.
		requestApprovalList(true, true);
		listener.onApprovalListChanged();
	}

	/**
	 * Inflated with no parent because the RadioGroup becomes the popup's content view.
	 */
	private void createSortPopup() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		filterGroup = (RadioGroup) inflater.inflate(R.layout.popup_approval_sort, null);
		sortCreateDateRadio = filterGroup.findViewById(R.id.radio_create_date);
		sortCompleteDateRadio = filterGroup.findViewById(R.id.radio_complete_date);

		sortPopup = new PopupWindow(filterGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sortPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Outside touches dismiss the popup, which reaches onDismiss through the listener set on
		// 403.
		sortPopup.setOutsideTouchable(true);

		filterGroup.setOnCheckedChangeListener(this);
		sortPopup.setOnDismissListener(this);
	}

	private void createSearchView(View view) {
		searchLayout = view.findViewById(R.id.layout_search);
		searchCoverLayout = view.findViewById(R.id.layout_search_cover);
		searchType1Spinner = view.findViewById(R.id.spin_search_type1);
		searchValue1Edit = view.findViewById(R.id.edit_search_value1);
		search1Button = view.findViewById(R.id.button_search1);
		searchType2Spinner = view.findViewById(R.id.spin_search_type2);
		searchValue2Edit = view.findViewById(R.id.edit_search_value2);
		search2Button = view.findViewById(R.id.button_search2);
		draftDeptSearchEdit = view.findViewById(R.id.edit_draft_dept_search);
		draftDeptButton = view.findViewById(R.id.button_draft_dept);
		startDateButton = view.findViewById(R.id.button_start_date);
		endDateButton = view.findViewById(R.id.button_end_date);

		// Keys and display names are parallel arrays: spinner position i shows names[i], and
		// searchComplete maps it to keys[i]. Their order must stay aligned.
		searchType1Keys = new String[]{"TITLE", "BODY"};
		searchType1Names = new String[]{getString(R.string.subject), getString(R.string.body)};
		ArrayAdapter<String> search1Adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, searchType1Names);
		search1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchType1Spinner.setAdapter(search1Adapter);
		searchType1Spinner.setSelection(0);

		searchType2Keys = new String[]{"DRAFT", "REVIEW", "CONTROL", "ACCEPT", "APPROVAL"};
		searchType2Names = new String[]{getString(R.string.search_type_draft), getString(R.string.search_type_review), getString(R.string.search_type_control), getString(R.string.search_type_accept), getString(R.string.search_type_approval)};
		ArrayAdapter<String> search2Adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, searchType2Names);
		search2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchType2Spinner.setAdapter(search2Adapter);
		searchType2Spinner.setSelection(0);

		searchCoverLayout.setOnClickListener(this);
		search1Button.setOnClickListener(this);
		search2Button.setOnClickListener(this);
		draftDeptButton.setOnClickListener(this);
		startDateButton.setOnClickListener(this);
		endDateButton.setOnClickListener(this);
		searchValue1Edit.setOnEditorActionListener(this);
		searchValue2Edit.setOnEditorActionListener(this);
		draftDeptSearchEdit.setOnEditorActionListener(this);
	}

	/**
	 * Starts empty. Items arrive through addApprovals in requestApprovalList, and the adapter
	 * calls back onApprovalListClick and onLoadMore.
	 */
	private void createApprovalListAdapter(@NonNull RecyclerView approvalRecyclerView) {
		ArrayList<ApprovalListItemResponse> approvals = new ArrayList<>();
		ApprovalBoxResponse approvalBox = (ApprovalBoxResponse) getArguments().getSerializable(ARG_APPROVAL_BOX);
		approvalAdapter = new ApprovalListRecyclerAdapter(context, approvalRecyclerView, approvalBox, approvals, this);
		approvalRecyclerView.setAdapter(approvalAdapter);
		approvalAdapter.setOnLoadMoreListener(this);
	}

	/**
	 * The picker opens on the committed startDate. The chosen day changes only the button label
	 * and tag, and startDate changes when searchComplete reads the tag.
	 */
	private void startDateCalendar() {
		ControlUtils.dialogDate(this, startDate, null, new MonthAdapter.CalendarDay(), new CalendarDatePickerDialogFragment.OnDateSetListener() {
			@Override
			public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
				Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
				String string = FormatUtils.date2string(date, DateFormat.MEDIUM);
				startDateButton.setText(string);
				startDateButton.setTag(date);
			}
		});
	}

	/**
	 * Same as startDateCalendar, for the end of the range.
	 */
	private void endDateCalendar() {
		ControlUtils.dialogDate(this, endDate, null, new MonthAdapter.CalendarDay(), new CalendarDatePickerDialogFragment.OnDateSetListener() {
			@Override
			public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
				Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
				String string = FormatUtils.date2string(date, DateFormat.MEDIUM);
				endDateButton.setText(string);
				endDateButton.setTag(date);
			}
		});
	}

	/**
	 * Setting the current mode again does nothing. Otherwise it hides the keyboard, shows or
	 * dismisses the popup, and shows or hides the panel.
	 */
	private void setSearchMode(SearchMode searchMode) {
		if (searchMode == this.searchMode) {
			return;
		}

		this.searchMode = searchMode;

		UiUtils.hideKeyboard(getActivity());

		if (this.searchMode == SearchMode.Sort) {
			sortPopup.showAsDropDown(getBaseActivity().getTitleView(), 9999, 0);
			// The listener is detached while the radios are set from sort. Otherwise setChecked
			// would call onCheckedChanged, which would reload the list and close the popup.
			filterGroup.setOnCheckedChangeListener(null);
			sortCreateDateRadio.setChecked(TextUtils.equals(sort, "R"));
			sortCompleteDateRadio.setChecked(TextUtils.equals(sort, "C"));
			filterGroup.setOnCheckedChangeListener(this);
		} else {
			sortPopup.dismiss();
		}

		// Opening the panel refills the widgets from the committed fields, so it shows the last
		// search rather than earlier edits that were never searched.
		if (this.searchMode == SearchMode.Search) {
			searchLayout.setVisibility(View.VISIBLE);
			// key arrays are not sorted, so look up the index linearly
			searchType1Spinner.setSelection(Arrays.asList(searchType1Keys).indexOf(searchType1));
			searchValue1Edit.setText(searchValue1);
			searchType2Spinner.setSelection(Arrays.asList(searchType2Keys).indexOf(searchType2));
			searchValue2Edit.setText(searchValue2);
			draftDeptSearchEdit.setText(draftDeptSearch);
			startDateButton.setText(startDate == null ? "" : FormatUtils.date2string(startDate, DateFormat.MEDIUM));
			endDateButton.setText(endDate == null ? "" : FormatUtils.date2string(endDate, DateFormat.MEDIUM));
		} else {
			searchLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the checked radio into sort, reloads from page 1 and closes the popup through
	 * setSearchMode.
	 */
	private void sortComplete() {
		if (sortCreateDateRadio.isChecked()) {
			sort = "R";
		}
		if (sortCompleteDateRadio.isChecked()) {
			sort = "C";
		}
		requestApprovalList(true, true);
		setSearchMode(SearchMode.Normal);
	}

	/**
	 * Commits the panel. Spinner positions map through the key arrays, so position 2 in the second
	 * spinner becomes "CONTROL". Then it reloads from page 1 and closes the panel.
	 */
	private void searchComplete() {
		searchType1 = searchType1Keys[searchType1Spinner.getSelectedItemPosition()];
		searchValue1 = searchValue1Edit.getText().toString();

		searchType2 = searchType2Keys[searchType2Spinner.getSelectedItemPosition()];
		searchValue2 = searchValue2Edit.getText().toString();

		draftDeptSearch = draftDeptSearchEdit.getText().toString();

		startDate = (Date) startDateButton.getTag();
		endDate = (Date) endDateButton.getTag();

		requestApprovalList(true, true);
		setSearchMode(SearchMode.Normal);
	}

	/**
	 * Drops the call while the adapter reports loading, so overlapping refreshes and load-mores
	 * are not queued. A refresh first resets the adapter, with or without its progress view as
	 * showProgress says. The dates are sent as "yyyy-MM-dd" strings.
	 */
	private void requestApprovalList(final boolean isRefresh, boolean showProgress) {
		if (approvalAdapter.isLoading()) {
			return;
		}

		if (isRefresh) {
			approvalAdapter.refresh(showProgress);
		}

		String loginKey = pref.getLoginResponse().LoginKey;
		ApprovalBoxResponse approvalBox = (ApprovalBoxResponse) getArguments().getSerializable(ARG_APPROVAL_BOX);
		String folderId = approvalBox.FolderId;
		String startDateString = FormatUtils.date2string(startDate, "yyyy-MM-dd");
		String endDateString = FormatUtils.date2string(endDate, "yyyy-MM-dd");

		// A refresh restarts at page 1 and load-more asks for the next page. With pageSize 20, the
		// third page holds items 41 to 60. pageNumber follows only once the page has arrived, so a
		// failed load-more asks for the same page again.
		final int page = isRefresh ? 1 : pageNumber + 1;

		approvalService.ApprovalList(
				loginKey, pageSize, page, folderId,
				searchType1, searchValue1,
				searchType2, searchValue2, draftDeptSearch,
				startDateString, endDateString,
				sort, isFlag)
				.enqueue(new ServiceCallback<ServiceResponse<ApprovalListResponse>>(getBaseActivity()) {
			@Override
			public void onSuccess(ServiceResponse<ApprovalListResponse> response) {
				// isRefresh tells the adapter to replace its items or append to them. The
				// empty-state text depends on the adapter's whole list, not just this page.
				ApprovalListResponse approvalList = response.value;
				pageNumber = page;
				totalCount = approvalList.TotalCount;
				List<ApprovalListItemResponse> approvals = approvalList.Approvals;
				approvalAdapter.addApprovals(approvals, isRefresh);
				warnEmptyText.setVisibility(approvalAdapter.getApprovals().size() == 0 ? View.VISIBLE : View.GONE);

				nextAction();
			}

			@Override
			public void onComplete() {
				approvalAdapter.loaded(totalCount);
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	private void detailApproval(String approvalId) {
		ApprovalBoxResponse approvalBox = (ApprovalBoxResponse) getArguments().getSerializable(ARG_APPROVAL_BOX);
		// In two-pane mode the detail replaces whatever sits in the side container. Otherwise an
		// activity is started with the request code that onActivityResult checks.
		if (isTwoPane) {
			ApprovalDetailFragment newDetailFragment = ApprovalDetailFragment.newInstance(approvalBox, approvalId);
			getFragmentManager().beginTransaction()
					.replace(R.id.approval_detail_container, newDetailFragment)
					.commit();
		} else {
			Intent intent = new Intent(getActivity(), ApprovalDetailActivity.class);
			intent.putExtra("EXTRA_APPROVAL_BOX", approvalBox);
			intent.putExtra("EXTRA_APPROVAL_ID", approvalId);
			startActivityForResult(intent, REQUEST_APPROVAL_DETAIL);
		}
	}

	/**
	 * Runs after each successful load. The id is removed from the arguments before it is opened,
	 * so later refreshes do not open it again.
	 */
	private void nextAction() {
		String approvalId = getArguments().getString(ARG_APPROVAL_ID);
		if (!TextUtils.isEmpty(approvalId)) {
			getArguments().remove(ARG_APPROVAL_ID);
			detailApproval(approvalId);
		}
	}
}
