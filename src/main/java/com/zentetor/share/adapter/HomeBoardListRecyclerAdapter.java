/*
 * Shows a fixed set of home-screen boards in a RecyclerView, inflating each row from a layout
 * chosen by the caller, and passes row clicks on to a HomeBoardListAdapterListener. saveState puts
 * the layout ID and the list into a Bundle, and restoreState rebuilds an adapter from that same
 * Bundle and swaps it into the view.
 */
package com.zentetor.share.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.HomeBoardResponse;
import com.zentetor.share.holder.HomeBoardRecyclerViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

public class HomeBoardListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
        implements HomeBoardRecyclerViewHolder.HomeBoardItemListListener {

    private static final String KEY_HOME_BOARD_ADAPTER_BOARDS = "KEY_HOME_BOARD_ADAPTER_BOARDS";
    private static final String KEY_HOME_BOARD_ADAPTER_LAYOUT = "KEY_HOME_BOARD_ADAPTER_LAYOUT";

    private HomeBoardListAdapterListener listener;
    private ArrayList<HomeBoardResponse> boards;
    private int layoutResId;

    public HomeBoardListRecyclerAdapter(HomeBoardResponse[] boards, @NonNull HomeBoardListAdapterListener listener, int layoutResId) {
        // Copies the array into a new list, so later changes to the array don't affect the
        // adapter.
        this.boards = new ArrayList<>(Arrays.asList(boards));
        this.listener = listener;
        this.layoutResId = layoutResId;
    }

    public HomeBoardListRecyclerAdapter(ArrayList<HomeBoardResponse> boards, @NonNull HomeBoardListAdapterListener listener, int layoutResId) {
        // The caller's list is kept as is; restoreState takes this path with the list read from
        // the Bundle.
        this.boards = boards;
        this.listener = listener;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getItemCount() {
        return boards.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        
        // Every row uses the one layout given at construction; viewType is ignored because
        // getItemViewType is not overridden, so all rows share one type.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new HomeBoardRecyclerViewHolder(parent.getContext(), view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        HomeBoardResponse board = boards.get(position);
        ((HomeBoardRecyclerViewHolder) holder).setBoard(board);
    }

    @Override
    public void onHomeBoardItemClick(HomeBoardResponse board) {
        listener.onHomeBoardListClick(board);
    }

    public void saveState(Bundle outState) {
        // The layout ID is saved too, as restoreState needs it to inflate rows the same way.
        outState.putInt(KEY_HOME_BOARD_ADAPTER_LAYOUT, layoutResId);
        outState.putSerializable(KEY_HOME_BOARD_ADAPTER_BOARDS, boards);
    }

    public static HomeBoardListRecyclerAdapter restoreState(RecyclerView recyclerView,
                                                        @NonNull HomeBoardListAdapterListener listener, @NonNull Bundle savedInstanceState) {

        // Both keys must have been written by saveState into this Bundle before it is passed here.
        int layoutResId = savedInstanceState.getInt(KEY_HOME_BOARD_ADAPTER_LAYOUT);
        ArrayList<HomeBoardResponse> boards = (ArrayList<HomeBoardResponse>) savedInstanceState.getSerializable(KEY_HOME_BOARD_ADAPTER_BOARDS);

        HomeBoardListRecyclerAdapter adapter = new HomeBoardListRecyclerAdapter(boards, listener, layoutResId);
        // false keeps the current item views for the new adapter to reuse.
        recyclerView.swapAdapter(adapter, false);
        return adapter;
    }

    public interface HomeBoardListAdapterListener {
        void onHomeBoardListClick(HomeBoardResponse board);
    }
}
