/*
 * Side panel listing board kinds as a selectable tree, used both for news and for ordinary boards,
 * which reports the choice to the host through SideBoardListener. Each time the activity is
 * created it fetches the board kinds, sending an empty company code for news and the stored
 * company code otherwise. Each answer builds the tree and then either reports the news home, for
 * news with no stored board, or selects the board whose MasterID is in the arguments, falling back
 * to the first top-level board. Selections write their MasterID back to the arguments.
 * treeViewState, set only on recreation, reapplies the saved expansion and silences the first
 * rebuild's report.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.BoardService;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseSimpleFragment;
import com.zentetor.share.holder.BoardKindTreeItemHolder;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import retrofit2.Retrofit;

public class SideBoardFragment extends BaseSimpleFragment implements BoardKindTreeItemHolder.BoardKindTreeItemListener {

    /**
     * Holds the selected board's MasterID, updated on each selection. For news, an empty or null
     * value leads to the home callback instead of a board.
     */
    private final static String ARG_BOARD_KIND_ID = "ARG_BOARD_KIND_ID";
    /**
     * Set at creation and never changed. It decides which company code is sent and whether the
     * home case can apply.
     */
    private final static String ARG_BOARD_IS_NEWS = "ARG_BOARD_IS_NEWS";

    private static final String KEY_TREEVIEW = "KEY_TREEVIEW";

    public static SideBoardFragment newInstance(String boardKindId, boolean isNews) {
        SideBoardFragment fragment = new SideBoardFragment();

        Bundle args = new Bundle();
        args.putString(ARG_BOARD_KIND_ID, boardKindId);
        args.putBoolean(ARG_BOARD_IS_NEWS, isNews);
        fragment.setArguments(args);

        return fragment;
    }

    //region 변수

    public SideBoardListener listener;

    private ViewGroup rootView;
    private AndroidTreeView treeView;
    /**
     * A recreated panel's saved tree, kept until its boards have arrived again. While it is set,
     * the board (or home) selected again is not reported: the host restored its content along with
     * the panel.
     */
    private String treeViewState;

    private PreferenceHelper pref;
    private BoardService boardService;

    private Context context;

    //endregion 변수

    //region LifeCycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (SideBoardListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + SideBoardListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tree view starts empty and its view is added to this frame only once the board kinds
        // arrive.
        rootView = new FrameLayout(getActivity());
        treeView = new AndroidTreeView(getActivity(), TreeNode.root());

        context = getContext();

        pref = PreferenceHelper.getInstance(context);

        ServiceUtils serviceUtils = ServiceUtils.getInstance();
        Retrofit retrofit = serviceUtils.getRetrofit(context);
        boardService = retrofit.create(BoardService.class);

        // From here treeViewState stays set until the first answer has been handled.
        if (savedInstanceState != null) {
            treeViewState = savedInstanceState.getString(KEY_TREEVIEW);
            if (!TextUtils.isEmpty(treeViewState)) {
                treeView.restoreState(treeViewState);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If reading the state fails, the key is left unset, so a recreated panel gets null and
        // behaves like a first start.
        try {
            outState.putString(KEY_TREEVIEW, treeView.getSaveState());
        } catch (NullPointerException e) {
            Log.w("hanmaru", e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A recreated panel has a new, empty container, so it fetches the boards as a first start
        // does and then applies the restored tree state.
        boolean isNews = getArguments().getBoolean(ARG_BOARD_IS_NEWS);
        requestBoardKinds(isNews);
    }

    //endregion LifeCycle

    //region Listener

    @Override
    public void onBoardKindTreeItemSelected(TreeNode node, BoardKindResponse boardKind) {
        // Kept in the arguments, which the framework restores, so a recreated panel selects the
        // same board.
        getArguments().putString(ARG_BOARD_KIND_ID, boardKind.MasterID);
        if (treeViewState == null) listener.onSideBoardKindSelected(boardKind);
    }

    @Override
    public void onBoardKindTreeItemExpanded(TreeNode node, BoardKindResponse boardKind, boolean isExpanded) {

    }

    //endregion Listener

    //region Service Request & Response

    private void requestBoardKinds(final boolean isNews) {
        // News boards are requested with an empty company code; all others use the stored company
        // code.
        LoginResponse loginResponse = pref.getLoginResponse();
        String loginKey = loginResponse.LoginKey;
        String compCode = isNews ? "" : loginResponse.CompCode;
        boardService.BoardKinds(loginKey, compCode)
                .enqueue(new ServiceCallback<ServiceResponse<BoardKindResponse[]>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<BoardKindResponse[]> response) {
                        responseBoardKinds(response.value, isNews);
                    }
                });
    }

    private void responseBoardKinds(BoardKindResponse[] boardKinds, boolean isNews) {
        // The answer can arrive after another menu has replaced this panel.
        if (!isAdded()) return;

        // Builds the tree from the answer and adds its view to the frame.
        TreeNode root = ControlUtils.getBoardKindTreeNodes(this.getActivity(), boardKinds, this);
        treeView.setRoot(root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        treeView.setSelectionModeEnabled(true);
        rootView.addView(treeView.getView());

        String boardKindId = getArguments().getString(ARG_BOARD_KIND_ID);
        // For news with no stored board, the host's home callback is called (a recreated panel
        // keeps the restored home) and no tree node is selected.
        if (isNews && TextUtils.isEmpty(boardKindId)) {
            if (treeViewState == null) listener.onSideBoardHomeSelected();
        } else {
            // Looks up the stored MasterID. When it is missing or unknown, the first top-level
            // board is chosen: with three top-level boards and no match, the first one is
            // selected. With no boards at all, nothing is selected.
            TreeNode node = ControlUtils.findTreeNode(root, new BoardKindIdCompareable(boardKindId));
            if (node == null && root.getChildren().size() > 0) {
                node = root.getChildren().get(0);
            }
            if (node != null) {
                treeView.selectNode(node, true);
            }
        }
        // The saved expansion is reapplied after the default selection, then cleared so that later
        // selections reach the host.
        treeView.restoreState(treeViewState);
        treeViewState = null;
    }

    //endregion Service Request & Response

    //region

    class BoardKindIdCompareable implements Comparable<TreeNode> {

        private String masterId;

        public BoardKindIdCompareable(String masterId) {
            this.masterId = masterId;
        }

        @Override
        public int compareTo(TreeNode treeNode) {
            // Returns 0 only for a node whose MasterID equals the target (two nulls count as
            // equal) and -1 otherwise. Every node's value must be a BoardKindResponse.
            BoardKindResponse boardKind = (BoardKindResponse)treeNode.getValue();
            return TextUtils.equals(boardKind.MasterID, this.masterId) ? 0 : -1;
        }
    }

    //endregion

    //region interface

    public interface SideBoardListener {

        /**
         * Called instead of a board selection for news when no board ID is stored.
         */
        void onSideBoardHomeSelected();

        void onSideBoardKindSelected(BoardKindResponse boardKind);
    }

    //endregion interface
}
