/*
 * Renders a department as a tree node with two check boxes: one marks the department as selected,
 * and the other shows the name and expands or collapses it. createNodeView inflates the row and
 * wires both boxes to onCheckedChanged, which tells them apart by source. toggle and setChecked
 * change a box with its listener detached, so the change is not handled again as a user action.
 * The selection box appears only in selection mode, when the holder is selectable and the
 * department is at level 3 or deeper.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zentetor.api.response.DeptResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;
import com.unnamed.b.atv.model.TreeNode;

public class OrganDeptTreeItemHolder extends TreeNode.BaseNodeViewHolder<DeptResponse> implements CompoundButton.OnCheckedChangeListener {

    private DeptResponse dept;

    /**
     * Flag returned by isAnyStyle; anyStyle sets it together with the matching check icon.
     */
    private boolean anyStyle;

    private CheckBox check;
    private CheckBox nameCheck;

    /**
     * Fixed at construction; false keeps the selection box hidden whatever the selection mode.
     */
    private boolean selectable;

    private DeptTreeItemListener listener;

    public interface DeptTreeItemListener {
        void onDeptTreeItemExpanded(TreeNode node, DeptResponse dept, boolean expanded);
        void onDeptTreeItemSelected(TreeNode node, DeptResponse value, boolean selected);
    }

    public OrganDeptTreeItemHolder(Context context, boolean selectable, DeptTreeItemListener listener) {
        super(context);

        this.selectable = selectable;
        this.listener = listener;
    }

    @Override public View createNodeView(TreeNode node, DeptResponse value) {

        if (context == null) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.item_organ_dept_list, null, false);

        dept = value;

        check = view.findViewById(R.id.check);

        nameCheck = view.findViewById(R.id.radio_name);
        // Runs before the text and listeners are set, so the box visibility and the name icon are
        // in place when the row first appears.
        updateSelection();
        nameCheck.setText(dept.DeptName);

        // The stored selection is applied before the listener is attached, so restoring it fires
        // no selection callback.
        check.setChecked(node.isSelected());
        check.setOnCheckedChangeListener(this);
        nameCheck.setOnCheckedChangeListener(this);

        return view;
    }

    @Override public void toggle(boolean active) {
        // The listener hears of an expansion change here only when the new state differs from the
        // name box, e.g. active true on an unticked box reports expanded true.
        if(nameCheck.isChecked() != active && listener != null) {
            listener.onDeptTreeItemExpanded(mNode, dept, active);
        }

        // The listener is detached while ticking; otherwise onCheckedChanged would expand or
        // collapse the node and report it a second time.
        nameCheck.setOnCheckedChangeListener(null);
        nameCheck.setChecked(active);
        nameCheck.setOnCheckedChangeListener(this);
    }

    @Override public void toggleSelectionMode(boolean editModeEnabled) {
        updateSelection();
        check.setChecked(mNode.isSelected());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if(buttonView == check) {
            // The node's selection follows the box at once, with no deselection of other nodes.
            mNode.setSelected(isChecked);

            if(listener != null) {
                listener.onDeptTreeItemSelected(mNode, dept, isChecked);
            }
        } else if(buttonView == nameCheck) {
            if (isChecked) {
                tView.expandNode(mNode);
            } else {
                tView.collapseNode(mNode);
            }

            if(listener != null) {
                listener.onDeptTreeItemExpanded(mNode, dept, isChecked);
            }
        }
    }

    /**
     * The box shows only when all three hold: selection mode is on, the holder is selectable, and
     * DeptLevel is at least 3. Levels below 3 instead get an icon on the name.
     */
    private void updateSelection() {
        check.setVisibility(tView.isSelectionModeEnabled() && selectable && dept.DeptLevel >= 3 ? View.VISIBLE : View.GONE);
        nameCheck.setCompoundDrawablesWithIntrinsicBounds(dept.DeptLevel < 3 ? ControlUtils.getDeptDrawableResourceId(dept) : 0, 0, 0, 0);
    }

    /**
     * Returns false before the node view has been created.
     */
    public boolean isChecked() {
        if(check == null) {
            return false;
        }

        return check.isChecked();
    }

    public boolean isAnyStyle() {
        return this.anyStyle;
    }

    public DeptResponse getDept() {
        return dept;
    }

    /**
     * Does nothing before the view exists; otherwise updates the node and the box without calling
     * the listener.
     */
    public void setChecked(boolean checked) {
        if(check != null) {
            check.setOnCheckedChangeListener(null);
            mNode.setSelected(checked);
            check.setChecked(checked);
            check.setOnCheckedChangeListener(this);
        }
    }

    public void anyStyle(boolean anyStyle) {
        this.anyStyle = anyStyle;
        // Swaps the selection box icon between the two check drawables.
        int anyValue = anyStyle ? R.drawable.ic_circle_check2 : R.drawable.ic_circle_check;
        check.setCompoundDrawablesWithIntrinsicBounds(anyValue, 0, 0, 0);
    }

    public void bold(boolean bold) {
    }
}
