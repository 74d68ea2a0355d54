/*
 * Shows a paged list of approvals in a RecyclerView and adds a loading row at the bottom while the
 * next page is fetched. The constructor installs a scroll listener. When the last visible row
 * comes within five rows of the end and the server total is larger than the list held here, it
 * calls the load-more listener and sets isMoreLoading. The caller then adds items with
 * addApprovals and calls loaded, which clears both loading flags and records the new total. Row
 * clicks go from each holder through this adapter to the owner's listener, and
 * saveState/restoreState carry the list, box and total across recreation.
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

import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.api.response.ApprovalListItemResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.ApprovalRecyclerViewHolder;
import com.zentetor.share.holder.LoadingRecyclerViewHolder;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class ApprovalListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ApprovalRecyclerViewHolder.ApprovalListItemListListener {

    private static final String KEY_APPROVAL_ADAPTER_APPROVALS = "KEY_APPROVAL_ADAPTER_APPROVALS";
    private static final String KEY_APPROVAL_ADAPTER_APPROVAL_BOX = "KEY_APPROVAL_ADAPTER_APPROVAL_BOX";
    private static final String KEY_APPROVAL_ADAPTER_TOTAL_COUNT = "KEY_APPROVAL_ADAPTER_TOTAL_COUNT";

    public interface ApprovalListAdapterListener {
        public void onApprovalListClick(ApprovalListItemResponse approval);
    }

    private Context context;
    private ApprovalBoxResponse approvalBox;
    private ArrayList<ApprovalListItemResponse> approvals;
    /**
     * Only two view types exist: real approval rows and the single trailing spinner row.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private ApprovalListAdapterListener listener;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean isRefreshLoading, isMoreLoading;

    /**
     * totalCount is the server-side total passed to loaded. While it stays 0, the scroll listener
     * never asks for more.
     */
    private int totalItemCount, lastVisibleItem, totalCount = 0;
    private int visibleThreshold = 5;

    public ApprovalListRecyclerAdapter(Context context, RecyclerView approvalList, ApprovalBoxResponse approvalBox, ArrayList<ApprovalListItemResponse> approvals, @NonNull ApprovalListAdapterListener listener) {
        // This can run before the fields below are assigned, because the listener reads them only
        // when a scroll happens.
        initLoadMore(approvalList);
        this.context = context;
        this.approvalBox = approvalBox;
        this.approvals = approvals;
        this.listener = listener;
        // A null list, such as one restoreState finds nothing for, becomes an empty list, so
        // size() calls elsewhere are safe.
        if (this.approvals == null) this.approvals = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // The spinner sits one past the last approval. With 10 approvals and a load-more running,
        // position 10 is the loading row. During a refresh no spinner row is added.
        return onlyMoreLoading() && position == approvals.size() ? VIEW_TYPE_LOADING :
                VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // This must agree with getItemViewType, so the extra row is counted under the same
        // onlyMoreLoading condition.
        return approvals.size() + (onlyMoreLoading() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_approval_list, parent, false);
            return new ApprovalRecyclerViewHolder(parent.getContext(), view, approvalBox, this);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading_list, parent, false);
            return new LoadingRecyclerViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_ITEM) {
            // Item-type positions are always below approvals.size(), so this get cannot reach the
            // spinner slot.
            ApprovalListItemResponse approval = approvals.get(position);
            ((ApprovalRecyclerViewHolder) holder).setApproval(approval);
        } else if (viewType == VIEW_TYPE_LOADING) {
            ((LoadingRecyclerViewHolder)holder).progressBar.setIndeterminate(true);
        }
    }

    public void saveState(Bundle outState) {
        outState.putInt(KEY_APPROVAL_ADAPTER_TOTAL_COUNT, this.totalCount);
        outState.putSerializable(KEY_APPROVAL_ADAPTER_APPROVAL_BOX, approvalBox);
        // The list goes through PreferenceHelper rather than the Bundle, so restoreState must read
        // it back from the same place. Loading flags are not saved, and a restored adapter starts
        // idle.
        PreferenceHelper.getInstance(context).getUtils().putSerializable(KEY_APPROVAL_ADAPTER_APPROVALS, this.approvals);
    }

    public static ApprovalListRecyclerAdapter restoreState(Context context, RecyclerView approvalList, @NonNull ApprovalListAdapterListener listener, @NonNull Bundle savedInstanceState) {
        ApprovalBoxResponse approvalBox = (ApprovalBoxResponse) savedInstanceState.getSerializable(KEY_APPROVAL_ADAPTER_APPROVAL_BOX);
        ArrayList<ApprovalListItemResponse> approvals = (ArrayList<ApprovalListItemResponse>) PreferenceHelper.getInstance(context).getUtils().getSerializable(KEY_APPROVAL_ADAPTER_APPROVALS);
        ApprovalListRecyclerAdapter adapter = new ApprovalListRecyclerAdapter(context, approvalList, approvalBox, approvals, listener);
        adapter.totalCount = savedInstanceState.getInt(KEY_APPROVAL_ADAPTER_TOTAL_COUNT);
        // The new adapter replaces whatever the RecyclerView held, and the caller should use the
        // returned instance from then on.
        approvalList.swapAdapter(adapter, false);
        return adapter;
    }

    public List<ApprovalListItemResponse> getApprovals() {
        return this.approvals;
    }

    /**
     * With top=true, only entries newer than the current first approval are prepended. The
     * incoming list is cut at the first entry whose ApprovalID matches.
     */
    public void addApprovals(List<ApprovalListItemResponse> approvals, boolean top) {
        // An empty list has no first item to match, so a top insert then falls through to a plain
        // append.
        if (top && this.approvals.size() > 0) {
            ApprovalListItemResponse firstApproval = this.approvals.get(0);
            int newSize = approvals.size();
            for (int i = 0; i < newSize; i++) {
                ApprovalListItemResponse newApproval = approvals.get(i);
                if (TextUtils.equals(firstApproval.ApprovalID, newApproval.ApprovalID)) {
                    // Example: current first ID "c" and incoming [a,b,c,d] gives [a,b] prepended.
                    // If no match is found, the whole incoming list is prepended.
                    approvals = approvals.subList(0, i);
                    break;
                }
            }
            this.approvals.addAll(0, approvals);
            notifyDataSetChanged();
        } else {
            this.approvals.addAll(approvals);
            notifyDataSetChanged();
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Sets only the refresh flag. It hides the spinner row until loaded is called. With all=true
     * the old items are dropped first.
     */
    public void refresh(boolean all) {
        this.isRefreshLoading = true;
        if (all) this.approvals.clear();
        notifyDataSetChanged();
    }

    /**
     * This must follow every refresh or load-more. Otherwise isLoading stays true and no further
     * page is ever requested.
     */
    public void loaded(int totalCount) {
        this.isRefreshLoading = false;
        this.isMoreLoading = false;
        this.totalCount = totalCount;
        notifyDataSetChanged();
    }

    public boolean isLoading() {
        return this.isRefreshLoading || this.isMoreLoading;
    }

    /**
     * A refresh takes priority, so the bottom spinner shows only when a load-more runs alone.
     */
    private boolean onlyMoreLoading() {
        return !this.isRefreshLoading && this.isMoreLoading;
    }

    private void initLoadMore(final RecyclerView approvalList) {
        // The RecyclerView must already have a LinearLayoutManager, because the cast happens once,
        // here.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) approvalList.getLayoutManager();
        approvalList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This stops paging once every item the server reported is held locally.
                if (totalCount <= approvals.size()) return;
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (!isLoading()
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Setting the flag and notifying makes the spinner row appear. It also blocks
                    // further requests until loaded resets the flag.
                    isMoreLoading = true;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onApprovalListItemClick(ApprovalListItemResponse approval) {
        this.listener.onApprovalListClick(approval);
    }
}
