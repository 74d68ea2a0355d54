/*
 * Builds the row for one work item in an AndroidTreeView: a selection checkbox, the work title and
 * an expand toggle shown only for nodes with children. The checkbox state comes from the
 * selectedTasks set, looked up by WorkID, both when the view is created and when selection mode is
 * toggled, and is never stored on the item. onCheckedChanged turns a checkbox change into node
 * selection, in single mode first clearing and reporting every other selected node, and turns the
 * toggle into expanding or collapsing the node.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.common.R;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.Set;

/**
 * 업무 트리 아이템 Holder
 */
public class WorkTreeItemHolder extends TreeNode.BaseNodeViewHolder<WorkListItemResponse> implements CompoundButton.OnCheckedChangeListener {

    public interface WorkTreeItemListener {
        void onWorkTreeItemSelected(TreeNode node, WorkListItemResponse task, boolean isSelected);
        void onWorkTreeItemExpanded(TreeNode node, WorkListItemResponse task, boolean isExpanded);
    }

    private int layoutResId;
    private CheckBox check;
    private TextView nameText;
    private CheckBox expandCheck;

    private boolean isMulti;
    /**
     * WorkIDs shown as checked, used without a null check; this holder only reads it, so keeping
     * it in step with selections is left to the listener.
     */
    private Set<String> selectedTasks;

    private WorkTreeItemListener listener;
    private WorkListItemResponse work;

    public WorkTreeItemHolder(Context context, boolean isMulti, Set<String> selectedTasks, WorkTreeItemListener listener, int layoutResId) {
        super(context);
        this.isMulti = isMulti;
        this.selectedTasks = selectedTasks;
        this.listener = listener;
        this.layoutResId = layoutResId;
    }

    @Override
    public View createNodeView(TreeNode node, WorkListItemResponse value) {
        if(context == null) return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(this.layoutResId, null, false);

        this.work = value;

        check = view.findViewById(R.id.check);
        nameText = view.findViewById(R.id.text_name);
        expandCheck = view.findViewById(R.id.check_expand);

        // For a set {"w1"}, a work with WorkID "w1" starts checked; the listener is attached only
        // after this, so the initial setChecked reports nothing.
        check.setChecked(this.selectedTasks.contains(this.work.WorkID));

        nameText.setText(this.work.Title);

        expandCheck.setVisibility(node.getChildren().size() > 0 ? View.VISIBLE : View.INVISIBLE);
        setEnableListener(true);

        return view;
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        check.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        // The listeners are off while the box is resynced from the set, so the sync does not
        // report a selection.
        setEnableListener(false);
        check.setChecked(this.selectedTasks.contains(this.work.WorkID));
        setEnableListener(true);
    }

    public void setEnableListener(boolean enable) {
        check.setOnCheckedChangeListener(enable ? this : null);
        expandCheck.setOnCheckedChangeListener(enable ? this : null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if(buttonView == this.check) {
            if(this.isMulti) {
                mNode.setSelected(isChecked);
                listener.onWorkTreeItemSelected(mNode, this.work, isChecked);
            } else {
                AndroidTreeView treeView = getTreeView();
                Iterable<TreeNode> selectedNodes = treeView.getSelected();
                for(TreeNode node : selectedNodes) {
                    if(node != mNode) {
                        treeView.selectNode(node, false);
                        // The listener hears of this deselection too, or it still returns the node's work.
                        listener.onWorkTreeItemSelected(node, (WorkListItemResponse) node.getValue(), false);
                    }
                }

                // Posting defers this node's selection and report until after this callback and
                // the deselection loop, so the listener sees the other nodes cleared first.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mNode.setSelected(isChecked);
                        listener.onWorkTreeItemSelected(mNode, work, isChecked);
                    }
                });
            }
        } else if(buttonView == this.expandCheck) {
            if(isChecked) {
                tView.expandNode(mNode);
            } else {
                tView.collapseNode(mNode);
            }
            // Reports mNode.isExpanded() as read after the tree call, not isChecked.
            if(this.listener != null) listener.onWorkTreeItemExpanded(mNode, this.work, mNode.isExpanded());
        }
    }
}
