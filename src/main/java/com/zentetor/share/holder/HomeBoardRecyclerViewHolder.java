/*
 * Shows a home-screen board entry as a subject line plus an optional photo, and forwards taps on
 * either of them to a listener. The photo view may be absent from the inflated layout, so every
 * use of it is guarded by a null check. setBoard stores the entry that a later click reports.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.response.HomeBoardResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;

public class HomeBoardRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;

    private HomeBoardResponse board;

    private ImageView photoImage;
    private TextView subjectTitle;

    private HomeBoardItemListListener listener;

    public interface HomeBoardItemListListener {
        void onHomeBoardItemClick(HomeBoardResponse selected);
    }

    public HomeBoardRecyclerViewHolder(Context context, View itemView, @NonNull HomeBoardItemListListener listener) {
        super(itemView);

        this.context = context;

        this.photoImage = itemView.findViewById(R.id.image_photo);
        this.subjectTitle = itemView.findViewById(R.id.text_subject);

        this.listener = listener;

        // Event Handler
        if(photoImage != null) {
            photoImage.setOnClickListener(this);
        }
        subjectTitle.setOnClickListener(this);
    }

    public void setBoard(final @NonNull HomeBoardResponse board) {
        this.board = board;

        subjectTitle.setText(board.Subject);

        // Layouts without an image view skip the photo handling completely.
        if(photoImage != null) {
            // An empty Image value hides the photo so a recycled row does not keep the previous
            // entry's picture.
            if(TextUtils.isEmpty(board.Image)) {
                photoImage.setVisibility(View.GONE);
            } else {
                photoImage.setVisibility(View.VISIBLE);
                ControlUtils.loadImage(board.Image).into(photoImage);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks from any view other than these two are ignored.
        if (view == photoImage || view == subjectTitle) {
            listener.onHomeBoardItemClick(board);
        }
    }
}
