/*
 * Static helpers shared by screens: they load images through Glide, decorate work titles, open
 * date and time pickers, and build TreeNode hierarchies for folders, boards, work items and the
 * organisation chart. Folder-like lists arrive flat and are nested by matching each item's parent
 * id against ids already placed, so their order in the array decides the nesting. Organisation
 * nodes are instead merged into an existing tree one level at a time, reusing nodes already
 * present. Work colour choices are a ViewGroup of CheckBoxes whose tags hold KeyValueResponse
 * items; makeWorkColors fills the group, setWorkColor and getWorkColor write and read it, and
 * OnWorkColorCheckedChangeListener keeps at most one box checked after each change.
 */
package com.zentetor.share.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.api.response.DeptResponse;
import com.zentetor.api.response.InsaListResponse;
import com.zentetor.api.response.KeyValueResponse;
import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.UserResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.response.WorkMenuListResponse;
import com.zentetor.api.response.WorkMenuResponse;
import com.zentetor.api.response.WorkShareCalendarResponse;
import com.zentetor.api.response.WorkShareUserResponse;
import com.zentetor.app.AppController;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.base.TimePickerDialogFragment;
import com.zentetor.share.holder.ApprovalBoxTreeItemHolder;
import com.zentetor.share.holder.BoardKindTreeItemHolder;
import com.zentetor.share.holder.MailBoxTreeItemHolder;
import com.zentetor.share.holder.OrganDeptSideTreeItemHolder;
import com.zentetor.share.holder.OrganDeptTreeItemHolder;
import com.zentetor.share.holder.OrganUserTreeItemHolder;
import com.zentetor.share.holder.WorkMenuTreeItemHolder;
import com.zentetor.share.holder.WorkShareCalendarTreeItemHolder;
import com.zentetor.share.holder.WorkShareUserTreeItemHolder;
import com.zentetor.share.holder.WorkTreeItemHolder;
import com.unnamed.b.atv.model.TreeNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ControlUtils {
    /**
     * Glide 로 이미지 로드시 URL 이 대문자로 시작하는 버그 개선
     */
    public static DrawableTypeRequest<String> loadImage(String url) {
        if (url != null && url.startsWith("HTTP://")) {
            url = url.replaceFirst("HTTP://", "http://");
        }
        // Glide is bound to the application context, so the request follows the app's lifecycle
        // rather than that of any Activity or Fragment showing the image.
        return Glide.with(AppController.getApp().getApplicationContext()).load(url);
    }

    /**
     * Sets a type icon tinted with color and a title on tvTitle. Callers with full access
     * (Manager, or MemberLevel 5 or lower) see the real title and an unlocked task icon; others
     * get lock icons and, for schedule, task and report items, a placeholder text instead of the
     * title. Example: Manager false, MemberLevel 7, TYPE_TASK gives the locked task icon and the
     * work_schedule_has_task string.
     */
    public static void fillWorkTitle(Context context, TextView tvTitle, WorkListItemResponse item, int color) {
        // 0 means no icon; it stays 0 for schedule items with full access and for report items in
        // either case, which clears any left drawable already on the view.
        int resource = 0;

        if (item.Manager || item.MemberLevel <= 5) {
            if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_TASK)) {
                resource = R.drawable.ic_work_mini_task; //업무
            }
        } else {
            if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_SCHEDULE)) {
                resource = R.drawable.ic_work_mini_lock; //일정
            }
            if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_TASK)) {
                resource = R.drawable.ic_work_mini_task_lock; //업무
            }
        }
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);

        // Reads back the drawable just set so the tint applies to it; index 0 is the left position
        // and is null when resource was 0.
        Drawable drawable = tvTitle.getCompoundDrawables()[0];
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        String title = item.Title;
        // Restricted viewers never see the real title, and an empty title with full access is also
        // replaced; work types other than the three below keep item.Title even when it is empty.
        if (TextUtils.isEmpty(title) || (item.Manager || item.MemberLevel < 6) == false) {
            if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_SCHEDULE)) {
                title = context.getString(R.string.work_schedule_has_schedule); // 일정 업무만 열람 가능
            } else if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_TASK)) {
                title = context.getString(R.string.work_schedule_has_task); // 일정 업무만 열람 가능
            } else if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_REPORT)) {
                title = context.getString(R.string.work_schedule_has_report); // 일정 업무만 열람 가능
            }
        }
        tvTitle.setText(title);
    }

    public static void dialogDate(Fragment fragment, Date date, MonthAdapter.CalendarDay fromDay, MonthAdapter.CalendarDay toDay, CalendarDatePickerDialogFragment.OnDateSetListener listener) {
        // A null date preselects today.
        Calendar newCalendar = date == null ? Calendar.getInstance() : FormatUtils.createCalendar(date);

        CalendarDatePickerDialogFragment dialog = new CalendarDatePickerDialogFragment();
        dialog.setOnDateSetListener(listener);
        dialog.setThemeCustom(R.style.MyCustomBetterPickersDialogs);
        // Calendar.MONTH is zero-based and is passed to the picker unchanged.
        dialog.setPreselectedDate(newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.setDateRange(fromDay, toDay);
        dialog.setDoneText(fragment.getString(R.string.ok));
        dialog.setCancelText(fragment.getString(R.string.cancel));
        // Shown through the fragment's own FragmentManager, tagged with the picker class name.
        dialog.show(fragment.getFragmentManager(), CalendarDatePickerDialogFragment.class.getName());
    }

    /**
     * Parses timeStr as 24-hour "HH:mm" and opens the picker at that hour and minute; e.g. "14:30"
     * opens at hour 14, minute 30. The current time is handed to the parser together with the
     * pattern.
     */
    public static void dialogTime(Fragment fragment, String timeStr, TimePickerDialog.OnTimeSetListener listener) {
        Date timeDate = FormatUtils.string2date(timeStr, "HH:mm", Calendar.getInstance().getTime());
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(timeDate);

        ControlUtils.dialogTime(fragment, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), listener);
    }

    public static void dialogTime(Fragment fragment, int hour, int minute, TimePickerDialog.OnTimeSetListener listener) {
        TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(hour, minute, listener);

        dialog.show(fragment.getFragmentManager(), TimePickerDialogFragment.class.getName());
    }

    // 트리아이템 이름 문자열
    public static Spanned getNameCount(String name, int unreadCount) {
        // The name itself is parsed as HTML, so markup inside it is rendered rather than shown
        // literally.
        Spanned text = Html.fromHtml(name);

        if (unreadCount > 0) {
            // A positive count is appended in small red text; e.g. name "Inbox" with 3 yields
            // "Inbox <font color='#ff0000'><small>3</small></font>". Zero or negative counts show
            // the name alone.
            text = Html.fromHtml(String.format("%s <font color='%s'><small>%d</small></font>", name, "#ff0000", unreadCount));
        }
        return text;
    }

    // 선택된 아이템 위치 찾기
    public static TreeNode findTreeNode(TreeNode parent, Comparable<TreeNode> comparator) {
        // Depth-first, pre-order: each child is tested, then its subtree, before the next sibling.
        // A node matches when compareTo returns 0; parent itself is never tested, the first match
        // wins and null means no match anywhere below.
        List<TreeNode> children = parent.getChildren();
        for (TreeNode node : children) {
            if (comparator.compareTo(node) == 0) {
                return node;
            }
            if (node.getChildren().size() > 0) {
                TreeNode found = findTreeNode(node, comparator);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same walk as findTreeNode. The path from the top node down to the matched node is returned in
     * list. Returns null when nothing matches, even if a list was given.
     */
    public static List<TreeNode> findTreeHierarchy(TreeNode parent, Comparable<TreeNode> comparator, List<TreeNode> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        List<TreeNode> children = parent.getChildren();
        for (TreeNode node : children) {
            if (comparator.compareTo(node) == 0) {
                // Nodes are only added on a match, so subtrees without a match add nothing to the
                // list.
                list.add(node);
                return list;
            }
            if (node.getChildren().size() > 0) {
                List<TreeNode> found = findTreeHierarchy(node, comparator, list);
                if (found != null) {
                    // Each level prepends its own node while unwinding. Example: match under B
                    // under A, where A is a child of parent, builds [match], then [B, match], then
                    // [A, B, match]; parent itself is not included.
                    found.add(0, node);
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds the folder tree in two passes: every item is first wrapped in a TreeNode with its own
     * holder, then nodes are attached in array order. A node goes under the first already-placed
     * node whose FolderId equals its ParentFolderId, else at the root, so a folder listed before
     * its parent stays at the top level.
     */
    public static TreeNode getMailBoxTreeNodes(Context context, MailBoxResponse[] items, MailBoxTreeItemHolder.MailBoxTreeItemListener listener, int badgeCount, boolean hasReceiver) {
        List<TreeNode> nodes = new ArrayList<>();

        for (MailBoxResponse item : items) {
            MailBoxTreeItemHolder holder = new MailBoxTreeItemHolder(context, listener, badgeCount, hasReceiver);
            TreeNode node = new TreeNode(item).setViewHolder(holder);

            nodes.add(node);
        }
        TreeNode root = TreeNode.root();

        for (TreeNode node : nodes) {
            if (addMailBoxTreeNode(root, node) == false) {
                root.addChild(node);
            }
        }
        return root;
    }

    /**
     * Searches only nodes already attached, depth-first, comparing each node's FolderId with the
     * child's ParentFolderId and recursing into a node before its later siblings; returns true
     * once the child is attached. Every node reached must hold a MailBoxResponse or the cast
     * throws.
     */
    private static boolean addMailBoxTreeNode(TreeNode parent, TreeNode child) {
        String childFolderPId = ((MailBoxResponse) child.getValue()).ParentFolderId;

        for (TreeNode node : parent.getChildren()) {
            if (TextUtils.equals(((MailBoxResponse) node.getValue()).FolderId, childFolderPId)) {
                node.addChild(child);
                return true;
            } else if (addMailBoxTreeNode(node, child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same two-pass nesting as getMailBoxTreeNodes, using the ApprovalBoxResponse FolderId and
     * ParentFolderId.
     */
    public static TreeNode getApprovalBoxTreeNodes(Context context, ApprovalBoxResponse[] items, ApprovalBoxTreeItemHolder.ApprovalBoxTreeItemListener listener, int badgeCount, boolean showEnabled) {
        List<TreeNode> nodes = new ArrayList<>();

        for (ApprovalBoxResponse item : items) {
            ApprovalBoxTreeItemHolder holder = new ApprovalBoxTreeItemHolder(context, listener, badgeCount, showEnabled);
            TreeNode node = new TreeNode(item).setViewHolder(holder);

            nodes.add(node);
        }
        TreeNode root = TreeNode.root();

        for (TreeNode node : nodes) {
            if (addApprovalBoxTreeNode(root, node) == false) {
                root.addChild(node);
            }
        }
        return root;
    }

    private static boolean addApprovalBoxTreeNode(TreeNode parent, TreeNode child) {
        String childFolderPId = ((ApprovalBoxResponse) child.getValue()).ParentFolderId;

        for (TreeNode node : parent.getChildren()) {
            if (TextUtils.equals(((ApprovalBoxResponse) node.getValue()).FolderId, childFolderPId)) {
                node.addChild(child);
                return true;
            } else if (addApprovalBoxTreeNode(node, child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same two-pass nesting, matching an attached node's MasterID against the child's ParentID.
     */
    public static TreeNode getBoardKindTreeNodes(Context context, BoardKindResponse[] items, BoardKindTreeItemHolder.BoardKindTreeItemListener listener) {
        List<TreeNode> nodes = new ArrayList<>();

        for (BoardKindResponse item : items) {
            BoardKindTreeItemHolder holder = new BoardKindTreeItemHolder(context, listener);
            TreeNode node = new TreeNode(item).setViewHolder(holder);

            nodes.add(node);
        }
        TreeNode root = TreeNode.root();

        for (TreeNode node : nodes) {
            if (addBoardKindTreeNode(root, node) == false) {
                root.addChild(node);
            }
        }
        return root;
    }

    private static boolean addBoardKindTreeNode(TreeNode parent, TreeNode child) {
        String childParentId = ((BoardKindResponse) child.getValue()).ParentID;

        for (TreeNode node : parent.getChildren()) {
            if (TextUtils.equals(((BoardKindResponse) node.getValue()).MasterID, childParentId)) {
                node.addChild(child);
                return true;
            } else if (addBoardKindTreeNode(node, child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a flat tree: each menu becomes a direct child of the root in the order of
     * response.Menus, with no nesting.
     */
    public static TreeNode getWorkMenuTreeNodes(Context context, WorkMenuListResponse response, WorkMenuTreeItemHolder.WorkMenuTreeItemListener listener, int padding, boolean isShared) {
        List<TreeNode> nodes = new ArrayList<>();

        for (WorkMenuResponse item : response.Menus) {
            WorkMenuTreeItemHolder holder = new WorkMenuTreeItemHolder(context, listener, padding, isShared);
            TreeNode node = new TreeNode(item).setViewHolder(holder);

            nodes.add(node);
        }
        TreeNode root = TreeNode.root();

        for (TreeNode node : nodes) {
            root.addChild(node);
        }
        return root;
    }

    public static TreeNode getWorkShareUserTreeNodes(Context context, WorkShareUserResponse[] items, WorkShareUserTreeItemHolder.WorkShareUserTreeItemListener listener, int badgeCount, boolean hasCheckbox) {
        List<TreeNode> nodes = new ArrayList<>();

        // A null array yields an empty root.
        if (items != null) {
            for (WorkShareUserResponse item : items) {
                WorkShareUserTreeItemHolder holder = new WorkShareUserTreeItemHolder(context, listener, badgeCount, hasCheckbox);
                TreeNode node = new TreeNode(item).setViewHolder(holder);

                nodes.add(node);
            }
        }
        TreeNode root = TreeNode.root();

        for (TreeNode node : nodes) {
            root.addChild(node);
        }
        return root;
    }

    /**
     * Flat list under the root; every holder receives the same applyMember flag and
     * selectedUserKeys.
     */
    public static TreeNode getWorkShareCalendarTreeNodes(Context context, boolean applyMember, String[] selectedUserKeys, WorkShareCalendarResponse[] items, WorkShareCalendarTreeItemHolder.WorkShareCalendarTreeItemListener listener, int badgeCount) {
        List<TreeNode> nodes = new ArrayList<>();

        for (WorkShareCalendarResponse item : items) {
            WorkShareCalendarTreeItemHolder holder = new WorkShareCalendarTreeItemHolder(context, applyMember, selectedUserKeys, listener, badgeCount);
            TreeNode node = new TreeNode(item).setViewHolder(holder);

            nodes.add(node);
        }
        TreeNode root = TreeNode.root();

        for (TreeNode node : nodes) {
            root.addChild(node);
        }
        return root;
    }

    /**
     * Flat as well; the one collapsedSelectedItem set is handed to every holder.
     */
    public static TreeNode getWorkTreeNodes(Context context, boolean more, WorkListItemResponse[] items, Set<String> collapsedSelectedItem, WorkTreeItemHolder.WorkTreeItemListener listener, int badgeCount) {
        List<TreeNode> nodes = new ArrayList<>();

        for (WorkListItemResponse item : items) {
            WorkTreeItemHolder holder = new WorkTreeItemHolder(context, more, collapsedSelectedItem, listener, badgeCount);
            TreeNode node = new TreeNode(item).setViewHolder(holder);

            nodes.add(node);
        }
        TreeNode root = TreeNode.root();

        for (TreeNode node : nodes) {
            root.addChild(node);
        }
        return root;
    }

    /**
     * Expects hex digits without '#', e.g. "ff0000" gives opaque red; Color.parseColor accepts six
     * or eight digits. Anything unparsable, including null, logs a warning and returns
     * Color.WHITE, which makeWorkColors treats as no tint.
     */
    public static int getColor(String color) {
        try {
            return Color.parseColor("#" + color);
        } catch (Exception e) {
            Log.w("warn", "color: " + color, e);
            return Color.WHITE;
        }
    }

    /**
     * The listener is detached while the state is set so this change does not run the
     * single-selection logic, then reattached for user taps.
     */
    private static void setWorkColorCheck(ViewGroup colorGroup, CheckBox view, boolean checked) {
        view.setOnCheckedChangeListener(null);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(new OnWorkColorCheckedChangeListener(colorGroup));
    }

    /**
     * Rebuilds colorGroup as one 36dp square CheckBox per response, all unchecked. Each tag keeps
     * its KeyValueResponse so setWorkColor and getWorkColor can match on Value.
     */
    public static void makeWorkColors(Context context, ViewGroup colorGroup, KeyValueResponse[] responses) {
        int width = UiUtils.dp2px(context, 36);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);

        colorGroup.removeAllViews();

        for (KeyValueResponse keyValue : responses) {
            String colorText = keyValue.Value;

            CheckBox view = new CheckBox(context);
            view.setTag(keyValue);
            colorGroup.addView(view, params);
            setWorkColorCheck(colorGroup, view, false);
            // Removes the default check mark; the checked state is shown only by the background
            // built below.
            view.setButtonDrawable(0);
            Drawable on = ContextCompat.getDrawable(context, R.drawable.bg_color_radio_on);
            Drawable off = ContextCompat.getDrawable(context, R.drawable.bg_color_radio_off);
            if (TextUtils.isEmpty(colorText) == false) {
                int color = getColor(colorText);
                // A parse failure also returns WHITE, so a white entry and an invalid one both
                // keep the untinted drawables.
                if (color != Color.WHITE) {
                    // DST_ATOP with an opaque colour keeps the drawable's opaque pixels and fills
                    // its transparent areas with the colour.
                    on.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
                    off.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
                }
            }
            StateListDrawable curDrawable = new StateListDrawable();
            // A negative state id means not checked, so the two entries pick on or off by the
            // CheckBox state.
            curDrawable.addState(new int[]{android.R.attr.state_checked}, on);
            curDrawable.addState(new int[]{-android.R.attr.state_checked}, off);
            view.setBackground(curDrawable);
        }
    }

    /**
     * Checks the box whose tag Value equals color exactly and unchecks the rest; case matters, so
     * "FF0000" does not match "ff0000". A null color is turned into an empty string so equals can
     * run without a null check.
     */
    public static void setWorkColor(ViewGroup colorGroup, String color) {
        int count = colorGroup.getChildCount();
        if (color == null) {
            color = "";
        }
        for (int i = 0; i < count; i++) {
            CheckBox view = (CheckBox) colorGroup.getChildAt(i);
            KeyValueResponse keyValue = (KeyValueResponse) view.getTag();
            boolean selected = keyValue != null && color.equals(keyValue.Value);

            // The single-selection listener stays attached here; it acts only when a box becomes
            // checked, and then unchecks boxes this loop is clearing anyway.
            view.setChecked(selected);
        }
    }

    /**
     * Returns the Value of the first checked box, or "" when none is checked; a checked box
     * without a tag also ends the search with "".
     */
    public static String getWorkColor(ViewGroup colorGroup) {
        String color = "";
        int count = colorGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            CheckBox view = (CheckBox) colorGroup.getChildAt(i);

            if (view.isChecked()) {
                KeyValueResponse keyValue = (KeyValueResponse) view.getTag();
                if (keyValue != null) {
                    color = keyValue.Value;
                }
                break;
            }
        }
        return color;
    }

    /**
     * Finds the child holding deptItem (by DeptCode) or userItem (by DeptCode and UserKey). Children
     * of the other kind (its item argument null) and of other value types are skipped.
     */
    public static TreeNode getChildTreeNode(TreeNode node, DeptResponse deptItem, UserResponse userItem) {
        // Only direct children are examined; there is no recursion.
        for (TreeNode child : node.getChildren()) {
            if (child.getValue() instanceof DeptResponse) {
                DeptResponse dept = (DeptResponse) child.getValue();

                if (deptItem == null || TextUtils.equals(deptItem.DeptCode, dept.DeptCode) == false) {
                    continue;
                }
                return child;
            } else if (child.getValue() instanceof UserResponse) {
                UserResponse user = (UserResponse) child.getValue();

                // A user matches only when both DeptCode and UserKey agree, so the same user under
                // another department code is a separate node.
                if (userItem == null || TextUtils.equals(userItem.DeptCode, user.DeptCode) == false || TextUtils.equals(userItem.UserKey, user.UserKey) == false) {
                    continue;
                }
                return child;
            }
        }
        return null;
    }

    /**
     * Creates or moves a department under parent: a new node with its own holder when absent,
     * otherwise the existing node is moved to the end of the children. The moved node keeps its
     * original value and holder; deptItem is not stored into it.
     */
    public static TreeNode addDeptTreeNode(Context context, TreeNode parent, DeptResponse deptItem, boolean defaultExpanded, OrganDeptTreeItemHolder.DeptTreeItemListener listener) {
        TreeNode node = getChildTreeNode(parent, deptItem, null);
        if (node == null) {
            OrganDeptTreeItemHolder holder = new OrganDeptTreeItemHolder(context, defaultExpanded, listener);
            node = new TreeNode(deptItem).setViewHolder(holder);
        } else {
            // 이전 배열 삭제
            parent.deleteChild(node);
        }
        // Appending after deleteChild makes repeated calls leave the children in the order of the
        // latest calls.
        parent.addChild(node);
        return node;
    }

    /**
     * Same move-or-create pattern for users, keyed on DeptCode and UserKey.
     */
    public static TreeNode addUserTreeNode(Context context, TreeNode parent, UserResponse userItem, OrganUserTreeItemHolder.UserTreeItemListener listener) {
        TreeNode node = getChildTreeNode(parent, null, userItem);
        if (node == null) {
            OrganUserTreeItemHolder holder = new OrganUserTreeItemHolder(context, listener);
            node = new TreeNode(userItem).setViewHolder(holder);
        } else {
            // 이전 배열 삭제
            parent.deleteChild(node);
        }
        parent.addChild(node);
        return node;
    }

    /**
     * Users are placed before departments, so after one response every touched user precedes every
     * touched department, and children absent from the response stay ahead of both.
     * defaultExpanded is passed as the inverse of isEnable.
     */
    public static void addOrganChildrenTreeNode(Context context, TreeNode parent, InsaListResponse response, boolean isEnable, OrganDeptTreeItemHolder.DeptTreeItemListener deptListener, OrganUserTreeItemHolder.UserTreeItemListener userListener) {
        for (UserResponse item : response.Users) {
            addUserTreeNode(context, parent, item, userListener);
        }
        for (DeptResponse item : response.Depts) {
            addDeptTreeNode(context, parent, item, !isEnable, deptListener);
        }
    }

    /**
     * Same move-or-create pattern, with the side-panel holder.
     */
    public static TreeNode addDeptSideTreeNode(Context context, TreeNode parent, DeptResponse deptItem, OrganDeptSideTreeItemHolder.DeptSideTreeItemListener listener) {
        TreeNode node = getChildTreeNode(parent, deptItem, null);

        if (node == null) {
            OrganDeptSideTreeItemHolder holder = new OrganDeptSideTreeItemHolder(context, listener);
            node = new TreeNode(deptItem).setViewHolder(holder);
        } else {
            // 이전 배열 삭제
            parent.deleteChild(node);
        }
        parent.addChild(node);
        return node;
    }

    public static void addDeptSideChildrenTreeNode(Context context, TreeNode parent, DeptResponse[] depts, OrganDeptSideTreeItemHolder.DeptSideTreeItemListener listener) {
        for (DeptResponse item : depts) {
            addDeptSideTreeNode(context, parent, item, listener);
        }
    }

    /**
     * Exact matches on a fixed set of DeptCode values pick dedicated icons; any other code,
     * including null, falls back to the generic group icon.
     */
    public static int getDeptDrawableResourceId(DeptResponse item) {
        if (TextUtils.equals(item.DeptCode, "00000.D0005")) {
            return R.drawable.ic_organ_dept_school;
        } else if (TextUtils.equals(item.DeptCode, "00000.D0003")) {
            return R.drawable.ic_organ_dept_service;
        } else if (TextUtils.equals(item.DeptCode, "00000.D0002")) {
            return R.drawable.ic_organ_dept_car;
        } else if (TextUtils.equals(item.DeptCode, "00000.DG000")) {
            return R.drawable.ic_organ_dept_parter;
        } else if (TextUtils.equals(item.DeptCode, "00000.D0004")) {
            return R.drawable.ic_organ_dept_new_business;
        } else if (TextUtils.equals(item.DeptCode, "00000.00033")) {
            return R.drawable.ic_organ_dept_holdings;
        } else if (TextUtils.equals(item.DeptCode, "00000.H0001")) {
            return R.drawable.ic_organ_dept_halla_group;
        } else if (TextUtils.equals(item.DeptCode, "00000.D0001")) {
            return R.drawable.ic_organ_dept_construct;
        } else {
            return R.drawable.ic_organ_dept_group;
        }
    }

    /**
     * Keeps a colour group single-select: when a box becomes checked every other CheckBox in
     * colorGroup is unchecked. Tapping the checked box unchecks it and leaves none selected, so
     * getWorkColor then returns "".
     */
    public static class OnWorkColorCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private ViewGroup colorGroup;

        public OnWorkColorCheckedChangeListener(ViewGroup colorGroup) {
            this.colorGroup = colorGroup;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // 하나만 선택되게 하려면 강제로 코딩 필요함
            int count = this.colorGroup.getChildCount();

            // Returning on uncheck ends the nested callbacks fired by setChecked(false) in the
            // loop below, which would otherwise walk the group again.
            if (isChecked == false) {
                return;
            }
            for (int i = 0; i < count; i++) {
                CheckBox view = (CheckBox) this.colorGroup.getChildAt(i);

                if (view != buttonView) {
                    view.setChecked(false);
                }
            }
        }
    }
}
