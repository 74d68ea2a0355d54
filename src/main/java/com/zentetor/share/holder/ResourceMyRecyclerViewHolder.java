/*
 * Shows one of the user's own reservations as a list row and routes four kinds of taps to the
 * listener. setResource fills the title, owner, resource name and time range. It also shows the
 * state label matching State and shows each action button only when the response flags it. onClick
 * tells the row tap apart from the cancel, begin and end buttons by identity, and passes the
 * stored reservation with each call.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentetor.api.response.ResourceMyReservationResponse;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;

public class ResourceMyRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	// field
	private Context context;
	/**
	 * Reservation from the last setResource; every callback passes this object.
	 */
	private ResourceMyReservationResponse resource;

	// widget
	private final View containerLayout;

	/**
	 * Four status labels; setResource leaves at most one of them visible, chosen by State.
	 */
	private final View state0Text;
	private final View state1Text;
	private final View state2Text;
	private final View state3Text;

	private final TextView titleText;
	private final TextView ownerText;
	private final TextView resourceNameText;
	private final TextView timeText;

	private final Button cancelButton;
	private final Button beginButton;
	private final Button endButton;

	// listener
	public interface ResourceMyListItemListListener {
		void onResourceMyListItemClick(ResourceMyReservationResponse resource);
		void onResourceMyListItemCancel(ResourceMyReservationResponse resource);
		void onResourceMyListItemBegin(ResourceMyReservationResponse resource);
		void onResourceMyListItemEnd(ResourceMyReservationResponse resource);
	}
	private ResourceMyListItemListListener listener;

	public ResourceMyRecyclerViewHolder(Context context, View itemView
			, @NonNull ResourceMyListItemListListener listener) {
		super(itemView);

		this.context = context;

		// widget
		containerLayout = itemView;

		state0Text = itemView.findViewById(R.id.text_state_0);
		state1Text = itemView.findViewById(R.id.text_state_1);
		state2Text = itemView.findViewById(R.id.text_state_2);
		state3Text = itemView.findViewById(R.id.text_state_3);

		titleText = itemView.findViewById(R.id.text_title);
		ownerText = itemView.findViewById(R.id.text_owner);
		resourceNameText = itemView.findViewById(R.id.text_resource_name);
		timeText = itemView.findViewById(R.id.text_time);

		cancelButton = itemView.findViewById(R.id.button_cancel);
		beginButton = itemView.findViewById(R.id.button_begin);
		endButton = itemView.findViewById(R.id.button_end);

		// event
		this.listener = listener;
		containerLayout.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		beginButton.setOnClickListener(this);
		endButton.setOnClickListener(this);
	}

	public void setResource(ResourceMyReservationResponse resource) {
		this.resource = resource;

		// The start carries the full date and time while the end shows only hours and minutes, so
		// the range reads as one day with a start and an end time.
		String time = String.format("%s ~ %s"
				, FormatUtils.date2string(resource.STARTTime, "yyyy. MM. dd HH:mm")
				, FormatUtils.date2string(resource.ENDTime, "HH:mm") );

		titleText.setText(resource.Title);
		ownerText.setText(resource.Owner);
		resourceNameText.setText(resource.Resource_Name);
		timeText.setText(time);

		// Each label is shown only for its own value from 0 to 3; a State outside that range hides
		// all four.
		state0Text.setVisibility(resource.State == 0 ? View.VISIBLE : View.GONE);
		state1Text.setVisibility(resource.State == 1 ? View.VISIBLE : View.GONE);
		state2Text.setVisibility(resource.State == 2 ? View.VISIBLE : View.GONE);
		state3Text.setVisibility(resource.State == 3 ? View.VISIBLE : View.GONE);

		// Button visibility comes straight from the response flags, so the holder makes no
		// decision of its own about which actions are offered.
		cancelButton.setVisibility(resource.ViewCancelBt ? View.VISIBLE : View.GONE);
		beginButton.setVisibility(resource.ViewStartBt ? View.VISIBLE : View.GONE);
		endButton.setVisibility(resource.ViewEndBt ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {

		// The buttons handle their own clicks, so a press on one of them arrives here with that
		// button rather than with the row.
		if (view == containerLayout) {
			listener.onResourceMyListItemClick(resource);
		} else if (view == cancelButton) {
			listener.onResourceMyListItemCancel(resource);
		} else if (view == beginButton) {
			listener.onResourceMyListItemBegin(resource);
		} else if (view == endButton) {
			listener.onResourceMyListItemEnd(resource);
		}
	}

}
