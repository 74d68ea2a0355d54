/*
 * Shows an array of strings as a plain list, one row per element, each bound through a
 * TextRecyclerViewHolder.
 */
package com.zentetor.share.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.common.R;
import com.zentetor.share.holder.TextRecyclerViewHolder;

public class TextListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private String[] arrText;

    public TextListRecyclerAdapter(String[] arrText)
    {
        this.arrText = arrText;
    }

    @Override
    public int getItemCount()
    {
        // The array is used as given, so it must be non-null; changes to its elements appear only
        // after the adapter is notified.
        return this.arrText.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_list, parent, false);

        return new TextRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // position stays within 0 to length minus 1 because getItemCount reports the array length.
        String text = this.arrText[position];

        TextRecyclerViewHolder vh = (TextRecyclerViewHolder) holder;
        vh.setText(text);
    }
}
