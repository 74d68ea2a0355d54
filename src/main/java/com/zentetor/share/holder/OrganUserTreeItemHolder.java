/*
 * Builds the view for one member node in a tree list and keeps the node's selected flag in step
 * with a checkbox. createNodeView inflates and fills the row, and it is the only place the widgets
 * are assigned. Ticking the box writes the state into the node before telling the listener.
 * setChecked changes both the box and the node without notifying the listener. A tap on the row
 * asks the listener for the member's details.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.response.UserResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;
import com.unnamed.b.atv.model.TreeNode;

public class OrganUserTreeItemHolder extends TreeNode.BaseNodeViewHolder<UserResponse>
										implements View.OnClickListener
														, CompoundButton.OnCheckedChangeListener{

	// field
	private UserResponse user;

	// view
	private View view;
	private CheckBox check;
	private TextView nameText;
	private TextView addressText;
	private ImageView photoImage;

	// listener
	public interface UserTreeItemListener {
		void onUserTreeItemDetail(TreeNode node, UserResponse user);
		void onUserTreeItemSelected(TreeNode node, UserResponse user, boolean selected);
	}
	private UserTreeItemListener listener;

	public OrganUserTreeItemHolder(Context context, UserTreeItemListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	public View createNodeView(TreeNode node, UserResponse user) {
		// Without a context nothing can be inflated, so no view is returned.
		if (context == null) {
			return null;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.item_organ_user_list, null, false);
		this.user = user;

		check = view.findViewById(R.id.check);
		nameText = view.findViewById(R.id.radio_name);
		addressText = view.findViewById(R.id.text_address);
		photoImage = view.findViewById(R.id.image_photo);

		// The box is shown only while the tree is in selection mode, and it starts from the node's
		// stored selection.
		check.setVisibility(tView.isSelectionModeEnabled() ? View.VISIBLE : View.GONE);
		check.setChecked(node.isSelected());

		String name = String.format("%s %s(%s/%s)"
				, this.user.UserName, this.user.LevelName, this.user.CompName, this.user.DeptName);
		nameText.setText(name);
		addressText.setText(this.user.EmailAddress);
		ControlUtils.loadImage(this.user.MyPhotoUrl)
				.error(R.drawable.bg_user_info_no_photo)
				.into(photoImage);

		// The whole row gets the click listener, and onClick matches only this row view, so the
		// checkbox's own presses are not treated as a detail tap.
		view.setOnClickListener(this);
		check.setOnCheckedChangeListener(this);

		return view;
	}

	// 뷰가 선택 모드를 가지고 있다면, 선택모드시, 뷰가 해야 할 행동을 정의할 수 있습니다.
	@Override
	public void toggleSelectionMode(boolean editModeEnabled) {

		// check is assigned in createNodeView, so this relies on the node view having been created
		// already.
		check.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
		check.setChecked(mNode.isSelected());
	}

	public void bold(boolean on) {

	}

	@Override
	public void onClick(View view) {

		if (view == this.view) {
			if (listener != null) {
				listener.onUserTreeItemDetail(mNode, user);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		if (compoundButton == check) {
			// The node is updated first, so it already holds the new state when the listener is
			// called.
			mNode.setSelected(checked);
			if (listener != null) {
				listener.onUserTreeItemSelected(mNode, user, checked);
			}
		}
	}

	public boolean isChecked() {

		// Before createNodeView has run there is no checkbox, and the holder reports unchecked.
		if (check == null) return false;

		return check.isChecked();
	}

	public UserResponse getUser() {
		return user;
	}

	public void setChecked(boolean checked) {

		if (check == null) return;

		// Detaching the listener around the change keeps this programmatic update from reaching
		// onCheckedChanged, so the node is set here directly and no callback fires.
		check.setOnCheckedChangeListener(null);
		mNode.setSelected(checked);
		check.setChecked(checked);
		check.setOnCheckedChangeListener(this);
	}

}
