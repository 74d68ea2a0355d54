/*
 * Shows a message's attachments and tracks edits made to them. In view mode, rows whose IsInline
 * is "1" are hidden, so the count and binding map visible positions onto the full list. In remove
 * mode, every attachment is shown. attachFile records a new local file in both attachs and
 * addAttachs. onAttachItemRemove either undoes a pending add or records an existing attachment in
 * removeAttachs, so the two getters describe the changes to submit. All four pieces of state
 * travel through the Bundle.
 */
package com.zentetor.share.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.common.R;
import com.zentetor.share.holder.AttachRecyclerViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttachListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AttachRecyclerViewHolder.AttachItemListListener {

    private static final String KEY_ATTACH_ADAPTER_ATTACHS = "KEY_ATTACH_ADAPTER_ATTACHS";
    private static final String KEY_ATTACH_ADAPTER_REMOVE_ATTACHS = "KEY_ATTACH_ADAPTER_REMOVE_ATTACHS";
    private static final String KEY_ATTACH_ADAPTER_ADD_ATTACHS = "KEY_ATTACH_ADAPTER_ADD_ATTACHS";
    private static final String KEY_ATTACH_ADAPTER_CAN_REMOVE = "KEY_ATTACH_ADAPTER_CAN_REMOVE";

    public interface AttachListAdapterListener {
        public void onAttachListClick(AttachmentResponse attach);
    }

    /**
     * Holds every attachment, inline or not, including files added in this session.
     */
    private ArrayList<AttachmentResponse> attachs;

    private ArrayList<AttachmentResponse> addAttachs;

    private ArrayList<AttachmentResponse> removeAttachs;

    private AttachListAdapterListener listener;

    /**
     * When true, inline attachments also show, and holders get a remove control through setAttach.
     */
    private boolean canRemove = false;

    public AttachListRecyclerAdapter(ArrayList<AttachmentResponse> attachList, @NonNull AttachListAdapterListener listener) {
        this.attachs = attachList;
        this.listener = listener;
        this.addAttachs = new ArrayList<>();
        this.removeAttachs = new ArrayList<>();
    }

    public AttachListRecyclerAdapter(AttachmentResponse[] attachs, @NonNull AttachListAdapterListener listener) {
        // A null array becomes an empty list. The copy into a new ArrayList matters because
        // Arrays.asList is fixed-size and attachFile adds to this list.
        this(new ArrayList<>(Arrays.asList(attachs != null ? attachs : new AttachmentResponse[0])), listener);
    }

    @Override
    public int getItemCount() {
        if (canRemove) return this.attachs.size();
        else {
            // Example: [normal, inline, normal] gives a count of 2.
            int shownCount = 0;
            for (AttachmentResponse attach : attachs) {
                shownCount += "1".equals(attach.IsInline) ? 0 : 1;
            }
            return shownCount;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_attach_list, parent, false);
        return new AttachRecyclerViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachmentResponse attach = null;
        if (!canRemove) {
            // index of the current item among the non-inline attachments
            int shownIndex = -1;
            for (AttachmentResponse a : attachs) {
                shownIndex += "1".equals(a.IsInline) ? 0 : 1;
                if (shownIndex == position) {
                    attach = a;
                    break;
                }
            }
        } else {
            attach = this.attachs.get(position);
        }
        ((AttachRecyclerViewHolder) holder).setAttach(attach, canRemove);
    }

    public void saveState(Bundle outState) {
        outState.putSerializable(KEY_ATTACH_ADAPTER_ATTACHS, this.attachs);
        outState.putSerializable(KEY_ATTACH_ADAPTER_ADD_ATTACHS, this.addAttachs);
        outState.putSerializable(KEY_ATTACH_ADAPTER_REMOVE_ATTACHS, this.removeAttachs);
        outState.putBoolean(KEY_ATTACH_ADAPTER_CAN_REMOVE, this.canRemove);
    }

    public static AttachListRecyclerAdapter restoreState(RecyclerView attachList, @NonNull AttachListAdapterListener listener, @NonNull Bundle savedInstanceState) {
        ArrayList<AttachmentResponse> attachments = (ArrayList<AttachmentResponse>) savedInstanceState.getSerializable(KEY_ATTACH_ADAPTER_ATTACHS);
        // Nothing was saved when the owner had no adapter yet (its form had not been loaded).
        if (attachments == null) {
            return null;
        }
        AttachListRecyclerAdapter adapter = new AttachListRecyclerAdapter(attachments, listener);
        // The saved lists replace the empty ones the constructor created, so pending adds and
        // removes survive recreation.
        adapter.addAttachs = (ArrayList<AttachmentResponse>) savedInstanceState.getSerializable(KEY_ATTACH_ADAPTER_ADD_ATTACHS);
        adapter.removeAttachs = (ArrayList<AttachmentResponse>) savedInstanceState.getSerializable(KEY_ATTACH_ADAPTER_REMOVE_ATTACHS);
        adapter.canRemove = savedInstanceState.getBoolean(KEY_ATTACH_ADAPTER_CAN_REMOVE);
        attachList.swapAdapter(adapter, false);
        return adapter;
    }

    public void setRemoveMode(boolean canRemove) {
        this.canRemove = canRemove;
        notifyDataSetChanged();
    }

    /**
     * The new attachment has no server data, only the file's name, size and absolute path, and it
     * is tracked as a pending add.
     */
    public void attachFile(File file) {
        AttachmentResponse attachment = new AttachmentResponse();
        attachment.FileName = file.getName();
        attachment.FileSize = file.length();
        attachment.FileURL = file.getAbsolutePath();
        this.attachs.add(attachment);
        this.addAttachs.add(attachment);
        notifyDataSetChanged();
    }

    public List<AttachmentResponse> getAddAttachs() {
        return addAttachs;
    }

    public List<AttachmentResponse> getRemoveAttachs() {
        return removeAttachs;
    }

    @Override
    public void onAttachItemClick(AttachmentResponse attach) {
        this.listener.onAttachListClick(attach);
    }

    @Override
    public void onAttachItemRemove(AttachmentResponse attach) {
        // Pending adds are checked first by FileName. Undoing an add just forgets the file, and
        // nothing is recorded for removal.
        for (AttachmentResponse add : this.addAttachs) {
            if (TextUtils.equals(add.FileName, attach.FileName)) {
                this.addAttachs.remove(add);
                this.attachs.remove(add);
                notifyDataSetChanged();
                // Returning right after removing from the list being iterated avoids continuing
                // the for-each on a modified list.
                return;
            }
        }

        // An attachment not added in this session is taken out of the shown list and queued in
        // removeAttachs.
        for (AttachmentResponse src : this.attachs) {
            if (TextUtils.equals(src.FileName, attach.FileName)) {
                this.removeAttachs.add(attach);
                this.attachs.remove(src);
                notifyDataSetChanged();
                return;
            }
        }
    }
}
