/*
 * Shows a dialog where the user picks a destination mail folder for a set of mail IDs. newInstance
 * puts the current folder ID and mail IDs in the arguments and keeps the listener in a field.
 * onCreateDialog builds the view, the tree view and the mail service, with OK disabled. On first
 * creation the mailbox list is requested, and the reply is turned into a tree placed in a new
 * centered FrameLayout. Picking a folder enables OK, and OK hands the mail IDs and the chosen
 * folder to the listener.
 */
package com.zentetor.share.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.MailService;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.base.BaseDialogFragment;
import com.zentetor.share.holder.MailBoxTreeItemHolder;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.List;

public class MailMoveDialogFragment extends BaseDialogFragment
    implements MailBoxTreeItemHolder.MailBoxTreeItemListener, android.view.View.OnClickListener {

    /**
     * Receives the mail IDs given to newInstance and the first folder selected in the tree.
     */
    public interface MailMoveDialogListener {
        void onMailMoveDialogPositiveClick(String[] mailIds, MailBoxResponse folder);
    }

    private static final String ARG_FOLDER_ID = "ARG_FOLDER_ID";
    private static final String ARG_MAIL_IDS = "ARG_MAIL_IDS";
    /**
     * Key for the tree view's save-state string, written in onSaveInstanceState and read back in
     * onCreateDialog.
     */
    private static final String KEY_TREEVIEW = "KEY_TREEVIEW";

    private MailMoveDialogListener listener;
    private PreferenceHelper pref;
    private MailService mailService;
    private AndroidTreeView treeView;
    private ViewGroup contentView;
    private Button okButton;
    private Context context;

    /**
     * folderId should be non-null, because onMailBoxTreeItemSelectable calls equals on it for
     * every tree item.
     */
    public static MailMoveDialogFragment newInstance(String folderId, String[] mailIds, @NonNull MailMoveDialogListener listener) {
        MailMoveDialogFragment fragment = new MailMoveDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FOLDER_ID, folderId);
        args.putStringArray(ARG_MAIL_IDS, mailIds);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener (kept only in a field), so it closes.
        if (listener == null) dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_mail_move, null);
        treeView = new AndroidTreeView(getActivity(), TreeNode.root());
        contentView = view.findViewById(R.id.layout_content);
        okButton = view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);
        // OK starts disabled and is enabled only through onMailBoxTreeItemSelected, so done() is
        // normally reached with a selection.
        okButton.setEnabled(false);


        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        // The Retrofit-built service used by requestMailBoxs to fetch the folder list.
        mailService = ServiceUtils.getInstance().getRetrofit(context).create(MailService.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(view);

        if (savedInstanceState != null) {
            String savedTreeString = savedInstanceState.getString(KEY_TREEVIEW);
            // A missing or empty saved string leaves the freshly created tree untouched.
            if (!TextUtils.isEmpty(savedTreeString)) {
                treeView.restoreState(savedTreeString);
            }
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If onCreateDialog never ran, treeView is still null; the exception is then logged and no
        // tree state is stored.
        try {
            outState.putString(KEY_TREEVIEW, treeView.getSaveState());
        }
        catch (NullPointerException e) {
            Log.w("hanmaru", e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a first creation fetches the folders. A recreated dialog has closed itself in
        // onCreate.
        if (savedInstanceState == null) {
            requestMailBoxs();
        }
    }

    @Override
    public void onMailBoxTreeItemSelected(TreeNode node, MailBoxResponse value) {
        // Once enabled, OK is never disabled again by this class.
        okButton.setEnabled(true);
    }

    @Override
    public void onMailBoxTreeItemExpanded(TreeNode parent, MailBoxResponse parentValue, boolean expanded) {

    }

    @Override
    public boolean onMailBoxTreeItemSelectable(TreeNode node, MailBoxResponse value) {
        // Makes the folder the mails already sit in unselectable, by comparing the stored folder
        // ID with each item's FolderId.
        return !getArguments().getString(ARG_FOLDER_ID).equals(value.FolderId);
    }

    private void requestMailBoxs() {
        // The login key comes from the stored login response and authorizes the mailbox request.
        String loginKey = pref.getLoginResponse().LoginKey;

        mailService
            .MailBoxs(loginKey)
            .enqueue(new ServiceCallback<ServiceResponse<MailBoxResponse[]>>(getBaseActivity())
            {
                @Override
                public void onSuccess(ServiceResponse<MailBoxResponse[]> body) {
                    responseMailBoxs(body.value);
                }
            });
    }

    private void responseMailBoxs(MailBoxResponse[] values) {
        // The tree gets the content width minus 16dp and is centered, leaving 8dp on each side;
        // for example, a 300px content area at 2x density gives 300 - 32 = 268px.
        int width = contentView.getWidth() - UiUtils.dp2px(context, 16);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(params);
        contentView.addView(layout);

        // This fragment is passed as the item listener, so the tree's selection and selectability
        // checks call back into the methods above.
        TreeNode root = ControlUtils.getMailBoxTreeNodes(getActivity(), values, this, R.layout.item_mailbox_move_list, false);
        treeView.setRoot(root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        // Selection mode must be on for getSelectedValues in done() to report the chosen folder.
        treeView.setSelectionModeEnabled(true);

        layout.addView(treeView.getView());
    }

    @Override
    public void onClick(View v) {
        done();
    }

    private void done() {
        List<MailBoxResponse> selectedValues = treeView.getSelectedValues(MailBoxResponse.class);
        // With no selection the dialog stays open; with several, only the first value is passed
        // on.
        if (selectedValues.size() > 0) {
            String[] mailIds = getArguments().getStringArray(ARG_MAIL_IDS);
            listener.onMailMoveDialogPositiveClick(mailIds, selectedValues.get(0));

            this.dismiss();
        }
    }
}
