/*
 * Lets the user change which shared calendars are selected, shown as a tree built from the
 * calendar list the server returns. onCreateDialog creates an empty tree and change map, or
 * restores both from saved state. On first creation, onActivityCreated fetches the list, and
 * responseWorkShareCalendars builds the tree from it using the isMulti flag and the selected keys
 * from the arguments. Selection callbacks keep in changedCalendars only the calendars whose state
 * now differs from their server IsChecked value, and the apply button passes that map to the
 * listener.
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
import com.zentetor.api.response.WorkShareCalendarResponse;
import com.zentetor.api.service.WorkService;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.base.BaseDialogFragment;
import com.zentetor.share.holder.WorkShareCalendarTreeItemHolder;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.HashMap;
import java.util.Map;

public class WorkShareCalendarDialogFragment extends BaseDialogFragment implements WorkShareCalendarTreeItemHolder.WorkShareCalendarTreeItemListener, View.OnClickListener {

    /**
     * The ARG_ keys carry the newInstance arguments; the KEY_ keys name the tree state and the
     * change map in the saved-instance Bundle.
     */
    private static final String ARG_IS_MULTI = "ARG_IS_MULTI";
    private static final String ARG_SELECTED_KEYS = "ARG_SELECTED_KEYS";
    private static final String KEY_TREEVIEW = "KEY_TREEVIEW";
    private static final String KEY_CHANGED_CALENDARS = "KEY_CHANGED_CALENDARS";

    public interface WorkShareCalendarDialogListener {

        /**
         * Keys are calendar IDs; the value is the calendar name when the calendar was switched on
         * and an empty string when it was switched off.
         */
        void onWorkShareCalendarDialogPositiveClick(Map<String, String> changedCalendars);
    }

    private WorkService workService;
    private WorkShareCalendarDialogListener listener;
    private AndroidTreeView treeView;
    private HashMap<String, String> changedCalendars;
    private View headerLayout;
    private ViewGroup contentView;
    private Button applyButton;
    private Context context;
    private PreferenceHelper pref;

    public static WorkShareCalendarDialogFragment newInstance(boolean isMulti, String[] selectedKeys, @NonNull WorkShareCalendarDialogListener listener) {

        WorkShareCalendarDialogFragment dialogFragment = new WorkShareCalendarDialogFragment();
        dialogFragment.listener = listener;

        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_MULTI, isMulti);
        bundle.putSerializable(ARG_SELECTED_KEYS, selectedKeys);
        dialogFragment.setArguments(bundle);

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

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_work_share_calendar, null);
        // The tree starts with an empty root, which responseWorkShareCalendars later replaces with
        // the server data.
        treeView = new AndroidTreeView(getActivity(), TreeNode.root());
        changedCalendars = new HashMap<>();
        headerLayout = contentView.findViewById(R.id.layout_header);
        this.contentView = contentView.findViewById(R.id.layout_content);
        applyButton = contentView.findViewById(R.id.button_apply);

        headerLayout.setOnClickListener(this);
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

            // The saved map replaces the empty one created above, keeping the changes recorded
            // before the state was saved.
            changedCalendars = (HashMap<String, String>) savedInstanceState.getSerializable(KEY_CHANGED_CALENDARS);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        try {
            // If reading the tree state throws NullPointerException, the exception is logged and
            // only the tree state is left out; the change map below is still saved.
            outState.putString(KEY_TREEVIEW, treeView.getSaveState());
        } catch (NullPointerException e) {
            Log.w("sharelog", e);
        }

        outState.putSerializable(KEY_CHANGED_CALENDARS, changedCalendars);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {

            requestWorkShareCalendars();
        }
    }

    @Override
    public void onWorkShareCalendarTreeItemExpanded(TreeNode node, WorkShareCalendarResponse value, boolean expanded) {

    }

    @Override
    public void onWorkShareCalendarTreeItemSelected(TreeNode node, WorkShareCalendarResponse value, boolean selected) {

        // Compares against the server value. For a calendar with IsChecked true, deselecting
        // stores its ID with an empty string; selecting it again matches IsChecked and removes the
        // entry, so nothing is reported.
        if (value.IsChecked == selected) {
            changedCalendars.remove(value.ID);
        } else {
            changedCalendars.put(value.ID, selected ? value.Name : "");
        }
    }

    @Override
    public void onClick(View v) {

        // Closing from the header drops any recorded changes without telling the listener.
        if (v == headerLayout) {
            dismiss();
        } else if (v == applyButton) {
            done();
        }
    }

    private void requestWorkShareCalendars() {

        String loginKey = pref.getLoginResponse().LoginKey;

        workService.WorkShareCalendar(loginKey).enqueue(new ServiceCallback<ServiceResponse<WorkShareCalendarResponse[]>>(getBaseActivity()) {

            @Override
            public void onSuccess(ServiceResponse<WorkShareCalendarResponse[]> result) {

                responseWorkShareCalendars(result.value);
            }
        });
    }

    private void responseWorkShareCalendars(WorkShareCalendarResponse[] list) {

        // The answer can arrive after the dialog has closed (or been recreated).
        if (!isAdded()) return;

        final int padding = 16;
        // The new frame is as wide as the content area less the padding of 16 converted by
        // UiUtils.dp2px, and it is centred in that area.
        int width = contentView.getWidth() - UiUtils.dp2px(context, padding);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        FrameLayout contentLayout = new FrameLayout(context);
        contentLayout.setLayoutParams(params);

        // Clears whatever the content area held before, so only the new tree frame remains.
        contentView.removeAllViews();
        contentView.addView(contentLayout);

        boolean isMulti = getArguments().getBoolean(ARG_IS_MULTI);
        String[] selectedKeys = (String[]) getArguments().getSerializable(ARG_SELECTED_KEYS);

        // Passing this fragment as the listener routes the tree's selection callbacks to
        // onWorkShareCalendarTreeItemSelected; isMulti and selectedKeys are passed on unchanged.
        TreeNode root = ControlUtils.getWorkShareCalendarTreeNodes(getActivity(), isMulti, selectedKeys, list, this, R.layout.item_work_share_calendar_list);

        treeView.setRoot(root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
        treeView.setSelectionModeEnabled(true);

        contentLayout.addView(treeView.getView());
    }

    private void done() {

        // The listener is only called when at least one calendar changed. The dialog closes in
        // both cases, so an apply with no changes behaves like closing from the header.
        if (changedCalendars.size() > 0) {
            listener.onWorkShareCalendarDialogPositiveClick(changedCalendars);
            dismiss();
        } else {
            dismiss();
        }
    }
}
