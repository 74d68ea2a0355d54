/*
 * Shows an array of resource choices in a dialog list where at most one can be selected. Holders
 * report taps through ResourceFindPossibleDialogItemListListener. The adapter keeps the chosen
 * item, or null, and rebinds every row so the previous choice shows as unselected. Only the array
 * is saved, so the selection starts empty after restore.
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
import com.zentetor.share.holder.ResourceFindPossibleDialogRecyclerViewHolder;

public class ResourceFindPossibleDialogRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements ResourceFindPossibleDialogRecyclerViewHolder.ResourceFindPossibleDialogItemListListener {
	private static final String KEY_RESOURCE_ADAPTER_RESOURCES = "KEY_RESOURCE_ADAPTER_RESOURCES";

	private ResourceFindPossibleItemResponse[] resources;
	/**
	 * Matched to rows by reference in onBindViewHolder, not by equals.
	 */
	private ResourceFindPossibleItemResponse selectedResource;

	public ResourceFindPossibleDialogRecyclerAdapter(ResourceFindPossibleItemResponse[] resources) {
		this.resources = resources;
		this.selectedResource = null;
	}

	@Override
	public int getItemCount() {
		return resources.length;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_resource_find_possible_dialog, parent, false);
		return new ResourceFindPossibleDialogRecyclerViewHolder(parent.getContext(), view, this);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ResourceFindPossibleItemResponse resource = resources[position];
		((ResourceFindPossibleDialogRecyclerViewHolder)holder).setResource(resource, resource == selectedResource);
	}

	public void saveState(Bundle outState) {
		outState.putSerializable(KEY_RESOURCE_ADAPTER_RESOURCES, resources);
	}

	public static ResourceFindPossibleDialogRecyclerAdapter restoreState(RecyclerView view,
																		 @NonNull Bundle savedInstanceState) {
		ResourceFindPossibleItemResponse[] resources = (ResourceFindPossibleItemResponse[]) savedInstanceState.getSerializable(KEY_RESOURCE_ADAPTER_RESOURCES);
		ResourceFindPossibleDialogRecyclerAdapter adapter = new ResourceFindPossibleDialogRecyclerAdapter(resources);
		view.swapAdapter(adapter, false);
		return adapter;
	}

	/**
	 * selectedResource is kept, so a row shows as selected only if it holds that same object.
	 */
	public void updateResources(ResourceFindPossibleItemResponse[] resources) {
		this.resources = resources;
		notifyDataSetChanged();
	}

	public ResourceFindPossibleItemResponse getSelectedResource() {
		return selectedResource;
	}

	@Override
	public void onResourceFindPossibleDialogItemSelected(ResourceFindPossibleItemResponse resource,
														 boolean isSelected) {
		// A deselect event clears the selection whichever row sent it; rebinding every row updates
		// both the old and the new choice.
		selectedResource = isSelected ? resource : null;
		notifyDataSetChanged();
	}
}
