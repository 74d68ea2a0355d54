/*
 * Binds one schedule entry as a list row with a colour marker, a title and a time range, and
 * reports a tap on the row. setWork formats both ends of the range through DateUtils, tints the
 * marker from the entry's colour string and lets ControlUtils fill the title in black. onClick
 * hands the stored entry to onWorkScheduleItemClick.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class WorkScheduleRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	// field
	private Context context;
	/**
	 * Entry from the latest setWork; it is passed on unchanged when the row is tapped.
	 */
	private WorkListItemResponse work;

	// widget
	private View contentView;
	private ImageView colorImage;
	private TextView titleText;
	private TextView subtitleText;

	// listener
	public interface WorkScheduleItemListListener {
		void onWorkScheduleItemClick(WorkListItemResponse work);
	}
	private WorkScheduleItemListListener listener;

	public WorkScheduleRecyclerViewHolder(Context context, View itemView
			, @NonNull WorkScheduleItemListListener listener) {
		super(itemView);

		this.context = context;
		this.listener = listener;

		// widget
		contentView = itemView;
		colorImage = itemView.findViewById(R.id.image_color);
		titleText = itemView.findViewById(R.id.text_title);
		subtitleText = itemView.findViewById(R.id.text_subtitle);

		// event
		contentView.setOnClickListener(this);
	}

	public void setWork(WorkListItemResponse work) {
		this.work = work;

		// Both ends go through the same list-item formatter, so the format of the range depends on
		// DateUtils rather than on this holder.
		String endText = DateUtils.formatListItem(context, work.EndDate);
		if (work.AllDayEvent) {
			Calendar calendar = Calendar.getInstance(); // date -> calendar
			calendar.setTime(work.EndDate);
			Date endDate = calendar.getTime();
			endText = DateUtils.formatListItem(context, endDate);
		}

		// With an empty Color, or a parsed value of Color.WHITE, no filter is applied and the
		// drawable keeps any filter it already has.
		if (!TextUtils.isEmpty(work.Color)) {
			int color = ControlUtils.getColor(work.Color);
			if (color != Color.WHITE) {
				colorImage.getDrawable().setColorFilter(color, PorterDuff.Mode.DST_ATOP);
			}
		}
		String startText = DateUtils.formatListItem(context, work.StartDate);
		// The title is filled by ControlUtils from the whole entry, with black passed as its
		// colour.
		ControlUtils.fillWorkTitle(context, titleText, work, Color.BLACK);
		subtitleText.setText(String.format("%s ~ %s", startText, endText));
	}

	@Override
	public void onClick(View view) {

		if (view == contentView) {
			listener.onWorkScheduleItemClick(work);
		}
	}

}
