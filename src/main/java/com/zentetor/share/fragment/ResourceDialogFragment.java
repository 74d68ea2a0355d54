/*
 * Shows a dialog listing the resources free between two datetimes and returns the one the user
 * picks. newInstance puts the datetimes in the arguments and the listener in a field.
 * onCreateDialog builds the views and an adapter, empty or restored, and onActivityCreated then
 * asks for the list only on first creation. requestFindPossible either fills the adapter or shows
 * the empty warning. Apply passes the adapter's selected resource to the listener, and tapping the
 * header just closes the dialog.
 */
package com.zentetor.share.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ResourceFindPossibleItemResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.ResourceService;
import com.zentetor.app.AppConstants;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.adapter.ResourceFindPossibleDialogRecyclerAdapter;
import com.zentetor.share.base.BaseDialogFragment;
import com.zentetor.share.holder.ResourceFindPossibleDialogRecyclerViewHolder;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.util.Calendar;

public class ResourceDialogFragment extends BaseDialogFragment implements ResourceFindPossibleDialogRecyclerViewHolder.ResourceFindPossibleDialogItemListListener, View.OnClickListener {
    private static final String ARG_START_DATETIME = "ARG_START_DATETIME";
    private static final String ARG_END_DATETIME = "ARG_END_DATETIME";

    private PreferenceHelper pref;
    private Context context;
    private ResourceService resourceService;

    private View headerLayout;
    private RecyclerView resourceRecyclerView;
    private View warnEmptyText;
    private Button applyButton;

    private ResourceFindPossibleDialogRecyclerAdapter resourceAdapter;

    /**
     * Set only through newInstance, so it is not restored after recreation.
     */
    private ResourceFindPossibleDialogListener listener;

    public interface ResourceFindPossibleDialogListener {
        void onResourceDialogPositiveClick(final ResourceFindPossibleItemResponse value);
    }

    /**
     * The listener is stored on the instance, so a dialog recreated without it closes; only the
     * two datetimes go into the arguments.
     */
    public static ResourceDialogFragment newInstance(final String startDatetime, final String endDatetime, @NonNull final ResourceFindPossibleDialogListener listener) {
        final ResourceDialogFragment fragment = new ResourceDialogFragment();
        fragment.listener = listener;

        final Bundle args = new Bundle();
        args.putString(ARG_START_DATETIME, startDatetime);
        args.putString(ARG_END_DATETIME, endDatetime);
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
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_resource, null);

        headerLayout = view.findViewById(R.id.layout_header);
        resourceRecyclerView = view.findViewById(R.id.list_resource);
        warnEmptyText = view.findViewById(R.id.text_warn_empty);
        warnEmptyText.setVisibility(View.GONE);
        applyButton = view.findViewById(R.id.button_apply);

        headerLayout.setOnClickListener(this);
        applyButton.setOnClickListener(this);

        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        resourceService = ServiceUtils.getInstance().getRetrofit(context).create(ResourceService.class);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(view);

        // The adapter must exist before onActivityCreated and requestFindPossible use it. On
        // recreation it comes from the state that saveState wrote, so no new request is needed.
        if (savedInstanceState == null) {
            resourceAdapter = new ResourceFindPossibleDialogRecyclerAdapter(new ResourceFindPossibleItemResponse[0]);
            resourceRecyclerView.setAdapter(resourceAdapter);
        } else {
            resourceAdapter = ResourceFindPossibleDialogRecyclerAdapter.restoreState(resourceRecyclerView, savedInstanceState);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pairs with restoreState in onCreateDialog; together they keep the listed resources
        // across recreation.
        resourceAdapter.saveState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the restored list is shown as it was, without asking the server again.
        if (savedInstanceState == null) {
            requestFindPossible();
        }
    }

    /**
     * Ends in one of three ways: an empty list with the warning when a datetime is missing, an
     * empty list with the warning when the start is not in the future, or otherwise a server
     * request.
     */
    private void requestFindPossible() {
        final String loginKey = pref.getLoginResponse().LoginKey;
        final String startDatetime = getArguments().getString(ARG_START_DATETIME);
        final String endDatetime = getArguments().getString(ARG_END_DATETIME);

        if (TextUtils.isEmpty(startDatetime) || TextUtils.isEmpty(endDatetime)) {
            resourceAdapter.updateResources(new ResourceFindPossibleItemResponse[0]);

            warnEmptyText.setVisibility(View.VISIBLE);
            return;
        }

        // A start time that has already passed offers no resources.
        final String format = startDatetime.length() == 10 ? "yyyy-MM-dd" : AppConstants.DATETIME_FORMAT;
        final boolean isToday = FormatUtils.string2date(startDatetime, format).getTime() <= Calendar.getInstance().getTimeInMillis();
        if (isToday) {
            resourceAdapter.updateResources(new ResourceFindPossibleItemResponse[0]);

            warnEmptyText.setVisibility(View.VISIBLE);
            return;
        }

        resourceService.ResourceFindPossible(loginKey, "", startDatetime, endDatetime)
                .enqueue(new ServiceCallback<ServiceResponse<ResourceFindPossibleItemResponse[]>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(final ServiceResponse<ResourceFindPossibleItemResponse[]> body) {
                        resourceAdapter.updateResources(body.value);

                        // The warning follows the adapter's count after the update, so it shows
                        // when the server returns no items.
                        warnEmptyText.setVisibility(resourceAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void onResourceFindPossibleDialogItemSelected(ResourceFindPossibleItemResponse value, boolean isSelected) {

    }

    @Override
    public void onClick(final View v) {
        // Tapping the header closes the dialog without notifying the listener.
        if (v == headerLayout) {
            dismiss();
        } else if (v == applyButton) {
            done();
        }
    }

    /**
     * The listener is called only when the adapter has a selection, but the dialog closes either
     * way. Pressing Apply with nothing selected therefore just closes it.
     */
    private void done() {
        final ResourceFindPossibleItemResponse resource = resourceAdapter.getSelectedResource();
        if (resource != null) {
            listener.onResourceDialogPositiveClick(resource);
        }

        dismiss();
    }
}
