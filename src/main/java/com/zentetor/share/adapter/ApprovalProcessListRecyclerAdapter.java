/*
 * Lists approval processes and lets the user select at most one row. Each holder reports a click
 * back to this adapter. The adapter toggles selectedIndex, forwards the process to the owner's
 * listener, and rebinds every row so each holder can compare its position with selectedIndex.
 * saveState and restoreState carry both the list and the selection through the Bundle.
 */
package com.zentetor.share.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.ApprovalProcessResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.ApprovalProcessRecyclerViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

public class ApprovalProcessListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ApprovalProcessRecyclerViewHolder.ApprovalProcessItemListListener {

    private static final String KEY_APPROVAL_PROCESS_ADAPTER_PROCESSES = "KEY_APPROVAL_PROCESS_ADAPTER_PROCESSES";
    private static final String KEY_APPROVAL_PROCESS_ADAPTER_SELECTED_INDEX = "KEY_APPROVAL_PROCESS_ADAPTER_SELECTED_INDEX";

    public interface ApprovalProcessListAdapterListener {
        public void onApprovalProcessListClick(ApprovalProcessResponse process);
    }

    private ArrayList<ApprovalProcessResponse> processes;
    private ApprovalProcessListAdapterListener listener;
    /**
     * -1 means no row is selected.
     */
    private int selectedIndex = -1;

    /**
     * The given list is stored as is, so later changes the caller makes to it show here after a
     * notify.
     */
    public ApprovalProcessListRecyclerAdapter(ArrayList<ApprovalProcessResponse> processes, @NonNull ApprovalProcessListAdapterListener listener) {
        this.processes = processes;
        this.listener = listener;
    }

    public ApprovalProcessListRecyclerAdapter(ApprovalProcessResponse[] processes, @NonNull ApprovalProcessListAdapterListener listener) {
        // The array is copied into its own ArrayList so the adapter keeps a growable list
        // independent of the array.
        this.processes = new ArrayList<ApprovalProcessResponse>(Arrays.asList(processes));
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return processes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_approval_process_list, parent, false);
        return new ApprovalProcessRecyclerViewHolder(parent.getContext(), view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ApprovalProcessResponse process = this.processes.get(position);
        ((ApprovalProcessRecyclerViewHolder) holder).setProcess(process, position, selectedIndex);
    }

    @Override
    public void onApprovalProcessItemClick(ApprovalProcessResponse process, int position) {
        // Clicking the selected row clears it, and clicking any other row moves the selection. For
        // example, with 2 selected, clicking 2 gives -1 and clicking 4 gives 4.
        selectedIndex = position == selectedIndex ? -1 : position;
        this.listener.onApprovalProcessListClick(process);
        // A full rebind is needed because the previously selected row must also redraw as
        // unselected.
        notifyDataSetChanged();
    }

    public void saveState(Bundle outState) {
        outState.putSerializable(KEY_APPROVAL_PROCESS_ADAPTER_PROCESSES, this.processes);
        outState.putInt(KEY_APPROVAL_PROCESS_ADAPTER_SELECTED_INDEX, this.selectedIndex);
    }

    public static ApprovalProcessListRecyclerAdapter restoreState(RecyclerView processList, @NonNull ApprovalProcessListAdapterListener listener, @NonNull Bundle savedInstanceState) {
        // The -1 default keeps "nothing selected" when the key is absent.
        int selectedIndex = savedInstanceState.getInt(KEY_APPROVAL_PROCESS_ADAPTER_SELECTED_INDEX, -1);
        ArrayList<ApprovalProcessResponse> processes = (ArrayList<ApprovalProcessResponse>) savedInstanceState.getSerializable(KEY_APPROVAL_PROCESS_ADAPTER_PROCESSES);
        ApprovalProcessListRecyclerAdapter adapter = new ApprovalProcessListRecyclerAdapter(processes, listener);
        adapter.selectedIndex = selectedIndex;
        processList.swapAdapter(adapter, false);
        return adapter;
    }
}
