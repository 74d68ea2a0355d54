/*
 * Shows all work tasks as a selectable tree in a dialog. Ids chosen earlier are marked, and each
 * pick is gathered in selectedTasks keyed by WorkID. The list is fetched only on first creation
 * and built by ControlUtils.getWorkTreeNodes. The tree reports each selection change back through
 * onWorkTreeItemSelected. Apply passes the map to the listener, and the header closes the dialog
 * without a result. The listener lives only in a field set by newInstance, so a recreated dialog
 * closes itself, even though the tree state and selection are still saved.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.api.response.WorkListResponse;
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

/**
 * 일과일 일상 트리 선택 Dialog Fragment
 */
public class WorkTaskDialogFragment extends BaseDialogFragment
        implements WorkTreeItemHolder.WorkTreeItemListener,
                   View.OnClickListener
{
    private static final String ARG_IS_MULTI = "ARG_IS_MULTI";
    private static final String ARG_SELECTED_TASKS = "ARG_SELECTED_TASKS";
    private static final String KEY_TREEVIEW = "KEY_TREEVIEW";
    private static final String KEY_SELECTED_TASKS = "KEY_SELECTED_TASKS";

    private Context context;
    private WorkService workService;
    private PreferenceHelper pref;
    private WorkTaskDialogListener listener;

    private View headerLayout;
    private ViewGroup contentView;
    private Button applyButton;

    private AndroidTreeView treeView;
    /**
     * The current selection keyed by WorkID. Selecting the same task again overwrites its entry,
     * and deselecting removes it.
     */
    private HashMap<String, WorkListItemResponse> selectedTasks;

    public static WorkTaskDialogFragment newInstance(boolean isMulti, HashSet<String> selectedWorkIds, @NonNull WorkTaskDialogListener listener)
    {
        WorkTaskDialogFragment fragment = new WorkTaskDialogFragment();
        // The listener is set directly on the field rather than put in the arguments, so it is
        // lost when the system recreates the dialog.
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_MULTI, isMulti);
        // The preselected ids are stored as a Serializable HashSet and cast back to that type in
        // responseWorkTasks.
        args.putSerializable(ARG_SELECTED_TASKS, selectedWorkIds);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener (kept only in a field), so it closes.
        if(listener == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_work_task, null);

        // The tree starts with an empty root; responseWorkTasks replaces it once the list has
        // arrived.
        treeView = new AndroidTreeView(getActivity(), TreeNode.root());
        selectedTasks = new HashMap<>();

        headerLayout = rootView.findViewById(R.id.layout_header);
        contentView = rootView.findViewById(R.id.layout_content);
        applyButton = rootView.findViewById(R.id.button_apply);
        headerLayout.setOnClickListener(this);
        applyButton.setOnClickListener(this);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        workService = ServiceUtils.getInstance().getRetrofit(context).create(WorkService.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(rootView);

        if(savedInstanceState != null)
        {
            String state = savedInstanceState.getString(KEY_TREEVIEW);
            if(! TextUtils.isEmpty(state))
            {
                treeView.restoreState(state);
            }

            // The fresh empty map is replaced by the saved selection, so picks made before
            // recreation still count.
            selectedTasks = (HashMap<String, WorkListItemResponse>) savedInstanceState.getSerializable(KEY_SELECTED_TASKS);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        try
        {
            // NPE 발생 시 트리 상태 저장은 생략
            outState.putString(KEY_TREEVIEW, treeView.getSaveState());
        }
        catch(NullPointerException e)
        {
            Log.w("hanmaru", e);
        }
        outState.putSerializable(KEY_SELECTED_TASKS, selectedTasks);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // On recreation no request is sent; the tree relies on the state restored in
        // onCreateDialog.
        if(savedInstanceState == null)
        {
            requestWorkTasks();
        }
    }

    @Override
    public void onWorkTreeItemExpanded(TreeNode node, WorkListItemResponse work, boolean isExpanded)
    {
        // do nothing
    }

    @Override
    public void onWorkTreeItemSelected(TreeNode node, WorkListItemResponse work, boolean isSelected)
    {
        if(!isSelected)
        {
            selectedTasks.remove(work.WorkID);
        }
        else
        {
            selectedTasks.put(work.WorkID, work);
        }
    }

    private void requestWorkTasks()
    {
        String loginKey = pref.getLoginResponse().LoginKey;

        // Requests the task list and hands the value to responseWorkTasks.
        workService.WorkTaskList(loginKey, null, null, null, null, 9999, 1).enqueue(new ServiceCallback<ServiceResponse<WorkListResponse>>(getBaseActivity())
        {
            @Override
            public void onSuccess(ServiceResponse<WorkListResponse> response)
            {
                responseWorkTasks(response.value);
            }
        });
    }

    private void responseWorkTasks(@NonNull WorkListResponse workTaskList)
    {
        // The frame is the content width minus 16dp converted to pixels. For example, if 16dp is
        // 32px and the content is 1000px wide, the frame is 968px.
        int width = contentView.getWidth() - UiUtils.dp2px(context, 16);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        final FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(params);

        // Any earlier content is removed first, so repeated answers never stack trees.
        contentView.removeAllViews();
        contentView.addView(frameLayout);

        boolean isMulti = getArguments().getBoolean(ARG_IS_MULTI);
        WorkListItemResponse[] workList = workTaskList.Items;
        HashSet<String> selectedWorkIds = (HashSet<String>)getArguments().getSerializable(ARG_SELECTED_TASKS);

        // The tree is built from the list, the multi-select flag and the preselected ids. This
        // dialog is the item listener, so every pick returns through onWorkTreeItemSelected.
        TreeNode root = ControlUtils.getWorkTreeNodes(getActivity(), isMulti, workList, selectedWorkIds, this, R.layout.item_work_tree);
        treeView.setRoot(root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        treeView.setSelectionModeEnabled(true);
        frameLayout.addView(treeView.getView());
    }

    @Override
    public void onClick(View v)
    {
        if(v == headerLayout)
        {
            dismiss();
        }
        else if(v == applyButton)
        {
            done();
        }
    }

    private void done()
    {
        // An empty selection only closes the dialog, and the listener is not called.
        if(selectedTasks.size() > 0)
        {
            listener.onWorkTaskDialogPositiveClick(selectedTasks);
        }

        dismiss();
    }

    public interface WorkTaskDialogListener
    {
        /**
         * Receives the live selectedTasks map, keyed by WorkID.
         */
        void onWorkTaskDialogPositiveClick(Map<String, WorkListItemResponse> selectedTasks);
    }
}
