package com.zentetor.share.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * One row of a plain text list; item_text_list is a single TextView.
 */
public class TextRecyclerViewHolder extends RecyclerView.ViewHolder {

    private TextView textView;

    public TextRecyclerViewHolder(View view) {
        super(view);

        textView = (TextView) view;
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
