/*
 * Binds one approval list row and reports a tap anywhere on it to the listener, along with the
 * item bound to that row. The box the list belongs to is fixed for each holder and decides how the
 * date lines read: which label the first date gets, and whether the completion date is shown at
 * all.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.api.response.ApprovalListItemResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.DateUtils;

public class ApprovalRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ApprovalListItemListListener {
        void onApprovalListItemClick(ApprovalListItemResponse approval);
    }

    private Context context;
    private ApprovalBoxResponse approvalBox;

    private final View containerLayout;
    private final ImageView attachImage;
    private final TextView subjectText;
    private final TextView writerText;
    private final TextView formNameText;
    private final TextView createDtText;
    private final TextView completeDtText;

    private ApprovalListItemListListener listener;
    private ApprovalListItemResponse approval;

    private String createLabel;
    private String completeLabel;
    private String completeAllLabel;

    public ApprovalRecyclerViewHolder(Context context, View containerLayout, ApprovalBoxResponse approvalBox, @NonNull ApprovalListItemListListener listener) {
        super(containerLayout);

        this.context = context;
        // Every item this holder binds is read against this same box's FolderId.
        this.approvalBox = approvalBox;

        this.containerLayout = containerLayout;
        attachImage = containerLayout.findViewById(R.id.image_attach);
        subjectText = containerLayout.findViewById(R.id.text_subject);
        writerText = containerLayout.findViewById(R.id.text_writer);
        formNameText = containerLayout.findViewById(R.id.text_form_name);
        createDtText = containerLayout.findViewById(R.id.text_create_dt);
        completeDtText = containerLayout.findViewById(R.id.text_complete_dt);

        this.listener = listener;

        // The whole row is the click target, so the listener gets whichever item was bound last.
        this.containerLayout.setOnClickListener(this);

        // The labels are read once per holder, so binding does not repeat the resource lookups.
        createLabel = context.getString(R.string.approval_create);
        completeLabel = context.getString(R.string.approval_complete);
        completeAllLabel = context.getString(R.string.approval_complete_all);
    }

    public void setApproval(ApprovalListItemResponse approval) {
        this.approval = approval;

        // In the COMPLETE box the first date line carries the complete-all label; in every other
        // box it carries the create label.
        String gbnName = "COMPLETE".equals(approvalBox.FolderId) ? completeAllLabel : createLabel;
        // The ARRIVE box hides the completion date line; the line is still filled in below, just
        // not shown.
        boolean hideComplete = "ARRIVE".equals(approvalBox.FolderId);

        completeDtText.setVisibility(hideComplete ? View.GONE : View.VISIBLE);
        attachImage.setVisibility(approval.IsFiles ? View.VISIBLE : View.GONE);
        subjectText.setText(approval.Title);
        writerText.setText(approval.DisplayName);
        // The form name is wrapped in brackets, for example "[Leave]", and both date lines read
        // "label : formatted date".
        formNameText.setText(String.format("[%s]", approval.FormName));
        createDtText.setText(String.format("%s : %s", gbnName, DateUtils.formatDetail(context, approval.CreateDate)));
        completeDtText.setText(String.format("%s : %s", completeLabel, DateUtils.formatDetail(context, approval.CompleteDate)));
    }

    @Override
    public void onClick(View view) {
        listener.onApprovalListItemClick(approval);
    }
}
