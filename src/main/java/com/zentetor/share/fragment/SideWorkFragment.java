/*
 * Shows the server's work menus as a selectable tree inside a frame and passes the chosen menu to
 * the host activity. onCreateView builds an empty frame and tree view and may restore saved tree
 * state. onActivityCreated then requests the menus for today through tomorrow. Each response
 * rebuilds the tree, expands the path to the menu key kept in the arguments (or to the "Schedule"
 * menu), and selects that node. A selection writes its key back into the arguments, so later
 * rebuilds select the same menu.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkMenuListResponse;
import com.zentetor.api.response.WorkMenuResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseSimpleFragment;
import com.zentetor.share.holder.WorkMenuTreeItemHolder;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Side panel that shows the work menus as a tree and reports the chosen menu to its host. The host
 * activity must implement SideWorkListener; onAttach enforces this.
 */
public class SideWorkFragment extends BaseSimpleFragment implements WorkMenuTreeItemHolder.WorkMenuTreeItemListener {
    /**
     * Argument key for the menu to select after each tree build; it starts from newInstance and is
     * overwritten on every selection.
     */
    private static final String ARG_MENU_KEY = "ARG_MENU_KEY";
    private static final String KEY_TREEVIEW = "KEY_TREEVIEW";

    private Context context;
    private PreferenceHelper pref;
    private WorkService workService;

    private ViewGroup rootView;
    private AndroidTreeView treeView;

    public SideWorkListener listener;

    /**
     * The key goes into the arguments so it survives recreation; responseWorkMenus reads it, and
     * when no path to it is found the "Schedule" menu is used.
     */
    public static SideWorkFragment newInstance(String menuKey) {
        SideWorkFragment fragment = new SideWorkFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_MENU_KEY, menuKey);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Binds the host as the listener; a host without SideWorkListener fails here with a
            // message naming it, not later at selection.
            listener = (SideWorkListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + SideWorkListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = new FrameLayout(getActivity());
        treeView = new AndroidTreeView(getActivity(), TreeNode.root());

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

        // A recreated fragment gets its tree state back here; its frame is new and empty, so
        // onActivityCreated requests the menus again.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString(KEY_TREEVIEW);
            if (!TextUtils.isEmpty(state)) {
                treeView.restoreState(state);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // The serialized tree state is read back under the same key in onCreateView.
            outState.putString(KEY_TREEVIEW, treeView.getSaveState());
        } catch (NullPointerException e) {
            Log.w("hanmaru", e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        requestWorkMenus(false);
    }

    @Override
    public void onWorkMenuTreeItemSelected(TreeNode node, WorkMenuResponse workMenu) {
        // Updating the argument makes the next requestWorkMenus rebuild expand to and select this
        // same menu.
        getArguments().putString(ARG_MENU_KEY, workMenu.MenuKey);
        listener.onSideWorkMenuSelected(workMenu);
    }

    @Override
    public void onWorkMenuTreeItemExpanded(TreeNode node, WorkMenuResponse workMenu, boolean expanded) {
    }

    @Override
    public boolean onWorkMenuTreeItemSelectable(TreeNode node, WorkMenuResponse workMenu) {
        return true;
    }

    /**
     * Asks for menus from today to tomorrow as yyyy-MM-dd keys; Calendar.add rolls the month or
     * year, so on the last day of a month the end key is the first of the next month.
     */
    public void requestWorkMenus(final boolean keepExpand) {
        String loginKey = pref.getLoginResponse().LoginKey;
        Calendar calendar = Calendar.getInstance();
        Date startDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, +1);
        Date endDate = calendar.getTime();
        String startDateKey = FormatUtils.date2string(startDate, "yyyy-MM-dd");
        String endDateKey = FormatUtils.date2string(endDate, "yyyy-MM-dd");

        // Only the success path is handled here; the response value goes straight into the tree
        // rebuild.
        workService.WorkMenu(loginKey, startDateKey, endDateKey).enqueue(new ServiceCallback<ServiceResponse<WorkMenuListResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<WorkMenuListResponse> response) {
                responseWorkMenus(response.value, keepExpand);
            }
        });
    }

    private void responseWorkMenus(WorkMenuListResponse menuList, final boolean keepExpand) {
        // The answer can arrive after another menu has replaced this panel.
        if (!isAdded()) return;

        TreeNode root;
        // Passing this as the listener routes every node's selection back to
        // onWorkMenuTreeItemSelected.
        root =  ControlUtils.getWorkMenuTreeNodes(getActivity(), menuList, this, R.layout.item_menu_list, true);

        treeView.setRoot(root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        treeView.setSelectionModeEnabled(true);

        // Clearing the frame first keeps repeated refreshes from stacking old tree views on top of
        // the new one.
        rootView.removeAllViews();
        rootView.addView(treeView.getView());

        String menuKey = getArguments().getString(ARG_MENU_KEY);

        // The hierarchy is the path from the top down to the matching node: with three entries,
        // nodes 0 and 1 are expanded and node 2 is selected.
        List<TreeNode> hierarchy = ControlUtils.findTreeHierarchy(root, new WorkMenuKeyCompareable(menuKey), null);
        if (hierarchy == null) {
            hierarchy = ControlUtils.findTreeHierarchy(root, new WorkMenuKeyCompareable("Schedule"), null);
        }
        if (hierarchy != null) {
            int count = hierarchy.size();
            for (int i = 0; i < count; i++) {
                TreeNode node = hierarchy.get(i);
                if (i < count - 1) {
                    treeView.expandNode(node);
                } else {
                    treeView.selectNode(node, true);
                }
            }
        }

    }

    /**
     * Used as a match test, not an ordering: compareTo returns 0 only when the node's MenuKey
     * equals the key (TextUtils.equals, so two nulls match), otherwise -1. Node values must be
     * WorkMenuResponse or the cast throws.
     */
    class WorkMenuKeyCompareable implements Comparable<TreeNode> {
        private String menuKey;

        public WorkMenuKeyCompareable(String menuKey) {
            this.menuKey = menuKey;
        }

        @Override
        public int compareTo(TreeNode node) {
            WorkMenuResponse workMenu = (WorkMenuResponse) node.getValue();
            return TextUtils.equals(workMenu.MenuKey, menuKey) ? 0 : -1;
        }
    }

    /**
     * The host implements this to receive each menu the user picks in the tree.
     */
    public interface SideWorkListener {
        void onSideWorkMenuSelected(WorkMenuResponse menu);
    }
}
