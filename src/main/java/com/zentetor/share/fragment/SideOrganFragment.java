/*
 * Shows the user's own department chain as an expandable tree in a side panel and tells the host
 * activity which department is chosen. MyOrg returns the chain of departments, which responseMyOrg
 * nests one inside the next under a bare root. For each department it requests the child
 * departments, expands each node, and selects the last one unless the panel was restored.
 * Expanding a node later requests its children again through requestDeptChild, which adds them and
 * then reapplies the node's current expanded or collapsed state.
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
import com.zentetor.api.response.DeptResponse;
import com.zentetor.api.response.InsaListResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.InsaService;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseSimpleFragment;
import com.zentetor.share.holder.OrganDeptSideTreeItemHolder;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.List;

public class SideOrganFragment extends BaseSimpleFragment implements OrganDeptSideTreeItemHolder.DeptSideTreeItemListener {

    private static final String KEY_ORGAN_TREEVIEW = "KEY_ORGAN_TREEVIEW";

    private Context context;
    private InsaService insaService;
    private PreferenceHelper pref;

    private ViewGroup organLayout;

    private TreeNode organRootNode;
    private AndroidTreeView organTreeView;
    /**
     * True after a recreation; it keeps responseMyOrg from selecting the last department.
     */
    private boolean restored;

    public SideOrganListener listener;

    /**
     * Takes no arguments; all content comes from the server.
     */
    public static SideOrganFragment newInstance() {

        SideOrganFragment fragment = new SideOrganFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            listener = (SideOrganListener) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString() + " must implement " + SideOrganListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        organLayout = new FrameLayout(getActivity());
        createOrganTreeView(organLayout);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        insaService = ServiceUtils.getInstance().getRetrofit(context).create(InsaService.class);

        // The saved state is applied right away to the tree just built, which as yet holds only
        // the bare root.
        if (savedInstanceState != null) {

            String state = savedInstanceState.getString(KEY_ORGAN_TREEVIEW);
            if (!TextUtils.isEmpty(state)) {

                organTreeView.restoreState(state);
            }
        }

        return organLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        try {

            // If the view was never created, organTreeView is null; the exception is logged and
            // nothing is saved.
            outState.putString(KEY_ORGAN_TREEVIEW, organTreeView.getSaveState());

        } catch (NullPointerException e) {

            Log.w("hanmaru", e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The department chain is fetched on every creation, as a recreated tree starts empty. The
        // system restores the content of a recreated panel, so that panel selects nothing.
        restored = savedInstanceState != null;
        requestMyOrg();
    }

    /**
     * The root made here stays in organRootNode and becomes the top of the chain that
     * responseMyOrg builds.
     */
    private void createOrganTreeView(ViewGroup parent) {

        organRootNode = TreeNode.root();

        organTreeView = new AndroidTreeView(getActivity(), organRootNode);
        organTreeView.setRoot(organRootNode);
        organTreeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        organTreeView.setSelectionModeEnabled(true);

        parent.removeAllViews();
        parent.addView(organTreeView.getView());
    }

    @Override
    public void onDeptSideTreeItemSelected(TreeNode node, DeptResponse value) {

        listener.onSideOrganDeptSelected(value);
    }

    /**
     * Children are fetched on each expansion and not on collapse.
     */
    @Override
    public void onDeptSideTreeItemExpanded(TreeNode node, DeptResponse value, boolean isExpand) {

        if (isExpand) {

            requestDeptChild(node, value.DeptCode);
        }
    }

    private void requestMyOrg() {

        String loginKey = pref.getLoginResponse().LoginKey;

        insaService.MyOrg(loginKey).enqueue(new ServiceCallback<ServiceResponse<InsaListResponse>>(getBaseActivity()) {

            @Override
            public void onSuccess(ServiceResponse<InsaListResponse> response) {

                responseMyOrg(response.value);
            }
        });
    }

    /**
     * With Depts [A, B, C], the list becomes [root, A, B, C], with A under the root, B under A and
     * C under B; children are requested for A, B and C, C is selected, and all four nodes are
     * expanded.
     */
    private void responseMyOrg(InsaListResponse value) {

        List<TreeNode> treeNodes = new ArrayList<>();
        treeNodes.add(organRootNode);

        for (DeptResponse dept : value.Depts) {

            // The parent is always the node added last, which makes each department a child of the
            // one before it.
            TreeNode parentNode = treeNodes.get(treeNodes.size() - 1);

            TreeNode deptNode = ControlUtils.addDeptSideTreeNode(context, parentNode, dept, this);

            treeNodes.add(deptNode);
        }

        int size = treeNodes.size();

        for (int i = 0; i < size; i++) {

            TreeNode deptNode = treeNodes.get(i);
            DeptResponse deptValue = (DeptResponse) deptNode.getValue();

            // The root carries no department, so it gets no child request.
            if (deptValue != null) {

                requestDeptChild(deptNode, deptValue.DeptCode);
            }

            // select last node
            if (i == size - 1 && deptValue != null && !restored) {

                // A department node; with no departments the last node is the bare root, which has
                // nothing to select.
                OrganDeptSideTreeItemHolder holder = (OrganDeptSideTreeItemHolder) deptNode.getViewHolder();
                holder.select();
            }

            organTreeView.expandNode(deptNode);
        }
    }

    /**
     * The children arrive asynchronously, after the node may have been expanded or collapsed; the
     * current state is reapplied so the new children are shown or hidden to match.
     */
    private void requestDeptChild(final TreeNode parentNode, String deptCode) {

        String loginKey = pref.getLoginResponse().LoginKey;

        insaService.DeptChild(loginKey, deptCode, "1").enqueue(new ServiceCallback<ServiceResponse<InsaListResponse>>(getBaseActivity()) {

            @Override
            public void onSuccess(ServiceResponse<InsaListResponse> response) {

                ControlUtils.addDeptSideChildrenTreeNode(context, parentNode, response.value.Depts, SideOrganFragment.this);

                if (parentNode.isExpanded()) {

                    organTreeView.expandNode(parentNode);

                } else {

                    organTreeView.collapseNode(parentNode);
                }
            }
        });
    }

    /**
     * Implemented by the host activity to receive the chosen department.
     */
    public interface SideOrganListener {

        void onSideOrganDeptSelected(DeptResponse value);
    }
}
