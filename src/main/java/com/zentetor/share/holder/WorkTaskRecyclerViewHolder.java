/*
 * Binds one task to a RecyclerView row as a title with its registering user in parentheses and a
 * start-to-end date range, and forwards taps on the whole row to the listener with the task last
 * passed to setTask.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.DateUtils;

public class WorkTaskRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    
    private final TextView titleText;
    private final TextView subtitleText;
    private final View containerLayout;

    public interface WorkTaskListItemListListener {
        void onWorkTaskListItemClick(WorkListItemResponse task);
    }

    private WorkTaskListItemListListener listener;
    private Context context;
    private WorkListItemResponse task;

    public WorkTaskRecyclerViewHolder(Context context, View v, @NonNull WorkTaskListItemListListener listener) {
        super(v);
        
        this.context = context;
        this.containerLayout = v;
        this.titleText = v.findViewById(R.id.text_title);
        this.subtitleText = v.findViewById(R.id.text_subtitle);

        this.listener = listener;
        this.containerLayout.setOnClickListener(this);
    }

    public void setTask(WorkListItemResponse task) {
        this.task = task;

        String startText = DateUtils.formatListItem(context, task.StartDate);
        String endText = DateUtils.formatListItem(context, task.EndDate);

        // For Title "Report" and RegUserName "admin" the title reads "Report (admin)"; a null
        // field prints as "null".
        titleText.setText(String.format("%s (%s)", task.Title, task.RegUserName));
        subtitleText.setText(String.format("%s ~ %s", startText, endText));
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not checked, since the row container is the only view registered
        // here; before setTask the task passed on is null.
        this.listener.onWorkTaskListItemClick(this.task);
    }
}
