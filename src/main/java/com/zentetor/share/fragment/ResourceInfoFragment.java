/*
 * Shows one reservation's resource name and location image, both read from the reservation that
 * newInstance stores in the arguments. The close button reports to the host through
 * ResourceInfoListener, which onAttach requires the host to implement.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.response.ResourceReservationResponse;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.util.ControlUtils;

public class ResourceInfoFragment extends BaseFragment implements
        View.OnClickListener {
    private static final String ARG_RESERVATION_INFO = "ARG_RESERVATION_INFO";

    private ImageView locationImage;
    private TextView resourceNameText;
    private Button closeButton;
    private ResourceInfoListener listener;

    public ResourceInfoFragment() {
    }

    /**
     * The reservation goes into the arguments rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static ResourceInfoFragment newInstance(ResourceReservationResponse reservation) {
        ResourceInfoFragment fragment = new ResourceInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESERVATION_INFO, reservation);
        fragment.setArguments(args);
        return fragment;
    }

    //communicate
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast fails at attach time with a message naming the required interface, instead of
        // failing later on the first click.
        try {
            listener = (ResourceInfoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + ResourceInfoListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_resource_info, container, false);

        resourceNameText = view.findViewById(R.id.text_resource_name);
        locationImage = view.findViewById(R.id.image_location);
        closeButton = view.findViewById(R.id.button_close);

        setTitle(R.string.resource_info);
        closeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are filled from the arguments on every creation, since a recreation inflates
        // them empty again.
        Bundle bundle = getArguments();
        // The arguments are present only when the fragment was built with newInstance.
        ResourceReservationResponse reservation = (ResourceReservationResponse) bundle.getSerializable(ARG_RESERVATION_INFO);
        resourceNameText.setText(reservation.RESOURCE_NAME);
        ControlUtils.loadImage(reservation.Img).into(locationImage);
    }

    //event
    @Override
    public void onClick(View view) {
        // The close button is the only view registered with this listener; other clicks do
        // nothing.
        if (view == closeButton) {
            listener.onResourceInfoClose();
        }
    }

    public interface ResourceInfoListener {
        void onResourceInfoClose();
    }
}
