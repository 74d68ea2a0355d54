/*
 * Shows a fixed array of mail addresses in a RecyclerView, one TextView row each, and passes the
 * clicked address on to a MailAddressListAdapterListener. The array can be saved into a Bundle
 * with saveState and read back by restoreState, which builds a new adapter and swaps it into the
 * view.
 */
package com.zentetor.share.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.MailAddressRecyclerViewHolder;

import java.util.Arrays;

public class MailAddressListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
        implements MailAddressRecyclerViewHolder.MailAddressItemListListener {

    private static final String KEY_MAIL_ADDRESS_ADAPTER_ADDRESSES = "KEY_MAIL_ADDRESS_ADAPTER_ADDRESSES";

    private MailAddressListAdapterListener listener;

    /**
     * getItemCount reads this array's length, so the row count is fixed by whatever array was
     * passed in.
     */
    private MailAddressResponse[] addresses;


    public MailAddressListRecyclerAdapter(MailAddressResponse[] addresses, @NonNull MailAddressListAdapterListener listener) {

        // The array is kept by reference, so the caller's later changes to it show only after a
        // notify call.
        this.addresses = addresses;
        this.listener = listener;        
    }

    @Override
    public int getItemCount() {
        return addresses.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The inflated layout's root must be a TextView, because the holder is built from a cast
        // of it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mail_address_list, parent, false);
        return new MailAddressRecyclerViewHolder((TextView) view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        
        MailAddressResponse address = addresses[position];
        ((MailAddressRecyclerViewHolder) holder).setAddress(address);
    }

    @Override
    public void onMailAddressItemClick(MailAddressResponse address) {
        listener.onMailAddressListClick(address);
    }

    public void saveState(Bundle outState) {
        // Stored under one key; restoreState reads it back from the same Bundle.
        outState.putSerializable(KEY_MAIL_ADDRESS_ADAPTER_ADDRESSES, addresses);
    }

    public static MailAddressListRecyclerAdapter restoreState(RecyclerView recyclerView,
                                                            @NonNull MailAddressListAdapterListener listener,
                                                            @NonNull Bundle savedInstanceState) {

        // A Bundle read back from a parcel may give the array as a plain Object[] (older Android
        // writes every object array that way), so the elements are copied into the typed array. A
        // missing key yields null, and getItemCount would then fail.
        Object[] saved = (Object[]) savedInstanceState.getSerializable(KEY_MAIL_ADDRESS_ADAPTER_ADDRESSES);
        // Example: a saved Object[] of three addresses becomes a MailAddressResponse[] holding the
        // same three entries; an element of another type would throw ArrayStoreException.
        MailAddressResponse[] addresses = saved == null ? null : Arrays.copyOf(saved, saved.length, MailAddressResponse[].class);
        MailAddressListRecyclerAdapter adapter = new MailAddressListRecyclerAdapter(addresses, listener);
        // false lets the new adapter reuse the views already shown.
        recyclerView.swapAdapter(adapter, false);

        return adapter;
    }

    public interface MailAddressListAdapterListener {
        void onMailAddressListClick(MailAddressResponse address);
    }
}
