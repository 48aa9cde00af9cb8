/*
 * Shows a list of recurring donations, followed by one progress row while the ValidityChecker
 * reports valid. getItemCount and getItemViewType both read the checker, and onBindViewHolder
 * reads it again to show or hide the bar, so its answer decides whether the last position is a
 * donation or the progress row. Each donation row shows organization name, amount, next charge
 * date and period, styled by whether the donation is enabled. Its info, edit, pause or resume and
 * cancel clicks go to the RecurringDonationListener. Organization names come from a map keyed by
 * the ID in each donation's relationships.
 */
package app.donation.payment.ui;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import app.network.api.RecurringDonationListener;
import app.network.api.ValidityChecker;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.RecurringDonation;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;

public class RecurringDonationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference and indexed directly by position in onBindViewHolder; null gives zero
     * rows.
     */
    private List<AGItem<RecurringDonation>> donations;
    private Context context;
    private RecurringDonationListener listener;
    /**
     * Looked up by each row's organization ID; the entry is dereferenced, so the ID must be
     * present.
     */
    private HashMap<String, AGItem<Organization>> organizations;
    /**
     * Its isValid answer decides whether the progress row exists.
     */
    private ValidityChecker validityChecker;

    /**
     * validityChecker must not be null. It is queried when counting the rows, when typing the last
     * position and when binding the progress row.
     */
    public RecurringDonationAdapter(Context context, List<AGItem<RecurringDonation>> donations,
                                    HashMap<String, AGItem<Organization>> organizations,
                                    ValidityChecker validityChecker,
                                    RecurringDonationListener listener) {
        this.donations = donations;
        this.organizations = organizations;
        this.validityChecker = validityChecker;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Example: 4 donations with the checker valid give 5 rows, and position 4 is type 1. If the
     * checker reports invalid, the count is 4 and every position is type 0.
     */
    @Override
    public int getItemViewType(int position) {
        // show the progress bar after all elements
        // (but only if the ValidityChecker object says so)
        if(position == getItemCount()-1 && validityChecker.isValid())
            return 1;

        return 0;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown. While more are loading, the progress
        // row comes after the donations.
        if(donations != null)
            return donations.size() + (validityChecker.isValid() ? 1 : 0);
        return 0;
    }

    /**
     * The numbers must match those from getItemViewType: 0 for donation rows and 1 for the
     * progress row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if(type == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_recurring_donation, parent, false);
            return new RecurringDonationViewHolder(v, listener);
        }
        else if(type == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_bar, parent, false);
            return new ProgressHolder(v);
        }

        return null;
    }

    /**
     * position indexes donations directly, which works because the progress row, when present,
     * comes after all of them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (viewHolder.getItemViewType()) {
            case 0:
                ((RecurringDonationViewHolder) viewHolder).bind(context, donations.get(position));
                break;
            case 1:
                ProgressHolder progress = (ProgressHolder) viewHolder;
                // The checker is read again at bind time, so the bar hides if it reports invalid
                // by then.
                if(validityChecker.isValid())
                    progress.progressBar.setVisibility(View.VISIBLE);
                else
                    progress.progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * An inner class so it can read the adapter's organizations map and context.
     */
    private class RecurringDonationViewHolder extends RecyclerView.ViewHolder {
        private TextView organizationView;
        private TextView amountView;
        private TextView nextPaymentView;
        private TextView periodView;
        private Button infoButton;
        private Button editButton;
        private Button deleteButton;
        private Button toggleButton;
        /**
         * Read by the info, toggle and delete handlers at click time, so a recycled holder reports
         * the donation it shows now.
         */
        private AGItem<RecurringDonation> donation;
        /**
         * Fixed at construction, so a given holder gets click handlers on every bind or on none.
         */
        private RecurringDonationListener listener;

        private RecurringDonationViewHolder(View itemView, RecurringDonationListener listener) {
            super(itemView);
            this.listener = listener;
            organizationView = itemView.findViewById(R.id.recurring_organization);
            amountView = itemView.findViewById(R.id.recurring_amount_charged);
            nextPaymentView = itemView.findViewById(R.id.recurring_next_payment);
            periodView = itemView.findViewById(R.id.recurring_payment_period);

            infoButton = itemView.findViewById(R.id.recurring_info_button);
            editButton = itemView.findViewById(R.id.recurring_edit_button);
            toggleButton = itemView.findViewById(R.id.recurring_enable_disable_button);
            deleteButton = itemView.findViewById(R.id.recurring_delete_button);
        }

        /**
         * The context argument here is the adapter's own context, passed in by onBindViewHolder.
         */
        private void bind(Context context, final AGItem<RecurringDonation> donation) {
            this.donation = donation;
            RecurringDonation recurringDonation = donation.getAttributes();

            AGItem<Organization> organization = organizations.get(donation.getRelationships().getOrganization().getData().getID());
            organizationView.setText(organization.getAttributes().getName());
            // The formatted amount is shown after a "$" prefix.
            String amount = "$" + MiscUtils.formatAmount(recurringDonation.getAmount());
            amountView.setText(amount);

            String chargeDateLabel = MiscUtils.formatLongDate(donation.getAttributes().getNextChargeDate());
            // The label is built from the adapter's context and the formatted next charge date,
            // joined by ": ".
            String fullLabel = RecurringDonationAdapter.this.context.getString(R.string.next_charge_date) + ": " + chargeDateLabel;
            nextPaymentView.setText(fullLabel);
            String periodLabel = MiscUtils.frequencyLabel(recurringDonation.getPeriod());
            periodView.setText(periodLabel);

            // Both branches set every text color and typeface, because a recycled holder would
            // otherwise keep the style of the donation it showed before. A disabled donation also
            // hides its next charge date.
            if(this.donation.getAttributes().isEnabled()) {
                toggleButton.setText(context.getString(R.string.disable));
                nextPaymentView.setVisibility(View.VISIBLE);

                int defaultTextColor = ContextCompat.getColor(App.getAppContext(), R.color.defaultTextViewText);
                // enable text
                organizationView.setTextColor(defaultTextColor);
                organizationView.setTypeface(null, Typeface.NORMAL);
                amountView.setTextColor(defaultTextColor);
                amountView.setTypeface(null, Typeface.NORMAL);
                nextPaymentView.setTextColor(defaultTextColor);
                nextPaymentView.setTypeface(null, Typeface.NORMAL);
                periodView.setTextColor(defaultTextColor);
                periodView.setTypeface(null, Typeface.NORMAL);
            }
            else {
                toggleButton.setText(context.getString(R.string.enable));
                nextPaymentView.setVisibility(View.GONE);

                int disabledTextColor = ContextCompat.getColor(App.getAppContext(), R.color.disabledRecurringDonationText);
                // disable text
                organizationView.setTextColor(disabledTextColor);
                organizationView.setTypeface(null, Typeface.ITALIC);
                amountView.setTextColor(disabledTextColor);
                amountView.setTypeface(null, Typeface.ITALIC);
                nextPaymentView.setTextColor(disabledTextColor);
                nextPaymentView.setTypeface(null, Typeface.ITALIC);
                periodView.setTextColor(disabledTextColor);
                periodView.setTypeface(null, Typeface.ITALIC);
            }

            // Listeners are set only when one was given. The flag is read at click time: the
            // toggle reports onRecurringPaused for an enabled donation and onRecurringResumed for a
            // disabled one.
            if(listener != null) {
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRecurringInfoRequested(RecurringDonationViewHolder.this.donation);
                    }
                });

                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the bind argument, which is the same object as the donation field
                        // because handlers are replaced on each bind.
                        listener.onRecurringEditRequested(donation);
                    }
                });

                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(RecurringDonationViewHolder.this.donation.getAttributes().isEnabled()) {
                            listener.onRecurringPaused(RecurringDonationViewHolder.this.donation);
                        }
                        else {
                            listener.onRecurringResumed(RecurringDonationViewHolder.this.donation);
                        }
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRecurringCancelled(RecurringDonationViewHolder.this.donation);
                    }
                });
            }
        }
    }

    /**
     * Holds the bar that onBindViewHolder shows or hides.
     */
    private class ProgressHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progress_bar);
        }
    }
}
