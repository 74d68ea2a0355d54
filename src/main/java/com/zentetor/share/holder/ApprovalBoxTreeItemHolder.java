/*
 * Builds and drives the row view for one approval box node in an AndroidTreeView. Each row has a
 * radio button to select the box and a checkbox to expand or collapse its children. createNodeView
 * inflates the given layout, fills in the label and the optional icon, asks the listener whether
 * the box can be selected, and wires up the handlers. Selecting a row deselects every other
 * selected node, and both selection and expansion are reported to the listener, which may be null.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

public class ApprovalBoxTreeItemHolder extends
        TreeNode.BaseNodeViewHolder<ApprovalBoxResponse> implements CompoundButton.OnCheckedChangeListener {

    public interface ApprovalBoxTreeItemListener {
        boolean onApprovalBoxTreeItemSelectable(TreeNode node, ApprovalBoxResponse approvalBox);
        void onApprovalBoxTreeItemSelected(TreeNode node, ApprovalBoxResponse approvalBox);
        void onApprovalBoxTreeItemExpanded(TreeNode node, ApprovalBoxResponse approvalBox, boolean expanded);
    }

    private ApprovalBoxTreeItemListener listener;

    private RadioButton nameRadio;
    private CheckBox expandCheck;

    private int layoutResId;
    private boolean hasIcon;

    public ApprovalBoxTreeItemHolder(Context context, ApprovalBoxTreeItemListener listener, int layoutResId, boolean hasIcon) {
        super(context);

        this.listener = listener;
        this.layoutResId = layoutResId;
        this.hasIcon = hasIcon;
    }

    @Override
    public View createNodeView(TreeNode node, final ApprovalBoxResponse approvalBox) {
        // Without a context no view is built and null is returned.
        if (context == null)
            return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(layoutResId, null, false);

        this.approvalBox = approvalBox;

        nameRadio = view.findViewById(R.id.radio_name);
        expandCheck = view.findViewById(R.id.check_expand);
        // The icon is set only when the holder was built with hasIcon; a resource id of 0 leaves
        // the drawable empty.
        if (hasIcon) {
            int drawableLeft = getIconResourceId(this.approvalBox.FolderId);
            nameRadio.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
        }
        // Only the ARRIVE box shows its unread count with the name, formatted by
        // ControlUtils.getNameCount.
        if ("ARRIVE".equals(this.approvalBox.FolderId)) {
            nameRadio.setText(ControlUtils.getNameCount(this.approvalBox.DisplayName, this.approvalBox.UnreadCount));
        } else {
            nameRadio.setText(this.approvalBox.DisplayName);
        }
        nameRadio.setChecked(node.isSelected());

        // INVISIBLE rather than GONE keeps the expand box's space, so leaf rows line up with
        // parent rows.
        expandCheck.setVisibility(node.getChildren().size() > 0 ? View.VISIBLE : View.INVISIBLE);

        // The handlers are attached after the initial setChecked, so setting that state does not
        // fire onCheckedChanged.
        setEnableListener(true);

        // With no listener every box is selectable; otherwise the listener decides for each box.
        if (listener == null) {
            nameRadio.setEnabled(true);
        } else {
            boolean selectable = listener.onApprovalBoxTreeItemSelectable(mNode, this.approvalBox);
            nameRadio.setEnabled(selectable);
        }

        return view;
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        // Outside selection mode the radio is hidden, and in both modes its checked state is
        // resynced from the node.
        nameRadio.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        nameRadio.setChecked(mNode.isSelected());
    }

    private ApprovalBoxResponse approvalBox;
    private long lastCheckedTime;
    @Override
    public void onCheckedChanged(CompoundButton button, final boolean isChecked) {
        if (button == nameRadio) {
            // single selection: deselect all other nodes
            AndroidTreeView treeView = getTreeView();
            for (TreeNode treeNode : treeView.getSelected())
                if (treeNode != mNode)
                    treeView.selectNode(treeNode, false);

            // apply the selection state after the UI has synced
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mNode.setSelected(isChecked);
                }
            });

            // A tap on an unchecked radio fires both the checked change and the click handler, and
            // each calls this method with true. The 100 ms window reports the selection once: with
            // calls at 5000 and 5004 ms, the second fails 5000 < 4904 and is skipped.
            // lastCheckedTime starts at 0, so the first check always passes.
            long currentTime = System.currentTimeMillis();
            if (isChecked && lastCheckedTime < currentTime - 100) {
                lastCheckedTime = currentTime;
                if (listener != null)
                    listener.onApprovalBoxTreeItemSelected(mNode, approvalBox);
            }
        } else if (button == expandCheck) {
            // The node is expanded or collapsed first, so the listener receives the node's
            // resulting state rather than the raw checkbox value.
            if (isChecked) {
                tView.expandNode(mNode);
            } else {
                tView.collapseNode(mNode);
            }

            if (listener != null)
                listener.onApprovalBoxTreeItemExpanded(mNode, approvalBox, mNode.isExpanded());
        }
    }

    /**
     * Passing false detaches all three handlers, so checked states can be changed without
     * callbacks. The click handler also reports a tap on an already-checked radio, which fires no
     * checked change.
     */
    public void setEnableListener(boolean enableListener) {
        nameRadio.setOnCheckedChangeListener(enableListener ? this : null);
        nameRadio.setOnClickListener(enableListener ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckedChanged(nameRadio, true);
            }
        } : null);
        expandCheck.setOnCheckedChangeListener(enableListener ? this : null);
    }

    /**
     * Maps a folder ID to its icon; TEMP and any unlisted ID give 0, which means no drawable.
     */
    private int getIconResourceId(String folderId) {
        if ("TEMP".equals(folderId)) {
            return 0;
        } else if ("DRAFT".equals(folderId)) {
            return R.drawable.ic_approval_box_draft;
        } else if ("ARRIVE".equals(folderId)) {
            return R.drawable.ic_approval_box_arrive;
        } else if ("PROCESS".equals(folderId)) {
            return R.drawable.ic_approval_box_process;
        } else if ("REJECT".equals(folderId)) {
            return R.drawable.ic_approval_box_reject;
        } else if ("RECEIVE_P".equals(folderId)) {
            return R.drawable.ic_approval_box_receivep;
        }
        return 0;
    }

}
