/*
 * Shows a month of schedule items on a calendar and, in a separate mode, a paged search list, with
 * setSearchMode switching between the plain calendar, a month-picker panel and a search panel.
 * Month navigation, the month picker, returning write or detail screens and sharing changes all
 * end in requestWorkScheduleList, which fetches the month's range in one call, fills the calendar,
 * forces Normal mode and may open an item passed in the arguments. The search button,
 * pull-to-refresh and load-more all go through requestSearchWorkScheduleList, which shares
 * pageNumber and totalCount with the adapter. Search fields and paging counters are saved across
 * rotation, and a restored fragment does not call the server again.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.request.WorkShareCalendarCheckRequest;
import com.zentetor.api.request.WorkShareUserCheckRequest;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.response.WorkListResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.MonthPicker;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.WorkScheduleWriteActivity;
import com.zentetor.share.adapter.WorkSearchRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.listener.OnBaseFragmentListener;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.DateUtils;
import com.zentetor.share.util.LinkUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.zentetor.share.view.WorkCalendarView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 일정 화면 Fragment
 */

public class WorkScheduleListFragment extends BaseFragment implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        WorkCalendarView.WorkCalendarListener,
        WorkSearchRecyclerAdapter.WorkSearchAdapterListener,
        SwipeRefreshLayout.OnRefreshListener,
        OnLoadMoreListener {

    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreateView; each key
     * carries the field of the same name, and both sides must use the same keys.
     */
    private static final String KEY_SEARCH_MONTH_YEAR = "KEY_SEARCH_MONTH_YEAR";
    private static final String KEY_SEARCH_MONTH_MONTH = "KEY_SEARCH_MONTH_MONTH";
    private static final String KEY_PAGE_SIZE = "KEY_PAGE_SIZE";
    private static final String KEY_PAGE_NUMBER= "KEY_PAGE_NUMBER";
    private static final String KEY_TOTAL_COUNT = "KEY_TOTAL_COUNT";
    private static final String KEY_SEARCH_FROM = "KEY_SEARCH_FROM";
    private static final String KEY_SEARCH_TO = "KEY_SEARCH_TO";
    private static final String KEY_SEARCH_TYPE = "KEY_SEARCH_TYPE";
    private static final String KEY_SEARCH_VALUE = "KEY_SEARCH_VALUE";


    /**
     * Request codes for the write and detail screens; onActivityResult reloads the calendar month
     * when either returns RESULT_OK.
     */
    public static final int REQUEST_WORK_SCHEDULE_WRITE = 20011;
    public static final int REQUEST_WORK_DETAIL = 20001;
    /**
     * Argument keys filled by the two-argument newInstance; nextAction reads them after a month
     * load and then removes them.
     */
    private static final String ARG_WORK_ID = "ARG_WORK_ID";
    private static final String ARG_TEMPLATE = "ARG_TEMPLATE";
    /**
     * Sent as the page size of each search request and restored after rotation; the calendar
     * request ignores it and always asks for 9999 items on page 1.
     */
    private int pageSize = 20; /** 페이지 크기 */
    /**
     * Last page that has arrived. It is 1 again once a cleared list's first page has arrived.
     */
    private int pageNumber = 1; /** 요청할 페이지 번호 */
    /**
     * The Count from the last search page that arrived; onComplete hands it to
     * searchWorkAdapter.loaded.
     */
    private int totalCount = 0; /** 전체 건수 */

    /**
     * 일정 Fragment가 상위 Activity에서 구현해야 하는 Listener
     */
    public interface WorkScheduleListListener {
        /**
         * onAttach casts the host context to this interface and throws ClassCastException when the
         * host does not implement it.
         */
        void onWorkScheduleListTest();
    }

    /**
     * Always attaches a Bundle, even an empty one, so the two-argument overload and nextAction can
     * call getArguments() without checking for null.
     */
    public static WorkScheduleListFragment newInstance() {
        WorkScheduleListFragment f = new WorkScheduleListFragment();

        Bundle b = new Bundle();
        f.setArguments(b);

        return f;
    }

    /**
     * Both strings must be non-empty for nextAction to open the item; either one missing means
     * nothing extra opens.
     */
    public static WorkScheduleListFragment newInstance(String workId, String template) {
        WorkScheduleListFragment f = newInstance();
        f.getArguments().putString(ARG_WORK_ID, workId);
        f.getArguments().putString(ARG_TEMPLATE, template);
        return f;
    }
    /**
     * Set in onCreateView; nextAction uses it to open an item.
     */
    private Context context;
    public WorkScheduleListListener listener;
    private PreferenceHelper pref; /** 설정 helper */
    private WorkCalendarView workCalendar; /** 일정 caledar */

    private View searchMonthLayout; /** 월 검색 layout */
    private NumberPicker searchMonthYearNumber; /** 검색 할 년도 number  */
    private NumberPicker searchMonthMonthNumber; /** 검색 할 월 number */
    private View searchMonthButton; /** 월 검색 버튼 */
    private View searchMonthCancelButton; /** 월 검색 취소 버튼 */
    private MonthPicker searchMonthPicker; /** 월 number와 picker 연결 */
    private View searchLayout;
    private Button searchFromButton; /** 시작 일자 button */
    private Button searchToButton; /** 종료 일자 button */
    private Spinner searchTypeSpinner; /** 검색 유형 spinner */
    private EditText searchValueEdit; /** 검색 값 edit */
    private View searchButton; /** 검색 버튼 */
    private SwipeRefreshLayout searchSwipeRefreshLayout; /** 당겨서 새로고침하기 Layout */
    private RecyclerView searchWorkRecyclerView; /** 일정 list */
    private WorkSearchRecyclerAdapter searchWorkAdapter; /** 일정 어뎁터 */
    private View searchWarnEmptyText; /** 일정 조회 시 일정 없을 시 보여줄 텍스트 */
    private View todayButton; /** 오늘 보기 버튼 */
    private View prevButton; /** 이전 보기 버튼 */
    private View nextButton; /** 다음 보기 버튼 */
    private View shareUserButton; /** 사용자 공유 설정 버튼 */
    private View shareCalendarButton; /** 일정 공유 설정 버튼 */

    /**
     * searchMonthMonth holds 1 to 12 (requestMonth stores Calendar.MONTH + 1), so places that
     * build a Date pass searchMonthMonth - 1.
     */
    private int searchMonthYear; /** 검색 년도 */
    private int searchMonthMonth; /** 검색 월 */
    /**
     * The committed search range; a date picked in a dialog stays in the button's tag until
     * searchComplete copies it here.
     */
    private Date searchFrom; /** 검색 시작 일자*/
    private Date searchTo; /** 검색 종료 일자 */
    private String searchType; /** 검색  형태  */
    private String searchValue; /** 검색 값 */
    /**
     * searchTypeKeys and searchTypeNames are parallel by index: the spinner shows the names, and
     * its selected position picks the key sent to the server.
     */
    private String[] searchTypeKeys; /** 검색 형태 key */
    private String[] searchTypeNames; /** 검색 형태 name */

    /**
     * At most one panel is open: SearchMonth shows only the month panel, Search only the search
     * panel, Normal neither.
     */
    private enum SearchMode { /** 검색 상태 */
        Normal, /** 기본 상태 */
        SearchMonth, /** 월 검색 상태 */
        Search /** 조회 상태 */
    }

    /**
     * Starts as null, so the first setSearchMode(Normal) in onCreateView passes the equality guard
     * and hides both panels.
     */
    private SearchMode searchMode; /** 검색 상태 상태 변수 */
    private WorkService workService; /** 일정 Service */

    /**
     * "All" is searchTypeKeys[0], so the spinner's indexOf lookup finds position 0 before any
     * search has run.
     */
    public WorkScheduleListFragment() {
        searchType = "All";
        searchValue = "";
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Keeping the host as listener fails fast here, at attach time, rather than later when
            // the listener is used.
            listener = (WorkScheduleListListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement " + WorkScheduleListListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // Views are looked up before setSearchMode(Normal) runs, because that call changes the
        // panels' visibility.
        View view = inflater.inflate(R.layout.fragment_work_schedule_list, container, false);

        workCalendar = view.findViewById(R.id.work_calendar);
        createSearchMonthView(view);
        createSearchView(view);
        createBottomView(view);


        setTitle("");
        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);
        setSearchMode(SearchMode.Normal);

        /** 화면 회전 시 이전 데이터 복원 */
        if (savedInstanceState != null) {
            // Restored values overwrite the defaults after setSearchMode(Normal) has already run;
            // the mode is not saved, so a rotated fragment always comes back with both panels
            // closed.
            searchMonthYear = savedInstanceState.getInt(KEY_SEARCH_MONTH_YEAR);
            searchMonthMonth = savedInstanceState.getInt(KEY_SEARCH_MONTH_MONTH);
            pageSize = savedInstanceState.getInt(KEY_PAGE_SIZE);
            pageNumber = savedInstanceState.getInt(KEY_PAGE_NUMBER);
            totalCount = savedInstanceState.getInt(KEY_TOTAL_COUNT);
            searchFrom = (Date) savedInstanceState.getSerializable(KEY_SEARCH_FROM);
            searchTo = (Date) savedInstanceState.getSerializable(KEY_SEARCH_TO);
            searchType = savedInstanceState.getString(KEY_SEARCH_TYPE);
            searchValue = savedInstanceState.getString(KEY_SEARCH_VALUE);
        }

        return view;
    }

    /** 화면 회전 시 이전 데이터 저장 */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The two Dates go in as Serializable and are cast back to Date in onCreateView; a null
        // range is saved as null.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SEARCH_MONTH_YEAR, searchMonthYear);
        outState.putInt(KEY_SEARCH_MONTH_MONTH, searchMonthMonth);
        outState.putInt(KEY_PAGE_SIZE, pageSize);
        outState.putInt(KEY_PAGE_NUMBER, pageNumber);
        outState.putInt(KEY_TOTAL_COUNT, totalCount);
        outState.putSerializable(KEY_SEARCH_FROM, searchFrom);
        outState.putSerializable(KEY_SEARCH_TO, searchTo);
        outState.putString(KEY_SEARCH_TYPE, searchType);
        outState.putString(KEY_SEARCH_VALUE, searchValue);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a first creation loads the current month; after rotation the restored values are
        // used without a server call.
        if (savedInstanceState == null) {
            requestMonth(0);
        } else {
            // The calendar view restores its month and works itself; its day-click listener and
            // the title are set again here.
            workCalendar.setWorkCalendarListener(this);
            // Month is not zero-padded, so month 3 of a year shows as the year followed by ".3".
            setTitle(String.format("%d.%d", searchMonthYear, searchMonthMonth));
        } /** 화면 회전이 아닐 경우만 처리(화면 회전 시에는 이전 작업 복원해야 하기 때문에 서버로 재 호출 하지 않음) */

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Either result reloads the calendar month rather than the search list; the month response
        // also sets Normal mode, so an open search panel closes.
        if ((requestCode == REQUEST_WORK_SCHEDULE_WRITE
                || requestCode == REQUEST_WORK_DETAIL) && resultCode == Activity.RESULT_OK) {  /** 일정 등록, 수정, 삭제된 경우 일정 다시 검색 */
            requestWorkScheduleList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back first closes whichever panel is open and consumes the press.
        if (searchMode != SearchMode.Normal) {
            setSearchMode(SearchMode.Normal);
            return true;
        }

        /** 검색어를 입력한 상태에서 뒤로 가기 버튼 클릭 시 Edit만 Clear */
        searchValue = searchValueEdit.getText().toString();
        // With text left in the edit box, clearing it lets searchComplete read the empty text,
        // which sets searchValue to "" and reloads the search list's first page unfiltered.
        if (!TextUtils.isEmpty(searchValue)) {
            searchValueEdit.setText("");
            searchComplete();
            return true;
        }

        return false;
    }

    @Override
    public OnBaseFragmentListener.HeaderType onFragmentHeaderType() {
        return OnBaseFragmentListener.HeaderType.NoHorizontalLine;
    }

    @Override
    public OnBaseFragmentListener.TitleType onFragmentTitleType() {
        return OnBaseFragmentListener.TitleType.Clickable;
    }

    @Override
    public void onFragmentTitleClick() {
        // Toggles the month panel; opening it closes the search panel, because a mode shows only
        // its own panel.
        setSearchMode(searchMode == SearchMode.SearchMonth ? SearchMode.Normal : SearchMode.SearchMonth);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.work_schedule_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Opening the search panel refills the form from the shown month through
            // setSearchMode; pressing again returns to Normal.
            setSearchMode(searchMode == SearchMode.Search ? SearchMode.Normal : SearchMode.Search);
        } else if (id == R.id.action_write) {
            // Opens the write screen with the current time as the item's date.
            writeWork(Calendar.getInstance());
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        // Views are matched by identity against the references kept by the create*View methods;
        // any other view is ignored.
        if (v == searchMonthButton) {
            searchMonthComplete();
        } else if (v == searchMonthCancelButton) {
            setSearchMode(SearchMode.Normal);
        } else if (v == searchFromButton) {
            searchFromCalendar();
        } else if (v == searchToButton) {
            searchToCalendar();
        } else if (v == searchButton) {
            searchComplete();
        } else if (v == todayButton) {
            requestMonth(0);
        } else if (v == prevButton) {
            requestMonth(-1);
        } else if (v == nextButton) {
            requestMonth(1);
        } else if (v == shareUserButton) {
            shareUsers();
        } else if (v == shareCalendarButton) {
            shareCalendars();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == searchValueEdit) {
            // Only a done action starts a search; the method still returns false, so the event is
            // never marked as consumed.
            if (UiUtils.isEditActionDone(actionId, event)) {
                searchComplete();
            }
        }
        return false;
    }

    @Override
    public void onWorkCalendarDayClick(Calendar day) {
        // The dialog gets the calendar's current items and sends adds to writeWork and item clicks
        // to detailWork.
        WorkScheduleDialogFragment.newInstance(day, workCalendar.getWorks(), new WorkScheduleDialogFragment.WorkScheduleDialogListener() {
            @Override
            public void onWorkScheduleDialogAdd(Calendar date) {
                writeWork(date);
            }

            @Override
            public void onWorkScheduleDialogClick(WorkListItemResponse work) {
                detailWork(work);
            }
        }).show(getFragmentManager(), MailMoveDialogFragment.class.getName());
    }

    @Override
    public void onWorkSearchClick(WorkListItemResponse work) {
        detailWork(work);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh clears the list and asks for page 1; load-more keeps the list and asks
        // for the page after pageNumber.
        requestSearchWorkScheduleList(true, true);
    }

    @Override
    public void onLoadMore() {
        requestSearchWorkScheduleList(false, false);
    }

    private void createSearchMonthView(View view) {
        searchMonthLayout = view.findViewById(R.id.layout_search_month);
        searchMonthYearNumber = view.findViewById(R.id.number_search_month_year);
        searchMonthMonthNumber = view.findViewById(R.id.number_search_month_month);
        searchMonthButton = view.findViewById(R.id.button_search_month);
        searchMonthCancelButton = view.findViewById(R.id.button_search_month_cancel);
        // The month panel uses this picker; setSearchMode initializes it with the shown month
        // before it becomes visible.
        searchMonthPicker = new MonthPicker(searchMonthYearNumber, searchMonthMonthNumber);

        // 클릭 이벤트 Binding
        searchMonthButton.setOnClickListener(this);
        searchMonthCancelButton.setOnClickListener(this);
    }

    private void createSearchView(View view) {
        searchLayout = view.findViewById(R.id.layout_search);
        searchFromButton = searchLayout.findViewById(R.id.button_search_from);
        searchToButton = searchLayout.findViewById(R.id.button_search_to);
        searchTypeSpinner = searchLayout.findViewById(R.id.spin_search_type);
        searchValueEdit = searchLayout.findViewById(R.id.edit_search_value);
        searchButton = searchLayout.findViewById(R.id.button_search);
        searchSwipeRefreshLayout = searchLayout.findViewById(R.id.refresh);
        searchWorkRecyclerView = searchLayout.findViewById(R.id.list_work);
        searchWarnEmptyText = searchLayout.findViewById(R.id.text_warn_empty);

        // 검색 조건 바인딩
        searchTypeKeys = new String[] { "All", "Title", "Body", "TitleBody", "Sender" };
        searchTypeNames = new String[] {
                getString(R.string.all),
                getString(R.string.subject),
                getString(R.string.body),
                getString(R.string.subjectbody),
                getString(R.string.sender)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item, searchTypeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchTypeSpinner.setAdapter(adapter);
        // Position 0 is "All", matching the constructor's default searchType.
        searchTypeSpinner.setSelection(0);

        // 이벤트 바인딩
        searchFromButton.setOnClickListener(this);
        searchToButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchValueEdit.setOnEditorActionListener(this);

        // 당겨서 새로고침_초기화
        searchSwipeRefreshLayout.setOnRefreshListener(this);

        // 일정 list 없을 시 보여줄 텍스트 뷰 숨김
        searchWarnEmptyText.setVisibility(View.GONE);

        createSearchAdapter();
    }

    private void createSearchAdapter() {
        // A new, empty list and adapter each time, so entering Search mode drops the previous
        // results; pageNumber and totalCount are not reset here.
        ArrayList<WorkListItemResponse> allWorks = new ArrayList<>();
        searchWorkAdapter = new WorkSearchRecyclerAdapter(searchWorkRecyclerView, allWorks, this);
        searchWorkRecyclerView.setAdapter(searchWorkAdapter);
        // The adapter calls onLoadMore, which asks for the next page.
        searchWorkAdapter.setOnLoadMoreListener(this);
    }

    private void createBottomView(View view) {
        todayButton = view.findViewById(R.id.button_today);
        prevButton = view.findViewById(R.id.button_prev);
        nextButton = view.findViewById(R.id.button_next);
        shareUserButton = view.findViewById(R.id.button_share_user);
        shareCalendarButton = view.findViewById(R.id.button_share_calendar);

        // 클릭 이벤트 Binding
        todayButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        shareUserButton.setOnClickListener(this);
        shareCalendarButton.setOnClickListener(this);
    }

    private void shareUsers() {
        // The dialog returns a user id to checked map; a confirmed map is sent to the server, and
        // success reloads the month.
        WorkShareUserDialogFragment.newInstance(new WorkShareUserDialogFragment.WorkShareUserDialogListener() {
            @Override
            public void onWorkShareUserDialogPositiveClick(Map<String, Boolean> userMap) {
                requestWorkShareUsersCheck(userMap);
            }
        }).show(getFragmentManager(), MailMoveDialogFragment.class.getName());
    }

    private void shareCalendars() {
        // A confirmed map of calendar ids is sent by requestWorkShareCalendarsCheck; success
        // reloads the month.
        WorkShareCalendarDialogFragment.newInstance(true, null, new WorkShareCalendarDialogFragment.WorkShareCalendarDialogListener() {
            @Override
            public void onWorkShareCalendarDialogPositiveClick(Map<String, String> calendarMap) {
                requestWorkShareCalendarsCheck(calendarMap);
            }
        }).show(getFragmentManager(), MailMoveDialogFragment.class.getName());
    }

    private void writeWork(Calendar date) {
        // Empty work id and template extras go to the write screen with the chosen date as a
        // Calendar extra; the result returns under REQUEST_WORK_SCHEDULE_WRITE.
        Intent intent = new Intent(getActivity(), WorkScheduleWriteActivity.class);
        intent.putExtra("EXTRA_WORK_ID", "");
        intent.putExtra("EXTRA_TEMPLATE", "");
        intent.putExtra("EXTRA_DATE", date);
        startActivityForResult(intent, REQUEST_WORK_SCHEDULE_WRITE);
    }

    private void detailWork(WorkListItemResponse work) {
        // The detail screen's result comes back under REQUEST_WORK_DETAIL and reloads the month
        // when it is RESULT_OK.
        LinkUtils.workView(this, work, REQUEST_WORK_DETAIL );
    }

    private void searchFromCalendar() {
        // The dialog opens on the committed searchFrom, not on a date picked earlier but not yet
        // searched.
        ControlUtils.dialogDate(
                this,
                searchFrom,
                null,
                new MonthAdapter.CalendarDay(),
                new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        // The picked date changes only the button's text and tag; searchFrom
                        // changes when searchComplete reads the tag.
                        Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                        String str = FormatUtils.date2string(date, DateFormat.MEDIUM);
                        searchFromButton.setText(str);
                        searchFromButton.setTag(date);
                    }
                });
    }

    private void searchToCalendar() {
        // Same flow as searchFromCalendar for the end date: the dialog opens on searchTo, and the
        // pick is kept in the button's tag.
        ControlUtils.dialogDate(
                this,
                searchTo,
                null,
                new MonthAdapter.CalendarDay(),
                new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        // Until searchComplete runs, the picked end date lives only in the
                        // button's tag and text.
                        Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                        String str = FormatUtils.date2string(date, DateFormat.MEDIUM);
                        searchToButton.setText(str);
                        searchToButton.setTag(date);
                    }
                });
    }

    private void setSearchMode(SearchMode mode) {
        // Setting the current mode again does nothing, so the keyboard and panels are left as they
        // are.
        if (mode == searchMode) {
            return;
        }
        searchMode = mode;
        // The keyboard is hidden on every real mode change, including closing a panel.
        UiUtils.hideKeyboard(getActivity());

        // 월검색 View
        if (searchMode == SearchMode.SearchMonth) {
            // The picker starts from the shown month each time the panel opens, so a previous
            // unconfirmed choice is dropped.
            searchMonthPicker.init(searchMonthYear, searchMonthMonth, null);
            searchMonthLayout.setVisibility(View.VISIBLE);
        } else {
            searchMonthLayout.setVisibility(View.GONE);
        }

        // 검색View
        if (searchMode == SearchMode.Search) {
            searchLayout.setVisibility(View.VISIBLE);

            // 검색조건 바인딩
            searchFrom = FormatUtils.createDate(searchMonthYear, searchMonthMonth - 1, 1);
            searchTo = DateUtils.getLastDateOfMonth(searchFrom);
            String from = FormatUtils.date2string(searchFrom, DateFormat.MEDIUM);
            String to = FormatUtils.date2string(searchTo, DateFormat.MEDIUM);
            searchFromButton.setTag(searchFrom);
            searchToButton.setTag(searchTo);
            searchFromButton.setText(from);
            searchToButton.setText(to);
            // 검색 형태 key 배열은 정렬되어 있지 않으므로 순차 검색
            searchTypeSpinner.setSelection(Arrays.asList(searchTypeKeys).indexOf(searchType));
            searchValueEdit.setText(searchValue);

            // Each opening starts with an empty result list until a search runs.
            createSearchAdapter();
        } else {
            searchLayout.setVisibility(View.GONE);
        }
    }

    private void searchMonthComplete() {
        // The chosen month is committed before the request; the panel closes only through
        // responseWorkScheduleList, after the month request succeeds.
        searchMonthYear = searchMonthPicker.getYear();
        searchMonthMonth = searchMonthPicker.getMonth();

        requestWorkScheduleList();
    }

    private void searchComplete() {
        // The tags hold Date objects set by setSearchMode or by the date dialogs, so these casts
        // read the range the form shows.
        searchFrom = (Date) searchFromButton.getTag();
        searchTo = (Date) searchToButton.getTag();
        searchType = searchTypeKeys[searchTypeSpinner.getSelectedItemPosition()];
        searchValue = searchValueEdit.getText().toString();
        // Always page 1 with a cleared list, so a new search never appends to older results.
        requestSearchWorkScheduleList(true, true);
        UiUtils.hideKeyboard(getActivity());
    }

    private void requestMonth(int monthDiff) {
        // 0 means today's month; any other value moves from the shown month.
        if (monthDiff == 0) { // 이동할 월이 0일 경우 오늘 날짜로 이동
            Calendar cal = Calendar.getInstance();
            searchMonthYear = cal.get(Calendar.YEAR);
            searchMonthMonth = cal.get(Calendar.MONTH) + 1;
        } else { // 그 이외의 월일 경우 이동할 월 만큼 이동
            Calendar cal = Calendar.getInstance();
            // Day 1, so that today's 29th to 31st does not roll a shorter month into the next.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.YEAR, searchMonthYear);
            cal.set(Calendar.MONTH, searchMonthMonth - 1);
            // Going past the year end rolls the year: for month 12 and +1, MONTH is set to 11, add
            // makes it January of the next year, and 1 is stored; month 1 with -1 gives December
            // of the year before.
            cal.add(Calendar.MONTH, monthDiff);
            searchMonthYear = cal.get(Calendar.YEAR);
            searchMonthMonth = cal.get(Calendar.MONTH) + 1;
        }

        requestWorkScheduleList();
    }

    private void requestWorkScheduleList() {
        // The day after the range's last day is sent as the end date: a range ending on the 30th
        // sends the 1st of the next month.
        Calendar from = DateUtils.getCalendarPreviewMonthFirstDate(searchMonthYear, searchMonthMonth);
        Calendar to = DateUtils.getCalendarNextMonthLastDate(searchMonthYear, searchMonthMonth);
        to.add(Calendar.DAY_OF_MONTH, +1); // 종료 일자에 하루를 더해 조회

        String loginKey = pref.getLoginResponse().LoginKey;
        String startDate = FormatUtils.date2string(from.getTime(), "yyyy-MM-dd");
        String endDate = FormatUtils.date2string(to.getTime(), "yyyy-MM-dd");

        // The calendar, its listener and the title are updated before the request is sent, so they
        // show the new month even if no response arrives.
        workCalendar.initWorks(searchMonthYear, searchMonthMonth);
        workCalendar.setWorkCalendarListener(this);
        setTitle(String.format("%d.%d", searchMonthYear, searchMonthMonth));
        // One request with page size 9999 and page 1 fetches the whole range; the search value is
        // empty, but the last committed searchType is sent.
        workService.WorkCalendarList(loginKey, startDate, endDate, searchType, "", 9999, 1)
                .enqueue(new ServiceCallback<ServiceResponse<WorkListResponse>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<WorkListResponse> response) {
                        WorkListResponse value = response.value;
                        responseWorkScheduleList(value);
                    }
                });
    }

    private void responseWorkScheduleList(WorkListResponse value) {
        // The calendar gets the whole Items array of the single response.
        WorkListItemResponse[] works = value.Items;
        workCalendar.setWorks(works);

        // Forcing Normal closes any panel, which is how the month picker and an open search panel
        // close after a reload.
        setSearchMode(SearchMode.Normal);
        // nextAction runs after every successful month load, but it removes its arguments, so the
        // item opens only once.
        nextAction();
    }

    /**
     * clear empties the list and asks for page 1; reset goes to the adapter's refresh. Both
     * callers that clear also pass reset as true.
     */
    private void requestSearchWorkScheduleList(final boolean clear, boolean reset) {
        // Ignores a refresh or load-more while a request is still running, so two pages can never
        // be requested at once.
        if (searchWorkAdapter.isLoading()) {
            return;
        }

        if (clear) {
            searchWorkAdapter.refresh(reset);
        }

        String loginKey = pref.getLoginResponse().LoginKey;
        String from = FormatUtils.date2string(searchFrom, "yyyy-MM-dd");
        String to = FormatUtils.date2string(searchTo, "yyyy-MM-dd");
        // Page 1 when the list is cleared, otherwise the next page. With the default page size of
        // 20, a first search fetches items 1 to 20 and each load-more then asks for page 2, 3 and
        // so on. pageNumber moves only when the page has arrived, so a failed page is asked again.
        final int page = clear ? 1 : pageNumber + 1;
        workService.WorkList(loginKey, from, to, searchType, searchValue, pageSize, page)
                .enqueue(new ServiceCallback<ServiceResponse<WorkListResponse>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<WorkListResponse> response) {
                        // Set only on success; with page = pageNumber + 1 a later load-more
                        // repeats a page that did not arrive.
                        pageNumber = page;
                        WorkListResponse value = response.value;
                        // Keeps the server's total, which the adapter gets in onComplete.
                        totalCount = value.Count;
                        List<WorkListItemResponse> list = Arrays.asList(value.Items);
                        // With clear the page replaces the list; otherwise it is appended.
                        searchWorkAdapter.addWorks(list, clear);
                        searchWarnEmptyText.setVisibility(searchWorkAdapter.getWorks().size() == 0 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        // Runs after the request ends: it hands the adapter the latest total and
                        // stops the pull-to-refresh spinner.
                        searchWorkAdapter.loaded(totalCount);
                        searchSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void requestWorkShareUsersCheck(Map<String, Boolean> userMap) {
        List<WorkShareUserCheckRequest.TargetUser> targetUsers = new ArrayList<>();
        // Each map entry becomes one target; values must be non-null, because the unboxing into
        // boolean throws on null.
        for ( Map.Entry<String,Boolean> entry : userMap.entrySet() ) {
            String userId = entry.getKey();
            boolean checked = entry.getValue();
            targetUsers.add(new WorkShareUserCheckRequest.TargetUser(userId, checked));
        }
        String loginKey = pref.getLoginResponse().LoginKey;
        WorkShareUserCheckRequest request = new WorkShareUserCheckRequest(
                loginKey,
                targetUsers.toArray(new WorkShareUserCheckRequest.TargetUser[0])
        );
        // A successful change reloads the month so the calendar shows items from the new sharing
        // set.
        workService.WorkShareUserCheck(request)
                .enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<Void> response) {
                        // 신규 목록으로 화면 초기화
                        requestWorkScheduleList();
                    }
                });
    }

    private void requestWorkShareCalendarsCheck(Map<String, String> calendarMap) {
        List<WorkShareCalendarCheckRequest.TargetID> targetIDs = new ArrayList<>();
        // A non-empty value marks the calendar as checked; an empty or null value sends it
        // unchecked.
        for ( Map.Entry<String,String> entry : calendarMap.entrySet() ) {
            String calendarId = entry.getKey();
            boolean checked = !TextUtils.isEmpty(entry.getValue());
            targetIDs.add(new WorkShareCalendarCheckRequest.TargetID(calendarId, checked));
        }
        String loginKey = pref.getLoginResponse().LoginKey;
        WorkShareCalendarCheckRequest request = new WorkShareCalendarCheckRequest(
                loginKey,
                targetIDs.toArray(new WorkShareCalendarCheckRequest.TargetID[0])
        );
        // As with user sharing, success reloads the month.
        workService.WorkShareCalendarCheck(request)
                .enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<Void> response) {
                        // 신규 목록으로 화면 초기화
                        requestWorkScheduleList();
                    }
                });
    }
    private void nextAction() {
        // Reads the arguments set by the two-argument newInstance; a plain newInstance leaves both
        // null, so nothing opens.
        String workId = getArguments().getString(ARG_WORK_ID);
        String template = getArguments().getString(ARG_TEMPLATE);
        if (TextUtils.isEmpty(workId)) {
            return;
        }
        if (TextUtils.isEmpty(template)) {
            return;
        }

        // Both keys are removed before opening, so later month reloads (prev, next, returning
        // screens) do not open the item again.
        getArguments().remove(ARG_WORK_ID);
        getArguments().remove(ARG_TEMPLATE);

        // Uses the context field set in onCreateView.
        LinkUtils.workScheduleView(context, workId, template);
    }
}
