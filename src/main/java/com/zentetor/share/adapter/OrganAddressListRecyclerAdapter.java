/*
 * Backs a paged RecyclerView of users, adding a trailing loading row while another page loads and
 * an optional select mode that keeps the chosen users in the order they were picked. A scroll
 * listener set up in the constructor calls OnLoadMoreListener near the end of the list. The caller
 * adds the page with addUsers and must then call loaded. saveState and restoreState carry the
 * list, the total and the selection through a Bundle.
 */
package com.zentetor.share.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.UserResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.LoadingRecyclerViewHolder;
import com.zentetor.share.holder.OrganUserRecyclerViewHolder;
import com.zentetor.share.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class OrganAddressListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OrganUserRecyclerViewHolder.UserListItemListListener {
    /**
     * Host callbacks that receive every holder event.
     */
    public interface AddressListAdapterListener {
        void onAddressListUserSelected(UserResponse user, boolean isSelected);
        void onAddressListUserClick(UserResponse user);
    }

    private static final String KEY_ADDRESS_ADAPTER_TOTAL_COUNT     = "KEY_ADDRESS_ADAPTER_TOTAL_COUNT";
    private static final String KEY_ADDRESS_ADAPTER_USERS           = "KEY_ADDRESS_ADAPTER_USERS";
    private static final String KEY_ADDRESS_ADAPTER_SELECTED_USERS  = "KEY_ADDRESS_ADAPTER_SELECTED_USERS";

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Server total from loaded; once users.size() reaches it, scrolling requests nothing more.
     */
    private int totalCount = 0;
    private ArrayList<UserResponse> users;
    /**
     * Null outside select mode. LinkedHashSet keeps the order of picking, and membership uses
     * UserResponse's equals and hashCode.
     */
    private LinkedHashSet<UserResponse> selectedUsers;
    private AddressListAdapterListener listener;

    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean isRefreshLoading;
    private boolean isMoreLoading;
    /**
     * With 30 rows and row 25 the last visible, 30 <= 25 + 5 triggers a load.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    /**
     * The RecyclerView must already use a LinearLayoutManager, since initLoadMore casts to it.
     */
    public OrganAddressListRecyclerAdapter(RecyclerView recyclerView, ArrayList<UserResponse> users,
                                           @NonNull AddressListAdapterListener listener) {
        initLoadMore(recyclerView);
        this.users = users;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row appears only during a load-more with no refresh running, at index
        // users.size().
        return (onlyMoreLoading() && position == users.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM);
    }

    @Override
    public int getItemCount() {
        return users.size() + (onlyMoreLoading() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_organ_user_list, parent, false);
            return new OrganUserRecyclerViewHolder(parent.getContext(), view, this);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading_list, parent, false);
            return new LoadingRecyclerViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_ITEM) {
            // isSelected yields null outside select mode, which the holder receives unchanged.
            UserResponse user = users.get(position);
            ((OrganUserRecyclerViewHolder)holder).setUser(user, isSelected(user));
        } else if (viewType == VIEW_TYPE_LOADING) {
            ((LoadingRecyclerViewHolder)holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The whole user list and the selection go into outState, so both are serialized with the
     * Bundle.
     */
    public void saveState(Bundle outState) {
        outState.putInt(KEY_ADDRESS_ADAPTER_TOTAL_COUNT, totalCount);
        outState.putSerializable(KEY_ADDRESS_ADAPTER_USERS, users);
        outState.putSerializable(KEY_ADDRESS_ADAPTER_SELECTED_USERS, selectedUsers);
    }

    /**
     * Loading flags are not saved, so the restored adapter starts idle with no loading row. It is
     * put on the view with swapAdapter.
     */
    public static OrganAddressListRecyclerAdapter restoreState(RecyclerView view,
                                                               @NonNull AddressListAdapterListener listener,
                                                               @NonNull Bundle savedInstanceState) {
        @SuppressWarnings("unchecked")
        ArrayList<UserResponse> users = (ArrayList<UserResponse>) savedInstanceState.getSerializable(KEY_ADDRESS_ADAPTER_USERS);
        OrganAddressListRecyclerAdapter adapter = new OrganAddressListRecyclerAdapter(view, users, listener);
        adapter.totalCount = savedInstanceState.getInt(KEY_ADDRESS_ADAPTER_TOTAL_COUNT);
        adapter.selectedUsers = (LinkedHashSet<UserResponse>) savedInstanceState.getSerializable(KEY_ADDRESS_ADAPTER_SELECTED_USERS);
        view.swapAdapter(adapter, false);
        return adapter;
    }

    /**
     * With top set and a non-empty list, incoming users are cut just before the first one whose
     * EmailAddress matches the current head: with head x and incoming [z, y, x, w], only [z, y] go
     * in at index 0. Otherwise all are added at the end.
     */
    public void addUsers(List<UserResponse> users, boolean top) {
        if (top && this.users.size() > 0) {
            UserResponse comparedUser = this.users.get(0);
            for (int i = 0, l = users.size(); i < l; i++) {
                UserResponse user = users.get(i);
                if (TextUtils.equals(comparedUser.EmailAddress, user.EmailAddress)) {
                    users = users.subList(0, i);
                    break;
                }
            }
            this.users.addAll(0, users);
            notifyDataSetChanged();
        } else {
            this.users.addAll(users);
            notifyDataSetChanged();
        }
    }

    /**
     * The live list is returned; changes through it are not followed by notifyDataSetChanged.
     */
    public List<UserResponse> getUsers() {
        return users;
    }

    /**
     * Entering select mode starts an empty selection and leaving it drops the selection; all rows
     * are rebound.
     */
    public void setSelectMode(boolean mode) {
        if (mode) {
            selectedUsers = new LinkedHashSet<>();
        } else {
            selectedUsers = null;
        }
        notifyDataSetChanged();
    }

    public LinkedHashSet<UserResponse> getSelectedUsers() {
        return selectedUsers;
    }

    /**
     * Null means select mode is off, as opposed to false for an unselected user.
     */
    public Boolean isSelected(UserResponse user) {
        return selectedUsers == null ? null : selectedUsers.contains(user);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * While refreshing, no loading row is shown and scrolling requests nothing; with clear set the
     * list is emptied at once.
     */
    public void refresh(boolean clear) {
        isRefreshLoading = true;
        if (clear) {
            users.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Must follow each refresh or load-more, or isLoading stays true and paging stops.
     */
    public void loaded(int totalCount) {
        isRefreshLoading = false;
        isMoreLoading = false;
        this.totalCount = totalCount;
        notifyDataSetChanged();
    }

    public boolean isLoading() {
        return isRefreshLoading || isMoreLoading;
    }

    private boolean onlyMoreLoading() {
        return !isRefreshLoading && isMoreLoading;
    }

    private void initLoadMore(RecyclerView recyclerView) {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Before the first loaded call totalCount is 0, so nothing is requested.
                if (totalCount <= users.size()) {
                    return;
                }
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (!isLoading() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // The flag and the loading row are set after onLoadMore returns; loaded clears
                    // them.
                    isMoreLoading = true;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onUserListItemSelect(UserResponse user, boolean isSelected) {
        // Outside select mode the host is told but nothing is stored.
        if (selectedUsers != null) {
            if (isSelected) {
                selectedUsers.add(user);
            } else {
                selectedUsers.remove(user);
            }
        }
        listener.onAddressListUserSelected(user, isSelected);
    }

    @Override
    public void onUserListItemClick(UserResponse user) {
        listener.onAddressListUserClick(user);
    }

}
