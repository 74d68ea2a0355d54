/*
 * Binds one work item from a search result list to a RecyclerView row: a tinted color icon, a
 * black title filled by ControlUtils.fillWorkTitle, and a start-to-end date range. The constructor
 * looks up the three child views once and makes the whole row its own click target. setWork must
 * run before a click, because onClick passes the stored work item to the listener.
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

public class WorkSearchRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private View contentView;
    private WorkSearchItemListListener listener;

    private ImageView colorImage;
    private TextView titleText;
    private TextView subtitleText;

    /**
     * Last item given to setWork; it is null until then, and that null is what onClick would hand
     * to the listener.
     */
    private WorkListItemResponse work;

    public interface WorkSearchItemListListener {
        void onWorkSearchItemClick(WorkListItemResponse work);
    }

    public WorkSearchRecyclerViewHolder(Context context, View contentView, @NonNull WorkSearchItemListListener listener) {
        super(contentView);

        this.context = context;
        this.listener = listener;
        this.contentView = contentView;

        colorImage = contentView.findViewById(R.id.image_color);
        titleText = contentView.findViewById(R.id.text_title);
        subtitleText = contentView.findViewById(R.id.text_subtitle);

        this.contentView.setOnClickListener(this);
    }

    public void setWork(WorkListItemResponse work) {
        this.work = work;

        // An empty Color, or one that ControlUtils.getColor maps to Color.WHITE, leaves the icon's
        // current filter in place.
        if(!TextUtils.isEmpty(work.Color)) {
            int color = ControlUtils.getColor(work.Color);
            if(color != Color.WHITE) {
                colorImage.getDrawable().setColorFilter(color, PorterDuff.Mode.DST_ATOP);
            }
        }

        // Both ends of the range use the long list format, unlike WorkTaskRecyclerViewHolder,
        // which uses DateUtils.formatListItem; the subtitle reads start, a tilde, then end.
        String startText = DateUtils.formatListItemLong(context, work.StartDate);
        String endText = DateUtils.formatListItemLong(context, work.EndDate);

        ControlUtils.fillWorkTitle(context, titleText, work, Color.BLACK);
        subtitleText.setText(String.format("%s ~ %s", startText, endText));
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the row view itself are forwarded, and the listener, annotated @NonNull
        // in the constructor, is called without a null check.
        if(v == contentView) {
            this.listener.onWorkSearchItemClick(this.work);
        }
    }
}
