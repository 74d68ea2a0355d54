/*
 * Shows the user's reservations as a growing, paged list, with a spinner row at the end while the
 * next page loads. A scroll listener registered in the constructor watches how near the end the
 * user is. While fewer items are held than totalCount, it asks the OnLoadMoreListener for more and
 * sets isMoreLoading. The caller then adds rows with addResources and must call loaded with the
 * new total, which clears both loading flags and removes the spinner. Click, cancel, begin and end
 * events from holders are passed one to one to the adapter listener.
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

import com.zentetor.api.response.ResourceMyReservationResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.LoadingRecyclerViewHolder;
import com.zentetor.share.holder.ResourceMyRecyclerViewHolder;
import com.zentetor.share.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class ResourceMyListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        ResourceMyRecyclerViewHolder.ResourceMyListItemListListener
{
    public interface ResourceMyListAdapterListener
    {
        void onResourceMyListClick(ResourceMyReservationResponse resource);
        void onResourceMyListCancel(ResourceMyReservationResponse resource);
        void onResourceMyListBegin(ResourceMyReservationResponse resource);
        void onResourceMyListEnd(ResourceMyReservationResponse resource);
    }

    private static final String KEY_RESOURCE_ADAPTER_RESOURCES = "KEY_RESOURCE_ADAPTER_RESOURCES";
    private static final String KEY_RESOURCE_ADAPTER_TOTAL_COUNT = "KEY_RESOURCE_ADAPTER_TOTAL_COUNT";

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * refresh sets isRefreshLoading and the scroll listener sets isMoreLoading. Either flag blocks
     * further load-more requests, but the spinner row shows only when isMoreLoading is set on its
     * own.
     */
    private boolean isRefreshLoading;
    private boolean isMoreLoading;
    /**
     * This is the server-reported total, set by loaded; while it is no greater than the list size,
     * scrolling never asks for more.
     */
    private int totalCount = 0;

    private ArrayList<ResourceMyReservationResponse> resources;
    private ResourceMyListAdapterListener listener;

    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * visibleThreshold is how close to the end, in positions, the last visible row must be for a
     * load to start; the other two are scratch values written by the scroll listener.
     */
    private int lastVisibleItem, totalItemCount, visibleThreshold = 5;

    public ResourceMyListRecyclerAdapter(RecyclerView orgRecycler, ArrayList<ResourceMyReservationResponse> resources, @NonNull ResourceMyListAdapterListener listener)
    {
        // The RecyclerView's layout manager must be a LinearLayoutManager, or the cast in
        // initLoadMore fails.
        initLoadMore(orgRecycler);

        this.resources = resources;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The spinner sits one past the last item: with 10 items and only more-loading set,
        // position 10 is VIEW_TYPE_LOADING and positions 0 to 9 are items.
        return (this.onlyMoreLoading() && position == this.resources.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount()
    {
        // The spinner row is counted exactly when onlyMoreLoading is true, which keeps this in
        // step with getItemViewType.
        return (this.resources.size() + (this.onlyMoreLoading() ? 1 : 0));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if(viewType == VIEW_TYPE_ITEM)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_resource_my_list, parent, false);
            return new ResourceMyRecyclerViewHolder(parent.getContext(), view, this);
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
            ResourceMyReservationResponse resource = this.resources.get(position);
            ResourceMyRecyclerViewHolder vh = (ResourceMyRecyclerViewHolder) holder;
            vh.setResource(resource);
        }
        else if(type == VIEW_TYPE_LOADING)
        {
            LoadingRecyclerViewHolder vh = (LoadingRecyclerViewHolder) holder;
            vh.progressBar.setIndeterminate(true);
        }
    }

    public void saveState(Bundle outState)
    {
        outState.putInt(KEY_RESOURCE_ADAPTER_TOTAL_COUNT, this.totalCount);
        outState.putSerializable(KEY_RESOURCE_ADAPTER_RESOURCES, this.resources);
    }

    public static ResourceMyListRecyclerAdapter restoreState(RecyclerView orgRecycler, @NonNull ResourceMyListAdapterListener listener, @NonNull Bundle savedInstanceState)
    {
        // The loading flags are not saved, so a restored adapter starts with neither flag set and
        // no spinner row.
        ArrayList<ResourceMyReservationResponse> resources = (ArrayList<ResourceMyReservationResponse>) savedInstanceState.getSerializable(KEY_RESOURCE_ADAPTER_RESOURCES);

        // The constructor registers another scroll listener on orgRecycler, this time bound to the
        // new adapter.
        ResourceMyListRecyclerAdapter adapter = new ResourceMyListRecyclerAdapter(orgRecycler, resources, listener);
        adapter.totalCount = savedInstanceState.getInt(KEY_RESOURCE_ADAPTER_TOTAL_COUNT);
        orgRecycler.swapAdapter(adapter, false);
        return adapter;
    }

    public void addResources(List<ResourceMyReservationResponse> list, boolean canPrepend)
    {
        // Rows are appended as given when prepending is not asked for or there is no head row to
        // align with; this path does no duplicate check.
        if(canPrepend == false || this.resources.size() <= 0)
        {
            this.resources.addAll(list);
            this.notifyDataSetChanged();
            return;
        }

        // prepend ...

        ResourceMyReservationResponse orgSeqItem = this.resources.get(0);

        // The incoming list is cut just before the first item whose SEQ equals the current head's
        // SEQ, so only newer rows go on top. For a head with SEQ c and incoming a, b, c, d, only a
        // and b are prepended; with no match, the whole list is prepended.
        int nextCount = list.size();
        for(int index = 0; index < nextCount; index++)
        {
            ResourceMyReservationResponse nextItem = list.get(index);
            if(TextUtils.equals(orgSeqItem.SEQ, nextItem.SEQ))
            {
                list = list.subList(0, index);
                break;
            }
        }

        this.resources.addAll(0, list);
        this.notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener)
    {
        this.mOnLoadMoreListener = listener;
    }

    public void refresh(boolean isClear)
    {
        // Setting the flag hides the spinner row and stops the scroll listener from starting a
        // load-more while the refresh runs.
        this.isRefreshLoading = true;

        if(isClear)
            this.resources.clear();

        this.notifyDataSetChanged();
    }

    public void loaded(int totalCount)
    {
        this.isRefreshLoading = false;
        this.isMoreLoading = false;

        // The new total decides whether later scrolling may request another page.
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

                // Nothing is requested once every reported item is held, for example a totalCount
                // of 40 with 40 rows.
                if(totalCount <= resources.size())
                    return;

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // A load fires when the end is within visibleThreshold: with 20 rows and the last
                // visible row at 15, 20 <= 15 + 5 starts it. totalItemCount includes any spinner
                // row.
                if(isLoading() == false && totalItemCount <= (lastVisibleItem + visibleThreshold))
                {
                    if(mOnLoadMoreListener != null)
                    {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Setting the flag and notifying adds the spinner row, which stays until
                    // loaded is called.
                    isMoreLoading = true;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onResourceMyListItemClick(ResourceMyReservationResponse resource)
    {
        this.listener.onResourceMyListClick(resource);
    }

    @Override
    public void onResourceMyListItemCancel(ResourceMyReservationResponse resource)
    {
        this.listener.onResourceMyListCancel(resource);
    }

    @Override
    public void onResourceMyListItemBegin(ResourceMyReservationResponse resource)
    {
        this.listener.onResourceMyListBegin(resource);
    }

    @Override
    public void onResourceMyListItemEnd(ResourceMyReservationResponse resource)
    {
        this.listener.onResourceMyListEnd(resource);
    }
}
