/*
 * Lists the posts of one board kind page by page, with pull-to-refresh, load-more paging and a
 * search panel that filters by a chosen field and keyword. Each request goes through
 * requestBoardList, which asks BoardService for a page using the stored login key and the board
 * kind's type and master ID, then feeds the result into BoardListRecyclerAdapter. The page, page
 * size, total count and search settings are fields shared by every request and saved across
 * recreation. Tapping a post opens BoardDetailFragment beside the list when the layout has a
 * detail container, or BoardDetailActivity otherwise.
 */
package com.zentetor.share.fragment;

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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.api.response.BoardListResponse;
import com.zentetor.api.response.BoardResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.BoardService;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.BoardDetailActivity;
import com.zentetor.share.adapter.BoardListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;

public class BoardListFragment extends BaseFragment implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        SwipeRefreshLayout.OnRefreshListener,
        OnLoadMoreListener,
        BoardListRecyclerAdapter.BoardListAdapterListener,
        BoardDetailFragment.BoardDetailListener {

    // <editor-fold desc="1. Constants">

    private static final String ARG_BOARD_KIND = "ARG_BOARD_KIND";
    private static final String ARG_BOARD_ID = "ARG_BOARD_ID";

    private static final String KEY_PAGE = "KEY_PAGE";
    private static final String KEY_PAGE_SIZE = "KEY_PAGE_SIZE";
    private static final String KEY_TOTAL_COUNT = "KEY_TOTAL_COUNT";
    private static final String KEY_SEARCH_FIELD = "KEY_SEARCH_FIELD";
    private static final String KEY_SEARCH_KEYWORD = "KEY_SEARCH_KEYWORD";

    // </editor-fold>

    // <editor-fold desc="2. Creation">

    public static BoardListFragment newInstance(BoardKindResponse boardKind) {
        // The board kind is required, because onCreateView and every request read its Name,
        // BoardType and MasterID.
        BoardListFragment fragment = new BoardListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOARD_KIND, boardKind);
        fragment.setArguments(args);
        return fragment;
    }

    public static BoardListFragment newInstance(BoardKindResponse boardKind, String boardID) {
        // Adds a post ID that nextAction opens once the first page has loaded, so the list can be
        // entered already showing one post.
        BoardListFragment fragment = BoardListFragment.newInstance(boardKind);
        fragment.getArguments().putString(ARG_BOARD_ID, boardID);
        return fragment;
    }

    // </editor-fold>

    // <editor-fold desc="3. Interface">

    public BoardListListener listener;

    /**
     * The host Context must implement this, or onAttach throws a ClassCastException naming the
     * host.
     */
    public interface BoardListListener {
        void onBoardListTest();
    }

    // </editor-fold>

    // <editor-fold desc="4. Views">

    private View searchLayout;
    private View searchCoverLayout;
    private Spinner searchTypeSpinner;
    private EditText searchValueEdit;
    private View searchButton;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView boardRecyclerView;
    /**
     * Shown only when the adapter holds no posts after a load.
     */
    private View warnEmptyText;

    // </editor-fold>

    // <editor-fold desc="5. Variables">

    private String[] searchFieldKeys;
    /**
     * Parallel to searchFieldKeys: the spinner shows these names and its selected position indexes
     * the key array, so both arrays must keep the same order.
     */
    private String[] searchFieldNames;

    // </editor-fold>

    // <editor-fold desc="6. Fragment create">

    private Context context;
    private PreferenceHelper pref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (BoardListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + BoardListListener.class.getSimpleName());
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 리소스를 해석하여 getActivity()의 사용자 인터페이스에 대한 View를 인플레이트합니다.
        View rootView = inflater.inflate(R.layout.fragment_board_list, container, false);

        // 1. 프래그먼트 화면의 변수와 아이템을 연결
        isTwoPane = rootView.findViewById(R.id.board_detail_container) != null;

        // container Layout
        swipeRefreshLayout = rootView.findViewById(R.id.refresh);

        // RecyclerView
        boardRecyclerView = rootView.findViewById(R.id.list_board);

        // warnEmptyText
        warnEmptyText = rootView.findViewById(R.id.text_warn_empty);
        // Starts hidden; each successful load decides whether it shows.
        warnEmptyText.setVisibility(View.GONE);

        // 2. SwipeRefreshLayout 설정
        swipeRefreshLayout.setOnRefreshListener(this); // 현재 fragment 에서 SwipeRefreshLayout.OnRefreshListener의 구현

        // 3. 검색 layout set
        createSearchView(rootView);

        // 3. 보여질 화면의 타이틀을 세팅
        BoardKindResponse boardKind = (BoardKindResponse) getArguments().getSerializable(ARG_BOARD_KIND);
        // Dereferences the board kind directly, so the fragment must be created with a non-null
        // kind.
        setTitle(boardKind.Name);

        // 4. 공통 변수 세팅
        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        // The preference helper and this service are used by every requestBoardList call.
        boardService = ServiceUtils.getInstance().getRetrofit(context).create(BoardService.class);

        // 5. RecyclerView Adapter setting
        // 빈 리스트로 신규 어댑터를 세팅 (화면회전 시에는 아래에서 복원)
        createBoardListAdapter(boardRecyclerView);

        // 6. 검색 모드 해제
        setSearchMode(false);

        // 7. 화면을 이전의 상태(화면회전)로 복원
        if (savedInstanceState != null) {
            // Restores the page counters and search settings saved in onSaveInstanceState under
            // the same keys.
            page = savedInstanceState.getInt(KEY_PAGE);
            pageSize = savedInstanceState.getInt(KEY_PAGE_SIZE);
            totalCount = savedInstanceState.getInt(KEY_TOTAL_COUNT);
            searchField = savedInstanceState.getString(KEY_SEARCH_FIELD);
            searchKeyword = savedInstanceState.getString(KEY_SEARCH_KEYWORD);
            // restoreState returns a new adapter that replaces the empty one made above, so the
            // load-more listener has to be set on it again.
            boardAdapter = BoardListRecyclerAdapter.restoreState(context, boardRecyclerView, this, savedInstanceState);
            boardAdapter.setOnLoadMoreListener(this);
        }

        return rootView;
    }

    private void createSearchView(View rootView) {
        searchLayout = rootView.findViewById(R.id.layout_search);
        searchCoverLayout = rootView.findViewById(R.id.layout_search_cover);
        searchTypeSpinner = rootView.findViewById(R.id.spin_search_type);
        searchValueEdit = rootView.findViewById(R.id.edit_search_value);
        searchButton = rootView.findViewById(R.id.button_search);

        // Server field names for the search; index 0, SubjectContents, matches the default
        // searchField.
        searchFieldKeys = new String[]{
                "SubjectContents",
                "Subject",
                "Contents",
                "RegUserName"
        };
        searchFieldNames = new String[]{
                getString(R.string.subjectbody),
                getString(R.string.subject),
                getString(R.string.body),
                getString(R.string.reg_user_name)
        };

        // getContext() is called here because the context field is only assigned later in
        // onCreateView.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext()
                , android.R.layout.simple_spinner_item
                , searchFieldNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchTypeSpinner.setAdapter(spinnerAdapter);
        searchTypeSpinner.setSelection(0); // 기본값: 제목+내용

        searchCoverLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchValueEdit.setOnEditorActionListener(this);
    }

    /**
     * Starts with an empty list; posts arrive through addBoards after each request.
     */
    private void createBoardListAdapter(@NonNull RecyclerView boardListView) {
        ArrayList<BoardResponse> boards = new ArrayList<>();
        boardAdapter = new BoardListRecyclerAdapter(context, boardListView, boards, this);
        boardListView.setAdapter(boardAdapter);
        boardAdapter.setOnLoadMoreListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the adapter store its own items and state in the same bundle that restoreState
        // reads back.
        boardAdapter.saveState(outState);
        outState.putInt(KEY_PAGE, page);
        outState.putInt(KEY_PAGE_SIZE, pageSize);
        outState.putInt(KEY_TOTAL_COUNT, totalCount);
        outState.putString(KEY_SEARCH_FIELD, searchField);
        outState.putString(KEY_SEARCH_KEYWORD, searchKeyword);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 최초인지 재생성된건지 체크
        if (savedInstanceState == null) {
            // The first load restarts at page 1 and clears the list; after recreation the restored
            // adapter already holds the posts, so nothing is requested.
            requestBoardList(true, true);
        }
    }

    // </editor-fold>

    // <editor-fold desc="7. Event">

    private boolean isSearchMode;

    @Override
    public boolean onFragmentBackPressed() {
        // Back first closes an open search panel. With the panel closed, a keyword still in the
        // box is cleared and the unfiltered list reloaded, since closing the panel keeps its text;
        // after searching "abc", one back press reloads everything. Only when neither case applies
        // does it return false so the host handles back.
        if (isSearchMode) {
            setSearchMode(false);
            return true;
        } else {
            searchKeyword = searchValueEdit.getText().toString();
            if (!TextUtils.isEmpty(searchKeyword)) {
                searchValueEdit.setText("");
                searchComplete();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.board_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item toggles the panel open or closed.
        if (item.getItemId() == R.id.action_search) {
            setSearchMode(!isSearchMode);
        }

        return super.onOptionsItemSelected(item);
    }

    // OnClickListener 구현 부분
    @Override
    public void onClick(View v) {
        // Tapping the cover layout closes the panel without applying the search; the search button
        // applies it.
        if (v == searchCoverLayout) {
            setSearchMode(false);
        } else if (v == searchButton) {
            searchComplete();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action from the keyword box, as UiUtils decides, applies the search;
        // returning false leaves the event unconsumed.
        if (v == searchValueEdit && UiUtils.isEditActionDone(actionId, event)) {
            searchComplete();
        }
        return false;
    }

    @Override
    public void onRefresh() { // 사용자가 당겨서 요청함
        // Restarts at page 1 but passes false as the clear flag, while a new search or the first
        // load passes true.
        requestBoardList(true, false);
    }

    @Override
    public void onLoadMore() { // 사용자가 페이징 상태로 요청함
        // Asks for the page after the last one that arrived.
        requestBoardList(false, false);
    }

    @Override
    public void onBoardDetailReplace(BoardKindResponse boardKind, String boardType, String boardId) {

    }

    @Override
    public void onBoardListClick(BoardResponse board) {
        detailBoard(board.BoardID);
    }

    // </editor-fold>

    // <editor-fold desc="8. Menu event">

    private void setSearchMode(boolean mode) {
        // The keyboard is hidden on both opening and closing.
        isSearchMode = mode;
        UiUtils.hideKeyboard(getActivity());
        if (isSearchMode) {
            searchLayout.setVisibility(View.VISIBLE);
            // 검색 키 배열은 정렬되어 있지 않으므로 선형 검색
            searchTypeSpinner.setSelection(Arrays.asList(searchFieldKeys).indexOf(searchField));
            // Opening refills the box with the applied keyword, so text typed and not applied
            // before closing is dropped.
            searchValueEdit.setText(searchKeyword);
        } else {
            searchLayout.setVisibility(View.GONE);
        }
    }

    private void searchComplete() {
        // The spinner position picks the key from the parallel array; position 3 sends
        // RegUserName.
        searchField = searchFieldKeys[searchTypeSpinner.getSelectedItemPosition()];
        searchKeyword = searchValueEdit.getText().toString();

        // 새로고침
        requestBoardList(true, true);

        // 검색 메뉴 종료
        setSearchMode(false);
    }

    // </editor-fold>

    // <editor-fold desc="9. Server Request">

    private int page = 1;
    /**
     * Page size sent with every request and restored from instance state.
     */
    private int pageSize = 20;
    /**
     * Last total reported by the server; it is passed to the adapter when each request completes.
     */
    private int totalCount = 0;
    /**
     * These defaults match spinner position 0 and an empty keyword, so the first load is
     * unfiltered.
     */
    private String searchField = "SubjectContents";
    private String searchKeyword = "";

    private BoardListRecyclerAdapter boardAdapter;
    /**
     * True when the inflated layout has a detail container; it chooses how detailBoard opens a
     * post.
     */
    private boolean isTwoPane;

    private BoardService boardService;

    private void requestBoardList(final boolean isRefresh, final boolean isClear) {
        // 1. 전처리
        if (boardAdapter.isLoading()) return;
        // 사용자가 당겨서 요청함(새로 고침)
        if (isRefresh) {
            // Refresh hands the clear flag to the adapter before the new request goes out.
            boardAdapter.refresh(isClear);
        }

        // Requires a stored login response; the board kind supplies the type and master ID for
        // every page.
        String loginKey = pref.getLoginResponse().LoginKey;
        BoardKindResponse boardKind = (BoardKindResponse) getArguments().getSerializable(ARG_BOARD_KIND);
        String boardType = boardKind.BoardType;
        String masterID = boardKind.MasterID;
        // Load-more asks for the next page, for example 3 after 2 with 20 per page; page follows
        // only once that page has arrived, so a failed load-more asks for it again. Refresh and
        // search always restart at page 1.
        final int nextPage = isRefresh ? 1 : page + 1;

        Call<ServiceResponse<BoardListResponse>> serviceCall = boardService.BoardList(loginKey, boardType, masterID, nextPage, pageSize, searchField, searchKeyword);
        // 요청을 비동기로 큐에 등록
        serviceCall.enqueue(new ServiceCallback<ServiceResponse<BoardListResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<BoardListResponse> response) {
                BoardListResponse data = response.value;

                page = nextPage;
                // Stored for the onComplete step and for instance state.
                totalCount = data.TotalCount;
                List<BoardResponse> boards = data.Boards;
                // Bodies are blanked for each listed post, so the list holds no post text and the
                // detail screen fetches the post again by ID.
                for (BoardResponse board : boards) {
                    board.Contents = "";
                }
                boardAdapter.addBoards(boards, isRefresh);
                // The empty warning depends on all posts held, not on this page, so a load-more
                // that returns nothing keeps it hidden.
                warnEmptyText.setVisibility(boardAdapter.getBoards().size() == 0 ? View.VISIBLE : View.GONE);
                // 전달받은 게시물 ID가 있으면 상세 화면 실행
                nextAction();
            }

            @Override
            public void onComplete() {
                // Clearing the loading state and the refresh spinner sit in onComplete rather than
                // onSuccess; that loading state is what lets the next request past the check at
                // the top.
                boardAdapter.loaded(totalCount);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void detailBoard(String boardID) {
        BoardKindResponse boardKind = (BoardKindResponse) getArguments().getSerializable(ARG_BOARD_KIND);
        //Board 에 BoardKind 넘겨준다.

        if (isTwoPane) {
            //one-Pane 모드는 아니고 tablet 이나 Pad 일때
            //바로 show
            BoardDetailFragment boardDetailFragment = BoardDetailFragment.newInstance(boardKind, boardID);

            // Two-pane: the post replaces whatever sits in the detail container, as a child of
            // this fragment.
            getChildFragmentManager().beginTransaction().
                    replace(R.id.board_detail_container, boardDetailFragment).
                    commit();
        } else {
            // One pane: the post opens in its own activity, and the extras use plain string keys
            // that BoardDetailActivity has to read under the same names.
            Intent intent = new Intent(getActivity(), BoardDetailActivity.class);
            intent.putExtra("EXTRA_BOARD_KIND", boardKind);
            intent.putExtra("EXTRA_BOARD_ID", boardID);
            startActivity(intent);
        }
    }

    // </editor-fold>

    // <editor-fold desc="10. Server Response">

    private void nextAction() {
        // The ID is removed from the arguments before opening, so it opens once. With ID "42", the
        // first successful load opens it, and later refreshes or load-more pages leave it alone.
        String boardID = getArguments().getString(ARG_BOARD_ID);
        if (!TextUtils.isEmpty(boardID)) {
            getArguments().remove(ARG_BOARD_ID);
            detailBoard(boardID);
        }
    }

    // </editor-fold>

}
