/*
 * Shows one one-time donation as a sectioned list: the church name, three donation rows, three
 * payment method rows, one section of amount rows per payment group, and a final section of three
 * action buttons. Row counts depend on which fields are set. A null donation empties the donation
 * and options sections, and a null payment method empties its own section. View types choose the
 * layout and holder in onCreateViewHolder, and the bind methods then cast holders by section
 * index, so counts, types and bindings must agree for every section. Button clicks go to the
 * LifecycleListener given at construction; setDonation redraws the list, while setChurchName and
 * setPaymentMethod only store their value.
 */
package app.donation.payment.ui;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;
import org.cyvelix.adventistgiving.json.PaymentMethod;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.models.PaymentInfoCategory;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;

import app.network.api.LifecycleListener;

/**
 * Sectioned list. Section 0 is the church header, 1 the donation details and 2 the payment method.
 * Sections 3 to size+2 hold one payment group each, and size+3 holds the option buttons. Any
 * section index added or moved must change getSectionCount(), getItemCount(section), getItemViewType and the binding in step.
 */
public class PaymentInfoAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {
    /**
     * Types 0 to 5 belong to this adapter. Any other type reaching onCreateViewHolder comes from
     * the superclass and is either matched against -2 for headers or falls through to
     * DetailHolder.
     */
    private static final int TYPE_CHURCH_HEADER = 0;
    private static final int TYPE_DONATE_AGAIN = 1;
    private static final int TYPE_REFUND = 2;
    private static final int TYPE_SUPPORT = 3;
    private static final int TYPE_DETAILS = 4;
    private static final int TYPE_EMPTY = 5;
    /**
     * Null until setDonation is called. While null, section 1 and the options section at size+3
     * report no rows.
     */
    private AGItem<NonRecurringDonation> onetimeDonation;
    private PaymentMethod paymentMethod;
    /**
     * The constructor replaces this with the caller's list. Each group becomes one section whose
     * index is the group's position plus 3.
     */
    private List<PaymentInfoGroup> paymentGroups = new ArrayList<>();
    private String churchName;
    public boolean selectable;
    public boolean loaded;
    private LifecycleListener listener;
    /**
     * Taken from App.getAppContext() rather than from a view, and used here only to resolve
     * strings.
     */
    private Context context;

    public PaymentInfoAdapter(String churchName, PaymentMethod paymentMethod,
                              List<PaymentInfoGroup> paymentGroups, LifecycleListener listener) {
        this.churchName = churchName;
        this.paymentMethod = paymentMethod;
        this.paymentGroups = paymentGroups;
        this.listener = listener;
        this.context = App.getAppContext();
    }

    // number of sections: church, donation, payment method, one per group, options
    @Override
    public int getSectionCount() {
        // Example: two groups give 6 sections, indices 0 to 5. Sections 3 and 4 are the groups and
        // section 5 holds the options.
        return this.paymentGroups.size() + 4;
    }

