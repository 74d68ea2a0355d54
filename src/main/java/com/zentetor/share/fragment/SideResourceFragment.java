/*
 * Side panel with two sub-menu radios, list and reserve, that reports the chosen sub-menu id to
 * the host activity through SideResourceListener. The id comes from the arguments on a fresh
 * start, defaulting to the list, and from saved state after recreation; only a fresh start replays
 * it to the host. Taps and check changes go through onCheckedChanged, which drops repeats within
 * 100 ms and calls changeSubMenu, the one method that stores the id, checks the radio and notifies
 * the host.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zentetor.common.R;
import com.zentetor.share.base.BaseSimpleFragment;

public class SideResourceFragment extends BaseSimpleFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public static final String KEY_SUB_MENU_ID = "KEY_SUB_MENU_ID";
    private static final String ARG_SUB_MENU_ID = "ARG_SUB_MENU_ID";
    private RadioButton listRadio;
    private RadioButton reserveRadio;

    public static final String SUB_MENU_LIST = "LIST";
    public static final String SUB_MENU_RESERVE = "RESERVE";
    private String subMenuId;
    public SideResourceListener listener;

    public interface SideResourceListener {
        void onSideResourceSubMenuSelected(String subMenuId);
    }
    private long lastCheckedTime;

    /**
     * An empty or missing id in the arguments becomes the list sub-menu in onCreateView.
     */
    public static SideResourceFragment newInstance(String subMenuId) {
        SideResourceFragment fragment = new SideResourceFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SUB_MENU_ID, subMenuId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement SideResourceListener, otherwise attaching fails with a
            // ClassCastException.
            listener = (SideResourceListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + SideResourceListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_side_resource, container, false);
        listRadio = v.findViewById(R.id.radio_list);
        reserveRadio = v.findViewById(R.id.radio_reserve);
        listRadio.setOnCheckedChangeListener(this);
        reserveRadio.setOnCheckedChangeListener(this);

        listRadio.setOnClickListener(this);
        reserveRadio.setOnClickListener(this);

        // After recreation the saved id is used as it stands; only a fresh start applies the list
        // default.
        if (savedInstanceState != null) {
            subMenuId = savedInstanceState.getString(KEY_SUB_MENU_ID);
        } else {
            subMenuId = getArguments().getString(ARG_SUB_MENU_ID);
            if (TextUtils.isEmpty(subMenuId))
                subMenuId = SUB_MENU_LIST;
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SUB_MENU_ID, subMenuId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a fresh start notifies the host; after recreation the radios get their check back
        // from saved view state and nothing is sent.
        if (savedInstanceState == null) {
            changeSubMenu(subMenuId);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final long time = System.currentTimeMillis();
        // Example: checks at t=1000 and t=1050 lead to one changeSubMenu call; unchecks are always
        // ignored.
        if (isChecked && lastCheckedTime < time - 100) { // ignore repeated checks within 100 ms
            lastCheckedTime = time;
            if (buttonView == listRadio) {
                changeSubMenu(SUB_MENU_LIST);
            } else if (buttonView == reserveRadio) {
                changeSubMenu(SUB_MENU_RESERVE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the already checked radio fires no check change, so the click sends it again;
        // after a tap that did change the check, this second call falls in the 100 ms window and
        // is dropped.
        if (v == listRadio) {
            onCheckedChanged(listRadio, true);
        } else if (v == reserveRadio) {
            onCheckedChanged(reserveRadio, true);
        }
    }

    public void changeSubMenu(String subMenuId) {
        this.subMenuId = subMenuId;

        // Listeners are detached while checking so setChecked does not call onCheckedChanged and
        // re-enter this method, and the host is notified exactly once. An id other than the two
        // constants checks no radio but is still stored and sent.
        listRadio.setOnCheckedChangeListener(null);
        reserveRadio.setOnCheckedChangeListener(null);

        if (SUB_MENU_LIST.equals(subMenuId))
            listRadio.setChecked(true);
        if (SUB_MENU_RESERVE.equals(subMenuId))
            reserveRadio.setChecked(true);

        listRadio.setOnCheckedChangeListener(this);
        reserveRadio.setOnCheckedChangeListener(this);
        listener.onSideResourceSubMenuSelected(subMenuId);
    }
}
