/*
 * Binds one row of an available-resource list in which the choice button picks the resource.
 * setResource stores the resource and fills the name and info texts. A press of the button sends
 * that stored resource to onResourceFindPossibleItemChoice, while other taps on the row are not
 * handled here.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentetor.api.response.ResourceFindPossibleItemResponse;
import com.zentetor.common.R;

public class ResourceFindPossibleRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	// field
	private Context context;
	private ResourceFindPossibleItemResponse resource;

	// widget
	private final TextView resourceNameText;
	private final TextView infoText;
	private final Button choiceButton;

	// listener
	public interface ResourceFindPossibleItemListListener {
		void onResourceFindPossibleItemChoice(ResourceFindPossibleItemResponse resource);
	}
	private ResourceFindPossibleItemListListener listener;

	public ResourceFindPossibleRecyclerViewHolder(Context context, View itemView
			, @NonNull ResourceFindPossibleItemListListener listener) {
		super(itemView);

		this.context = context;

		// widget
		resourceNameText = itemView.findViewById(R.id.text_resource_name);
		infoText = itemView.findViewById(R.id.text_info);
		choiceButton = itemView.findViewById(R.id.button_choice);

		// event
		this.listener = listener;
		// The button is the only widget given this click listener, so onClick only sees button
		// presses.
		choiceButton.setOnClickListener(this);
	}

	public void setResource(ResourceFindPossibleItemResponse resource) {
		this.resource = resource;

		// This is the same layout as the dialog list: with Attender_limit 4 and kind "Car", the
		// text is "4", the person_unit string, then " / Car".
		String info = String.format("%d%s / %s"
				, resource.Attender_limit, context.getString(R.string.person_unit)
				, resource.resource_kind_name);

		resourceNameText.setText(resource.Resource_name);
		infoText.setText(info);
	}

	@Override
	public void onClick(View view) {

		if (view == choiceButton) {
			listener.onResourceFindPossibleItemChoice(resource);
		}
	}

}
