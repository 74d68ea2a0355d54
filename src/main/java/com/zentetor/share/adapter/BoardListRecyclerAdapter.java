/*
 * Shows a growing list of boards in a RecyclerView, pages in more of them as the user scrolls, and
 * keeps the list across a recreated screen. A scroll listener added in the constructor asks the
 * OnLoadMoreListener for the next page once the view nears its end and more boards are known to
 * exist, and then shows one loading row below the list. The caller appends the page with addBoards
 * and must then call loaded with the server's total, which clears the loading flags; until then no
 * further page is asked for. Item clicks from the holders go straight on to the
 * BoardListAdapterListener.
 */
package com.zentetor.share.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.BoardResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.BoardRecyclerViewHolder;
import com.zentetor.share.holder.LoadingRecyclerViewHolder;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class BoardListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
        implements BoardRecyclerViewHolder.BoardListItemListListener {

    /**
     * Bundle key for totalCount; the board list itself goes into preferences under the next key.
     */
    private static final String KEY_BOARD_ADAPTER_TOTAL_COUNT = "KEY_BOARD_ADAPTER_TOTAL_COUNT";
    private static final String KEY_BOARD_ADAPTER_BOARDS = "KEY_BOARD_ADAPTER_BOARDS";

    private OnLoadMoreListener mOnLoadMoreListener;
    private BoardListAdapterListener listener;

    private Context context;
    private ArrayList<BoardResponse> boards;

    /**
     * Values returned by getItemViewType; a loading row is only ever placed at the position just
     * past the last board.
     */
    private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;
    /**
     * totalCount is the number of boards the server reports and starts at 0, so no page is asked
     * for until loaded sets it. totalItemCount and lastVisibleItem are scratch values refreshed on
     * each scroll; visibleThreshold is how many rows from the end a new page is requested.
     */
    private int totalCount = 0, totalItemCount, lastVisibleItem, visibleThreshold = 5;
    /**
     * isRefreshLoading is set by refresh, isMoreLoading by the scroll listener; loaded clears
     * both.
     */
    private boolean isRefreshLoading, isMoreLoading;

    public BoardListRecyclerAdapter(Context context, RecyclerView recyclerView,
                                    ArrayList<BoardResponse> boards, @NonNull BoardListAdapterListener listener) {

        
        // The RecyclerView must already have a LinearLayoutManager, since initLoadMore casts to
        // it; the listener reads boards only when a scroll happens, so assigning the field
        // afterwards is fine.
        initLoadMore(recyclerView);

        this.context = context;
        this.boards = boards;
        this.listener = listener;        
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 10 boards and a page loading, positions 0 to 9 are boards and position 10
        // is the loading row.
        return onlyMoreLoading() && position == boards.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The extra row appears only while a page is loading and no refresh is running, so a
        // refresh shows no footer.
        return boards.size() + (onlyMoreLoading() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board_list, parent, false);
            return new BoardRecyclerViewHolder(parent.getContext(), view, this);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_list, parent, false);
            return new LoadingRecyclerViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        
        // The type is worked out again from the position rather than read from the holder, so it
        // matches what getItemViewType gave for this position.
        int viewType = getItemViewType(position);

        if (viewType == VIEW_TYPE_ITEM) {

            BoardResponse board = boards.get(position);
            ((BoardRecyclerViewHolder) holder).setBoard(board);

        } else if (viewType == VIEW_TYPE_LOADING) {
            
            ((LoadingRecyclerViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Only totalCount goes into the Bundle; the boards are written to preferences, so restoreState
     * needs a Context reaching the same preferences.
     */
    public void saveState(Bundle outState) {
        outState.putInt(KEY_BOARD_ADAPTER_TOTAL_COUNT, totalCount);
        PreferenceHelper.getInstance(context).getUtils()
                .putSerializable(KEY_BOARD_ADAPTER_BOARDS, boards);
    }

    public static BoardListRecyclerAdapter restoreState(Context context, RecyclerView recyclerView,
                                                        @NonNull BoardListAdapterListener listener, @NonNull Bundle savedInstanceState) {

        // Reads back the list written by saveState; the constructor below then attaches a new
        // scroll listener to recyclerView.
        ArrayList<BoardResponse> boards = (ArrayList<BoardResponse>) PreferenceHelper.getInstance(context).getUtils().getSerializable(KEY_BOARD_ADAPTER_BOARDS);

        BoardListRecyclerAdapter adapter = new BoardListRecyclerAdapter(context, recyclerView, boards, listener);
        adapter.totalCount = savedInstanceState.getInt(KEY_BOARD_ADAPTER_TOTAL_COUNT);

        // swapAdapter with false keeps the current item views so the new adapter can reuse them.
        recyclerView.swapAdapter(adapter, false);
        return adapter;
    }

    /**
     * Returns the adapter's own list, so changes made through it show on screen only after a
     * notify call.
     */
    public List<BoardResponse> getBoards() {
        return boards;
    }

    public void addBoards(List<BoardResponse> boards, boolean addFirst) {
        // With an empty list there is nothing to match against, so new boards are simply appended.
        if (addFirst && this.boards.size() > 0) {
            BoardResponse firstBoard = this.boards.get(0);
            int newSize = boards.size();
            // Keeps only the new boards that come before the current first board. Example: current
            // first ID "c" and new IDs a, b, c, d give a, b at the top; with no match all new
            // boards go first.
            for (int i = 0; i < newSize; i++) {
                BoardResponse board = boards.get(i);
                if (TextUtils.equals(firstBoard.BoardID, board.BoardID)) {
                    // subList is a view of the caller's list, which addAll copies from straight
                    // away.
                    boards = boards.subList(0, i);
                    break;
                }
            }
            this.boards.addAll(0, boards);
            notifyDataSetChanged();

        } else {
            this.boards.addAll(boards);
            notifyDataSetChanged();
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * clear empties the list before new data arrives; either way the footer row stays hidden while
     * isRefreshLoading is set.
     */
    public void refresh(boolean clear) {
        isRefreshLoading = true;
        if (clear) {
            boards.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Must follow every refresh or page load, since onScrolled requests nothing while isLoading is
     * true.
     */
    public void loaded(int totalCount) {
        isRefreshLoading = false;
        isMoreLoading = false;
        this.totalCount = totalCount;
        notifyDataSetChanged();
    }

    public boolean isLoading() {
        return isRefreshLoading || isMoreLoading;
    }

    private boolean onlyMoreLoading() {
        return !isRefreshLoading && isMoreLoading;
    }

    private void initLoadMore(RecyclerView recyclerView) {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Stops once every reported board is held; with totalCount 0 before the first
                // loaded call this always returns.
                if (totalCount <= boards.size()) {
                    return;
                }
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 rows and a threshold of 5, a last visible position of 15
                // triggers (20 <= 20) but 14 does not (20 <= 19 fails).
                if (!isLoading() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Marks a page as in flight so further scrolls make no new request until
                    // loaded; notifyDataSetChanged then adds the loading row.
                    isMoreLoading = true;
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Forwards a holder's click on a board to the listener given at construction.
     */
    @Override
    public void onBoardListItemClick(BoardResponse board) {
        listener.onBoardListClick(board);
    }

    public interface BoardListAdapterListener {
        void onBoardListClick(BoardResponse board);
    }
}
