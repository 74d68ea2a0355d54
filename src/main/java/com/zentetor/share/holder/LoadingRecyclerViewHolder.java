/*
 * Wraps a list row whose only looked-up child is a progress bar. The bar is kept in a public field
 * so the adapter can reach it directly.
 */
package com.zentetor.share.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.zentetor.common.R;

public class LoadingRecyclerViewHolder extends RecyclerView.ViewHolder {

    public ProgressBar progressBar;

    public LoadingRecyclerViewHolder(View view) {
        super(view);

        progressBar = view.findViewById(R.id.progressbar);
    }
}
