/*
 * Renders one mail folder as a tree node, with a radio button to select the folder and a check box
 * to expand or collapse it. createNodeView inflates the caller's layout, fills it from the folder
 * and then attaches listeners; the tree later calls toggleSelectionMode and the change handlers.
 * Selecting a node deselects every other selected node, so one folder stays selected. The optional
 * listener decides whether a folder may be selected and is told about selections and expansions.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.Set;

public class MailBoxTreeItemHolder extends TreeNode.BaseNodeViewHolder<MailBoxResponse> implements CompoundButton.OnCheckedChangeListener {

    private MailBoxResponse mailBox;
    /**
     * Time in milliseconds of the last reported selection; repeat reports within 100 ms are
     * dropped.
     */
    private long lastCheckedTime;

    private RadioButton nameRadio;
    private CheckBox expandCheck;

    /**
     * Layout inflated for each node, supplied by the caller.
     */
    private int layoutResId;
    private boolean hasIcon;
    private MailBoxTreeItemListener listener;

    public interface MailBoxTreeItemListener {
        boolean onMailBoxTreeItemSelectable(TreeNode node, MailBoxResponse box);
        void onMailBoxTreeItemSelected(TreeNode node, MailBoxResponse box);
        void onMailBoxTreeItemExpanded(TreeNode node, MailBoxResponse box, boolean expanded);
    }

    public MailBoxTreeItemHolder(Context context, MailBoxTreeItemListener listener, int layoutResId, boolean hasIcon) {
        super(context);

        this.listener = listener;
        this.layoutResId = layoutResId;
        this.hasIcon = hasIcon;
    }

    @Override public View createNodeView(TreeNode node, MailBoxResponse value) {

        // Without a context there is nothing to inflate from, so no view is produced.
        if (context == null) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(layoutResId, null, false);

        mailBox = value;

        nameRadio = view.findViewById(R.id.radio_name);
        expandCheck = view.findViewById(R.id.check_expand);

        if(hasIcon) {
            int icon = getIconResourceId(mailBox.FolderType);
            nameRadio.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }

        // Only the inbox label carries its unread count; other folders show the plain display
        // name.
        if("INBOX".equals(mailBox.FolderType)) {
            nameRadio.setText(ControlUtils.getNameCount(mailBox.DisplayName, mailBox.UnreadCount));
        } else {
            nameRadio.setText(mailBox.DisplayName);
        }
        nameRadio.setChecked(node.isSelected());

        // INVISIBLE rather than GONE keeps the expand box's space, so the names of leaf and parent
        // folders line up.
        expandCheck.setVisibility(node.getChildren().size() > 0 ? View.VISIBLE : View.INVISIBLE);

        // Listeners are attached only after the initial setChecked, so filling the view does not
        // fire onCheckedChanged.
        setEnableListener(true);

        // With no listener every folder is selectable; otherwise the listener decides, and a
        // disabled radio cannot be chosen.
        if(listener == null) {
            nameRadio.setEnabled(true);
        } else {
            boolean enable = listener.onMailBoxTreeItemSelectable(mNode, mailBox);
            nameRadio.setEnabled(enable);
        }

        return view;
    }

    @Override public void toggleSelectionMode(boolean editModeEnabled) {
        nameRadio.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        nameRadio.setChecked(mNode.isSelected());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (buttonView == nameRadio) {

            final AndroidTreeView tView = getTreeView();
            // Walks the tree's current selection and deselects each node other than this one.
            Iterable<TreeNode> selected = tView.getSelected();

            // 1개만 선택되도록 수행
            for (TreeNode node : selected) {
                if (node != mNode) {
                    tView.selectNode(node, false);
                }
            }

            // This node's own selection flag is set on a later message-loop pass, after this
            // handler and the deselection above have finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mNode.setSelected(isChecked);
                }
            });

            long now = System.currentTimeMillis();
            // A tap calls onCheckedChanged(nameRadio, true) from the click listener, and the
            // radio's own state change may call it too; a second call within 100 ms is not
            // reported. Unchecking is never reported.
            if(isChecked && lastCheckedTime < (now - 100)) {
                lastCheckedTime = now;
                if(listener != null) {
                    listener.onMailBoxTreeItemSelected(mNode, mailBox);
                }
            }

        } else if(buttonView == expandCheck) {
            // Expansion follows the check box state, and the listener gets the node's resulting
            // expanded flag rather than isChecked.
            if (isChecked) {
                tView.expandNode(mNode);
            } else {
                tView.collapseNode(mNode);
            }

            if(listener != null) {
                listener.onMailBoxTreeItemExpanded(mNode, mailBox, mNode.isExpanded());
            }
        }
    }

    /**
     * Passing false detaches all three listeners, so checked states can be changed without
     * selection or expansion callbacks.
     */
    public void setEnableListener(boolean enable) {
        nameRadio.setOnCheckedChangeListener(enable ? this : null);
        // Tapping a radio that is already checked fires no change event, so the click listener
        // reports the selection itself.
        nameRadio.setOnClickListener(enable ? new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onCheckedChanged(nameRadio, true);
            }
        } : null);
        expandCheck.setOnCheckedChangeListener(enable ? this : null);
    }

    /**
     * Unknown or null folder types fall back to the generic icon.
     */
    private int getIconResourceId(String folderType) {
        if("INBOX".equals(folderType)) {
            return R.drawable.ic_mail_box_inbox;
        } else if("SENTITEMS".equals(folderType)) {
            return R.drawable.ic_mail_box_sentitems;
        } else if("DELETEDITEMS".equals(folderType)) {
            return R.drawable.ic_mail_box_deleteditems;
        } else {
            return R.drawable.ic_mail_box_etc;
        }
    }
}
