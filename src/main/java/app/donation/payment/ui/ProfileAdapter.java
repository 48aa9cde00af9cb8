/*
 * Builds a four-section profile list: profile rows, up to three one-time donations, up to three
 * recurring donations and one payment methods row, each with a title header set in
 * onBindHeaderViewHolder. Callers fill it through setUserData, setDonations and
 * setRecurringCallback; each stores its data and redraws the whole list, and a section whose data
 * is null has no rows. getItemCount, getItemViewType and onBindViewHolder all read the same
 * fields, so their row numbering must stay in step. onCreateViewHolder turns each row type into a
 * holder whose buttons report to the shared DonationListener. The base class passes section
 * indices 0 to 3, which sectionOf maps to the internal numbers 50 to 53 and indexOfSection maps
 * back.
 */
package app.donation.payment.ui;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.network.api.DonationListener;
import app.network.api.RecurringDonationListener;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.RecurringDonation;
import org.cyvelix.adventistgiving.json.UserAttributes;
import org.cyvelix.adventistgiving.json.UserData;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;

/**
 * Rows are addressed as a section index plus a position within that section; the sectioned base
 * class turns these pairs into flat adapter positions and adds the header rows.
 */
public class ProfileAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {
    /**
     * Used to read strings for headers, profile labels, button labels and the recurring toggle
     * text.
     */
    private Context context;
    /**
     * Receives every click from the holders. It is also handed to RecurringDonationHolder as its
     * RecurringDonationListener, so one object handles both kinds of callback.
     */
    private DonationListener listener;
    /**
     * Controls only the single row of section 53. It starts true, so the payment methods row is
     * counted before any data is set.
     */
    private boolean hasContent = true;
    /**
     * Its getData() list feeds section 52. While this is null, that section has no rows, not even
     * its view-all button.
     */
    private AGListCallback<RecurringDonation> recurringCallback;
    /**
     * Feeds section 51 the same way; null gives that section no rows.
     */
    private List<AGItem<NonRecurringDonation>> donations;
    /**
     * While null, section 50 has no rows, which keeps the profile binding code from reading it.
     */
    private UserData userData;
    /**
     * Keyed by organization ID. Each donation holder looks up the ID found in the donation's
     * relationships and reads the entry's name, so every shown donation needs its organization
     * present here.
     */
    private HashMap<String, AGItem<Organization>> organizations;

    /**
     * Data fields start null, so until the setters run only section 53 has a row.
     */
    public ProfileAdapter(Context context, DonationListener listener,
                          HashMap<String, AGItem<Organization>> organizations) {
        this.context = context;
        this.listener = listener;
        this.organizations = organizations;
    }

    /**
     * userData must be set before this is called. getItemCount(section) checks it first, and profile rows
     * exist only while it is set.
     */
    private boolean hasSecondAddress() {
        return userData.getAttributes().hasAddress2();
    }

    /**
     * Null-safe: with no user data this reports not verified.
     */
    private boolean isUserEmailVerified() {
        return userData != null && userData.getAttributes().isEmailVerified();
    }

    // the payment methods row is only shown while any content has been set
    public void updateHasContent() {
        // Only null is checked, so a set but empty donations list still counts as content.
        if (userData != null || recurringCallback != null ||
                donations != null)
            hasContent = true;
        else
            hasContent = false;

        // A full redraw is used because section 53 may change between zero and one row.
        notifyDataSetChanged();
    }

    // notify that the row of the recurring donation at the given index changed
    public void notifyRecurringChanged(int index) {
        // index is the position within section 52, so 0 to 2 address the donation rows.
        // indexOfSection(52) gives section index 2, and the base class converts the pair into a
        // flat position; for example, index 1 refreshes the second recurring donation row.
        notifyItemChanged(getAbsolutePosition(indexOfSection(52), index));
    }

    // notify only a given section of the recycler view changed
    public void notifySectionChanged(int section) {
        // Expects an internal number from 50 to 53. indexOfSection returns 0 to 3 unchanged, so
        // either numbering reaches the base class as a section index.
        super.notifySectionChanged(indexOfSection(section));
    }

