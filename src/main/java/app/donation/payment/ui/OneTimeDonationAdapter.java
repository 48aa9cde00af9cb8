/*
 * Shows a caller-owned list of one-time donations and, while the ValidityChecker reports valid,
 * one extra loading row at the end. The item count and the view type are both derived from
 * donations.size(), so any position past the list is the loading row. organizationNames turns each
 * donation's organization id into the name shown. The adapter never changes the list or the map it
 * is given.
 */
package app.donation.payment.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import app.network.api.NonRecurringDonationListener;
import app.network.api.ValidityChecker;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;
import org.cyvelix.adventistgiving.misc.MiscUtils;

/**
 * One row per one-time donation with its church, amount, date and status, then a loading row
 * while the checker says the next page is loading. A tap reports the donation to the listener.
 */
public class OneTimeDonationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The view type constants below keep donation rows and the loading row in separate recycling
     * pools.
     */
    private static final int TYPE_DONATION = 0;
    private static final int TYPE_LOADING = 1;
    private final List<AGItem<NonRecurringDonation>> donations;
    private final HashMap<String, String> organizationNames;
    private final ValidityChecker loadingChecker;
    private final NonRecurringDonationListener listener;

    public OneTimeDonationAdapter(List<AGItem<NonRecurringDonation>> donations, HashMap<String, String> organizationNames,
                                  ValidityChecker loadingChecker, NonRecurringDonationListener listener) {
        this.donations = donations;
        this.organizationNames = organizationNames;
        this.loadingChecker = loadingChecker;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The checker is asked on every call, so the loading row comes and goes with its current
        // answer. With 3 donations and a valid checker the count is 4, and position 3 is the
        // loading row.
        return donations.size() + (loadingChecker.isValid() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the list's size is the loading row, which matches the single
        // extra count added in getItemCount.
        return position < donations.size() ? TYPE_DONATION : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            // ViewHolder is abstract, hence the empty anonymous subclass; the progress row needs
            // no fields and no binding.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.progress_bar, parent, false)) { };
        }
        return new DonationHolder(inflater.inflate(R.layout.row_onetime_donation, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading holders are skipped, which keeps donations.get from being called with the index
        // one past the end.
        if (holder instanceof DonationHolder) {
            ((DonationHolder) holder).bind(donations.get(position));
        }
    }

    private class DonationHolder extends RecyclerView.ViewHolder {
        private final TextView organizationView;
        private final TextView amountView;
        private final TextView dateView;
        private final TextView statusView;
        private final Button actionButton;

        DonationHolder(View itemView) {
            super(itemView);
            organizationView = itemView.findViewById(R.id.onetime_donation_organization);
            amountView = itemView.findViewById(R.id.onetime_donation_amount);
            dateView = itemView.findViewById(R.id.onetime_donation_date);
            statusView = itemView.findViewById(R.id.onetime_donation_status);
            actionButton = itemView.findViewById(R.id.onetime_donation_button);
        }

        void bind(final AGItem<NonRecurringDonation> donation) {
            NonRecurringDonation attributes = donation.getAttributes();
            // The id comes from the donation's organization relationship and is looked up in
            // organizationNames, so a name only appears if the caller put that id in the map.
            String organizationId = donation.getRelationships().getOrganization().getData().getID();
            organizationView.setText(organizationNames.get(organizationId));
            // The amount is prefixed with "$" after MiscUtils.formatAmount.
            amountView.setText("$" + MiscUtils.formatAmount(attributes.amount));
            dateView.setText(MiscUtils.formatLongDate(attributes.createdAt));
            statusView.setText(MiscUtils.capitalize(attributes.status));
            // One listener object serves both the button and the whole row, so either tap reports
            // the same donation.
            View.OnClickListener open = v -> listener.onNonRecurringDonationSelected(donation);
            actionButton.setOnClickListener(open);
            itemView.setOnClickListener(open);
        }
    }
}
