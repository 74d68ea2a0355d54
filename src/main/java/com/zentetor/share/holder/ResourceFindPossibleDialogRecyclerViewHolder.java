/*
 * Binds one row of a selectable resource list in a dialog and reports checkbox changes along with
 * the resource they belong to. setResource stores the resource, sets the box without notifying and
 * fills the name and capacity texts. After that, user changes to the box call
 * onResourceFindPossibleDialogItemSelected with the stored resource.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zentetor.api.response.ResourceFindPossibleItemResponse;
import com.zentetor.common.R;

public class ResourceFindPossibleDialogRecyclerViewHolder extends RecyclerView.ViewHolder
                                                                    implements CheckBox.OnCheckedChangeListener {

	// field
	private Context context;
	/**
	 * Resource from the latest setResource call; it is read whenever the checkbox changes.
	 */
	private ResourceFindPossibleItemResponse resource;

	// widget
	private final CheckBox check;
	private final TextView resourceNameText;
	private final TextView infoText;

	// listener
	public interface ResourceFindPossibleDialogItemListListener {
		void onResourceFindPossibleDialogItemSelected(ResourceFindPossibleItemResponse resource, boolean selected);
	}
	private ResourceFindPossibleDialogItemListListener listener;

	public ResourceFindPossibleDialogRecyclerViewHolder(Context context, View itemView
			, @NonNull ResourceFindPossibleDialogItemListListener listener) {
		super(itemView);

		this.context = context;

		// widget
		check = itemView.findViewById(R.id.check);
		resourceNameText = itemView.findViewById(R.id.text_resource_name);
		infoText = itemView.findViewById(R.id.text_info);

		// event
		this.listener = listener;
		check.setOnCheckedChangeListener(this);
	}

	public void setResource(ResourceFindPossibleItemResponse resource, boolean selected) {
		this.resource = resource;

		// Unhooking the listener while the bound state is applied keeps a recycled row's
		// setChecked from being reported as a user selection of the new resource.
		check.setOnCheckedChangeListener(null);
		check.setChecked(selected);
		check.setOnCheckedChangeListener(this);

		// With Attender_limit 10 and resource_kind_name "Room", this gives "10", then the
		// person_unit string, then " / Room".
		String info = String.format("%d%s / %s"
				, resource.Attender_limit, context.getString(R.string.person_unit)
				, resource.resource_kind_name);

		resourceNameText.setText(resource.Resource_name);
		infoText.setText(info);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

		if (compoundButton == check) {
			listener.onResourceFindPossibleDialogItemSelected(resource, checked);
		}
	}

}
