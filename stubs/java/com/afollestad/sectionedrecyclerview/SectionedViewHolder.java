/*
 * Unlike the library's holder, this one cannot report its section, its relative position or
 * whether it is a header or footer.
 */
package com.afollestad.sectionedrecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the sectioned-recyclerview library's view holder (its only served version is built
 * on the pre-androidx RecyclerView): a plain androidx ViewHolder.
 */
public class SectionedViewHolder extends RecyclerView.ViewHolder {

    public SectionedViewHolder(View itemView) {
        super(itemView);
    }
}
