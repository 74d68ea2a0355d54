/*
 * Binds one mail to a swipeable list row and turns taps, long presses and swipes into listener
 * calls. setMail runs on each reuse: it stores the mail, switches between normal and edit mode,
 * and fills the date, sender and status icons. The folder given at construction decides which date
 * is shown. In edit mode a tap toggles the row's check box and reports it; otherwise it opens the
 * mail. A completed swipe to the left edge toggles read state, one to the right edge removes the
 * mail, and the row then snaps shut.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.MailListItemResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.DateUtils;

import java.util.Date;

public class MailRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SwipeLayout.SwipeListener, View.OnLongClickListener {

    private Context context;

    /**
     * Folder the list belongs to, fixed for the holder's life; its type decides which date the row
     * shows.
     */
    private MailBoxResponse mailBox;
    private MailListItemResponse mail;

    private final View layout;
    private final SwipeLayout swipeLayout;
    private final View containerLayout;

    private final TextView dayGroupText;
    private final TextView setReadText;

    private final CheckBox editCheck;
    private final ImageView unreadImage;
    private final ImageView flagImage;
    private final ImageView replyImage;
    private final ImageView attachImage;
    private final TextView dtText;
    private final TextView writerText;
    private final TextView subjectText;

    private MailListItemListListener listener;

    /**
     * Recomputed on every setMail call; true whenever a check state was passed in.
     */
    private boolean isEditMode;

    public interface MailListItemListListener {
        void onMailListItemSelect(MailListItemResponse mail, boolean checked);
        void onMailListItemToggleRead(MailListItemResponse selected);
        void onMailListItemRemove(MailListItemResponse selected);
        void onMailListItemClick(MailListItemResponse selected);
        void onMailListItemLongClick(MailListItemResponse mail);
    }

    public MailRecyclerViewHolder(Context context, View itemView, MailBoxResponse mailBox, @NonNull MailListItemListListener listener) {
        super(itemView);

        this.context = context;
        this.mailBox = mailBox;

        this.layout = itemView;
        this.swipeLayout = itemView.findViewById(R.id.swipe_layout);
        this.containerLayout = itemView.findViewById(R.id.layout_container);
        this.dayGroupText = itemView.findViewById(R.id.text_day_group);
        this.setReadText = itemView.findViewById(R.id.text_set_read);
        this.editCheck = itemView.findViewById(R.id.check_edit);
        this.unreadImage = itemView.findViewById(R.id.image_unread);
        this.flagImage = itemView.findViewById(R.id.image_flag);
        this.replyImage = itemView.findViewById(R.id.image_reply);
        this.attachImage = itemView.findViewById(R.id.image_attach);
        this.dtText = itemView.findViewById(R.id.text_dt);
        this.writerText = itemView.findViewById(R.id.text_writer);
        this.subjectText = itemView.findViewById(R.id.text_subject);

        this.listener = listener;

        // Event Handler
        containerLayout.setOnClickListener(this);
        containerLayout.setOnLongClickListener(this);
        // Swipe events are watched on the swipe layout, while taps and long presses are caught on
        // the inner container.
        swipeLayout.addSwipeListener(this);
    }

    /**
     * A null isChecked means normal mode. Any non-null value turns on edit mode and sets the box,
     * so Boolean.FALSE shows an unticked box rather than hiding it.
     */
    public void setMail(final @NonNull MailListItemResponse mail, boolean isDayGroup, Boolean isChecked) {
        this.mail = mail;

        isEditMode = isChecked != null;

        // Swiping is disabled in edit mode, and any row left open by an earlier bind is closed.
        swipeLayout.setSwipeEnabled(!isEditMode);
        swipeLayout.close();

        Date dt;
        String writer;
        // Sent-items folders use the sent time and every other folder the received time; both
        // branches take Sender as the writer.
        if("SENTITEMS".equals(mailBox.FolderType)) {
            dt = mail.SentDateTime;
            writer = mail.Sender;
        } else {
            dt = mail.ReceivedDateTime;
            writer = mail.Sender;
        }

        // The day header text is always computed but shown only when the caller marks this row as
        // the first of its day.
        dayGroupText.setVisibility(isDayGroup ? View.VISIBLE : View.GONE);
        dayGroupText.setText(DateUtils.formatListGroup(context, dt));

        // The swipe label offers the opposite of the current read state.
        setReadText.setText(mail.IsRead ? R.string.set_unread : R.string.set_read);

        editCheck.setVisibility(isChecked == null ? View.GONE : View.VISIBLE);
        editCheck.setChecked(isChecked == null ? false : isChecked);

        unreadImage.setVisibility(mail.IsRead ? View.GONE: View.VISIBLE);
        flagImage.setVisibility(mail.FlagStatus ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the reply icon's space, so the row layout does not shift between replied
        // and unreplied mail.
        replyImage.setVisibility(TextUtils.isEmpty(mail.ReturnStatus) ? View.INVISIBLE : View.VISIBLE);
        attachImage.setVisibility(mail.IsHasAttach ? View.VISIBLE: View.GONE);
        dtText.setText(DateUtils.formatListItem(context, dt));
        writerText.setText(writer);
        // Unread mail shows the sender in bold.
        writerText.setTypeface(mail.IsRead ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        subjectText.setText(mail.Subject);
    }

    @Override
    public void onClick(View view) {
        // The box is toggled here rather than by touching it directly, so the state read back
        // right after is the one reported.
        if(isEditMode) {
            editCheck.toggle();
            listener.onMailListItemSelect(mail, editCheck.isChecked());
        }  else {
            listener.onMailListItemClick(mail);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        listener.onMailListItemLongClick(mail);
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {

    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // Left: ToggleRead(Status), Right: Remove
        SwipeLayout.DragEdge edge = layout.getDragEdge();
        // The drag edge reported by the layout picks the action; any other edge does nothing.
        if(edge == SwipeLayout.DragEdge.Left) {
            listener.onMailListItemToggleRead(mail);
        } else if(edge == SwipeLayout.DragEdge.Right) {
            listener.onMailListItemRemove(mail);
        }

        // Close
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Closing is posted to run after the open callback returns, and false closes
                // without animation.
                swipeLayout.close(false);
            }
        });
    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

    @Override
    public void onClose(SwipeLayout layout) {

    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

    }
}