    /**
     * Overrides the value updateHasContent computed until updateHasContent is called again.
     */
    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
        notifyDataSetChanged();
    }

    /**
     * Setting null removes all profile rows on the redraw.
     */
    public void setUserData(UserData userData) {
        this.userData = userData;
        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Header rows arrive as type -2. Every other number here must match one returned by
        // getItemViewType, because each holder is cast back to that type when bound.
        if(type == -2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.section_header, parent, false);
            return new HeaderHolder(v);
        }
        if(type == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_profile_item, parent, false);
            return new ProfileItemHolder(v);
        }
        // Type 8 is the resend-verification button in the profile section. ButtonHolder uses the
        // number passed to it to choose both its label and its callback.
        if(type == 8) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_single_button, parent, false);
            // The number passed here is fixed for the life of the holder.
            return new ButtonHolder(v, context, listener, 8);
        }
        if(type == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_profile_edit_buttons, parent, false);
            // The edit-profile and change-password buttons get their text and click handlers here,
            // so onBindViewHolder leaves this row alone.
            return new ProfileButtonsHolder(v, context, listener);
        }
        if(type == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_onetime_donation, parent, false);
            return new DonationHolder(v);
        }
        if(type == 4) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_single_button, parent, false);
            return new ButtonHolder(v, context, listener, 4);
        }
        if(type == 5) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_recurring_donation, parent, false);
            return new RecurringDonationHolder(v, listener);
        }
        if(type == 6) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_single_button, parent, false);
            return new ButtonHolder(v, context, listener, 6);
        }
        // any other type gets the Manage Payment Methods button
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_single_button, parent, false);
        return new ButtonHolder(v, context, listener, 7);
    }

    // replaces the one-time donations shown
    public void setDonations(List<AGItem<NonRecurringDonation>> donations) {
        // The list is kept by reference and read on every count and bind, so changes to it need
        // another set or notify call before the list redraws them.
        this.donations = donations;
        notifyDataSetChanged();
    }

    // replaces the recurring donations shown
    public void setRecurringCallback(AGListCallback<RecurringDonation> recurringCallback) {
        // getData() is read again on every count and bind, so its current contents decide the rows
        // shown.
        this.recurringCallback = recurringCallback;
        notifyDataSetChanged();
    }

    // number of rows in the given section
    @Override
    public int getItemCount(int section) {
        // Section 50 starts at 5 rows: name, email, address, status and the footer buttons. A
        // second address adds a row before the status row, and an unverified email adds the resend
        // button before the footer, giving 5, 6 or 7.
        if (sectionOf(section) == 50) {
            int count = 5;
            if (userData != null && hasSecondAddress())
                ++count;

            // show the "User not verified" row?
            if (userData != null && !isUserEmailVerified())
                ++count;

            // no profile rows until the user data is set
            return userData != null ? count : 0;
        } else if (sectionOf(section) == 51) {
            // get the number of non-recurring donations to be displayed
            int count = 0;
            if (donations == null)
                return 0;

            // Example: 5 donations give min(3, 5) = 3 donation rows plus the button, so 4 rows; an
            // empty but non-null list gives just the button row.
            int maxAmount = 3;
            int listDonations = Math.min(maxAmount, donations.size());
            count += listDonations;

            return count + 1;   // plus 1 for the View One-Time Donations button
        } else if (sectionOf(section) == 52) {
            // get the number of recurring donations to be displayed
            int count = 0;
            if (recurringCallback == null)
                return 0;

            int maxAmount = 3;
            // Same limit of three as section 51; the full list stays behind the view-all button.
            int listDonations = Math.min(maxAmount, recurringCallback.getData().size());
            count += listDonations;

            return count + 1;   // plus 1 for the View Recurring Donations button
        }
        // Reached for section 53 and for the value 0 that sectionOf returns for an unknown index.
        // The row is the payment methods button while hasContent is true.
        return hasContent ? 1 : 0;
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder viewHolder, int section, boolean expanded) {
        // The cast relies on onCreateViewHolder creating a HeaderHolder for type -2.
        HeaderHolder header = (HeaderHolder) viewHolder;
        if (sectionOf(section) == 50) {
            header.setTitle(context.getString(R.string.profile));
        } else if (sectionOf(section) == 51) {
            header.setTitle(context.getString(R.string.donation_history));
        } else if (sectionOf(section) == 52) {
            header.setTitle(context.getString(R.string.recurring_donations));
        } else if (sectionOf(section) == 53) {
            header.setTitle(context.getString(R.string.payment_methods));
        }
    }

    @Override
    public int getSectionCount() {
        // Must agree with the four cases in sectionOf; an index past 3 would map to 0.
        return 4;
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        // Trace for an unverified user with a second address, 7 rows: position 6 is the footer
        // (type 2), position 5 the resend button (8), and positions 0 to 4 profile rows (1). For a
        // verified user without a second address, 5 rows: position 4 is the footer and positions 0
        // to 3 are type 1.
        if (sectionOf(section) == 50) {
            // relativePosition is the 0-based position of the current row in its section

            // the footer (last row in section)
            if (relativePosition == getItemCount(section) - 1)
                return 2;    // the edit profile and change password buttons (footer)

            // show a row indicating if the user is not verified
            else if (relativePosition == getItemCount(section) - 2 && !isUserEmailVerified())
                return 8;

            return 1;    // the "name, email address, address" and possibly "address 2", rows
        } else if (sectionOf(section) == 51 && relativePosition < donations.size() &&
                relativePosition < 3) {
            // This uses the same min(size, 3) limit as getItemCount, so the last row, at position
            // min(size, 3), fails one of these checks and falls to the button type below.
            return 3;       // the one time donations that correspond to the given section, and first 3 rows
        } else if (sectionOf(section) == 51) {
            return 4;       // the "View One-Time Donations" button
        } else if (sectionOf(section) == 52 && relativePosition < recurringCallback.getData().size() &&
                relativePosition < 3) {
            // Same limit as section 51, checked against the current getData() size.
            return 5;       // the recurring donations that correspond to the given section, and first 3 rows
        } else if (sectionOf(section) == 52) {
            return 6;       // the "View Recurring Donations" button
        } else if (sectionOf(section) == 53) {
            return 7;       // the "Manage Payment Methods" button
        }
        // Reached only when sectionOf returns 0, which the four section indices from
        // getSectionCount do not produce.
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    // converts an index in one of the sections in the Profile fragment list to a section number
    private int sectionOf(int section) {
        // Section index 0 to 3 becomes the internal number 50 to 53 that every branch in this
        // class compares against.
        switch (section) {
            case 0:
                return 50;
            case 1:
                return 51;
            case 2:
                return 52;
            case 3:
                return 53;
        }

        // 0 matches none of the numbered branches; getItemCount then treats it like section 53.
        return 0;
    }

    // converts a section number to its respective index in the Profile fragment list
    private int indexOfSection(int section) {
        switch (section) {
            case 50:
                return 0;
            case 51:
                return 1;
            case 52:
                return 2;
            case 53:
                return 3;
        }

        // Values other than 50 to 53 come back unchanged, which lets callers pass a 0 to 3 index
        // directly.
        return section;
    }

    /**
     * The edit-profile buttons at the end of section 50 are an ordinary item row of type 2, set up
     * in ProfileButtonsHolder's constructor, so nothing is bound here.
     */
    @Override
    public void onBindFooterViewHolder(SectionedViewHolder viewHolder, int section) {

    }


    @Override
    public void onBindViewHolder(SectionedViewHolder viewHolder, int section, int relativePosition, int absolutePosition) {
        if (sectionOf(section) == 50) {
            // Rows 3 and 4 shift with hasSecondAddress: without a second address, row 3 is the
            // status row; with one, row 3 is the second address and row 4 the status. Rows past
            // these are the resend button and footer, whose holders are filled when built.
            if (relativePosition == 0) {
                UserAttributes userAttributes = userData.getAttributes();
                // First and last names are joined with one space.
                String name = userAttributes.getFirstName() + " " + userAttributes.getLastName();
                ((ProfileItemHolder) viewHolder).setRow(context.getString(R.string.name), name);
            } else if (relativePosition == 1) {
                ((ProfileItemHolder) viewHolder).setRow(context.getString(R.string.email_address), (userData).getAttributes().getEmail());
            } else if (relativePosition == 2) {
                ((ProfileItemHolder) viewHolder).setRow(context.getString(R.string.address), (userData).getAttributes().getAddress());
            } else if (relativePosition == 3) {
                // The status row passes an empty value and shows only its label.
                if (hasSecondAddress())
                    ((ProfileItemHolder) viewHolder).setRow(context.getString(R.string.address_2), (userData).getAttributes().getAddress2());
                else
                    ((ProfileItemHolder) viewHolder).setRow(context.getString(isUserEmailVerified() ? R.string.user_verified : R.string.user_not_verified), "");
            } else if (relativePosition == 4) {
                if (hasSecondAddress())
                    ((ProfileItemHolder) viewHolder).setRow(context.getString(isUserEmailVerified() ? R.string.user_verified : R.string.user_not_verified), "");
            }
        } else if (sectionOf(section) == 51) {
            // The view-all button row at position min(size, 3) fails this check and keeps the
            // state its holder got when built.
            if (relativePosition < donations.size() && relativePosition < 3) {
                AGItem<NonRecurringDonation> donation = donations.get(relativePosition);
                ((DonationHolder) viewHolder).bind(donation);
            }
        } else if (sectionOf(section) == 52) {
            // getData() is read again here, so it must match the size counted in getItemCount.
            if (relativePosition < recurringCallback.getData().size() && relativePosition < 3) {
                AGItem<RecurringDonation> donation = recurringCallback.getData().get(relativePosition);
                ((RecurringDonationHolder) viewHolder).bind(donation);
            }
        }
    }

    /**
     * Static because it touches only its own view.
     */
    private static class HeaderHolder extends SectionedViewHolder {
        private TextView titleView;

        public HeaderHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.header_text);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }
    }

    /**
     * Shows a label and value pair; the status rows pass an empty value.
     */
    private static class ProfileItemHolder extends SectionedViewHolder {
        private TextView nameView;
        private TextView dataView;

        public ProfileItemHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.profile_item_name);
            dataView = itemView.findViewById(R.id.profile_item_data);
        }

        public void setRow(String name, String data) {
            this.nameView.setText(name);
            this.dataView.setText(data);
        }
    }

    /**
     * Static because its strings and listener come in through the constructor.
     */
    private static class ProfileButtonsHolder extends SectionedViewHolder {
        private Button editButton;
        private Button changePasswordButton;

        /**
         * Edit reports onEditProfile and change password reports onChangePassword. With a null
         * listener both clicks are ignored.
         */
        public ProfileButtonsHolder(View itemView, Context context, final DonationListener listener) {
            super(itemView);

            editButton = itemView.findViewById(R.id.profile_button_left);
            changePasswordButton = itemView.findViewById(R.id.profile_button_right);

            editButton.setText(context.getString(R.string.edit_profile));
            changePasswordButton.setText(context.getString(R.string.change_password));

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onEditProfile();
                }
            });

            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onChangePassword();
                }
            });

        }
    }

    // view holder for a single non-recurring donation
    private class DonationHolder extends SectionedViewHolder {
        private TextView organizationView;
        private TextView amountView;
        private TextView dateView;
        private Button actionButton;
        private TextView statusView;
        /**
         * Read by the click handler at click time, so a recycled holder reports the donation it
         * shows now.
         */
        private AGItem<NonRecurringDonation> donation;

        /**
         * View lookups happen once per holder; bind only updates their contents.
         */
        public DonationHolder(View itemView) {
            super(itemView);
            organizationView = itemView.findViewById(R.id.onetime_donation_organization);
            amountView = itemView.findViewById(R.id.onetime_donation_amount);
            dateView = itemView.findViewById(R.id.onetime_donation_date);
            statusView = itemView.findViewById(R.id.onetime_donation_status);
            actionButton = itemView.findViewById(R.id.onetime_donation_button);
        }

        /**
         * An inner class so it can read the adapter's organizations map and listener.
         */
        public void bind(AGItem<NonRecurringDonation> donation) {
            this.donation = donation;
            String donationDate = MiscUtils.formatLongDate(donation.getAttributes().createdAt);
            // The formatted amount is shown after a "$" prefix.
            amountView.setText("$" + MiscUtils.formatAmount(donation.getAttributes().amount));
            // The map entry is dereferenced, so the donation's organization ID must be a key in
            // organizations.
            AGItem<Organization> organizationDatum = organizations.get(donation.getRelationships().getOrganization().getData().getID());
            organizationView.setText(organizationDatum.getAttributes().getName());
            dateView.setText(donationDate);
            // The handler is replaced on every bind and checks the listener at click time.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onNonRecurringDonationSelected(DonationHolder.this.donation);
                }
            });
            // The status string is capitalized by MiscUtils before display.
            String statusLabel = MiscUtils.capitalize(donation.getAttributes().status);
            statusView.setText(statusLabel);
        }
    }

    // view holder for a single recurring donation
    private class RecurringDonationHolder extends SectionedViewHolder {
        private TextView organizationView;
        private TextView amountView;
        private TextView nextPaymentView;
        private TextView periodView;

        private Button infoButton;
        private Button editButton;
        private Button toggleButton;
        private Button deleteButton;

        /**
         * Read by the info, toggle and delete handlers at click time, so recycled holders report
         * the donation they now show.
         */
        private AGItem<RecurringDonation> donation;
        /**
         * The adapter's listener, fixed at construction, so a given holder gets click handlers on
         * every bind or on none.
         */
        private RecurringDonationListener callback;

        public RecurringDonationHolder(View itemView, RecurringDonationListener callback) {
            super(itemView);
            this.callback = callback;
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
         * Fills the texts, then styles the row by the enabled flag, then attaches the four button
         * handlers.
         */
        public void bind(final AGItem<RecurringDonation> donation) {
            this.donation = donation;
            RecurringDonation recurringDonation = donation.getAttributes();
            // The organization entry is dereferenced, so its ID must be present in organizations.
            AGItem<Organization> organization = organizations.get(donation.getRelationships().getOrganization().getData().getID());
            organizationView.setText(organization.getAttributes().getName());
            amountView.setText("$" + MiscUtils.formatAmount(recurringDonation.getAmount()));
            String chargeDateLabel = MiscUtils.formatLongDate(donation.getAttributes().getNextChargeDate());
            // The label is read through the application context, while the toggle text below uses
            // the adapter's context.
            nextPaymentView.setText(App.getAppContext().getString(R.string.next_charge_date) + ": " + chargeDateLabel);
            String periodLabel = MiscUtils.frequencyLabel(recurringDonation.getPeriod());
            periodView.setText(periodLabel);

            // set enabled or disabled button text
            if(this.donation.getAttributes().isEnabled()) {
                // Both branches set every text color and typeface, because a recycled holder would
                // otherwise keep the normal or italic style of the donation it showed before. A
                // disabled donation also hides its next charge date.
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

            // Handlers are set again on every bind, replacing the ones from the holder's previous
            // donation.
            if(callback != null) {
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onRecurringInfoRequested(RecurringDonationHolder.this.donation);
                    }
                });

                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the bind argument, which is the same object as the donation field
                        // because handlers are replaced on each bind.
                        callback.onRecurringEditRequested(donation);
                    }
                });

                // The flag is read at click time. An enabled donation goes to onRecurringPaused
                // and a disabled one to onRecurringResumed, matching the Disable/Enable label set
                // above.
                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(RecurringDonationHolder.this.donation.getAttributes().isEnabled()) {
                            callback.onRecurringPaused(RecurringDonationHolder.this.donation);
                        }
                        else {
                            callback.onRecurringResumed(RecurringDonationHolder.this.donation);
                        }
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onRecurringCancelled(RecurringDonationHolder.this.donation);
                    }
                });
            }
        }
    }

    // view holder for the single-button rows
    private class ButtonHolder extends SectionedViewHolder {
        /**
         * The one button shared by the view-all, payment methods and resend rows.
         */
        private Button viewAllButton;

        /**
         * buttonType picks both the label and the callback. Numbers other than 4, 6, 7 and 8 leave
         * the layout's default text, and clicks do nothing.
         */
        public ButtonHolder(View itemView, final Context context, final DonationListener listener, final int buttonType) {
            super(itemView);

            viewAllButton = itemView.findViewById(R.id.view_all_button);
            viewAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener turns every click into a no-op.
                    if (listener == null)
                        return;

                    switch (buttonType) {
                        case 4:
                            // View One-Time Donations
                            listener.onViewDonationHistory();
                            break;
                        case 6:
                            // View Recurring Donations
                            listener.onViewRecurringDonations();
                            break;
                        case 7:
                            // Manage Payment Methods
                            listener.onManagePaymentMethods();
                            break;
                        case 8:
                            // Resend Verification Link
                            listener.onResendVerification();
                            break;
                    }
                }
            });

            // The labels are set once here, so these rows need no binding in onBindViewHolder.
            switch (buttonType) {
                case 4:
                    // the ONE-TIME DONATION HISTORY section
                    viewAllButton.setText(context.getString(R.string.view_donation_history));
                    break;
                case 6:
                    // the RECURRING DONATIONS section
                    viewAllButton.setText(context.getString(R.string.view_all_recurring_donations));
                    break;
                case 7:
                    // the PAYMENT METHODS section
                    viewAllButton.setText(context.getString(R.string.manage_payment_methods));
                    break;
                case 8:
                    // the PROFILE section
                    viewAllButton.setText(context.getString(R.string.resend_confirmation));
                    break;
            }
        }
    }
}
