/*
 * Shows one board post in detail. It reads the post ID and either a board kind or a bare board
 * type from its arguments, fetches the post through BoardService with the stored login key, and
 * fills the subject, author, date, view count, HTML body and attachment list once the answer
 * arrives. The loaded post is kept in the board field, saved into the instance state and restored
 * in onCreateView, so onActivityCreated can redraw it without a second request. Tapping the author
 * opens a user-info dialog, and tapping an attachment starts a download.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.api.response.BoardResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.BoardService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.adapter.AttachListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.receiver.DownloadReceiver;
import com.zentetor.share.util.BodyWebViewUtils;
import com.zentetor.share.util.DateUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import retrofit2.Call;

public class BoardDetailFragment extends BaseFragment implements
        View.OnClickListener,
        AttachListRecyclerAdapter.AttachListAdapterListener,
        UserInfoDialogFragment.UserInfoDialogListener {

    // <editor-fold desc="1. Constants">

    private static final String ARG_BOARD_ID = "ARG_BOARD_ID";
    private static final String ARG_BOARD_KIND = "ARG_BOARD_KIND";
    private static final String ARG_BOARD_TYPE = "ARG_BOARD_TYPE";

    private static final String KEY_BOARD = "KEY_BOARD";

    // </editor-fold>

    // <editor-fold desc="2. Creation">

    public static BoardDetailFragment newInstance(BoardKindResponse boardKind, String boardID) {
        BoardDetailFragment fragment = new BoardDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_BOARD_KIND, boardKind);
        arguments.putString(ARG_BOARD_ID, boardID);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Used when only the board type string is known; with no board kind the title stays empty and
     * requestBoard falls back to ARG_BOARD_TYPE.
     */
    public static BoardDetailFragment newInstance(String boardType, String boardID) {
        BoardDetailFragment fragment = new BoardDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_BOARD_TYPE, boardType);
        arguments.putString(ARG_BOARD_ID, boardID);
        fragment.setArguments(arguments);
        return fragment;
    }

    // </editor-fold>

    // <editor-fold desc="3. Interface">

    private BoardDetailFragment.BoardDetailListener listener;

    /**
     * The Context this fragment attaches to must implement this, as onAttach checks.
     */
    public interface BoardDetailListener {
        void onBoardDetailReplace(BoardKindResponse boardKind, String boardType, String boardId);
    }

    // </editor-fold>

    // <editor-fold desc="4. Views">

    private View boardLayout;
    private TextView subjectText;
    private TextView writerText;
    private TextView dtText;
    private TextView commentText;
    private TextView viewText;
    private RecyclerView attachRecyclerView;
    private WebView bodyWebView;

    // </editor-fold>

    // <editor-fold desc="5. Variables">

    private BoardService boardService;

    // </editor-fold>

    // <editor-fold desc="6. Fragment create">

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a ClassCastException naming the host, so a host without
        // BoardDetailListener is caught at once instead of later.
        try {
            listener = (BoardDetailFragment.BoardDetailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + BoardDetailFragment.BoardDetailListener.class.getSimpleName());
        }
    }

    /**
     * Set in onCreateView from getContext() and used later by responseBoard for date formatting.
     */
    private Context context;
    private PreferenceHelper pref;

    /**
     * Views, preferences and the service must exist before onActivityCreated runs, because that
     * step may redraw a restored post straight away.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 리소스를 해석하여 이 프래그먼트의 사용자 인터페이스에 대한 View를 인스턴스화합니다
        View rootView = inflater.inflate(R.layout.fragment_board_detail,
                container,
                false /* attachToRoot */);

        // 1. 프래그먼트 화면의 변수와 아이템을 연결
        createBoardView(rootView);

        // 레이아웃 인플레이션 후 Fragment 클래스에서 공통으로 사용할 변수를 생성
        BoardKindResponse boardKind = (BoardKindResponse) getArguments().getSerializable(ARG_BOARD_KIND);

        // 2. 보여질 화면의 타이틀을 세팅
        setTitle(boardKind == null ? "" : boardKind.Name);

        // 3. 공통 변수 세팅
        context = getContext();
        // The preference helper supplies the login key and the Retrofit-built service sends the
        // request; requestBoard uses both.
        pref = PreferenceHelper.getInstance(context);
        boardService = ServiceUtils.getInstance().getRetrofit(context).create(BoardService.class);

        // The restored post has to be in place before onActivityCreated, which decides from it
        // whether to request again; null is restored when the first request had not answered.
        if (savedInstanceState != null) {
            board = (BoardResponse) savedInstanceState.getSerializable(KEY_BOARD);
        }
        return rootView;
    }

    private void createBoardView(View rootView) {
        // 1. 프래그먼트 화면의 변수와 아이템을 연결
        boardLayout = rootView.findViewById(R.id.layout_board);
        // Hidden until a post has loaded so the empty fields stay out of sight; responseBoard
        // makes it visible.
        boardLayout.setVisibility(View.GONE);
        subjectText = rootView.findViewById(R.id.text_subject);
        writerText = rootView.findViewById(R.id.text_writer);
        dtText = rootView.findViewById(R.id.text_dt);
        commentText = rootView.findViewById(R.id.text_comment);
        viewText = rootView.findViewById(R.id.text_view);
        attachRecyclerView = rootView.findViewById(R.id.list_attach);
        bodyWebView = rootView.findViewById(R.id.webview_body);

        // 2. 작성자 클릭 이벤트 연결
        writerText.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the whole post, body and file list included, so a rotation needs no new request.
        outState.putSerializable(KEY_BOARD, board);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 최초인지 재생성된건지 체크
        if (savedInstanceState == null || board == null) {
            // On first creation, or when the first request had not answered before the state was
            // saved, fetch the post by the ID passed to newInstance.
            requestBoard(getArguments().getString(ARG_BOARD_ID));
        } else {
            responseBoard();
        }
    }

    // </editor-fold>

    // <editor-fold desc="7. Event">

    @Override
    public void onAttachListClick(AttachmentResponse attach) {
        // Hands the tapped attachment's URL and file name to DownloadReceiver together with the
        // hosting activity.
        DownloadReceiver.download(getActivity(),
                attach.FileURL,
                attach.FileName);
    }

    @Override
    public void onClick(View v) {
        // Relies on board being loaded: the post's author email chooses whose details the dialog
        // shows, and this fragment is passed as its listener. The child fragment manager ties the
        // dialog to this fragment, tagged with the dialog's class name.
        if (v == writerText) {
            UserInfoDialogFragment newFragment = UserInfoDialogFragment.newInstance(
                    board.RegUserEmail, this);
            newFragment.show(getChildFragmentManager(), UserInfoDialogFragment.class.getName());
        }
    }

    // </editor-fold>

    // <editor-fold desc="8. Menu event">

    private void updateControls() {
        // Makes the activity rebuild its options menu so menu items can reflect the post that just
        // loaded.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onUserInfoDialogPositiveClick() {

    }

    // </editor-fold>

    // <editor-fold desc="9. Server Request">

    private BoardResponse board;

    private void requestBoard(String boardID) {
        // Same choice as the two newInstance variants: a board kind's BoardType wins, otherwise
        // the stored board type string is sent, with boardID in either case.
        BoardKindResponse boardKind = (BoardKindResponse) getArguments().getSerializable(ARG_BOARD_KIND);

        // Needs a stored login response; its key is the first request parameter.
        String loginKey = pref.getLoginResponse().LoginKey;
        String boardType = (boardKind == null) ? getArguments().getString(ARG_BOARD_TYPE) : boardKind.BoardType;
        Call<ServiceResponse<BoardResponse>> serviceCall = boardService.Board(loginKey, boardType, boardID);

        // Only the success path is handled here, storing the post in the field before drawing it,
        // so onSaveInstanceState can save it afterwards.
        serviceCall.enqueue(new ServiceCallback<ServiceResponse<BoardResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<BoardResponse> response) {
                board = response.value;
                responseBoard();
            }
        });
    }

    // </editor-fold>

    // <editor-fold desc="10. Server Response">

    private void responseBoard() {
        // The answer can arrive after this screen was recreated or closed.
        if (!isAdded()) return;
        boardLayout.setVisibility(View.VISIBLE);
        subjectText.setText(board.Subject);
        writerText.setText(board.RegUserName);
        // The date text comes from DateUtils using the Context saved in onCreateView.
        dtText.setText(DateUtils.formatListItem(context, board.RegDt));
        // The comment count is hidden for every post.
        commentText.setVisibility(View.GONE);
        // The pattern #,##0 asks for thousands grouping with no decimals, so a Hit of 12345 reads
        // 12,345.
        viewText.setText(FormatUtils.int2string(board.Hit, "#,##0"));

        // Both views draw from board.Files: the WebView helper gets them along with the HTML, and
        // the list below gets a fresh adapter with this fragment as its click listener.
        BodyWebViewUtils.body(bodyWebView, board.Contents, board.Files);
        attachRecyclerView.setAdapter(new AttachListRecyclerAdapter(board.Files, this));

        updateControls();
    }

    // </editor-fold>

}
