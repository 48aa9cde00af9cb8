/*
 * Keeps a working set of ticked categories apart from the items' own isShown flags. The
 * constructor seeds the set from isShown, checkbox changes edit only the set, and getSelectedItems
 * writes the set back onto the items. The filter swaps shownRows for a fresh list of matches taken
 * from the full items list. Ticks live in the set, not in the rows, so they survive any amount of
 * filtering.
 */
package app.donation.payment.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.models.EnvelopeDisplayableItem;

/**
 * The "add more" picker: one tickable row per envelope category, ticked where the category is
 * shown. The ticks are applied to the items only when getSelectedItems is called, so a cancelled
 * picker changes nothing. The filter narrows the rows to names containing its text.
 */
public class CategoryPickerAdapter extends RecyclerView.Adapter<CategoryPickerAdapter.PickerHolder> implements Filterable {
    private final Context context;
    private final List<EnvelopeDisplayableItem> items;
    private final List<EnvelopeDisplayableItem> selectedItems;
    /**
     * A HashSet of item references, so membership follows EnvelopeDisplayableItem's equals and
     * hashCode.
     */
    private final Set<EnvelopeDisplayableItem> ticked = new HashSet<>();
    /**
     * Starts as a copy of items, so the row list is never the caller's list; publishResults later
     * swaps in each filter result.
     */
    private List<EnvelopeDisplayableItem> shownRows;

    public CategoryPickerAdapter(Context context, List<EnvelopeDisplayableItem> items, List<EnvelopeDisplayableItem> selectedItems) {
        this.context = context;
        this.items = items;
        this.selectedItems = selectedItems;
        this.shownRows = new ArrayList<>(items);
        for (EnvelopeDisplayableItem item : items) {
            if (item.isShown) ticked.add(item);
        }
    }

    public List<EnvelopeDisplayableItem> getSelectedItems() {
        // Only items in selectedItems are written. Each becomes shown when ticked and hidden
        // otherwise, and an item present only in items keeps its old flag.
        for (EnvelopeDisplayableItem item : selectedItems) {
            item.isShown = ticked.contains(item);
        }
        return selectedItems;
    }

    @Override
    public PickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PickerHolder(LayoutInflater.from(context).inflate(R.layout.row_category_picker, parent, false));
    }

    @Override
    public void onBindViewHolder(PickerHolder holder, int position) {
        final EnvelopeDisplayableItem item = shownRows.get(position);
        // A recycled holder still carries the previous row's listener. Without clearing it first,
        // setChecked would add or remove that previous item in ticked.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(item.name);
        holder.checkBox.setChecked(ticked.contains(item));
        // The lambda captures the item bound now, so a toggle edits the tick of the row on screen
        // rather than the row at some later position.
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> {
            if (checked) ticked.add(item);
            else ticked.remove(item);
        });
    }

    @Override
    public int getItemCount() {
        return shownRows.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Null or blank text matches every item. Example: " Fund " trims and lowercases to
                // "fund", which matches a name such as "Building Fund".
                String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                List<EnvelopeDisplayableItem> matches = new ArrayList<>();
                for (EnvelopeDisplayableItem item : items) {
                    // Matching runs over the full items list, not over shownRows, so widening the
                    // text brings back rows that a narrower filter hid.
                    if (item.name.toLowerCase(Locale.getDefault()).contains(text)) matches.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Android's Filter runs performFiltering on a worker thread and this method on the
                // UI thread, so shownRows is replaced only here, next to the notify call.
                shownRows = (List<EnvelopeDisplayableItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class PickerHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        PickerHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.category_picker_check);
        }
    }
}
