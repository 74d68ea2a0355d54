/*
 * Shows a paged, searchable list of work reports: pages come from WorkService through Retrofit, go
 * into WorkTaskListRecyclerAdapter, and tapping an item opens its detail while the menu opens a
 * write screen. The search panel widgets hold pending criteria (the dates live in the button
 * tags), and searchComplete copies them into the fields that requestWorkTaskList sends. A refresh
 * asks for page 1, while the adapter's load-more callback asks for pageNumber + 1, and the
 * adapter's loading flag drops overlapping requests. Page counters, criteria and adapter contents
 * are saved to the instance bundle. The first load starts in onActivityCreated only when nothing
 * was restored. After a successful page, a work id and template passed as arguments open that task
 * once.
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
import com.zentetor.share.activity.WorkTaskDetailActivity;
import com.zentetor.share.activity.WorkTaskWriteActivity;
import com.zentetor.share.adapter.WorkTaskListRecyclerAdapter;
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
 * 업무 보고 목록
 */
public class WorkTaskListFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener,
		WorkTaskListRecyclerAdapter.WorkTaskListAdapterListener, SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener {
	/**
	 * Argument keys read by nextAction, which opens that task only when both are non-empty and
	 * then removes them.
	 */
	private static final String ARG_WORK_ID = "ARG_WORK_ID";
	private static final String ARG_TEMPLATE = "ARG_TEMPLATE";

	// 데이터
	private static final String KEY_PAGE_SIZE = "KEY_PAGE_SIZE";
	private static final String KEY_PAGE_NUMBER = "KEY_PAGE_NUMBER";
	/**
	 * The stored strings need not match the constant names, for example KEY_TOTAL_COUNT uses
	 * "KEY_SEARCH_TOTAL_COUNT". Only onSaveInstanceState and the restore in onCreateView must use
	 * the same constant.
	 */
	private static final String KEY_TOTAL_COUNT = "KEY_SEARCH_TOTAL_COUNT";
	private static final String KEY_SEARCH_START_DATE = "KEY_SEARCH_START_DATE";
	private static final String KEY_SEARCH_END_DATE = "KEY_END_DATE";
	private static final String KEY_SEARCH_TYPE = "KEY_SEARCH_TYPE";
	private static final String KEY_SEARCH_VALUE = "KEY_SEARCH_VALUE";

	// 요청코드
	public static final int REQUEST_WORK_TASK_DETAIL = 30001;
	/**
	 * onActivityResult reloads the list from page 1 when either of these requests returns
	 * RESULT_OK.
	 */
	public static final int REQUEST_WORK_TASK_WRITE = 30002;

	// 인터페이스
	public interface WorkTaskListListener {
		/**
		 * onAttach casts the host context to this interface, so every host activity must implement
		 * it or attaching throws.
		 */
		void onWorkTaskListTest();
	}

	/**
	 * Set in onCreateView and used by nextAction when it opens a linked task.
	 */
	private Context context;
	private WorkService workService;
	private PreferenceHelper pref;
	public WorkTaskListListener listener;
	/**
	 * True when the inflated layout has a detail container; detailTask then shows the detail
	 * beside the list instead of starting an activity.
	 */
	private boolean isTwoPane;

	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView taskRecyclerView;
	private WorkTaskListRecyclerAdapter taskAdapter;
	/**
	 * Made visible only when the adapter holds zero tasks after a successful page.
	 */
	private View warnEmptyText;

	// 검색
	private boolean isSearchMode;

	private View searchLayout;
	private View searchCoverLayout;
	/**
	 * The chosen Date is kept in each button's tag, so the tags are the pending dates until
	 * searchComplete or onFragmentBackPressed reads them.
	 */
	private Button searchStartDateButton;
	private Button searchEndDateButton;
	private Spinner searchTypeSpinner;
	private EditText searchValueEdit;
	private View searchButton;

	/**
	 * Parallel arrays: spinner position i shows searchTypeNames[i] and sends searchTypeKeys[i], so
	 * both must keep the same order.
	 */
	private String[] searchTypeKeys;
	private String[] searchTypeNames;

	// 데이터
	private int pageSize = 20;
	/**
	 * Last page that loaded successfully; it changes only in onSuccess.
	 */
	private int pageNumber = 1;
	/**
	 * Count reported by the server, handed to taskAdapter.loaded when each request completes.
	 */
	private int totalCount = 0;

	/**
	 * Active criteria sent with every request. They change only in searchComplete,
	 * onFragmentBackPressed and the restore.
	 */
	private Date searchStartDate;
	private Date searchEndDate;
	/**
	 * "All" is searchTypeKeys[0], which matches the spinner's initial selection.
	 */
	private String searchType = "All";
	private String searchValue = "";

	public WorkTaskListFragment() {
		// Required empty public constructor
	}

	/**
	 * An arguments bundle is always set, so the two-argument overload and nextAction can write to
	 * and read getArguments() directly.
	 */
	public static WorkTaskListFragment newInstance() {
		WorkTaskListFragment fragment = new WorkTaskListFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * Builds on the no-argument factory so the bundle already exists before the strings are put.
	 */
	public static WorkTaskListFragment newInstance(String workId, String template) {
		WorkTaskListFragment fragment = WorkTaskListFragment.newInstance();
		fragment.getArguments().putString(ARG_WORK_ID, workId);
		fragment.getArguments().putString(ARG_TEMPLATE, template);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A failed cast is rethrown with a message naming the host context.
		try {
			listener = (WorkTaskListListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement " + WorkTaskListListener.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_work_task_list, container, false);

		// view
		isTwoPane = view.findViewById(R.id.task_detail_container) != null;
		swipeRefreshLayout = view.findViewById(R.id.refresh);
		taskRecyclerView = view.findViewById(R.id.list_task);
		warnEmptyText = view.findViewById(R.id.text_warn_empty);
		warnEmptyText.setVisibility(View.GONE);

		// callback
		swipeRefreshLayout.setOnRefreshListener(this);

		// Must run before setSearchMode below, which shows or hides searchLayout and writes to the
		// search widgets.
		createSearchView(view);
		setTitle(R.string.work_task_list);

		// context, pref and workService must be ready before any request, because
		// requestWorkTaskList reads all of them.
		context = getContext();
		pref = PreferenceHelper.getInstance(context);
		workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

		// get data
		createTaskListAdapter(taskRecyclerView);
		// Hides the panel while the fields still hold their defaults; restored values arrive only
		// afterwards.
		setSearchMode(false);

		// restore data
		if (savedInstanceState != null) {
			// Each restored value overwrites its default, including pageSize and the page counters
			// used by the next load-more.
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

			// 목록
			taskAdapter = WorkTaskListRecyclerAdapter.restoreState(taskRecyclerView, this, savedInstanceState);
			// The restored adapter asks this list for its next pages, as the first one did.
			taskAdapter.setOnLoadMoreListener(this);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The adapter writes its list into the same bundle that
		// WorkTaskListRecyclerAdapter.restoreState later reads in onCreateView.
		super.onSaveInstanceState(outState);

		// 목록
		taskAdapter.saveState(outState);

		// 데이터
		outState.putInt(KEY_PAGE_SIZE, pageSize);
		outState.putInt(KEY_PAGE_NUMBER, pageNumber);
		outState.putInt(KEY_TOTAL_COUNT, totalCount);
		// Dates are stored as Serializable, which matches the Date casts on restore.
		outState.putSerializable(KEY_SEARCH_START_DATE, searchStartDate);
		outState.putSerializable(KEY_SEARCH_END_DATE, searchEndDate);
		outState.putString(KEY_SEARCH_TYPE, searchType);
		outState.putString(KEY_SEARCH_VALUE, searchValue);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After recreation the restored adapter already holds the loaded pages, so only a fresh
		// start loads page 1.
		if (savedInstanceState == null)
			requestWorkTaskList(true, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code or result passes straight to super without reloading.
		if (requestCode == REQUEST_WORK_TASK_WRITE || requestCode == REQUEST_WORK_TASK_DETAIL) {

			if (resultCode == Activity.RESULT_OK) {
				onRefresh();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Back is handled in stages: an open panel is closed first.
		if (isSearchMode) {
			setSearchMode(false);
			return true;
		}

		// Next, if any pending date or the text is set, the panel is cleared and searchComplete
		// reloads without them. The spinner keeps its selection, so searchType is re-read as is.
		// Example: with only an end date picked, back clears that tag, requests page 1 with no
		// dates and returns true.
		searchStartDate = (Date) searchStartDateButton.getTag();
		searchEndDate = (Date) searchEndDateButton.getTag();
		searchValue = searchValueEdit.getText().toString();

		if (searchStartDate != null || searchEndDate != null || !TextUtils.isEmpty(searchValue)) {
			searchStartDateButton.setTag(null);
			searchEndDateButton.setTag(null);
			searchValueEdit.setText("");

			searchComplete();
			return true;
		}

		// No panel and no criteria, so the host handles back.
		return false;
	}

	@Override
	public OnBaseFragmentListener.HeaderType onFragmentHeaderType() {
		return OnBaseFragmentListener.HeaderType.Normal;
	}

	/**
	 * menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.work_task_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Both actions still pass through to super, and its result is returned.
		if (itemId == R.id.action_search)
			setSearchMode(!isSearchMode);
		else if (itemId == R.id.action_write)
			writeWorkTemplate();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 클릭 및 선택
	 */
	@Override
	public void onClick(View view) {
		// Tapping the cover only closes the panel. Pending dates in the button tags are not
		// applied and stay in place.
		if (view == searchCoverLayout) {
			setSearchMode(false);
		} else if (view == searchStartDateButton) {
			searchFromCalendar();
		} else if (view == searchEndDateButton) {
			searchToCalendar();
		} else if (view == searchButton) {
			searchComplete();
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		// Returning false keeps the editor's default action handling after the search runs.
		if (textView == searchValueEdit && UiUtils.isEditActionDone(actionId, event))
			searchComplete();
		return false;
	}

	@Override
	public void onWorkTaskListClick(WorkListItemResponse item) {
		detailTask(item);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh and a returning write or detail screen both reload from page 1 with
		// loading shown.
		requestWorkTaskList(true, true);
	}

	@Override
	public void onLoadMore() {
		// Asks for the following page without resetting the adapter.
		requestWorkTaskList(false, false);
	}

	/**
	 * 구현
	 */
	private void createSearchView(View view) {
		// 검색
		searchLayout = view.findViewById(R.id.layout_search);
		searchCoverLayout = view.findViewById(R.id.layout_search_cover);
		searchStartDateButton = view.findViewById(R.id.button_search_start_date);
		searchEndDateButton = view.findViewById(R.id.button_search_end_date);
		searchTypeSpinner = view.findViewById(R.id.spin_search_type);
		searchValueEdit = view.findViewById(R.id.edit_search_value);
		searchButton = view.findViewById(R.id.button_search);

		// These keys are the searchType values sent to WorkService.
		searchTypeKeys = new String[] { "All", "Title", "Body", "TitleBody", "Sender" };
		searchTypeNames = new String[] { getString(R.string.all), getString(R.string.subject), getString(R.string.body),
				getString(R.string.subjectbody), getString(R.string.sender) };

		// spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, searchTypeNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchTypeSpinner.setAdapter(adapter);
		searchTypeSpinner.setSelection(0);

		// callback
		searchCoverLayout.setOnClickListener(this);
		searchStartDateButton.setOnClickListener(this);
		searchEndDateButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		searchValueEdit.setOnEditorActionListener(this);
	}

	private void writeWorkTemplate() {
		WorkTemplateDialogFragment.newInstance(true, false, new HashSet<String>(), new WorkTemplateDialogFragment.WorkTemplateDialogListener() {
			@Override
			public void onWorkTemplateDialogPositiveClick(Map<String, WorkListItemResponse> selectedMap) {
				// Only a single selection goes on. The loop leaves template holding that one key.
				if (selectedMap.size() == 1) {
					String template = null;
					for (String key : selectedMap.keySet())
						template = key;

					writeWork(template);
				}
			}
		}).show(getFragmentManager(), WorkTemplateDialogFragment.class.getName());
	}

	private void writeWork(String template) {
		// write work
		Intent intent = new Intent(getActivity(), WorkTaskWriteActivity.class);
		// Tasks written from this list always start with an empty work id. Only the template
		// chosen in the dialog is passed.
		intent.putExtra("EXTRA_WORK_ID", "");
		intent.putExtra("EXTRA_TEMPLATE", template);
		// A RESULT_OK from the write screen triggers a refresh.
		startActivityForResult(intent, REQUEST_WORK_TASK_WRITE);
	}

	private void detailTask(WorkListItemResponse item) {
		// In two-pane mode the detail fragment replaces the child container, and no result comes
		// back to this list.
		if (isTwoPane) {
			WorkTaskDetailFragment fragment = WorkTaskDetailFragment.newInstance(item.WorkID, item.Template);
			getChildFragmentManager().beginTransaction()
					.replace(R.id.task_detail_container, fragment).commit();
		} else {
			// phone mode
			Intent intent = new Intent(getActivity(), WorkTaskDetailActivity.class);
			// Only the work id is passed here, while the two-pane fragment also gets the template.
			intent.putExtra("EXTRA_WORK_ID", item.WorkID);
			startActivityForResult(intent, REQUEST_WORK_TASK_DETAIL);
		}
	}

	private void createTaskListAdapter(@NonNull RecyclerView recyclerView) {
		ArrayList<WorkListItemResponse> items = new ArrayList<>();

		// The list starts empty and is filled by the first onSuccess.
		taskAdapter = new WorkTaskListRecyclerAdapter(recyclerView, items, this);
		recyclerView.setAdapter(taskAdapter);
		taskAdapter.setOnLoadMoreListener(this);
	}

	private void searchFromCalendar() {
		// The picker opens on the active start date, not the pending tag. A picked date only
		// updates the button's text and tag, and the search itself is unchanged until
		// searchComplete.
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
		// Same as the start picker, but for the end date button.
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

	// 검색 뷰
	private void setSearchMode(boolean searchMode) {
		isSearchMode = searchMode;

		// Opening the panel rewrites the date button texts, the spinner and the edit from the
		// active criteria. The date tags are not touched here.
		if (isSearchMode) {
			searchLayout.setVisibility(View.VISIBLE);
			searchStartDateButton.setText(searchStartDate == null ? "" : FormatUtils.date2string(searchStartDate, DateFormat.MEDIUM));
			searchEndDateButton.setText(searchEndDate == null ? "" : FormatUtils.date2string(searchEndDate, DateFormat.MEDIUM));
			// searchTypeKeys is not sorted, so a linear lookup is needed
			searchTypeSpinner.setSelection(Arrays.asList(searchTypeKeys).indexOf(searchType));
			searchValueEdit.setText(searchValue);
		} else {
			searchLayout.setVisibility(View.GONE);
		}
	}

	private void searchComplete() {
		// Copies the pending panel values into the active criteria. The spinner position indexes
		// searchTypeKeys.
		searchStartDate = (Date) searchStartDateButton.getTag();
		searchEndDate = (Date) searchEndDateButton.getTag();
		searchType = searchTypeKeys[searchTypeSpinner.getSelectedItemPosition()];
		searchValue = searchValueEdit.getText().toString();

		// The request goes out before the panel closes, so it already carries the new criteria.
		requestWorkTaskList(true, true);
		setSearchMode(false);
	}

	/**
	 * 업무보고 목록 요청
	 * @param showLoading
	 */
	private void requestWorkTaskList(final boolean refresh, boolean showLoading) {
		// While the adapter is loading, the call is dropped rather than queued. Criteria stored
		// just before it still apply to the next request.
		if (taskAdapter.isLoading())
			return;

		// Only a refresh resets the adapter. A load-more keeps the current items.
		if (refresh)
			taskAdapter.refresh(showLoading);

		// The login key is read from preferences on every request.
		String loginKey = pref.getLoginResponse().LoginKey;
		// Dates are sent as four-digit year, then two-digit month and day, joined by hyphens.
		String start = FormatUtils.date2string(searchStartDate, "yyyy-MM-dd");
		String end = FormatUtils.date2string(searchEndDate, "yyyy-MM-dd");

		// The page number advances only when the page arrives, so a failed load-more asks for it again.
		final int page = refresh ? 1 : pageNumber + 1;
		workService.WorkTaskList(loginKey, start, end, searchType, searchValue, pageSize, page)
				.enqueue(new ServiceCallback<ServiceResponse<WorkListResponse>>(getBaseActivity()) {
					@Override
					public void onSuccess(ServiceResponse<WorkListResponse> response) {
						pageNumber = page;
						WorkListResponse model = response.value;
						totalCount = model.Count;
						// The refresh flag tells the adapter whether this page is the first.
						List<WorkListItemResponse> tasks = Arrays.asList(model.Items);
						taskAdapter.addTasks(tasks, refresh);
						// Emptiness is judged on the adapter's whole list, not just this page.
						warnEmptyText.setVisibility(taskAdapter.getTasks().size() == 0 ? View.VISIBLE : View.GONE);

						nextAction();
					}

					@Override
					public void onComplete() {
						// Ends the adapter's loading state with the latest totalCount and stops
						// the swipe indicator.
						taskAdapter.loaded(totalCount);
						swipeRefreshLayout.setRefreshing(false);
					}
				});
	}

	private void nextAction() {
		// 데이터 초기화
		String workId = getArguments().getString(ARG_WORK_ID);
		String template = getArguments().getString(ARG_TEMPLATE);

		if (!TextUtils.isEmpty(workId) && !TextUtils.isEmpty(template)) {
			// The arguments are removed before opening, so later pages and refreshes do not open
			// the same task again.
			getArguments().remove(ARG_WORK_ID);
			getArguments().remove(ARG_TEMPLATE);

			LinkUtils.workTaskView(context, workId, template);
		}
	}
}
