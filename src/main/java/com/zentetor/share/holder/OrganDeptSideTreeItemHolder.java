/*
 * Renders a department as a tree node whose radio button both selects the department and expands
 * or collapses it. A tap runs onClick, which collapses the node when it is already selected and
 * expanded and expands it otherwise. The radio's checked change deselects other nodes, so one
 * department stays selected, and then reports the selection. select lets a caller trigger the same
 * path from code.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zentetor.api.response.DeptResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.Set;

public class OrganDeptSideTreeItemHolder extends TreeNode.BaseNodeViewHolder<DeptResponse> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private DeptResponse dept;

    private RadioButton nameRadio;

    private DeptSideTreeItemListener listener;

    public interface DeptSideTreeItemListener {
        void onDeptSideTreeItemExpanded(TreeNode node, DeptResponse dept, boolean expanded);
        void onDeptSideTreeItemSelected(TreeNode node, DeptResponse value);
    }

    public OrganDeptSideTreeItemHolder(Context context, DeptSideTreeItemListener listener) {
        super(context);

        this.listener = listener;
    }

    @Override public View createNodeView(TreeNode node, DeptResponse value) {

        if (context == null) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is fixed here rather than passed in.
        final View view = inflater.inflate(R.layout.item_organ_dept_side_list, null, false);

        dept = value;

        nameRadio = view.findViewById(R.id.radio_name);

        int icon = getIconResourceId();
        nameRadio.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        nameRadio.setText(dept.DeptName);
        // The checked state is restored before the listeners are attached, so restoring it does
        // not report a selection.
        nameRadio.setChecked(node.isSelected());
        nameRadio.setOnClickListener(this);
        nameRadio.setOnCheckedChangeListener(this);

        return view;
    }

    @Override public void toggleSelectionMode(boolean editModeEnabled) {
        nameRadio.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        nameRadio.setChecked(mNode.isSelected());
    }

    @Override
    public void onClick(final View view) {
        // Example: a tap on an unselected node expands it; a tap on a selected and expanded node
        // collapses it; a selected but collapsed node expands again.
        if(mNode.isSelected() && mNode.isExpanded()) {
            tView.collapseNode(mNode);
        } else {
            tView.expandNode(mNode);
        }

        if(listener != null) {
            listener.onDeptSideTreeItemExpanded(mNode, dept, mNode.isExpanded());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Unchecking is ignored; only a radio that becomes checked clears other selections and
        // reports.
        if(isChecked && buttonView == nameRadio) {
            final AndroidTreeView tView = getTreeView();
            Iterable<TreeNode> selected = tView.getSelected();

            // 1개만 선택되도록 수행
            for (TreeNode node : selected) {
                if (node != mNode) {
                    tView.selectNode(node, false);
                }
            }

            // This node's selection flag is updated on a later message-loop pass, after the
            // deselection loop.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mNode.setSelected(isChecked);
                }
            });

            if(isChecked && listener != null) {
                listener.onDeptSideTreeItemSelected(mNode, dept);
            }
        }
    }

    /**
     * performClick runs the click listener and checks an unchecked radio, so both the expansion
     * and the selection callbacks can fire as for a real tap.
     */
    public void select() {
        nameRadio.performClick();
    }

    private int getIconResourceId() {
        // Departments below level 3 get an icon from the helper; deeper levels get none.
        return dept.DeptLevel < 3 ? ControlUtils.getDeptDrawableResourceId(dept) : 0;
    }
}
