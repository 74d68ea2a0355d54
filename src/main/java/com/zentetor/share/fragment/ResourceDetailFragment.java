/*
 * Shows one resource reservation, loaded by its sequence, and lets the user change its state.
 * requestResource first hides every field row, then sends two independent requests: one returns
 * which rows may be shown and goes to responseFieldView, the other returns the reservation, which
 * is kept in resource and drawn by responseResource. That stored reservation is the shared state:
 * it survives recreation through the saved state and feeds the attachment menu item, the bottom
 * action buttons, the info screen and the state change request. The hosting activity must
 * implement ResourceDetailListener, or onAttach throws; a successful state change is reported to
 * it.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ResourceReservationFieldResponse;
import com.zentetor.api.response.ResourceReservationResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.ResourceService;
import com.zentetor.common.R;
import com.zentetor.share.activity.ResourceInfoActivity;
import com.zentetor.share.adapter.AttachListRecyclerAdapter;
import com.zentetor.share.adapter.MailAddressListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.receiver.DownloadReceiver;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

/**
 * Handles clicks on its own views and also listens to the user list, the attachment list and the
 * user info dialog.
 */
public class ResourceDetailFragment extends BaseFragment implements View.OnClickListener, MailAddressListRecyclerAdapter.MailAddressListAdapterListener, AttachListRecyclerAdapter.AttachListAdapterListener, UserInfoDialogFragment.UserInfoDialogListener {
    /**
     * Argument key for the reservation sequence; it is read only in onActivityCreated.
     */
    private static final String ARG_SEQ = "ARG_SEQ";
    /**
     * Saved state key for the loaded reservation. onSaveInstanceState writes it and onCreateView
     * reads it back, so both must use this key.
     */
    private static final String KEY_RESOURCE = "KEY_RESOURCE";

    private Context context;
    private PreferenceHelper pref;
    private ResourceService resourceService;

    private View resourceLayout;
    private View resourceNameField;
    private TextView resourceNameText;
    private View ownerField;
    private TextView ownerText;
    private View userField;
    private RecyclerView userRecyclerView;
    private View reservationTypeField;
    private TextView reservationTypeText;
    private View reservationTimeField;
    private TextView reservationTimeText;
    private View userCountField;
    private TextView userCountText;
    private View phoneField;
    private TextView phoneText;
    private View mobilePhoneField;
    private TextView mobilePhoneText;
    private View titleField;
    private TextView titleText;
    private View compField;
    private TextView compText;
    private View contentsField;
    private TextView contentsText;
    private View appbarBottomLayout;
    private Button cancelButton;
    private Button beginButton;
    private Button endButton;
    private View attachLayout;
    private View attachCoverLayout;
    private RecyclerView attachRecyclerView;

    /**
     * Null until the reservation response arrives or is restored. responseResource and the click
     * handlers read it without a null check.
     */
    private ResourceReservationResponse resource;

    /**
     * The host activity, cast and stored in onAttach.
     */
    private ResourceDetailListener listener;

    /**
     * Within this class only onResourceDetailChanged is called, after a state change succeeds,
     * with the reservation's sequence.
     */
    public interface ResourceDetailListener {
        void onResourceDetailChanged(String seq);
        void onResourceDetailReplace(String seq);
    }

    public ResourceDetailFragment() {
    }

    /**
     * Sets no arguments, so onActivityCreated returns before loading and the layout stays hidden.
     */
    public static ResourceDetailFragment newInstance() {
        return new ResourceDetailFragment();
    }

