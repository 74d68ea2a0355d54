/*
 * Shows work plans as a paged list that grows on scroll, with a spinner row at the end while a
 * further page loads. The constructor hooks a scroll listener into the RecyclerView. When the user
 * nears the end and fewer plans are held than totalCount, the listener calls the
 * OnLoadMoreListener and sets isMoreLoading. New plans arrive through addPlans, and loaded must
 * then be called with the new total to clear the flags and drop the spinner. Row taps go from each
 * holder to this adapter and on to the plan listener.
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
import com.zentetor.share.holder.WorkPlanRecyclerViewHolder;
import com.zentetor.share.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class WorkPlanListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        WorkPlanRecyclerViewHolder.WorkPlanListItemListListener
{
    public interface WorkPlanListAdapterListener
    {
        void onWorkPlanListClick(WorkListItemResponse plan);
    }

    private static final String KEY_WORK_PLAN_ADAPTER_PLANS = "KEY_WORK_PLAN_ADAPTER_PLANS";
    private static final String KEY_WORK_PLAN_ADAPTER_TOTAL_COUNT = "KEY_WORK_PLAN_ADAPTER_TOTAL_COUNT";

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Either flag makes isLoading true, which blocks new load-more requests; only isMoreLoading
     * without isRefreshLoading adds the spinner row.
     */
    private boolean isRefreshLoading;
    private boolean isMoreLoading;
    /**
     * Set by loaded; the scroll listener compares it with plans.size() to decide whether more
     * pages exist.
     */
    private int totalCount = 0;

    private ArrayList<WorkListItemResponse> plans;
    private WorkPlanListAdapterListener listener;

    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * A load starts once the last visible position is within visibleThreshold rows of the end.
     */
    private int lastVisibleItem, totalItemCount, visibleThreshold = 5;

    public WorkPlanListRecyclerAdapter(RecyclerView orgRecycler, ArrayList<WorkListItemResponse> plans, @NonNull WorkPlanListAdapterListener listener)
    {
        // The cast inside initLoadMore needs the RecyclerView to use a LinearLayoutManager.
        initLoadMore(orgRecycler);

        this.plans = plans;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position)
    {
        // With 8 plans and only more-loading set, position 8 is the spinner and positions 0 to 7
        // are plans.
        return (this.onlyMoreLoading() && position == this.plans.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount()
    {
        // The extra row is counted under the same condition getItemViewType uses, so the two stay
        // consistent.
        return (this.plans.size() + (this.onlyMoreLoading() ? 1 : 0));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if(viewType == VIEW_TYPE_ITEM)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_plan_list, parent, false);
            return new WorkPlanRecyclerViewHolder(parent.getContext(), view, this);
        }
        else if(viewType == VIEW_TYPE_LOADING)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_list, parent, false);
            return new LoadingRecyclerViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int type = this.getItemViewType(position);

        if(type == VIEW_TYPE_ITEM)
        {
            WorkListItemResponse plan = this.plans.get(position);
            WorkPlanRecyclerViewHolder vh = (WorkPlanRecyclerViewHolder) holder;
            vh.setPlan(plan);
        }
        else if(type == VIEW_TYPE_LOADING)
        {
            LoadingRecyclerViewHolder vh = (LoadingRecyclerViewHolder) holder;
            vh.progressBar.setIndeterminate(true);
        }
    }

    public void saveState(Bundle outState)
    {
        outState.putInt(KEY_WORK_PLAN_ADAPTER_TOTAL_COUNT, this.totalCount);
        outState.putSerializable(KEY_WORK_PLAN_ADAPTER_PLANS, this.plans);
    }

    public static WorkPlanListRecyclerAdapter restoreState(RecyclerView orgRecycler, @NonNull WorkPlanListAdapterListener listener, @NonNull Bundle savedInstanceState)
    {
        ArrayList<WorkListItemResponse> plans = (ArrayList<WorkListItemResponse>) savedInstanceState.getSerializable(KEY_WORK_PLAN_ADAPTER_PLANS);

        WorkPlanListRecyclerAdapter adapter = new WorkPlanListRecyclerAdapter(orgRecycler, plans, listener);
        // The loading flags are not in the Bundle, so the restored adapter shows no spinner until
        // scrolling sets one.
        adapter.totalCount = savedInstanceState.getInt(KEY_WORK_PLAN_ADAPTER_TOTAL_COUNT);
        orgRecycler.swapAdapter(adapter, false);
        return adapter;
    }

    /**
     * Returns the backing list itself, so callers that change it must notify the adapter
     * themselves.
     */
    public List<WorkListItemResponse> getPlans()
    {
        return plans;
    }

    public void addPlans(List<WorkListItemResponse> list, boolean canPrepend)
    {
        // Without prepending, or when the list is empty, incoming plans are appended unchanged.
        if (canPrepend == false || this.plans.size() <= 0)
        {
            this.plans.addAll(list);
            this.notifyDataSetChanged();
            return;
        }

        // prepend ...

        WorkListItemResponse orgSeqItem = this.plans.get(0);

        // Only plans newer than the current first one are kept, cutting at the first matching
        // WorkID. For a head WorkID of 7 and incoming 9, 8, 7, 6, only 9 and 8 are inserted; with
        // no match, all are inserted.
        int nextCount = list.size();
        for (int index = 0; index < nextCount; index++)
        {
            WorkListItemResponse nextItem = list.get(index);
            if (TextUtils.equals(orgSeqItem.WorkID, nextItem.WorkID))
            {
                list = list.subList(0, index);
                break;
            }
        }

        this.plans.addAll(0, list);
        this.notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener)
    {
        this.mOnLoadMoreListener = listener;
    }

    public void refresh(boolean isClear)
    {
        // Marking a refresh hides the spinner and makes the scroll listener skip load-more until
        // loaded runs.
        this.isRefreshLoading = true;

        if(isClear)
            this.plans.clear();

        this.notifyDataSetChanged();
    }

    public void loaded(int totalCount)
    {
        this.isRefreshLoading = false;
        this.isMoreLoading = false;

        this.totalCount = totalCount;

        this.notifyDataSetChanged();
    }

    public boolean isLoading()
    {
        return (this.isRefreshLoading || this.isMoreLoading);
    }

    private boolean onlyMoreLoading()
    {
        return (this.isRefreshLoading == false && this.isMoreLoading);
    }

    private void initLoadMore(RecyclerView orgRecycler)
    {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) orgRecycler.getLayoutManager();

        orgRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Once the held plans reach the reported total, no further page is requested.
                if(totalCount <= plans.size())
                    return;

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // With 30 rows and the last visible row at 26, 30 <= 26 + 5 triggers a load; a
                // spinner row already present is part of totalItemCount.
                if(isLoading() == false && totalItemCount <= (lastVisibleItem + visibleThreshold))
                {
                    if(mOnLoadMoreListener != null)
                    {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // The flag and notify show the spinner row until loaded clears it.
                    isMoreLoading = true;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onWorkPlanListItemClick(WorkListItemResponse plan)
    {
        this.listener.onWorkPlanListClick(plan);
    }
}
