/*
 * Side panel that shows the user's approval boxes as a selectable tree and tells the host
 * activity, through SideApprovalListener, which box was picked. The box list is fetched from the
 * server each time the activity is created. Each answer rebuilds the tree, expands the path to the
 * box whose folder ID is in the arguments (or to the "ARRIVE" box when that one is absent) and
 * selects it. Each selection writes its folder ID back to the arguments. A saved tree state kept
 * in treeViewState reapplies the expansion after the rebuild and suppresses the selection report
 * for the first rebuild after recreation.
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
import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.ApprovalService;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseSimpleFragment;
import com.zentetor.share.holder.ApprovalBoxTreeItemHolder;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.List;

import retrofit2.Retrofit;

public class SideApprovalFragment extends BaseSimpleFragment implements ApprovalBoxTreeItemHolder.ApprovalBoxTreeItemListener {

    /**
     * Holds the currently selected folder ID, updated on each selection so a recreated panel
     * reselects the same box.
     */
    private final static String ARG_FOLDER_ID = "ARG_FOLDER_ID";

    private static final String KEY_TREEVIEW = "KEY_TREEVIEW";

    /**
     * approvalBoxId may be null or unknown; the panel then falls back to the "ARRIVE" box.
     */
    public static SideApprovalFragment newInstance(String approvalBoxId) {
        SideApprovalFragment fragment = new SideApprovalFragment();

        Bundle args = new Bundle();
        args.putString(ARG_FOLDER_ID, approvalBoxId);
        fragment.setArguments(args);

        return fragment;
    }

    //region 변수

    public SideApprovalListener listener;

    private ViewGroup rootView;
    private AndroidTreeView treeView;
    /**
     * A recreated panel's saved tree, kept until its boxes have arrived again. While it is set, the
     * box selected again is not reported: the host restored its content along with the panel.
     */
    private String treeViewState;

    private PreferenceHelper pref;
    private ApprovalService approvalService;

    private Context context;

    //endregion 변수

    //region LifeCycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (SideApprovalListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + SideApprovalListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A bare FrameLayout hosts the tree view, whose view is added only once the boxes arrive.
        rootView = new FrameLayout(getActivity());
        treeView = new AndroidTreeView(getActivity(), TreeNode.root());

        context = getContext();

        pref = PreferenceHelper.getInstance(context);

        ServiceUtils serviceUtils = ServiceUtils.getInstance();
        Retrofit retrofit = serviceUtils.getRetrofit(context);
        approvalService = retrofit.create(ApprovalService.class);

        // From here treeViewState stays set until the first answer has been handled.
        if (savedInstanceState != null) {
            treeViewState = savedInstanceState.getString(KEY_TREEVIEW);
            if (!TextUtils.isEmpty(treeViewState)) {
                treeView.restoreState(treeViewState);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If reading the tree state fails, the key is left unset, so a recreated panel gets null
        // and behaves like a first start.
        try {
            outState.putString(KEY_TREEVIEW, treeView.getSaveState());
        } catch (NullPointerException e) {
            Log.w("hanmaru", e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A recreated panel has a new, empty container, so it fetches the box list as a first
        // start does and then applies the restored tree state.
        requestApprovalBoxs(false);
    }

    //endregion LifeCycle

    //region Listener

    @Override
    public void onApprovalBoxTreeItemSelected(TreeNode node, ApprovalBoxResponse approvalBox) {
        // Storing the ID in the arguments lets it survive recreation, because the framework
        // restores fragment arguments.
        getArguments().putString(ARG_FOLDER_ID, approvalBox.FolderId);
        if (treeViewState == null) listener.onSideApprovalBoxSelected(approvalBox);
    }

    @Override
    public void onApprovalBoxTreeItemExpanded(TreeNode node, ApprovalBoxResponse approvalBox, boolean isExpanded) {

    }

    /**
     * Every box can be selected.
     */
    @Override
    public boolean onApprovalBoxTreeItemSelectable(TreeNode node, ApprovalBoxResponse approvalBox) {
        return true;
    }

    //endregion Listener

    //region Service Request & Response

    public void requestApprovalBoxs(final boolean isUpdate) {
        // isUpdate is passed through to the response handler unchanged.
        String loginKey = pref.getLoginResponse().LoginKey;
        approvalService.ApprovalBoxs(loginKey)
                .enqueue(new ServiceCallback<ServiceResponse<ApprovalBoxResponse[]>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<ApprovalBoxResponse[]> response) {
                        responseApprovalBoxs(response.value, isUpdate);
                    }
                });
    }

    private void responseApprovalBoxs(ApprovalBoxResponse[] approvalBoxs, boolean isUpdate) {
        // The answer can arrive after another menu has replaced this panel.
        if (!isAdded()) return;

        // The tree is rebuilt from scratch on every answer, and the old view is removed before the
        // new one is added, so repeated calls show a single tree.
        TreeNode root = ControlUtils.getApprovalBoxTreeNodes(this.getActivity(), approvalBoxs, this, R.layout.item_menu_list, true);
        treeView.setRoot(root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        treeView.setSelectionModeEnabled(true);
        rootView.removeAllViews();
        rootView.addView(treeView.getView());

        String approvalBoxId = getArguments().getString(ARG_FOLDER_ID);
        // The hierarchy runs from the top down to the matching node. With three entries, the first
        // two are expanded and the third is selected. If no node has the stored ID, the "ARRIVE"
        // box is tried, and if that is missing too, nothing is selected.
        List<TreeNode> hierarchy = ControlUtils.findTreeHierarchy(root, new ApprovalBoxIdCompareable(approvalBoxId), null);
        if (hierarchy == null) {
            hierarchy = ControlUtils.findTreeHierarchy(root, new ApprovalBoxIdCompareable("ARRIVE"), null);
        }
        if (hierarchy != null) {
            for (int i = 0, size = hierarchy.size(); i < size; i++) {
                TreeNode node = hierarchy.get(i);
                if (i < size - 1) {
                    treeView.expandNode(node);
                } else {
                    treeView.selectNode(node, true);
                }
            }
        }
        // The saved expansion is reapplied after the default path is opened, then cleared so that
        // later selections are reported to the host.
        treeView.restoreState(treeViewState);
        treeViewState = null;
    }

    //endregion Service Request & Response

    //region

    class ApprovalBoxIdCompareable implements Comparable<TreeNode> {

        private String folderId;

        public ApprovalBoxIdCompareable(String folderId) {
            this.folderId = folderId;
        }

        @Override
        public int compareTo(TreeNode treeNode) {
            // Returns 0 only when the node's FolderId equals the target (two nulls count as equal)
            // and -1 otherwise. Assumes every node's value is an ApprovalBoxResponse.
            ApprovalBoxResponse approvalBox = (ApprovalBoxResponse)treeNode.getValue();
            return TextUtils.equals(approvalBox.FolderId, this.folderId) ? 0 : -1;
        }
    }

    //endregion

    //region interface

    public interface SideApprovalListener {

        void onSideApprovalBoxSelected(ApprovalBoxResponse approvalBox);
    }

    //endregion interface
}
