/*
 * Unlike the library, this stub cannot show footers or collapse sections, so
 * onBindFooterViewHolder is never called and every header is bound with expanded set to true.
 */
package com.afollestad.sectionedrecyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the sectioned-recyclerview library's adapter (its only served version is built on
 * the pre-androidx RecyclerView). The list is each section's header followed by its rows; a
 * section without rows shows no header. Subclasses give the section and row counts, the view
 * types and the binding.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends SectionedViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected static final int VIEW_TYPE_HEADER = -2;
    protected static final int VIEW_TYPE_ITEM = -1;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section, boolean expanded);

    public abstract void onBindFooterViewHolder(VH holder, int section);

    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    public int getHeaderViewType(int section) {
        return VIEW_TYPE_HEADER;
    }

    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        return VIEW_TYPE_ITEM;
    }

    /** The adapter position of a section's row; -1 for its header. */
    public int getAbsolutePosition(int section, int relativePosition) {
        int position = 0;
        for (int s = 0; s < section; s++) {
            int rows = getItemCount(s);
            if (rows > 0) position += rows + 1;
        }
        return position + 1 + relativePosition;
    }

    public void notifySectionChanged(int section) {
        int rows = getItemCount(section);
        if (rows > 0) notifyItemRangeChanged(getAbsolutePosition(section, -1), rows + 1);
    }

    /** {section, relative position}, the relative position -1 for the header. */
    private int[] locate(int position) {
        for (int s = 0; s < getSectionCount(); s++) {
            int rows = getItemCount(s);
            if (rows == 0) continue;
            if (position <= rows) return new int[]{s, position - 1};
            position -= rows + 1;
        }
        throw new IndexOutOfBoundsException("no row at " + position);
    }

    @Override
    public final int getItemCount() {
        int count = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            int rows = getItemCount(s);
            if (rows > 0) count += rows + 1;
        }
        return count;
    }

    @Override
    public final int getItemViewType(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? getHeaderViewType(at[0]) : getItemViewType(at[0], at[1], position);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        int[] at = locate(position);
        if (at[1] < 0) {
            onBindHeaderViewHolder(holder, at[0], true);
        } else {
            onBindViewHolder(holder, at[0], at[1], position);
        }
    }
}
