/*
 * Binds a mail address to a row that is a single TextView and reports taps to a listener. The view
 * passed in is itself the name label, so no child lookup is needed. setAddress stores the address
 * that onClick hands back.
 */
package com.zentetor.share.holder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentetor.api.response.MailAddressResponse;

public class MailAddressRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private MailAddressResponse address;

    private TextView nameText;

    private MailAddressItemListListener listener;

    public interface MailAddressItemListListener {
        void onMailAddressItemClick(MailAddressResponse selected);
    }

    /**
     * Takes a TextView rather than a generic View because the row and its label are the same
     * object.
     */
    public MailAddressRecyclerViewHolder(TextView itemView, @NonNull MailAddressItemListListener listener) {
        super(itemView);

        this.listener = listener;

        this.nameText = itemView;

        // Event Handler
        nameText.setOnClickListener(this);
    }

    public void setAddress(final @NonNull MailAddressResponse address) {
        this.address = address;

        nameText.setText(address.DisplayName);
    }

    @Override
    public void onClick(View view) {
        listener.onMailAddressItemClick(address);
    }
}
