/*
 * Binds one work-report row and passes a tap on it to the listener. setReport keeps the report and
 * writes the title followed by the author's name in brackets, then a date-only range built from
 * StartDate and EndDate. onWorkReportListItemClick receives the kept report.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;

public class WorkReportRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	// field
	private Context context;
	/**
	 * Report from the latest setReport; null until the first bind.
	 */
	private WorkListItemResponse report;

	// widget
	private final View containerLayout;
	private final TextView titleText;
	private final TextView subtitleText;

	// listener
	public interface WorkReportListItemListListener {
		void onWorkReportListItemClick(WorkListItemResponse report);
	}
	private WorkReportListItemListListener listener;

	public WorkReportRecyclerViewHolder(Context context, View itemView
			, @NonNull WorkReportListItemListListener listener) {
		super(itemView);

		this.context = context;

		// widget
		containerLayout = itemView;
		titleText = itemView.findViewById(R.id.text_title);
		subtitleText = itemView.findViewById(R.id.text_subtitle);

		// event
		this.listener = listener;
		// The click listener sits on the row itself, so a tap anywhere on the item is reported.
		containerLayout.setOnClickListener(this);
	}

	public void setReport(WorkListItemResponse report) {
		this.report = report;

		String startText = FormatUtils.date2string(report.StartDate, "yyyy-MM-dd");
		String endText = FormatUtils.date2string(report.EndDate, "yyyy-MM-dd");

		// For Title "Weekly" and RegUserName "R", the first line reads "Weekly (R)".
		titleText.setText(String.format("%s (%s)", report.Title, report.RegUserName));
		subtitleText.setText(String.format("%s ~ %s", startText, endText));
	}

	@Override
	public void onClick(View view) {
		listener.onWorkReportListItemClick(report);
	}

}
