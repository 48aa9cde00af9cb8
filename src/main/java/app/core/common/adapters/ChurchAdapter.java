/*
 * Shows church rows from one of two caller-owned lists, picked by a flag that
 * setShowingNearbyChurches sets. Counting, binding and tapping all go through shownList(), so they
 * always read the same list. The adapter never copies or edits either list. It does not notify
 * itself when the flag changes, so the caller has to refresh the view after switching lists.
 */
package app.core.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.network.api.ItemUpdateListener;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.Organization;

/**
 * Lists either the search results or the nearby churches, each row with the church's name and
 * address. A tap reports the row's church to the listener.
 */
public class ChurchAdapter extends RecyclerView.Adapter<ChurchAdapter.ChurchViewHolder> {
    /**
     * Both lists are kept by reference, so changes the caller makes to them appear at the next
     * count and bind.
     */
    private final List<AGItem<Organization>> searchResults;
    private final List<AGItem<Organization>> nearbyChurches;
    private final Context context;
    private final ItemUpdateListener<AGItem<Organization>> listener;
    /**
     * Starts false, so the search results are the list shown first.
     */
    private boolean showingNearbyChurches;

    public ChurchAdapter(List<AGItem<Organization>> searchResults, List<AGItem<Organization>> nearbyChurches,
                         Context context, ItemUpdateListener<AGItem<Organization>> listener) {
        this.searchResults = searchResults;
        this.nearbyChurches = nearbyChurches;
        this.context = context;
        this.listener = listener;
    }

    public void setShowingNearbyChurches(boolean showingNearbyChurches) {
        this.showingNearbyChurches = showingNearbyChurches;
    }

    private List<AGItem<Organization>> shownList() {
        return showingNearbyChurches ? nearbyChurches : searchResults;
    }

    @Override
    public ChurchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_church, parent, false);
        return new ChurchViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChurchViewHolder holder, int position) {
        Organization church = shownList().get(position).getAttributes();
        holder.name.setText(church.getName());
        // The three parts are joined with ", ", so address "12 Main St", city "Dayton" and state
        // "OH" show as "12 Main St, Dayton, OH".
        holder.address.setText(church.getAddress() + ", " + church.getCity() + ", " + church.getState());
    }

    @Override
    public int getItemCount() {
        return shownList().size();
    }

    class ChurchViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        ChurchViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.church_name);
            address = itemView.findViewById(R.id.church_address);
            itemView.setOnClickListener(v -> {
                // The index is read at tap time, not captured at bind, so a row that moved since
                // binding reports where it is now. NO_POSITION (a pending layout or a removed row)
                // drops the tap, which keeps get() from being called with -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemSelected(position, shownList().get(position));
                }
            });
        }
    }
}
