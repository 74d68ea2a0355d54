/*
 * Builds and drives the tree row for one board kind, using the fixed item_menu_list layout. Each
 * row has a radio button to select the board kind and a checkbox to expand or collapse its
 * children. Selecting a row clears every other selected node, so only one stays selected. Both
 * selection and expansion are reported to the listener.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.common.R;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

public class BoardKindTreeItemHolder extends
        TreeNode.BaseNodeViewHolder<BoardKindResponse> implements CompoundButton.OnCheckedChangeListener {

    public interface BoardKindTreeItemListener {
        void onBoardKindTreeItemSelected(TreeNode node, BoardKindResponse boardKind);
        void onBoardKindTreeItemExpanded(TreeNode node, BoardKindResponse boardKind, boolean expanded);
    }

    private BoardKindTreeItemListener listener;

    private RadioButton nameRadio;
    private CheckBox expandCheck;

    public BoardKindTreeItemHolder(Context context, BoardKindTreeItemListener listener) {
        super(context);

        this.listener = listener;
    }

    @Override
    public View createNodeView(TreeNode node, final BoardKindResponse boardKind) {
        if (context == null)
            return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Every node inflates the same layout with no parent, and the tree view attaches the
        // result.
        final View view = inflater.inflate(R.layout.item_menu_list, null, false);

        this.boardKind = boardKind;

        nameRadio = view.findViewById(R.id.radio_name);
        expandCheck = view.findViewById(R.id.check_expand);
        int drawableLeft = getIconResourceId(this.boardKind.BoardType);
        nameRadio.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
        nameRadio.setText(boardKind.Name);
        nameRadio.setChecked(node.isSelected());
        // INVISIBLE keeps the expand box's space on leaf rows, and the handlers are attached only
        // after the initial setChecked, so that call fires no callbacks.
        expandCheck.setVisibility(node.getChildren().size() > 0 ? View.VISIBLE : View.INVISIBLE);

        setEnableListener(true);

        return view;
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        nameRadio.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        nameRadio.setChecked(mNode.isSelected());
    }

    private BoardKindResponse boardKind;
    private long lastCheckedTime;
    @Override
    public void onCheckedChanged(CompoundButton button, final boolean isChecked) {
        if (button == nameRadio) {
            // single selection: deselect all other nodes
            AndroidTreeView treeView = getTreeView();
            // Other selected nodes are cleared before this node's own state is posted, leaving
            // this node as the only selected one.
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

            // The click handler and the checked change both call this method on a tap, and the 100
            // ms window reports the selection once. A second call 3 ms after the first fails
            // lastCheckedTime < currentTime - 100 and is skipped.
            long currentTime = System.currentTimeMillis();
            if (isChecked && lastCheckedTime < currentTime - 100) {
                lastCheckedTime = currentTime;
                listener.onBoardKindTreeItemSelected(mNode, boardKind);
            }
        } else if (button == expandCheck) {
            // The listener gets mNode.isExpanded() after the expand or collapse, not the checkbox
            // value.
            if (isChecked) {
                tView.expandNode(mNode);
            } else {
                tView.collapseNode(mNode);
            }

            if (listener != null)
                listener.onBoardKindTreeItemExpanded(mNode, boardKind, mNode.isExpanded());
        }
    }

    /**
     * Passing false detaches the checked-change and click handlers, so states can be set without
     * callbacks. The click handler also reports taps on an already-checked radio, which raise no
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

    private int getIconResourceId(String boardType) {
        return 0;
    }

}
