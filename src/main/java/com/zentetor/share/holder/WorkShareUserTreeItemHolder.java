/*
 * Builds the row for one shared user in an AndroidTreeView: a selection checkbox, an optional
 * color icon, the user's name and email address, an expand toggle and a remove button.
 * createNodeView fills the views from the WorkShareUserResponse, and only then does
 * setEnableListener attach this holder to the checkbox, the toggle and the remove button, so
 * binding raises no callbacks. Checkbox changes mark the tree node selected, toggle changes expand
 * or collapse it, and a remove click hands the node back to the listener.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.response.WorkShareUserResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;
import com.unnamed.b.atv.model.TreeNode;

public class WorkShareUserTreeItemHolder extends TreeNode.BaseNodeViewHolder<WorkShareUserResponse> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public interface WorkShareUserTreeItemListener {
        void onWorkShareUserTreeItemSelected(TreeNode node, WorkShareUserResponse shareUser, boolean isSelected);
        void onWorkShareUserTreeItemExpanded(TreeNode node, WorkShareUserResponse shareUser, boolean isExpanded);
        void onWorkShareUserTreeItemRemove(TreeNode node, WorkShareUserResponse shareUser);
    }

    /**
     * Set per holder at construction; false hides the color icon entirely with GONE.
     */
    private boolean hasIcon;
    private int layoutResId;
    private CheckBox check;
    private ImageView colorImage;
    private TextView userNameText;
    private TextView displayNameText;
    private CheckBox expandCheck;
    private View removeButton;

    private WorkShareUserTreeItemListener listener;
    private WorkShareUserResponse shareUser;

    public WorkShareUserTreeItemHolder(Context context, WorkShareUserTreeItemListener listener, int layoutResId, boolean hasIcon) {
        super(context);
        this.listener = listener;
        this.layoutResId = layoutResId;
        this.hasIcon = hasIcon;
    }

    @Override
    public View createNodeView(TreeNode node, WorkShareUserResponse value) {
        if(context == null) return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(this.layoutResId, null, false);

        this.shareUser = value;

        check = view.findViewById(R.id.check);
        colorImage = view.findViewById(R.id.image_color);
        userNameText = view.findViewById(R.id.text_user_name);
        displayNameText = view.findViewById(R.id.text_display_name);
        expandCheck = view.findViewById(R.id.check_expand);
        removeButton = view.findViewById(R.id.button_remove);

        // The color icon shows only when hasIcon is set. An empty Color or a Color.WHITE result keeps
        // the drawable's current filter.
        if(this.hasIcon) {
            colorImage.setVisibility(View.VISIBLE);

            if(!TextUtils.isEmpty(shareUser.Color)) {
                int color = ControlUtils.getColor(shareUser.Color);
                if(color != Color.WHITE) {
                    colorImage.getDrawable().setColorFilter(color, PorterDuff.Mode.DST_ATOP);
                }
            }
        } else {
            colorImage.setVisibility(View.GONE);
        }

        // IsChecked is read here but never written by this holder; the listener is not attached
        // yet, so this setChecked raises no callback.
        check.setChecked(this.shareUser.IsChecked);

        userNameText.setText(this.shareUser.UserName);
        // The second line shows EmailAddress, although the view is looked up as the display name
        // text.
        displayNameText.setText(this.shareUser.EmailAddress);

        expandCheck.setVisibility(node.getChildren().size() > 0 ? View.VISIBLE : View.INVISIBLE);
        setEnableListener(true);

        return view;
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        check.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        // Unlike the other tree holders, the listeners stay attached here, so if IsChecked differs
        // from the box, onCheckedChanged runs and reports a selection change.
        check.setChecked(shareUser.IsChecked);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == this.check) {
            // Selection is per node; no other node is cleared, so several users can be selected at
            // once.
            mNode.setSelected(isChecked);
            listener.onWorkShareUserTreeItemSelected(mNode, this.shareUser, isChecked);
        } else {
            if(buttonView == expandCheck) {
                if(isChecked) {
                    tView.expandNode(mNode);
                } else {
                    tView.collapseNode(mNode);
                }
                if(this.listener != null) listener.onWorkShareUserTreeItemExpanded(mNode, this.shareUser, mNode.isExpanded());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The remove button reaches this method only after setEnableListener(true), and a null
        // listener makes the click do nothing.
        if(v == this.removeButton && this.listener != null) {
            this.listener.onWorkShareUserTreeItemRemove(mNode, this.shareUser);
        }
    }

    public void setEnableListener(boolean enable) {
        check.setOnCheckedChangeListener(enable ? this : null);
        expandCheck.setOnCheckedChangeListener(enable ? this : null);
        removeButton.setOnClickListener(enable ? this : null);
    }
}
