/*
 * Shows a dialog listing work templates as a selectable tree and hands the chosen ones to the
 * listener given by the caller. newInstance stores the task flag, the multi-select flag and the
 * preselected IDs as arguments, and keeps the listener in a field. On first creation
 * onActivityCreated fetches the templates from WorkService, and responseWorkTemplates turns them
 * into tree nodes. Each selection callback from the tree updates a map keyed by work ID. Tapping
 * apply passes that map to the listener and closes the dialog, while tapping the header closes it
 * without notifying anyone.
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
import com.zentetor.api.response.KeyDisplayNameResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.base.BaseDialogFragment;
import com.zentetor.share.holder.WorkTreeItemHolder;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class WorkTemplateDialogFragment extends BaseDialogFragment implements WorkTreeItemHolder.WorkTreeItemListener, View.OnClickListener {

    /**
     * Argument keys, set once by newInstance and read later when the templates are requested and
     * turned into nodes.
     */
    private static final String ARG_IS_MULTI = "ARG_IS_MULTI";
    private static final String ARG_SELECTED_TEMPLATES = "ARG_SELECTED_TEMPLATES";
    private static final String ARG_IS_TASK = "ARG_IS_TASK";
    /**
     * Saved-state keys, separate from the argument keys: they carry the tree's state string and
     * the current selection map across recreation.
     */
    private static final String KEY_TREEVIEW = "KEY_TREEVIEW";
    private static final String KEY_SELECTED_TEMPLATES = "KEY_SELECTED_TEMPLATES";

    private AndroidTreeView treeView;

    private WorkService workService;

    /**
     * Current selection keyed by WorkID. It is recreated empty in onCreateDialog, changed only by
     * onWorkTreeItemSelected, and handed to the listener in done() as this same map object.
     */
    private HashMap<String, WorkListItemResponse> selectedTemplates;

    private WorkTemplateDialogListener listener;

    private PreferenceHelper pref;
    private Context context;

    private View headerLayout;
    private ViewGroup contentView;
    private Button applyButton;

    public interface WorkTemplateDialogListener {
        void onWorkTemplateDialogPositiveClick(Map<String, WorkListItemResponse> selectedTemplates);
    }

    /**
     * The HashSet is stored as a Serializable so the preselected IDs travel with the arguments;
     * the listener cannot be put in a Bundle and goes straight into the field.
     */
    public static WorkTemplateDialogFragment newInstance(boolean isTask, boolean isMulti, HashSet<String> selectedTemplates, @NonNull WorkTemplateDialogListener listener) {
        WorkTemplateDialogFragment fragment = new WorkTemplateDialogFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_MULTI, isMulti);
        args.putSerializable(ARG_SELECTED_TEMPLATES, selectedTemplates);
        args.putBoolean(ARG_IS_TASK, isTask);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener (kept only in a field), so it closes.
        if (listener == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because it goes into the dialog layout
        View view = inflater.inflate(R.layout.dialog_work_template, null);
        // Each dialog creation starts with a fresh tree and an empty map, and both are replaced
        // below when there is saved state.
        treeView = new AndroidTreeView(getActivity(), TreeNode.root());
        selectedTemplates = new HashMap<>();

        headerLayout = view.findViewById(R.id.layout_header);
        contentView = view.findViewById(R.id.layout_content);
        applyButton = view.findViewById(R.id.button_apply);

        headerLayout.setOnClickListener(this);
        applyButton.setOnClickListener(this);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);

        // Retrofit service used by requestWorkTemplates, created for each dialog from the shared
        // ServiceUtils instance.
        workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

        // Set the layout for the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(view);

        // On recreation the saved tree state is restored only when its string is non-empty, and
        // the empty map is replaced by the saved selection.
        if (savedInstanceState != null) {
            String treeviewState = savedInstanceState.getString(KEY_TREEVIEW);
            if (!TextUtils.isEmpty(treeviewState)) {
                treeView.restoreState(treeviewState);
            }
            selectedTemplates = (HashMap<String, WorkListItemResponse>) savedInstanceState.getSerializable(KEY_SELECTED_TEMPLATES);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If reading the tree state throws a NullPointerException, it is logged and the tree key
        // is left out, but the selection map is still saved.
        try {
            outState.putString(KEY_TREEVIEW, treeView.getSaveState());
        } catch (NullPointerException ex) {
            Log.w("sharelog", ex);
        }
        outState.putSerializable(KEY_SELECTED_TEMPLATES, selectedTemplates);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Templates are requested only on first creation; after recreation no new request is made.
        if (savedInstanceState == null)
            requestWorkTemplates();
    }

    @Override
    public void onWorkTreeItemSelected(TreeNode node, WorkListItemResponse work, boolean selected) {
        // Deselecting removes the ID and selecting puts it, so selecting the same WorkID again
        // replaces its entry and the map never holds duplicates.
        if (!selected) {
            selectedTemplates.remove(work.WorkID);
        } else {
            selectedTemplates.put(work.WorkID, work);
        }
    }

    @Override
    public void onWorkTreeItemExpanded(TreeNode node, WorkListItemResponse work, boolean expanded) {
    }

    //// Request and Response
    private void requestWorkTemplates() {
        // Needs a stored login response, whose LoginKey is sent with the request.
        String loginKey = pref.getLoginResponse().LoginKey;
        boolean isTask = getArguments().getBoolean(ARG_IS_TASK);

        // The task flag is sent to the service as "1" or "0". Only the success path is handled
        // here, and it passes the response's value array on.
        workService.WorkTemplateListLite(loginKey, isTask ? "1" : "0").enqueue(new ServiceCallback<ServiceResponse<KeyDisplayNameResponse[]>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<KeyDisplayNameResponse[]> response) {
                responseWorkTemplates(response.value);
            }
        });
    }

    private void responseWorkTemplates(KeyDisplayNameResponse[] workTemplates) {
        // The tree container is centred and made 16dp narrower than the content area; for example,
        // with a 1080px content view and 16dp converting to 48px, it is 1032px wide.
        int width = contentView.getWidth() - UiUtils.dp2px(context, 16f);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        FrameLayout treeReceiverContainer = new FrameLayout(context);
        treeReceiverContainer.setLayoutParams(layoutParams);

        // Clears whatever the layout put in the content area before adding the tree container.
        contentView.removeAllViews();
        contentView.addView(treeReceiverContainer);

        int i = 0;
        // Turns each key/display-name pair into a WorkListItemResponse, with Key becoming WorkID
        // and DisplayName becoming Title, in the server's order.
        WorkListItemResponse[] workListItems = new WorkListItemResponse[workTemplates.length];
        for (KeyDisplayNameResponse item : workTemplates) {
            WorkListItemResponse work = new WorkListItemResponse();
            work.WorkID = item.Key;
            work.Title = item.DisplayName;

            workListItems[i++] = work;
        }

        boolean isMulti = getArguments().getBoolean(ARG_IS_MULTI);
        // This local set of preselected IDs, taken from the arguments, shadows the selection map
        // field. It only feeds the initial node state built by ControlUtils.
        HashSet<String> selectedTemplates = (HashSet<String>) getArguments().getSerializable(ARG_SELECTED_TEMPLATES);
        TreeNode workRoot = ControlUtils.getWorkTreeNodes(getActivity(), isMulti, workListItems, selectedTemplates, this, R.layout.item_work_tree);

        // The root is set before the style and selection mode are applied, and the tree's view is
        // added to the container last.
        treeView.setRoot(workRoot);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        treeView.setSelectionModeEnabled(true);

        treeReceiverContainer.addView(treeView.getView());
    }

    @Override
    public void onClick(View view) {
        // A header tap closes the dialog with no callback, while the apply button goes through
        // done().
        if (view == headerLayout)
            dismiss();
        else if (view == applyButton)
            done();
    }

    /**
     * With an empty selection the listener is not called and the dialog simply closes.
     */
    private void done() {
        // Send the positive button event back to the listener
        if (selectedTemplates.size() > 0)
            listener.onWorkTemplateDialogPositiveClick(selectedTemplates);

        dismiss();
    }
}
