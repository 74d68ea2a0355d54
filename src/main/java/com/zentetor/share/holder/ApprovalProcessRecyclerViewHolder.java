/*
 * Binds one step of an approval process into a list row, and sends taps on the row's activity text
 * to the listener along with the step and its position.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zentetor.api.response.ApprovalProcessResponse;
import com.zentetor.app.AppConstants;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;

public class ApprovalProcessRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ApprovalProcessItemListListener {
        void onApprovalProcessItemClick(ApprovalProcessResponse process, int index);
    }

    private Context context;

    private ApprovalProcessItemListListener listener;

    public TextView nameText;
    public TextView activityText;
    public TextView createDateText;
    public TextView completeDateText;
    public TextView opinionText;

    private ApprovalProcessResponse process;
    private int index;

    public ApprovalProcessRecyclerViewHolder(Context context, View view, @NonNull ApprovalProcessItemListListener listener) {
        super(view);

        this.context = context;
        this.listener = listener;

        nameText = view.findViewById(R.id.radio_name);
        activityText = view.findViewById(R.id.text_activity);
        createDateText = view.findViewById(R.id.text_create_date);
        completeDateText = view.findViewById(R.id.text_complete_date);
        opinionText = view.findViewById(R.id.text_opinion);

        // Only the activity text takes clicks in this row.
        activityText.setOnClickListener(this);
    }

    /**
     * The opinion line shows only on the row whose position equals selectedItemPosition, and only
     * when the opinion is non-empty. For example, position 2 with selection 2 and opinion "OK"
     * shows it, while selection -1 hides it. The position is kept as the index passed back on
     * click.
     */
    public void setProcess(ApprovalProcessResponse process, int position, int selectedItemPosition) {
        this.process = process;
        this.index = position;
        nameText.setText(process.Name);
        activityText.setText(process.Activity);
        // Both dates use the app's date-time format, with "" passed as FormatUtils' third
        // argument.
        createDateText.setText(FormatUtils.date2string(process.CreateDate, AppConstants.DATETIME_FORMAT, ""));
        completeDateText.setText(FormatUtils.date2string(process.CompleteDate, AppConstants.DATETIME_FORMAT, ""));
        opinionText.setText(process.Opinion);
        opinionText.setVisibility(position == selectedItemPosition && !TextUtils.isEmpty(process.Opinion) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view == activityText) {
            listener.onApprovalProcessItemClick(process, index);
        }
    }
}