    /**
     * The sequence is kept in the arguments so it survives recreation and is read for each load
     * in onActivityCreated.
     */
    public static ResourceDetailFragment newInstance(String seq) {
        final ResourceDetailFragment fragment = new ResourceDetailFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_SEQ, seq);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Failing the cast here, with a message naming the host, surfaces a wrong host at attach time
     * instead of at the first state change.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            listener = (ResourceDetailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + ResourceDetailListener.class.getSimpleName());
        }
    }

    /**
     * Views are bound and listeners set before the service objects exist. A saved reservation is
     * restored into the field here but only drawn in onActivityCreated, after the arguments are
     * checked.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View v = inflater.inflate(R.layout.fragment_resource_detail, container, false);

        createResourceView(v);
        createAttachView(v);

        setTitle(R.string.resource_view);

        // Context, preferences and the Retrofit service are rebuilt on each view creation;
        // requestResource and requestResourceReservationState depend on them.
        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        resourceService = ServiceUtils.getInstance().getRetrofit(context).create(ResourceService.class);

        if (savedInstanceState != null) {
            resource = (ResourceReservationResponse) savedInstanceState.getSerializable(KEY_RESOURCE);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The value may still be null if the reservation had not loaded yet; onActivityCreated
        // handles that case by requesting again.
        outState.putSerializable(KEY_RESOURCE, resource);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Made by newInstance() without a sequence, there is no reservation to load and the
        // detail stays empty.
        if (getArguments() == null) {
            return;
        }

        // The state may have been saved before the reservation finished loading. The row
        // visibility is not saved, so after recreation it is asked for again with the reservation.
        if (savedInstanceState == null || resource == null) {
            requestResource(getArguments().getString(ARG_SEQ));
        } else {
            responseResource();
            requestResource(getArguments().getString(ARG_SEQ));
        }
    }

    /**
     * Back closes an open attachment panel first and returns true to consume the press; false lets
     * the host handle back as usual.
     */
    @Override
    public boolean onFragmentBackPressed() {
        final boolean hasSubView = attachLayout.getVisibility() == View.VISIBLE;
        if (hasSubView) {
            toggleAttachLayout();

            return true;
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.resource_detail, menu);

        // The item shows only once a reservation with at least one file is loaded. Each load calls
        // updateControls, which makes this method run again.
        menu.findItem(R.id.action_attach)
                .setVisible(resource != null && resource.Files != null && resource.Files.length > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_attach) {
            toggleAttachLayout();
        }

        // Toggling the panel does not consume the selection; the superclass result is still
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the identity of the clicked view. The cancel, begin and end buttons send
     * states -2, 2 and 3 to requestResourceReservationState.
     */
    @Override
    public void onClick(final View v) {
        if (v == resourceNameText) {
            final Intent intent = new Intent(context, ResourceInfoActivity.class);
            // The whole reservation travels to the info screen as an extra. It is Serializable,
            // which the saved state already requires.
            intent.putExtra("EXTRA_RESERVATION_INFO", resource);
            startActivity(intent);
        } else if (v == ownerText) {
            UserInfoDialogFragment.newInstance(resource.OwnerEmailAddress, this)
                    .show(getChildFragmentManager(), UserInfoDialogFragment.class.getName());
        } else if (v == cancelButton) {
            requestResourceReservationState(-2);
        } else if (v == beginButton) {
            requestResourceReservationState(2);
        } else if (v == endButton) {
            requestResourceReservationState(3);
        } else if (v == attachCoverLayout) {
            toggleAttachLayout();
        }
    }

    @Override
    public void onMailAddressListClick(final MailAddressResponse value) {
        UserInfoDialogFragment.newInstance(value.EMailAddress, this)
                .show(getChildFragmentManager(), UserInfoDialogFragment.class.getName());
    }

    @Override
    public void onAttachListClick(final AttachmentResponse value) {
        DownloadReceiver.download(getActivity(), value.FileURL, value.FileName);
    }

    @Override
    public void onUserInfoDialogPositiveClick() {

    }

    /**
     * Field views are whole rows whose visibility responseFieldView controls, while the text views
     * hold the values that responseResource fills.
     */
    private void createResourceView(final View v) {
        titleField = v.findViewById(R.id.field_title);
        ownerField = v.findViewById(R.id.field_owner);
        resourceNameField = v.findViewById(R.id.field_resource_name);
        userField = v.findViewById(R.id.field_user);
        reservationTypeField = v.findViewById(R.id.field_reservation_type);
        reservationTimeField = v.findViewById(R.id.field_reservation_time);
        userCountField = v.findViewById(R.id.field_user_count);
        phoneField = v.findViewById(R.id.field_phone);
        mobilePhoneField = v.findViewById(R.id.field_mobile_phone);
        compField = v.findViewById(R.id.field_comp);
        contentsField = v.findViewById(R.id.field_contents);

        resourceLayout = v.findViewById(R.id.layout_resource);
        // Hidden until responseResource runs, so an empty layout is never shown while loading.
        resourceLayout.setVisibility(View.GONE);
        resourceNameText = v.findViewById(R.id.text_resource_name);
        ownerText = v.findViewById(R.id.text_owner);
        userRecyclerView = v.findViewById(R.id.list_user);
        reservationTypeText = v.findViewById(R.id.text_reservation_type);
        reservationTimeText = v.findViewById(R.id.text_reservation_time);
        userCountText = v.findViewById(R.id.text_user_count);
        phoneText = v.findViewById(R.id.text_phone);
        mobilePhoneText = v.findViewById(R.id.text_mobile_phone);
        titleText = v.findViewById(R.id.text_title);
        compText = v.findViewById(R.id.text_comp);
        contentsText = v.findViewById(R.id.text_contents);
        appbarBottomLayout = v.findViewById(R.id.appbar_bottom);
        // Stays hidden until responseResource finds that at least one action button applies.
        appbarBottomLayout.setVisibility(View.GONE);
        cancelButton = v.findViewById(R.id.button_cancel);
        beginButton = v.findViewById(R.id.button_begin);
        endButton = v.findViewById(R.id.button_end);

        // Only the resource name, the owner name and the three action buttons react to clicks
        // here; the attachment cover is wired in createAttachView.
        resourceNameText.setOnClickListener(this);
        ownerText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        beginButton.setOnClickListener(this);
        endButton.setOnClickListener(this);
    }

    private void createAttachView(final View v) {
        attachLayout = v.findViewById(R.id.layout_attach);
        attachCoverLayout = v.findViewById(R.id.layout_attach_cover);
        attachRecyclerView = v.findViewById(R.id.list_attach);

        attachCoverLayout.setOnClickListener(this);
    }

    /**
     * Switches between VISIBLE and GONE. A view that is INVISIBLE counts as hidden and becomes
     * VISIBLE.
     */
    private void toggleAttachLayout() {
        final boolean isShow = attachLayout.getVisibility() == View.VISIBLE;

        attachLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Invalidating the options menu makes onCreateOptionsMenu re-check whether the attachment item
     * applies.
     */
    private void updateControls() {
        getActivity().supportInvalidateOptionsMenu();
    }

    private void requestResource(final String seq) {
        // An empty array hides every row, so rows from an earlier load do not stay visible until
        // the new field response arrives.
        responseFieldView(new ResourceReservationFieldResponse[0]);

        // Both requests use the login key from the stored login response.
        final String loginKey = pref.getLoginResponse().LoginKey;

        // The two requests run in parallel and may finish in either order. Each writes only its
        // own views (row visibility or row contents), so the order does not change the result.
        resourceService.ResourceViewReservationField(loginKey, seq)
                .enqueue(new ServiceCallback<ServiceResponse<ResourceReservationFieldResponse[]>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<ResourceReservationFieldResponse[]> body) {
                        responseFieldView(body.value);
                    }
                });

        resourceService.ResourceReservation(loginKey, seq)
                .enqueue(new ServiceCallback<ServiceResponse<ResourceReservationResponse>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(final ServiceResponse<ResourceReservationResponse> body) {
                        // The answer can arrive after the user has left the screen.
                        if (!isAdded()) return;

                        // Replaces any earlier or restored reservation; onSaveInstanceState saves
                        // this value.
                        resource = body.value;

                        responseResource();
                    }
                });
    }

    /**
     * Reads resource without a null check. Callers set it first: onActivityCreated calls this only
     * when a restored reservation exists, and the callback calls it after assigning.
     */
    private void responseResource() {
        resourceLayout.setVisibility(View.VISIBLE);
        titleText.setText(resource.Title);
        ownerText.setText(resource.OwnerDisplayName);
        resourceNameText.setText(resource.RESOURCE_NAME);

        userRecyclerView.setAdapter(new MailAddressListRecyclerAdapter(resource.Users , this));
        reservationTypeText.setText(resource.ReservationType);
        reservationTimeText.setText(resource.ReservationTime);
        // For example, a UserCount of 5 shows as "5 " followed by the person_unit string.
        userCountText.setText(String.format("%d %s", resource.UserCount, getString(R.string.person_unit)));
        phoneText.setText(resource.Phone);
        mobilePhoneText.setText(resource.MobilePhone);
        compText.setText(resource.Comp);
        contentsText.setText(resource.CONTENTS);

        // The attachment list is rebuilt on each call; whether the panel is open is not changed.
        attachRecyclerView.setAdapter(new AttachListRecyclerAdapter(resource.Files, this));

        cancelButton.setVisibility(resource.ViewCancelBt ? View.VISIBLE : View.GONE);
        beginButton.setVisibility(resource.ViewStartBt ? View.VISIBLE : View.GONE);
        endButton.setVisibility(resource.ViewEndBt ? View.VISIBLE : View.GONE);

        // The bar is visible when any of the three flags is set. If only ViewEndBt is true, the
        // bar shows with just the end button.
        appbarBottomLayout.setVisibility(resource.ViewCancelBt || resource.ViewStartBt || resource.ViewEndBt ?
                View.VISIBLE : View.GONE);

        updateControls();
    }

    /**
     * Hides all eleven rows, then shows a row for each entry whose name equals that row's fixed
     * name exactly and whose FiledView is true. Unknown names are ignored, and duplicates just
     * show the row again. An entry with FiledView false never hides a row that another entry
     * showed. An empty array leaves every row hidden.
     */
    private void responseFieldView(final ResourceReservationFieldResponse[] fields) {
        resourceNameField.setVisibility(View.GONE);
        ownerField.setVisibility(View.GONE);
        userField.setVisibility(View.GONE);
        reservationTypeField.setVisibility(View.GONE);
        reservationTimeField.setVisibility(View.GONE);
        userCountField.setVisibility(View.GONE);
        phoneField.setVisibility(View.GONE);
        mobilePhoneField.setVisibility(View.GONE);
        titleField.setVisibility(View.GONE);
        compField.setVisibility(View.GONE);
        contentsField.setVisibility(View.GONE);

        for (final ResourceReservationFieldResponse field : fields) {
            if ("회의실".equals(field.FiledName) && field.FiledView) {
                resourceNameField.setVisibility(View.VISIBLE);
            }

            if ("예약자".equals(field.FiledName) && field.FiledView) {
                ownerField.setVisibility(View.VISIBLE);
            }

            if ("참석자".equals(field.FiledName) && field.FiledView) {
                userField.setVisibility(View.VISIBLE);
            }

            if ("회의성격".equals(field.FiledName) && field.FiledView) {
                reservationTypeField.setVisibility(View.VISIBLE);
            }

            if ("예약시간".equals(field.FiledName) && field.FiledView) {
                reservationTimeField.setVisibility(View.VISIBLE);
            }

            if ("참석인원수".equals(field.FiledName) && field.FiledView) {
                userCountField.setVisibility(View.VISIBLE);
            }

            if ("회사연락처".equals(field.FiledName) && field.FiledView) {
                phoneField.setVisibility(View.VISIBLE);
            }

            if ("비상연락처".equals(field.FiledName) && field.FiledView) {
                mobilePhoneField.setVisibility(View.VISIBLE);
            }

            if ("사용목적".equals(field.FiledName) && field.FiledView) {
                titleField.setVisibility(View.VISIBLE);
            }

            if ("첨석업체명".equals(field.FiledName) && field.FiledView) {
                compField.setVisibility(View.VISIBLE);
            }

            if ("설명".equals(field.FiledName) && field.FiledView) {
                contentsField.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The sequence is captured before the request, so the callback reports the reservation the
     * action was made on. Nothing here redraws the view; the host decides what to do through
     * onResourceDetailChanged.
     */
    private void requestResourceReservationState(final int state) {
        final String loginKey = pref.getLoginResponse().LoginKey;
        final String seq = resource.SEQ;

        resourceService.ResourceReservationState(loginKey, seq, state)
                .enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<Void> body) {
                        listener.onResourceDetailChanged(seq);
                    }
                });
    }
}
