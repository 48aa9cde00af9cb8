/*
 * Binds a caller-owned list of TitleAndFileID entries to rows that show only each title. The list
 * is read by reference on every count and bind. A tap hands the PageSelectionListener just the
 * row's index, not the entry, so the receiver has to resolve the index against the same list.
 */
package app.donation.payment.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.network.api.PageSelectionListener;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.models.TitleAndFileID;

/**
 * One row per about entry with its title. A tap reports the row's position to the listener.
 */
public class AboutAdapter extends RecyclerView.Adapter<AboutAdapter.AboutViewHolder> {
    private final Context context;
    private final List<TitleAndFileID> items;
    private final PageSelectionListener listener;

    public AboutAdapter(Context context, List<TitleAndFileID> items, PageSelectionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public AboutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_about_item, parent, false);
        return new AboutViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AboutViewHolder holder, int position) {
        // Only the title is displayed; any other field of the entry is left to whoever handles the
        // selected position.
        holder.title.setText(items.get(position).title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class AboutViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        AboutViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.about_item_title);
            // The position is read when the tap happens, so a recycled holder reports the row it
            // shows now rather than the one it was created for.
            itemView.setOnClickListener(v -> listener.onPageSelected(getAdapterPosition()));
        }
    }
}
