/*
 * Shows the mail folders as a selectable tree in a side panel and tells the host activity which
 * folder the user picks. Once the activity exists, requestMailBoxs fetches the folder list with
 * the stored login key. responseMailBoxs then rebuilds the tree, applies any saved tree state and
 * reselects the folder kept in the arguments, falling back to the folder typed INBOX. Each
 * selection writes its folder id back into the arguments, so a later fetch reselects it. The
 * isUpdate flag holds back the one reselection made after a recreation.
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
import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.MailService;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseSimpleFragment;
import com.zentetor.share.holder.MailBoxTreeItemHolder;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.List;

public class SideMailFragment extends BaseSimpleFragment implements MailBoxTreeItemHolder.MailBoxTreeItemListener {

    /**
     * Argument key for the folder to select; it starts as the newInstance value and is overwritten
     * on every selection.
     */
    private static final String ARG_FOLDER_ID = "ARG_FOLDER_ID";
    private static final String KEY_TREEVIEW = "KEY_TREEVIEW";

    private Context context;
    private MailService mailService;
    private PreferenceHelper pref;

    private ViewGroup rootView;
    private AndroidTreeView treeView;
    /**
     * The tree state restored after a recreation, applied once the folders have arrived again.
     */
    private String treeState;

    public SideMailListener listener;
    /**
     * Copied from each folder answer; when true, the next selection event is taken as the code's
     * own reselection, so it is swallowed and the flag is cleared.
     */
    private boolean isUpdate;

    /**
     * The given folder id is selected after the first fetch; if no folder has that id, the INBOX
     * folder is used.
     */
    public static SideMailFragment newInstance(String folderId) {
        SideMailFragment fragment = new SideMailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FOLDER_ID, folderId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement SideMailListener; otherwise attaching fails with a
     * ClassCastException that names the host.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            listener = (SideMailListener) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString() + " must implement " + SideMailListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = new FrameLayout(getActivity());
        treeView = new AndroidTreeView(getActivity());

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        mailService = ServiceUtils.getInstance().getRetrofit(context).create(MailService.class);

        if (savedInstanceState != null) {

            // The new tree has no folders yet, so responseMailBoxs applies the state to them.
            treeState = savedInstanceState.getString(KEY_TREEVIEW);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // If the view was never created, treeView is null; the exception is logged and no tree
        // state is saved.
        try {

            outState.putString(KEY_TREEVIEW, treeView.getSaveState());

        } catch (NullPointerException e) {

            Log.w("hanmaru", e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The folder list is fetched on first creation and again after recreation, where the new
        // tree is empty. The restored content already shows the folder, so the reselection after a
        // recreation is not reported.
        if (savedInstanceState == null) {

            requestMailBoxs(false);

        } else {

            requestMailBoxs(true);
        }
    }

    /**
     * Storing the id lets any later call to requestMailBoxs reselect this folder after it rebuilds
     * the tree.
     */
    @Override
    public void onMailBoxTreeItemSelected(TreeNode node, MailBoxResponse value) {

        getArguments().putString(ARG_FOLDER_ID, value.FolderId);

        if (isUpdate) {

            isUpdate = false;

        } else {

            listener.onSideMailBoxSelected(value);
        }
    }

    @Override
    public void onMailBoxTreeItemExpanded(TreeNode node, MailBoxResponse value, boolean isExpand) {
    }

    /**
     * Every folder may be selected; none are refused.
     */
    @Override
    public boolean onMailBoxTreeItemSelectable(TreeNode node, MailBoxResponse value) {

        return true;
    }

    /**
     * Public so the folder list can be refetched; the flag passes through to responseMailBoxs and
     * decides whether the reselection is reported.
     */
    public void requestMailBoxs(boolean isUpdate) {

        String loginKey = pref.getLoginResponse().LoginKey;

        mailService.MailBoxs(loginKey).enqueue(new ServiceCallback<ServiceResponse<MailBoxResponse[]>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<MailBoxResponse[]> response) {

                responseMailBoxs(response.value, isUpdate);
            }
        });
    }

    private void responseMailBoxs(MailBoxResponse[] value, boolean isUpdate) {

        // The answer can arrive after another menu has replaced this panel (as a recreated panel
        // is when the side profile selects its menu again).
        if (!isAdded()) return;

        // Set before the tree is rebuilt and the node reselected below, so any selection event
        // that reselection causes sees the flag.
        this.isUpdate = isUpdate;

        TreeNode root = ControlUtils.getMailBoxTreeNodes(getActivity(), value, this, R.layout.item_menu_list, true);

        treeView.setRoot(root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        treeView.setSelectionModeEnabled(true);

        // Old views are cleared first, so a second answer replaces the tree rather than stacking a
        // copy under it.
        rootView.removeAllViews();

        try {

            rootView.addView(treeView.getView());

        } catch (NullPointerException e) {

            // The failure is logged and the panel stays empty.
            Log.w("hanmaru", e);
        }

        // Applied only after setRoot, when the nodes exist; clearing it keeps a later refresh from
        // restoring an outdated state.
        if (!TextUtils.isEmpty(treeState)) {

            treeView.restoreState(treeState);
            treeState = null;
        }

        String folderId = getArguments().getString(ARG_FOLDER_ID);

        List<TreeNode> result = ControlUtils.findTreeHierarchy(root, new MailBoxIdCompareable(folderId), null);

        if (result == null) {

            // Reached when the stored id matches no folder, for example a folder that has been
            // deleted since; if INBOX is also missing, nothing is selected.
            result = ControlUtils.findTreeHierarchy(root, new MailBoxTypeCompareable("INBOX"), null);
        }

        if (result != null) {

            // With a path of three nodes, nodes 0 and 1 are expanded and node 2 is selected, so
            // the target is visible when it is selected.
            for (int i = 0, size = result.size(); i < size; i++) {

                TreeNode tree = result.get(i);

                if (i < size - 1) {

                    treeView.expandNode(tree);

                } else {

                    treeView.selectNode(tree, true);
                }
            }
        }
    }

    /**
     * Used as a match test, not an ordering: 0 when the node's folder id equals the wanted one, -1
     * for any other node.
     */
    class MailBoxIdCompareable implements Comparable<TreeNode> {

        private String folderId;

        public MailBoxIdCompareable(String folderId) {
            this.folderId = folderId;
        }

        public int compareTo(TreeNode another) {

            return TextUtils.equals(((MailBoxResponse) another.getValue()).FolderId, folderId) ? 0 : -1;
        }
    }

    /**
     * Same match test on the folder type; two null types count as equal under TextUtils.equals.
     */
    class MailBoxTypeCompareable implements Comparable<TreeNode> {

        private String folderType;

        public MailBoxTypeCompareable(String folderType) {
            this.folderType = folderType;
        }

        public int compareTo(TreeNode another) {

            return TextUtils.equals(((MailBoxResponse) another.getValue()).FolderType, folderType) ? 0 : -1;
        }
    }

    /**
     * Implemented by the host activity to receive the user's folder choices.
     */
    public interface SideMailListener {

        void onSideMailBoxSelected(MailBoxResponse value);
    }
}
