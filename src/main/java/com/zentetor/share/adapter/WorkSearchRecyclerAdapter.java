/*
 * Lists work search results in a RecyclerView, fetching further result pages on scroll and showing
 * a spinner row while one is pending. A scroll listener added in the constructor calls the
 * OnLoadMoreListener once the held results fall short of totalCount and the last visible row is
 * within visibleThreshold of the end, then sets isMoreLoading. Results arrive through addWorks,
 * and loaded must follow to clear the flags and record the total, or no later page is requested.
 * The list and total survive in a Bundle via saveState and restoreState.
 */
package com.zentetor.share.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.LoadingRecyclerViewHolder;
import com.zentetor.share.holder.WorkSearchRecyclerViewHolder;
import com.zentetor.share.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class WorkSearchRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements WorkSearchRecyclerViewHolder.WorkSearchItemListListener {

    // Region: Load more
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Set by refresh and the scroll listener, cleared together by loaded; a refresh in progress
     * hides the spinner row.
     */
    private boolean isMoreLoading, isRefreshLoading;
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * Result total from the latest loaded call; while it is not above works.size(), no page is
     * requested.
     */
    private int totalCount = 0;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * With 30 rows and row 24 last visible, 30 <= 24 + 5 is false; the request fires once row 25
     * is visible.
     */
    private int visibleThreshold = 5;
    // Endregion

    private static final String KEY_WORK_SEARCH_ADAPTER_TOTAL_COUNT = "KEY_WORK_SEARCH_ADAPTER_TOTAL_COUNT";
    private static final String KEY_WORK_SEARCH_ADAPTER_WORKS = "KEY_WORK_SEARCH_ADAPTER_WORKS";

    private ArrayList<WorkListItemResponse> works;

    public interface WorkSearchAdapterListener {
        void onWorkSearchClick(WorkListItemResponse work);
    }

    private WorkSearchAdapterListener listener;

    //region Load more
    public WorkSearchRecyclerAdapter(RecyclerView recyclerView, ArrayList<WorkListItemResponse> works, @NonNull WorkSearchAdapterListener listener) {
        // Needs a LinearLayoutManager already on the view, as initLoadMore casts to it.
        initLoadMore(recyclerView);
        this.works = works;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only while a more-load runs without a refresh does the extra last position become the
        // spinner; otherwise every position is a result.
        return onlyMoreLoading() && position == works.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }
    //endregion

    @Override
    public int getItemCount() {
        return works.size() + (onlyMoreLoading() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_search, parent, false);
            return new WorkSearchRecyclerViewHolder(parent.getContext(), itemView, this);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_list, parent, false);
            return new LoadingRecyclerViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        if (type == VIEW_TYPE_ITEM) {
            WorkListItemResponse work = works.get(position);
            //region Bind content
            ((WorkSearchRecyclerViewHolder) holder).setWork(work);
            //endregion
        } else if (type == VIEW_TYPE_LOADING) {
            ((LoadingRecyclerViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }

    public void saveState(Bundle outState) {
        outState.putInt(KEY_WORK_SEARCH_ADAPTER_TOTAL_COUNT, totalCount);
        outState.putSerializable(KEY_WORK_SEARCH_ADAPTER_WORKS, works);
    }

    public static WorkSearchRecyclerAdapter restoreState(RecyclerView recyclerView,
                                                         @NonNull WorkSearchAdapterListener listener,
                                                         @NonNull Bundle savedInstanceState) {
        ArrayList<WorkListItemResponse> works = (ArrayList<WorkListItemResponse>) savedInstanceState.getSerializable(KEY_WORK_SEARCH_ADAPTER_WORKS);

        WorkSearchRecyclerAdapter adapter = new WorkSearchRecyclerAdapter(recyclerView, works, listener);

        // Restored after construction, so the new adapter's paging check uses the saved total.
        adapter.totalCount = savedInstanceState.getInt(KEY_WORK_SEARCH_ADAPTER_TOTAL_COUNT);

        recyclerView.swapAdapter(adapter, false);

        return adapter;
    }

    public List<WorkListItemResponse> getWorks() {
        return works;
    }

    /**
     * isRefresh replaces the list contents with the new batch; otherwise the batch is appended,
     * with no duplicate check.
     */
    public void addWorks(List<WorkListItemResponse> works, boolean isRefresh) {
        if (isRefresh) {
            this.works.clear();
        }

        this.works.addAll(works);
        notifyDataSetChanged();
    }

    // Region: Load more
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Marks a refresh as running, blocking scroll requests until loaded; clear drops held results
     * so the list shows empty meanwhile.
     */
    public void refresh(boolean clear) {
        isRefreshLoading = true;

        if (clear) {
            this.works.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Clears both flags, so the spinner row disappears and scrolling may request again if
     * newTotalCount exceeds the held results.
     */
    public void loaded(int newTotalCount) {
        isRefreshLoading = false;
        isMoreLoading = false;

        totalCount = newTotalCount;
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

                // No further page exists once the held results reach the known total.
                if (totalCount <= works.size()) {
                    return;
                }

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (!isLoading() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // Near the end of the list

                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }

                    // Set right after requesting so repeated scroll events don't ask again; the
                    // redraw adds the spinner row.
                    isMoreLoading = true;

                    notifyDataSetChanged();
                }
            }
        });
    }
    // Endregion

    @Override
    public void onWorkSearchItemClick(WorkListItemResponse work) {
        // Forwards a row click from the holder to the adapter's listener.
        listener.onWorkSearchClick(work);
    }
}
