/*
 * Shows a fixed array of resource choices in a RecyclerView, one row per element. Each holder gets
 * this adapter as its item listener, so a row choice travels from holder to
 * onResourceFindPossibleItemChoice to the listener given at construction. updateResources swaps in
 * a whole new array, and saveState and restoreState carry the array across a Bundle.
 */
package com.zentetor.share.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.ResourceFindPossibleItemResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.ResourceFindPossibleRecyclerViewHolder;

public class ResourceFindPossibleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        ResourceFindPossibleRecyclerViewHolder.ResourceFindPossibleItemListListener
{
    public interface ResourceFindPossibleAdapterListener
    {
        void onResourceFindPossibleChoice(ResourceFindPossibleItemResponse resource);
    }

    /**
     * saveState writes the array under this key and restoreState reads it back from the same key.
     */
    private static final String KEY_RESOURCE_ADAPTER_RESOURCES = "KEY_RESOURCE_ADAPTER_RESOURCES";

    private ResourceFindPossibleItemResponse[] resources;
    private ResourceFindPossibleAdapterListener listener;

    public ResourceFindPossibleRecyclerAdapter(ResourceFindPossibleItemResponse[] resources, @NonNull ResourceFindPossibleAdapterListener listener)
    {
        this.resources = resources;
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        // The array is read directly, so it must be non-null before the RecyclerView asks for a
        // count; an empty array shows no rows.
        return this.resources.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_resource_find_possible, parent, false);

        // Passing this adapter as the holder's listener routes row choices back through
        // onResourceFindPossibleItemChoice.
        return new ResourceFindPossibleRecyclerViewHolder(parent.getContext(), view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ResourceFindPossibleItemResponse resource = this.resources[position];

        ResourceFindPossibleRecyclerViewHolder vh = (ResourceFindPossibleRecyclerViewHolder) holder;
        vh.setResource(resource);
    }

    public void saveState(Bundle outState)
    {
        outState.putSerializable(KEY_RESOURCE_ADAPTER_RESOURCES, this.resources);
    }

    public static ResourceFindPossibleRecyclerAdapter restoreState(RecyclerView orgRecycler, @NonNull ResourceFindPossibleAdapterListener listener, @NonNull Bundle savedInstanceState)
    {
        ResourceFindPossibleItemResponse[] resources = (ResourceFindPossibleItemResponse[]) savedInstanceState.getSerializable(KEY_RESOURCE_ADAPTER_RESOURCES);

        ResourceFindPossibleRecyclerAdapter adapter = new ResourceFindPossibleRecyclerAdapter(resources, listener);
        // Passing false keeps the existing views so the new adapter can rebind them, instead of
        // removing and recycling them first.
        orgRecycler.swapAdapter(adapter, false);
        return adapter;
    }

    public void updateResources(ResourceFindPossibleItemResponse[] items)
    {
        this.resources = items;
        // A full data-set change is signalled because the new array may differ in length and
        // content anywhere.
        this.notifyDataSetChanged();
    }

    @Override
    public void onResourceFindPossibleItemChoice(ResourceFindPossibleItemResponse resource)
    {
        this.listener.onResourceFindPossibleChoice(resource);
    }
}
