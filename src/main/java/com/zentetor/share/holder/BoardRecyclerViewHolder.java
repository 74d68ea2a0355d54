/*
 * Binds one board post to a list row and reports taps anywhere on the row back to a listener. The
 * adapter creates the holder once with the row view, then calls setBoard each time the row is
 * reused. The last bound post is kept in a field so the click handler can hand it back.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.response.BoardResponse;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.DateUtils;

public class BoardRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;

    /**
     * Post most recently passed to setBoard, and the value onClick reports; it is null until the
     * first bind.
     */
    private BoardResponse board;

    private final View containerLayout;

    private final ImageView photoImage;
    private final ImageView attachImage;
    private final TextView subjectText;
    private final TextView writerText;
    private final TextView dtText;
    private final TextView commentText;
    private final TextView viewText;

    private BoardListItemListListener listener;

    public interface BoardListItemListListener {
        void onBoardListItemClick(BoardResponse selected);
    }

    /**
     * The listener is required. The whole row view is the click target, not a child, so a tap
     * anywhere on the row reaches onClick.
     */
    public BoardRecyclerViewHolder(Context context, View itemView, @NonNull BoardListItemListListener listener) {
        super(itemView);

        this.context = context;
        this.containerLayout = itemView;

        this.photoImage = itemView.findViewById(R.id.image_photo);
        this.attachImage = itemView.findViewById(R.id.image_attach);
        this.subjectText = itemView.findViewById(R.id.text_subject);
        this.writerText = itemView.findViewById(R.id.text_writer);
        this.dtText = itemView.findViewById(R.id.text_dt);
        this.commentText = itemView.findViewById(R.id.text_comment);
        this.viewText = itemView.findViewById(R.id.text_view);

        this.listener = listener;

        // Event Handler
        containerLayout.setOnClickListener(this);
    }

    public void setBoard(final @NonNull BoardResponse board) {
        this.board = board;

        // A null or empty image URL hides the photo with GONE so it takes no space. This also
        // keeps a reused row from showing a stale picture.
        if(TextUtils.isEmpty(board.ImageUrl)) {
            photoImage.setVisibility(View.GONE);
        } else {
            photoImage.setVisibility(View.VISIBLE);
            ControlUtils.loadImage(board.ImageUrl).into(photoImage);
        }
        // The attachment icon shows only when Files holds at least one entry; a null array counts
        // as none.
        attachImage.setVisibility(board.Files == null || board.Files.length == 0 ? View.GONE : View.VISIBLE);
        subjectText.setText(board.Subject);
        writerText.setText(board.RegUserName);
        dtText.setText(DateUtils.formatListItem(context, board.RegDt));
        // The comment count view is always hidden in this row, whatever the post holds.
        commentText.setVisibility(View.GONE);
        // The pattern groups thousands, so a Hit of 12345 would read 12,345.
        viewText.setText(FormatUtils.int2string(board.Hit, "#,##0"));
    }

    @Override
    public void onClick(View view) {
        listener.onBoardListItemClick(board);
    }
}
