/*
 * Builds and drives the row for one shared calendar in an AndroidTreeView: a selection checkbox,
 * the calendar name and an expand toggle shown only for nodes with children. createNodeView
 * inflates the row, writes the calendar's IsChecked from the preselected keys, and then attaches
 * this holder as the listener. onCheckedChanged turns checkbox changes into tree selection or
 * expansion and reports them to the item listener. In single mode a checkbox change first
 * deselects every other selected node and applies this node's own selection in a posted task.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zentetor.api.response.WorkShareCalendarResponse;
import com.zentetor.common.R;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.Set;

/**
 * 캘린더 트리 아이템 Holder
 */
public class WorkShareCalendarTreeItemHolder extends TreeNode.BaseNodeViewHolder<WorkShareCalendarResponse> implements CompoundButton.OnCheckedChangeListener {

    public interface WorkShareCalendarTreeItemListener {
        void onWorkShareCalendarTreeItemSelected(TreeNode node, WorkShareCalendarResponse calendar, boolean isSelected);
        void onWorkShareCalendarTreeItemExpanded(TreeNode node, WorkShareCalendarResponse calendar, boolean isExpanded);
    }

    private int layoutResId;
    private CheckBox check;
    private TextView nameText;
    private CheckBox expandCheck;

    private boolean isMulti;
    /**
     * IDs of calendars to show as checked; when null or empty, single mode clears IsChecked and
     * multi mode keeps the value the response carried.
     */
    private String[] selectedKeys;

    private WorkShareCalendarTreeItemListener listener;
    private WorkShareCalendarResponse shareCalendar;

    public WorkShareCalendarTreeItemHolder(Context context, boolean isMulti, String[] selectedKeys, WorkShareCalendarTreeItemListener listener, int layoutResId) {
        super(context);
        this.isMulti = isMulti;
        this.selectedKeys = selectedKeys;
        this.listener = listener;
        this.layoutResId = layoutResId;
    }

    @Override
    public View createNodeView(TreeNode node, WorkShareCalendarResponse value) {
        if(context == null) return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(this.layoutResId, null, false);

        this.shareCalendar = value;

        check = view.findViewById(R.id.check);
        nameText = view.findViewById(R.id.text_name);
        expandCheck = view.findViewById(R.id.check_expand);

        // With keys, IsChecked is rewritten on the response object passed in: for keys {"a", "b"}
        // a calendar with ID "b" becomes checked and one with ID "c" unchecked, and the value
        // stays on that object after the view is built.
        if(this.selectedKeys != null && this.selectedKeys.length > 0) {
            this.shareCalendar.IsChecked = false;
            for(String key : this.selectedKeys) {
                if(this.shareCalendar.ID.equals(key)) {
                    this.shareCalendar.IsChecked = true;
                    break;
                }
            }
        } else {
            if(!this.isMulti) {
                this.shareCalendar.IsChecked = false;
            }
        }

        check.setChecked(this.shareCalendar.IsChecked);
        nameText.setText(this.shareCalendar.Name);

        // INVISIBLE rather than GONE keeps the toggle's space in the layout for leaf rows.
        expandCheck.setVisibility(node.getChildren().size() > 0 ? View.VISIBLE : View.INVISIBLE);
        setEnableListener(true);

        return view;
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        check.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        // Detaching the listeners while the box is synced keeps setChecked from firing
        // onCheckedChanged and reporting a selection the user did not make.
        setEnableListener(false);
        check.setChecked(this.shareCalendar.IsChecked);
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
                listener.onWorkShareCalendarTreeItemSelected(mNode, this.shareCalendar, isChecked);
            } else {
                AndroidTreeView treeView = getTreeView();
                Iterable<TreeNode> selectedNodes = treeView.getSelected();
                for(TreeNode node : selectedNodes) {
                    if(node != mNode) {
                        treeView.selectNode(node, false);
                    }
                }

                // The node's own selection and its report are posted to this thread's looper, so
                // they run after the deselection loop above and after this callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mNode.setSelected(isChecked);
                        listener.onWorkShareCalendarTreeItemSelected(mNode, shareCalendar, isChecked);
                    }
                });
            }
        } else if(buttonView == this.expandCheck) {
            if(isChecked) {
                tView.expandNode(mNode);
            } else {
                tView.collapseNode(mNode);
            }
            // The reported state comes from mNode.isExpanded() after the tree call, not from
            // isChecked.
            if(this.listener != null) listener.onWorkShareCalendarTreeItemExpanded(mNode, this.shareCalendar, mNode.isExpanded());
        }
    }
}
