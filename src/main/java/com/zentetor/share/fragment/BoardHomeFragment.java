/*
 * Shows the News home as three lists of latest posts (notice, press and HallaIn), all drawn from
 * one home response fetched through BoardService. onCreateView wires the views and the service
 * and, on a recreation, restores the saved response. onActivityCreated then either requests the
 * response or redraws it at once. responseHome binds each section's array to its own adapter, with
 * this fragment as the listener for row taps. The response lives in home, which is saved as a
 * Serializable so a recreation skips the request; the more buttons do nothing until it has
 * arrived.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.HomeBoardResponse;
import com.zentetor.api.response.HomeResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.BoardService;
import com.zentetor.app.AppController;
import com.zentetor.common.R;
import com.zentetor.share.adapter.HomeBoardListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.util.LinkUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

/**
 * The News home: the latest posts of the notice, press and HallaIn boards. A tap opens the post,
 * and a section's more opens its board.
 */
public class BoardHomeFragment extends BaseFragment implements View.OnClickListener, HomeBoardListRecyclerAdapter.HomeBoardListAdapterListener {
    /**
     * Bundle key under which home is saved in onSaveInstanceState and read back in onCreateView.
     */
    private static final String KEY_HOME = "KEY_HOME";

    private Context context;
    private PreferenceHelper pref;
    private BoardService boardService;

    /**
     * Null until requestHome succeeds or a saved state restores it; onClick, responseHome and
     * onSaveInstanceState all read it.
     */
    private HomeResponse home;

    private RecyclerView noticeRecyclerView;
    private RecyclerView pressRecyclerView;
    private RecyclerView hallaInRecyclerView;
    private View noticeMoreButton;
    private View pressMoreButton;
    private View hallaInMoreButton;

    public static BoardHomeFragment newInstance() {
        return new BoardHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_board_home, container, false);

        noticeRecyclerView = view.findViewById(R.id.list_notice);
        pressRecyclerView = view.findViewById(R.id.list_press);
        hallaInRecyclerView = view.findViewById(R.id.list_hallain);
        noticeMoreButton = view.findViewById(R.id.button_notice_more);
        pressMoreButton = view.findViewById(R.id.button_press_more);
        hallaInMoreButton = view.findViewById(R.id.button_hallain_more);
        // One listener serves all three buttons; onClick tells them apart by comparing the view's
        // identity with these fields.
        noticeMoreButton.setOnClickListener(this);
        pressMoreButton.setOnClickListener(this);
        hallaInMoreButton.setOnClickListener(this);

        setTitle(AppController.getApp().getStringHomeTitle());

        // pref and boardService are set here because requestHome needs them, and
        // onActivityCreated, which calls it, runs after onCreateView.
        context = getContext();
        pref = PreferenceHelper.getInstance(context);
        boardService = ServiceUtils.getInstance().getRetrofit(context).create(BoardService.class);

        if (savedInstanceState != null) {
            // A restored response lets onActivityCreated redraw the screen without a new request.
            home = (HomeResponse) savedInstanceState.getSerializable(KEY_HOME);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved even when null; a recreation then restores null, and onActivityCreated requests
        // the response again.
        outState.putSerializable(KEY_HOME, home);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved before the response arrived, the state holds no response, so it is asked again.
        if (savedInstanceState == null || home == null) {
            requestHome();
        } else {
            responseHome();
        }
    }

    @Override
    public HeaderType onFragmentHeaderType() {
        return HeaderType.Home;
    }

    @Override
    public void onClick(View v) {
        // A tap on more before the response has arrived is ignored, since there is no section data
        // to open yet.
        if (home == null) {
            return;
        }
        if (v == noticeMoreButton) {
            boardList(home.Notice);
        } else if (v == pressMoreButton) {
            boardList(home.Press);
        } else if (v == hallaInMoreButton) {
            boardList(home.HallaIn);
        }
    }

    @Override
    public void onHomeBoardListClick(HomeBoardResponse board) {
        // A row tap in any of the three lists arrives here with that row's post and opens it.
        LinkUtils.boardView(context, board);
    }

    /**
     * The home shows News boards, the ones the News menu lists, so more stays in the News menu and
     * selects the section's board there.
     */
    private void boardList(HomeBoardResponse[] boards) {
        // Only the section's first entry is passed on; an empty section leaves the more tap doing
        // nothing.
        if (boards.length > 0) {
            LinkUtils.boardList(context, boards[0], true);
        }
    }

    private void requestHome() {
        // Reads the key from the stored login response, so the user must already be logged in when
        // the home loads.
        String loginKey = pref.getLoginResponse().LoginKey;
        // Only onSuccess is overridden here, so on a failed call home stays as it was and the
        // lists stay empty.
        boardService.Home(loginKey).enqueue(new ServiceCallback<ServiceResponse<HomeResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<HomeResponse> response) {
                // Stored before drawing, so a state saved after this point keeps the response and
                // a rotation needs no second request.
                home = response.value;
                responseHome();
            }
        });
    }

    private void responseHome() {
        // Each list gets a fresh adapter with the same row layout and this fragment as the
        // listener, so row taps reach onHomeBoardListClick.
        noticeRecyclerView.setAdapter(new HomeBoardListRecyclerAdapter(home.Notice, this, R.layout.item_home_board_list));
        pressRecyclerView.setAdapter(new HomeBoardListRecyclerAdapter(home.Press, this, R.layout.item_home_board_list));
        hallaInRecyclerView.setAdapter(new HomeBoardListRecyclerAdapter(home.HallaIn, this, R.layout.item_home_board_list));
    }
}
