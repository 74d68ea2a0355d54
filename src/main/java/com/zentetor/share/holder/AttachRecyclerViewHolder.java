/*
 * Binds one attachment into a row, showing an icon chosen from the file name, the name and a
 * formatted size. Taps on the name or the remove button go to the listener with the bound
 * attachment.
 */
package com.zentetor.share.holder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.FileUtils;

public class AttachRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface AttachItemListListener {
        void onAttachItemClick(AttachmentResponse attachResponse);
        void onAttachItemRemove(AttachmentResponse attachResponse);
    }

    private AttachItemListListener listener;

    private ImageView fileImage;
    private TextView nameText;
    private TextView sizeText;
    private View removeButton;

    /**
     * The attachment bound last; every click reports this one, so setAttach must run before the
     * row can be tapped.
     */
    private AttachmentResponse attach;

    public AttachRecyclerViewHolder(View view, @NonNull AttachItemListListener listener) {
        super(view);

        this.listener = listener;

        fileImage = view.findViewById(R.id.image_file);
        nameText = view.findViewById(R.id.radio_name);
        sizeText = view.findViewById(R.id.text_size);
        removeButton = view.findViewById(R.id.button_remove);

        // Only the name text and the remove button take clicks, and onClick tells them apart by
        // view identity.
        nameText.setOnClickListener(this);
        removeButton.setOnClickListener(this);
    }

    /**
     * The remove button is visible only in remove mode, and a GONE view gets no clicks, so removal
     * comes only from rows bound in that mode.
     */
    public void setAttach(AttachmentResponse attach, boolean canRemove) {
        this.attach = attach;

        // The icon comes from the file name's extension and the size text from FileSize, both
        // through FileUtils.
        int fileImageResId = FileUtils.getExtensionResource(attach.FileName);
        String fileSizeString = FileUtils.getSizeString(attach.FileSize);

        fileImage.setImageResource(fileImageResId);
        nameText.setText(attach.FileName);
        sizeText.setText(fileSizeString);
        removeButton.setVisibility(canRemove ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view == nameText) {
            listener.onAttachItemClick(attach);
        } else if (view == removeButton) {
            listener.onAttachItemRemove(attach);
        }
    }
}