    /**
     * the type used for the top item
     */
    @Override
    public int getHeaderViewType(int section) {
        // Index 0 is answered with TYPE_EMPTY, which onCreateViewHolder inflates as row_empty with
        // an EmptyHolder. Every other index defers to the superclass.
        return section == 0 ? TYPE_EMPTY : super.getHeaderViewType(section);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Redraws every section. The setChurchName and setPaymentMethod changes appear only after a
     * call like this, because those setters do not notify.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    /**
     * A donation switches sections 1 and size+3 between 0 and 3 rows, so the whole list is redrawn
     * rather than single items.
     */
    public void setDonation(AGItem<NonRecurringDonation> donation) {
        this.onetimeDonation = donation;
        notifyDataSetChanged();
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Types not matched below, including the superclass's item type, keep the row_payment_info
        // layout and end in DetailHolder.
        int layoutId = R.layout.row_payment_info;
        // -2 must be the type the superclass reports for headers. onBindHeaderViewHolder casts
        // every header after section 0 to HeaderHolder, so a header arriving with any other value
        // would get a DetailHolder and fail that cast.
        final int TYPE_HEADER = -2;
        switch (viewType) {
            case TYPE_CHURCH_HEADER:
                layoutId = R.layout.church_name_header;
                break;
            case TYPE_EMPTY:
                layoutId = R.layout.row_empty;
                break;
            case TYPE_DONATE_AGAIN:
            case TYPE_DETAILS:
            case TYPE_REFUND:
            case TYPE_SUPPORT:
                layoutId = R.layout.row_single_button;
                break;
            case TYPE_HEADER:
                layoutId = R.layout.section_header;
                break;
        }
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row gets matching layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        // This chain mirrors the layout switch. The four button types share row_single_button and
        // differ only in which listener call their ButtonHolder click makes.
        if (viewType == TYPE_CHURCH_HEADER)
            return new OrganizationHolder(view);
        else if (viewType == TYPE_EMPTY)
            return new EmptyHolder(view);
        else if (viewType == TYPE_HEADER)
            return new HeaderHolder(view);
        else if (viewType == TYPE_DONATE_AGAIN)
            return new ButtonHolder(view, listener, TYPE_DONATE_AGAIN);
        else if (viewType == TYPE_DETAILS)
            return new ButtonHolder(view, listener, TYPE_DETAILS);
        else if (viewType == TYPE_REFUND)
            return new ButtonHolder(view, listener, TYPE_REFUND);
        else if (viewType == TYPE_SUPPORT)
            return new ButtonHolder(view, listener, TYPE_SUPPORT);
        else
            return new DetailHolder(view);
    }

    // number of rows in a section
    @Override
    public int getItemCount(int section) {
        // categoryCount is the zero returned for any section whose data is absent.
        int donationCount = 3, paymentCount = 3, buttonCount = 3, categoryCount = 0;
        // Trace with two groups and all data set: section 0 gives 1, sections 1 and 2 give 3 each,
        // section 5 (size+3) gives 3, and sections 3 and 4 give the sizes of groups 0 and 1. The
        // size+3 test runs before the group lookup, so get(section - 3) is reached only for
        // sections 3 to size+2.
        return section == 0 ? (churchName == null ? 0 : 1) : section == 1 ? onetimeDonation != null ? donationCount : categoryCount :
                section == 2 ? paymentMethod != null ? paymentCount : categoryCount :
                        section == (paymentGroups.size() + 3) ? onetimeDonation != null ?
                                buttonCount :
                                categoryCount :
                                paymentGroups != null ? paymentGroups.get(section - 3).size() : categoryCount;
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder viewHolder, int section, boolean expanded) {
        // Section 0 binds nothing. Every other header is cast to HeaderHolder, so its view type
        // must map to HeaderHolder in onCreateViewHolder.
        if (section != 0) {
            final HeaderHolder holder = (HeaderHolder) viewHolder;
            // Sections 1 and 2 take fixed titles, group sections take the group's name, and the
            // options header gets an empty title.
            if (section == 1)
                holder.setHeaderText(context.getString(R.string.payment_details));
            else if (section == 2)
                holder.setHeaderText(context.getString(R.string.payment_method));
            else if (section == paymentGroups.size() + 3) {
                // for no title
                holder.setHeaderText("");
            } else
                holder.setHeaderText(paymentGroups.get(section - 3).getName());
        }
    }

    /**
     * Footers get no content.
     */
    @Override
    public void onBindFooterViewHolder(SectionedViewHolder viewHolder, int section) {
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder viewHolder, int section, int relativePosition, int absolutePosition) {
        // Each branch casts to the holder that the view type for its section produced. The tests
        // run in the same order as getItemCount, with the options section checked before the group
        // fallback.
        if (section == 0) {
            // Reached only when churchName is non-null, because section 0 has no row otherwise.
            OrganizationHolder holder = (OrganizationHolder) viewHolder;
            holder.organizationText.setText(churchName);
        } else if (section == 1) {
            // Rows exist here only with a donation, so this check repeats the guard from
            // getItemCount.
            if (onetimeDonation != null) {
                // donation details
                DetailHolder holder = (DetailHolder) viewHolder;
                NonRecurringDonation donation = onetimeDonation.getAttributes();

                // 0 -> amount, 1 -> date, 2 -> status,
                if (relativePosition == 0) {
                    holder.labelText.setText(context.getString(R.string.amount));
                    // The amount is formatted by MiscUtils.formatAmount and then passed as the
                    // single argument of the money_amount format string.
                    String formattedAmount = MiscUtils.formatAmount(donation.amount);
                    holder.itemText.setText(context.getString(R.string.money_amount, formattedAmount));
                } else if (relativePosition == 1) {
                    holder.labelText.setText(context.getString(R.string.created_at));
                    String formattedDate = MiscUtils.formatLongDate(donation.createdAt);
                    holder.itemText.setText(formattedDate);
                } else if (relativePosition == 2) {
                    holder.labelText.setText(context.getString(R.string.status));
                    holder.itemText.setText(MiscUtils.capitalize(donation.status));
                }
            }
        } else if (section == 2) {
            // paymentMethod is non-null here because section 2 has rows only while it is set.
            final DetailHolder holder = (DetailHolder) viewHolder;
            // 0 -> nickName, 1 -> type, 2 -> digits
            if (relativePosition == 0) {
                holder.labelText.setText(context.getString(R.string.nickname));
                holder.itemText.setText(paymentMethod.getNickname());
            } else if (relativePosition == 1) {
                holder.labelText.setText(context.getString(R.string.payment_type));
                // The kind is compared in lower case, so "CreditCard" and "creditcard" both get
                // the credit card label. "electroniccheck" and "bankaccount" share the e-check
                // label, and any other kind is shown as received.
                String kind = paymentMethod.getKind();
                if (kind.toLowerCase().equals("creditcard")) kind = context.getString(R.string.credit_card_tab);
                else if (kind.toLowerCase().equals("electroniccheck") || kind.toLowerCase().equals("bankaccount"))
                    kind = context.getString(R.string.electronic_check);
                holder.itemText.setText(kind);
            } else if (relativePosition == 2) {
                // isCreditCard picks between card wording and account wording; both pass the last
                // digits as the format argument.
                if (paymentMethod.isCreditCard()) {
                    holder.labelText.setText(context.getString(R.string.card_number));
                    holder.itemText.setText(context.getString(R.string.credit_card_asterisk, paymentMethod.getLastDigits()));
                } else {
                    holder.labelText.setText(context.getString(R.string.account_number));
                    holder.itemText.setText(context.getString(R.string.echeck_asterisk, paymentMethod.getLastDigits()));
                }
            }
        } else if (section == paymentGroups.size() + 3) {
            // options
            ButtonHolder holder = (ButtonHolder) viewHolder;
            // Column 0 is donate again, 1 is refund and 2 is support. The types returned for the
            // same columns in getItemViewType(section, relativePosition, absolutePosition) decide which listener call each button makes.
            if (onetimeDonation != null && onetimeDonation.hasRecurringDonationRelationship()) {

                if (relativePosition == 0) {
                    holder.viewAllButton.setText(context.getString(R.string.donate_again));
                } else if (relativePosition == 1) {
                    holder.viewAllButton.setText(context.getString(R.string.request_refund));
                } else if (relativePosition == 2) {
                    holder.viewAllButton.setText(context.getString(R.string.request_support));
                }

            } else {

                if (relativePosition == 0) {
                    holder.viewAllButton.setText(context.getString(R.string.donate_again));
                } else if (relativePosition == 1) {
                    holder.viewAllButton.setText(context.getString(R.string.request_refund));
                } else if (relativePosition == 2) {
                    holder.viewAllButton.setText(context.getString(R.string.request_support));
                }

            }
        } else {
            // This branch covers sections 3 to size+2: the group is section - 3 and the category
            // is the row. Example: section 4, row 1 is the second category of the second group.
            DetailHolder holder = (DetailHolder) viewHolder;
            // category details
            PaymentInfoCategory pic = paymentGroups.get(section - 3).categories.get(relativePosition);
            holder.labelText.setText(pic.getName());
            // Category amounts use the same formatting as the donation amount.
            String formattedAmount = MiscUtils.formatAmount(pic.mAmount);
            holder.itemText.setText(context.getString(R.string.money_amount, formattedAmount));
        }
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        // Only section 0 and the options columns 0 to 2 get fixed types here; everything else defers
        // to the superclass.
        if (section == 0) {
            // org
            return TYPE_CHURCH_HEADER;
        } else if (section == paymentGroups.size() + 3) {
            // options
            if (onetimeDonation != null && onetimeDonation.hasRecurringDonationRelationship()) {
                if (relativePosition == 0) return TYPE_DONATE_AGAIN;
                else if (relativePosition == 1) return TYPE_REFUND;
                else if (relativePosition == 2) return TYPE_SUPPORT;
            } else {
                if (relativePosition == 0) return TYPE_DONATE_AGAIN;
                else if (relativePosition == 1) return TYPE_REFUND;
                else if (relativePosition == 2) return TYPE_SUPPORT;
            }
        }
        // Sections 1 and 2, the group sections and any options column past 2 take the superclass
        // type, which onCreateViewHolder turns into a DetailHolder.
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    /**
     * Label and value row shared by the donation, payment method and group sections.
     */
    private class DetailHolder extends SectionedViewHolder {
        private TextView labelText;
        private TextView itemText;

        DetailHolder(View v) {
            super(v);
            labelText = v.findViewById(R.id.payment_label);
            itemText = v.findViewById(R.id.payment_item);
        }
    }

    /**
     * Title row for every section header except section 0.
     */
    private class HeaderHolder extends SectionedViewHolder {
        private TextView headerText;

        private HeaderHolder(View v) {
            super(v);
            headerText = v.findViewById(R.id.header_text);
        }

        private void setHeaderText(String text) {
            headerText.setText(text);
        }
    }

    /**
     * The action is fixed when the holder is created, so a recycled button keeps making the same
     * listener call; binding only changes its text.
     */
    private class ButtonHolder extends SectionedViewHolder {
        private Button viewAllButton;

        private ButtonHolder(View v, LifecycleListener l, final int action) {
            super(v);
            // Writes the passed listener back onto the adapter. onCreateViewHolder always passes
            // the adapter's own field, so the value stays the same.
            PaymentInfoAdapter.this.listener = l;
            viewAllButton = v.findViewById(R.id.view_all_button);
            // The click uses the l captured at construction, not the adapter field at click time.
            viewAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each button type calls its action. With a null listener the click does
                    // nothing.
                    if (l != null)
                        switch (action) {
                            case TYPE_DETAILS:
                                l.onDetailsRequested();
                                break;
                            case TYPE_DONATE_AGAIN:
                                l.onDonateAgain();
                                break;
                            case TYPE_REFUND:
                                l.onRefundRequested();
                                break;
                            case TYPE_SUPPORT:
                                l.onSupportRequested();
                                break;
                        }
                }
            });
        }
    }

    /**
     * Holds the church name text shown in section 0.
     */
    private class OrganizationHolder extends SectionedViewHolder {
        private TextView organizationText;

        private OrganizationHolder(View v) {
            super(v);
            organizationText = v.findViewById(R.id.onetime_info_organization);
        }
    }

    /**
     * Section 0 has a row only while this is non-null; the new name shows after the next notify,
     * such as refreshItems.
     */
    public void setChurchName(String churchName) {
        this.churchName = churchName;
    }

    /**
     * Blank holder built for the section 0 header, which getHeaderViewType marks as TYPE_EMPTY.
     */
    private class EmptyHolder extends SectionedViewHolder {
        EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A null method leaves section 2 without rows. Like setChurchName, this does not notify.
     */
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
