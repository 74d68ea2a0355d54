/*
 * Manages the share users shown by the work service, displayed as a tree built from the server's
 * list. onCreateDialog creates or restores the tree and the change map, and on first creation
 * onActivityCreated fetches the list that responseWorkShareUsers turns into the tree. Selection
 * toggles are kept in changedUsers by email address, as differences from each user's IsChecked
 * value, and are handed to the listener on apply. Removing and adding users go to the server at
 * once, each followed by a reload of the list. New users are picked in OrganActivity, whose result
 * comes back through onActivityResult.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.request.WorkShareUserAddRequest;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkShareUserResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.OrganActivity;
import com.zentetor.share.base.BaseDialogFragment;
import com.zentetor.share.holder.WorkShareUserTreeItemHolder;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class WorkShareUserDialogFragment extends BaseDialogFragment implements WorkShareUserTreeItemHolder.WorkShareUserTreeItemListener, View.OnClickListener {

    /**
     * Request code for the OrganActivity picker. Starting the picker with the fragment's own
     * startActivityForResult makes the result arrive in this fragment's onActivityResult.
     */
    public static final int REQUEST_ORGAN_SHARE_USER = 10001;

    private static final String KEY_TREEVIEW = "KEY_TREEVIEW";
    private static final String KEY_CHANGED_USERS = "KEY_CHANGED_USERS";

    public interface WorkShareUserDialogListener {

        /**
         * Keys are email addresses and values are the new selected state; only users whose state
         * differs from the server value are present.
         */
        void onWorkShareUserDialogPositiveClick(Map<String, Boolean> changedUsers);
    }

    private WorkService workService;
    private WorkShareUserDialogListener listener;
    private AndroidTreeView treeView;
    private HashMap<String, Boolean> changedUsers;
    private View headerLayout;
    private ViewGroup contentView;
    private Button addButton;
    private Button applyButton;
    private Context context;
    private PreferenceHelper pref;

    /**
     * No arguments Bundle is set; the listener lives only in a field and is lost if the system
     * recreates the fragment.
     */
    public static WorkShareUserDialogFragment newInstance(@NonNull WorkShareUserDialogListener listener) {

        WorkShareUserDialogFragment dialogFragment = new WorkShareUserDialogFragment();
        dialogFragment.listener = listener;

        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener (kept only in a field), so it closes.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_work_share_user, null);
        treeView = new AndroidTreeView(getActivity(), TreeNode.root());
        changedUsers = new HashMap<>();
        headerLayout = contentView.findViewById(R.id.layout_header);
        this.contentView = contentView.findViewById(R.id.layout_content);
        addButton = contentView.findViewById(R.id.button_add);
        applyButton = contentView.findViewById(R.id.button_apply);

        headerLayout.setOnClickListener(this);
        addButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(contentView);

        if (savedInstanceState != null) {

            String state = savedInstanceState.getString(KEY_TREEVIEW);

            if (!TextUtils.isEmpty(state)) {
                treeView.restoreState(state);
            }

            // Replaces the fresh empty map with the saved one, keeping the toggles recorded before
            // the state was saved.
            changedUsers = (HashMap<String, Boolean>) savedInstanceState.getSerializable(KEY_CHANGED_USERS);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        try {
            // A NullPointerException from reading the tree state is logged and that state is left
            // out, but the change map is still saved.
            outState.putString(KEY_TREEVIEW, treeView.getSaveState());
        } catch (NullPointerException e) {
            Log.w("sharelog", e);
        }

        outState.putSerializable(KEY_CHANGED_USERS, changedUsers);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {

            requestWorkShareUsers();
        }
    }

    @Override
    public void onWorkShareUserTreeItemExpanded(TreeNode node, WorkShareUserResponse value, boolean expanded) {

    }

    @Override
    public void onWorkShareUserTreeItemSelected(TreeNode node, WorkShareUserResponse value, boolean selected) {

        // For a user with IsChecked false, selecting stores their address with true. Deselecting
        // again equals IsChecked and removes the entry, so an undone toggle leaves nothing to
        // report.
        if (value.IsChecked == selected) {
            changedUsers.remove(value.EmailAddress);
        } else {
            changedUsers.put(value.EmailAddress, selected);
        }
    }

    @Override
    public void onWorkShareUserTreeItemRemove(TreeNode node, WorkShareUserResponse value) {

        // Removal is not recorded in changedUsers; it is sent to the server at once, and the list
        // is reloaded on success.
        requestDelShareUser(value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only this dialog's request code is handled here; super receives every result, this one
        // included.
        if (requestCode == REQUEST_ORGAN_SHARE_USER) {
            if (resultCode == Activity.RESULT_OK) {

                // The picked users come back as a set under the same EXTRA_TO key the picker was
                // started with, and they are posted to the server right away.
                LinkedHashSet<MailAddressResponse> to = (LinkedHashSet<MailAddressResponse>) data.getSerializableExtra("EXTRA_TO");
                requestAddShareUser(to);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        if (v == headerLayout) {

            dismiss();
        } else if (v == addButton) {

            processNewUser();
        } else if (v == applyButton) {

            done();
        }
    }

    private void requestWorkShareUsers() {

        String loginKey = pref.getLoginResponse().LoginKey;

        workService.WorkShareUser(loginKey).enqueue(new ServiceCallback<ServiceResponse<WorkShareUserResponse[]>>(getBaseActivity()) {

            @Override
            public void onSuccess(ServiceResponse<WorkShareUserResponse[]> result) {

                responseWorkShareUsers(result.value);
            }
        });
    }

    /**
     * Rebuilds the whole tree each time it runs: after the first load and after every add or
     * delete. changedUsers is not cleared, so toggles recorded earlier stay in the map while the
     * tree is rebuilt from the fresh list.
     */
    private void responseWorkShareUsers(WorkShareUserResponse[] list) {

        // The answer can arrive after the dialog has closed (or been recreated).
        if (!isAdded()) return;

        final int padding = 16;
        int width = contentView.getWidth() - UiUtils.dp2px(context, padding);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        FrameLayout contentLayout = new FrameLayout(context);
        contentLayout.setLayoutParams(params);

        // Removes the previous tree, so repeated reloads after adds and deletes show only one
        // tree.
        contentView.removeAllViews();
        contentView.addView(contentLayout);

        // Passing this fragment routes the tree's select and remove callbacks here.
        TreeNode root = ControlUtils.getWorkShareUserTreeNodes(getActivity(), list, this, R.layout.item_work_share_user_list, false);

        treeView.setRoot(root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        treeView.setSelectionModeEnabled(true);

        contentLayout.addView(treeView.getView());
    }

    private void requestDelShareUser(WorkShareUserResponse user) {

        String loginKey = pref.getLoginResponse().LoginKey;
        String userEmail = user.EmailAddress;

        workService.WorkDelShareUser(loginKey, userEmail).enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {

            @Override
            public void onSuccess(ServiceResponse<Void> result) {

                requestWorkShareUsers();
            }
        });
    }

    private void processNewUser() {

        // The picker is started with an empty EXTRA_TO set and EXTRA_CHOICE_USER set to true; its
        // result is read back from EXTRA_TO in onActivityResult.
        LinkedHashSet<MailAddressResponse> to = new LinkedHashSet<>();

        Intent intent = new Intent(getActivity(), OrganActivity.class);
        intent.putExtra("EXTRA_CHOICE_USER", true);
        intent.putExtra("EXTRA_TO", to);
        startActivityForResult(intent, REQUEST_ORGAN_SHARE_USER);
    }

    private void requestAddShareUser(LinkedHashSet<MailAddressResponse> to) {

        // Each picked address becomes one TargetUser with the flag true, in the set's order, and
        // all of them go to the server in one request. An empty set still sends a request with an
        // empty array.
        List<WorkShareUserAddRequest.TargetUser> userList = new ArrayList<>();

        for (MailAddressResponse user : to) {

            WorkShareUserAddRequest.TargetUser addUser = new WorkShareUserAddRequest.TargetUser(user.EMailAddress, true);
            userList.add(addUser);
        }

        String loginKey = pref.getLoginResponse().LoginKey;

        // toArray with a zero-length array lets the list allocate an array of the right size and
        // element type.
        WorkShareUserAddRequest request = new WorkShareUserAddRequest(loginKey, userList.toArray(new WorkShareUserAddRequest.TargetUser[0]));

        workService.WorkAddShareUser(request).enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {

            @Override
            public void onSuccess(ServiceResponse<Void> result) {

                // On success the list is fetched again, so the tree is rebuilt from the updated
                // server list.
                requestWorkShareUsers();
            }
        });
    }

    private void done() {

        // The listener is only called when there are changes; an apply with none just closes, like
        // the header.
        if (changedUsers.size() > 0) {
            listener.onWorkShareUserDialogPositiveClick(changedUsers);
            dismiss();
        } else {
            dismiss();
        }
    }
}
