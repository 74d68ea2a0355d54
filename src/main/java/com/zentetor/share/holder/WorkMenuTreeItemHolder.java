/*
 * Renders one work-menu node in a tree, with a radio for choosing it and a checkbox for expanding
 * it. createNodeView inflates the given layout, optionally adds an icon and wires the listeners,
 * so it must run before toggleSelectionMode or setEnableListener. Choosing a node deselects every
 * other selected node, and the listener is first asked whether the node may be chosen at all.
 * Expanding or collapsing is applied to the tree and then reported with the node's resulting
 * state.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zentetor.api.response.WorkMenuResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

public class WorkMenuTreeItemHolder extends TreeNode.BaseNodeViewHolder<WorkMenuResponse>
								                        implements CompoundButton.OnCheckedChangeListener {

	private WorkMenuResponse workMenu;
	private RadioButton nameRadio;
	private CheckBox expandCheck;
	/**
	 * Time in milliseconds of the last selection reported to the listener; it starts at 0, so the
	 * first report passes the 100 ms check.
	 */
	private long lastCheckedTime;

	// listener
	public interface WorkMenuTreeItemListener {
		boolean onWorkMenuTreeItemSelectable(TreeNode node, WorkMenuResponse workMenu);
		void onWorkMenuTreeItemSelected(TreeNode node, WorkMenuResponse workMenu);
		void onWorkMenuTreeItemExpanded(TreeNode node, WorkMenuResponse workMenu, boolean expand);
	}
	private WorkMenuTreeItemListener listener;

	// item layout 과 icon 표시 여부
	private int layoutResId;
	private boolean hasIcon;

	public WorkMenuTreeItemHolder(Context context, WorkMenuTreeItemListener listener, int layoutResId, boolean hasIcon) {
		super(context);
		this.listener = listener;
		this.layoutResId = layoutResId;
		this.hasIcon = hasIcon;
	}

	@Override
	public View createNodeView(final TreeNode node, WorkMenuResponse workMenu) {

		if (context == null) {
			return null;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layoutResId, null, false);
		this.workMenu = workMenu;

		nameRadio = view.findViewById(R.id.radio_name);
		expandCheck = view.findViewById(R.id.check_expand);

		// icon drawable
		if (hasIcon) {
			int drawableId = getIconResourceId(this.workMenu.MenuKey);
			nameRadio.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		}

		nameRadio.setText(ControlUtils.getNameCount(this.workMenu.MenuName, this.workMenu.MenuCount));
		nameRadio.setChecked(node.isSelected());

		// INVISIBLE keeps the expander's space in the layout for nodes without children, whereas
		// GONE would remove it.
		expandCheck.setVisibility(node.getChildren().size() > 0 ? View.VISIBLE : View.INVISIBLE);

		setEnableListener(true);

		// With no listener every node can be chosen; otherwise the listener decides, and a
		// disabled radio cannot be tapped.
		if (listener == null) {
			nameRadio.setEnabled(true);
		} else {
			boolean selectable = listener.onWorkMenuTreeItemSelectable(mNode, this.workMenu);
			nameRadio.setEnabled(selectable);
		}

		return view;
	}

	// 뷰가 선택 모드를 가지고 있다면, 선택모드시, 뷰가 해야 할 행동을 정의할 수 있습니다.
	@Override
	public void toggleSelectionMode(boolean editModeEnabled) {
		nameRadio.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
		nameRadio.setChecked(mNode.isSelected());
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, final boolean checked) {
		if (compoundButton == nameRadio) {
			AndroidTreeView treeView = getTreeView();

			// Clearing every other selected node makes selection single-choice across the whole
			// tree.
			for (final TreeNode node : treeView.getSelected()) {
				if (node == mNode) continue;
				treeView.selectNode(node, false);
			}

			// 노드 선택 상태는 다음 메시지 처리 시 반영
			new Handler().post(new Runnable() {
				@Override
				public void run() {
				mNode.setSelected(checked);
				}
			});

			// 100ms 이내의 중복 선택 통지는 무시
			long currentTime = System.currentTimeMillis();
			// For example, a last report at 1000 and a new call at 1050 gives 1000 < 950, which is
			// false, so the call is dropped; a call at 1200 gives 1000 < 1100 and is reported. An
			// unchecked state is never reported.
			if (checked && lastCheckedTime < currentTime - 100) {
				lastCheckedTime = currentTime;
				if (listener != null) {
					listener.onWorkMenuTreeItemSelected(mNode, workMenu);
				}
			}
		} else if (compoundButton == expandCheck) {
			if (checked) {
				tView.expandNode(mNode);
			} else {
				tView.collapseNode(mNode);
			}

			if (listener != null) {
				// The reported value is read back from the node after expandNode or collapseNode,
				// not taken from the checkbox.
				listener.onWorkMenuTreeItemExpanded(mNode, workMenu, mNode.isExpanded());
			}
		}
	}

	public void setEnableListener(boolean enable) {

		nameRadio.setOnCheckedChangeListener(enable ? this : null);
		// A click calls onCheckedChanged with true even when the radio is already checked, so
		// re-tapping the chosen node still reports it. When a tap also changes the radio, the two
		// calls arrive close together and the 100 ms check lets only the first through.
		nameRadio.setOnClickListener(enable ? new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WorkMenuTreeItemHolder.this.onCheckedChanged(nameRadio, true);
			}
		} : null);
		expandCheck.setOnCheckedChangeListener(enable ? this : null);

	}

	/**
	 * Plan shares the Report drawable. Any other key returns 0, which
	 * setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
	 */
	private int getIconResourceId(String menuKey) {
		if ("Schedule".equals(menuKey)) {
			return R.drawable.ic_work_menu_schedule;
		} else if ("Task".equals(menuKey)) {
			return R.drawable.ic_work_menu_task;
		} else if ("Report".equals(menuKey)) {
			return R.drawable.ic_work_menu_report;
		} else if ("Plan".equals(menuKey)) {
			return R.drawable.ic_work_menu_report;
		}
		return 0;
	}

}
