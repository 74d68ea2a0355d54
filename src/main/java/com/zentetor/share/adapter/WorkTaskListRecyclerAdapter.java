/*
 * Holds a paged list of work tasks for a RecyclerView and asks for the next page when the user
 * scrolls near the bottom, appending a spinner row while it waits. The scroll listener installed
 * by the constructor fires only when tasks.size() is below totalCount, no load is running and the
 * last visible row is within visibleThreshold of the end. It then calls the OnLoadMoreListener and
 * sets isMoreLoading. New pages come in through addTasks, and a following loaded call resets the
 * flags and the total. saveState and restoreState move the tasks and total through a Bundle.
 */
package com.zentetor.share.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.LoadingRecyclerViewHolder;
import com.zentetor.share.holder.WorkTaskRecyclerViewHolder;
import com.zentetor.share.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class WorkTaskListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements WorkTaskRecyclerViewHolder.WorkTaskListItemListListener {

    // Region: Load more
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * isRefreshLoading outranks isMoreLoading: with both set, isLoading is true but no spinner row
     * is shown.
     */
    private boolean isMoreLoading, isRefreshLoading;
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * Stays 0 until loaded gives a total, so an adapter built by the constructor alone never pages
     * on its own.
     */
    private int totalCount = 0;
    private int totalItemCount;
    private int lastVisibleItem;
    private int visibleThreshold = 5;
    // Endregion

    private static final String KEY_WORK_TASK_ADAPTER_TOTAL_COUNT = "KEY_WORK_TASK_ADAPTER_TOTAL_COUNT";
    private static final String KEY_WORK_TASK_ADAPTER_TASKS = "KEY_WORK_TASK_ADAPTER_TASKS";

    /**
     * The constructor's list object itself; addTasks and refresh modify it in place.
     */
    private ArrayList<WorkListItemResponse> tasks;

    public interface WorkTaskListAdapterListener {
        void onWorkTaskListClick(WorkListItemResponse task);
    }

    private WorkTaskListAdapterListener listener;

    //region Load more
    public WorkTaskListRecyclerAdapter(RecyclerView recyclerView, ArrayList<WorkListItemResponse> tasks, @NonNull WorkTaskListAdapterListener listener) {
        initLoadMore(recyclerView);
        this.tasks = tasks;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // With 8 tasks during a more-load, getItemCount is 9 and position 8 is the spinner.
        return onlyMoreLoading() && position == tasks.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }
    //endregion

    @Override
    public int getItemCount() {
        return tasks.size() + (onlyMoreLoading() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_task_list, parent, false);
            return new WorkTaskRecyclerViewHolder(parent.getContext(), itemView, this);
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
            // Item positions run from 0 to tasks.size() - 1, as only the spinner lies beyond.
            WorkListItemResponse task = tasks.get(position);
            //region Bind content
            ((WorkTaskRecyclerViewHolder) holder).setTask(task);
            //endregion
        } else if (type == VIEW_TYPE_LOADING) {
            ((LoadingRecyclerViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }

    public void saveState(Bundle outState) {
        outState.putInt(KEY_WORK_TASK_ADAPTER_TOTAL_COUNT, totalCount);
        outState.putSerializable(KEY_WORK_TASK_ADAPTER_TASKS, tasks);
    }

    public static WorkTaskListRecyclerAdapter restoreState(RecyclerView recyclerView,
                                                           @NonNull WorkTaskListAdapterListener listener,
                                                           @NonNull Bundle savedInstanceState) {
        ArrayList<WorkListItemResponse> tasks = (ArrayList<WorkListItemResponse>) savedInstanceState.getSerializable(KEY_WORK_TASK_ADAPTER_TASKS);

        WorkTaskListRecyclerAdapter adapter = new WorkTaskListRecyclerAdapter(recyclerView, tasks, listener);

        // saveState stored the total with the list; without it the restored adapter would not page
        // until the next loaded call.
        adapter.totalCount = savedInstanceState.getInt(KEY_WORK_TASK_ADAPTER_TOTAL_COUNT);

        // false keeps the view's current item views for reuse instead of recycling them before the
        // switch.
        recyclerView.swapAdapter(adapter, false);

        return adapter;
    }

    public List<WorkListItemResponse> getTasks() {
        return tasks;
    }

    /**
     * checkDuplicate with held tasks prepends only the incoming tasks that come before the current
     * first task's WorkID: holding [X, Y] and receiving [V, W, X, Y] adds [V, W], giving [V, W, X,
     * Y]. If that WorkID is absent the whole batch is prepended; without checkDuplicate, or with
     * an empty list, the batch is appended.
     */
    public void addTasks(List<WorkListItemResponse> tasks, boolean checkDuplicate) {
        if (checkDuplicate && this.tasks.size() > 0) {
            WorkListItemResponse firstTask = this.tasks.get(0);
            for (int i = 0; i < tasks.size(); i++) {
                WorkListItemResponse task = tasks.get(i);
                if (TextUtils.equals(firstTask.WorkID, task.WorkID)) {
                    // A view of the caller's list, read only by addAll below.
                    tasks = tasks.subList(0, i);
                    break;
                }
            }

            this.tasks.addAll(0, tasks);
            notifyDataSetChanged();
        } else {
            this.tasks.addAll(tasks);
            notifyDataSetChanged();
        }
    }

    // Region: Load more
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Blocks scroll requests until loaded; with clear the list is emptied before the redraw.
     */
    public void refresh(boolean clear) {
        isRefreshLoading = true;

        if (clear) {
            this.tasks.clear();
        }
        notifyDataSetChanged();
    }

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
        // True only for a scroll-triggered load with no refresh running; drives the spinner row.
        return !isRefreshLoading && isMoreLoading;
    }

    private void initLoadMore(RecyclerView recyclerView) {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Returns before any layout lookups when nothing more can be fetched.
                if (totalCount <= tasks.size()) {
                    return;
                }

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Counts rows including any spinner row; fires once the last visible row is within
                // visibleThreshold rows of the end.
                if (!isLoading() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // Near the end of the list

                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }

                    isMoreLoading = true;

                    notifyDataSetChanged();
                }
            }
        });
    }
    // Endregion

    @Override
    public void onWorkTaskListItemClick(WorkListItemResponse task) {
        // Passes a holder's click on to the listener given at construction.
        listener.onWorkTaskListClick(task);
    }
}
