/*
 * Shows a fixed list of scheduled works in a RecyclerView with no paging or loading row. Each
 * row's holder reports clicks back here, and they go on to the listener given at construction;
 * saveState and restoreState keep the list across a Bundle.
 */
package com.zentetor.share.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.WorkScheduleRecyclerViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

public class WorkScheduleListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements WorkScheduleRecyclerViewHolder.WorkScheduleItemListListener {

    private static final String KEY_WORK_SCHEDULE_ADAPTER_PROCESSES = "KEY_WORK_SCHEDULE_ADAPTER_PROCESSES";

    public interface WorkScheduleListAdapterListener {
        void onWorkScheduleListClick(WorkListItemResponse work);
    }

    private ArrayList<WorkListItemResponse> works;
    private WorkScheduleListAdapterListener listener;

    public WorkScheduleListRecyclerAdapter(WorkListItemResponse[] works, @NonNull WorkScheduleListAdapterListener listener) {
        // Copies the array into a new ArrayList, which saveState can store as a Serializable and
        // which later writes to the array do not reach.
        this.works = new ArrayList<>(Arrays.asList(works));
        this.listener = listener;
    }

    public WorkScheduleListRecyclerAdapter(ArrayList<WorkListItemResponse> works, @NonNull WorkScheduleListAdapterListener listener) {
        // Unlike the array constructor, this keeps the caller's list object itself.
        this.works = works;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return works.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_schedule_list, parent, false);
        return new WorkScheduleRecyclerViewHolder(parent.getContext(), itemView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every position is a work item, so the holder is always a WorkScheduleRecyclerViewHolder.
        WorkListItemResponse work = works.get(position);
        //region Bind content
        ((WorkScheduleRecyclerViewHolder) holder).setWork(work);
        //endregion
    }

    @Override
    public void onWorkScheduleItemClick(WorkListItemResponse work) {
        listener.onWorkScheduleListClick(work);
    }

    public void saveState(Bundle outState) {
        outState.putSerializable(KEY_WORK_SCHEDULE_ADAPTER_PROCESSES, works);
    }

    public static WorkScheduleListRecyclerAdapter restoreState(RecyclerView recyclerView,
                                                               @NonNull WorkScheduleListAdapterListener listener,
                                                               @NonNull Bundle savedInstanceState) {
        // Reads back the list saveState stored under the same key.
        ArrayList<WorkListItemResponse> works = (ArrayList<WorkListItemResponse>) savedInstanceState.getSerializable(KEY_WORK_SCHEDULE_ADAPTER_PROCESSES);

        WorkScheduleListRecyclerAdapter adapter = new WorkScheduleListRecyclerAdapter(works, listener);
        // Installs the rebuilt adapter; false keeps current item views for reuse rather than
        // recycling them first.
        recyclerView.swapAdapter(adapter, false);

        return adapter;
    }
}
