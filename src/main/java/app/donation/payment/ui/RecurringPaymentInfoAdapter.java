/*
 * Lays out a recurring donation's details as sections on the sectioned adapter base class, which
 * maps flat positions to a section and a relative row through getSectionCount and
 * getItemCount(section). Data arrives through the constructor and the setters. Row counts read it
 * live, so a section whose data is null has zero rows and its bind code never runs.
 * getHeaderViewType and getItemViewType choose view types, onCreateViewHolder turns each type into
 * a layout and holder, and the bind methods cast holders by section. Section numbering, view types
 * and holder casts therefore have to change together.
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
import org.cyvelix.adventistgiving.json.PaymentMethod;
import org.cyvelix.adventistgiving.json.RecurringDonation;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.models.PaymentInfoCategory;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;

import app.network.api.LifecycleListener;

/**
 * Sections in order: 0 organization, 1 money, 2 dates, 3 payment method, then one per group
 * starting at 4, and the donate again and support buttons last at groups.size() + 4. With two groups that gives 7
 * sections, the groups at 4 and 5 and the buttons at 6.
 */
public class RecurringPaymentInfoAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {
    /**
     * The constructor replaces this empty list, so group sections always come from the caller's
     * list.
     */
    private List<PaymentInfoGroup> groups = new ArrayList<>();
    private AGItem<RecurringDonation> donation;
    private String organizationName;
    public boolean expanded;
    private boolean editable;
    /**
     * Each ButtonViewHolder captures this value when it is created, so swapping the listener later
     * does not reach button holders that already exist.
     */
    private LifecycleListener actionListener;
    /**
     * Set in the constructor and used for every label and header string.
     */
    private Context context;
    private PaymentMethod paymentMethod;

    /**
     * Holder for the single organization row (view type 0, church_name_header layout).
     */
    private class OrganizationViewHolder extends SectionedViewHolder {
        private TextView organizationView;

        private OrganizationViewHolder(View view) {
            super(view);
            organizationView = view.findViewById(R.id.onetime_info_organization);
        }
    }

    /**
     * Label and value pair used by every row in sections 1, 2 and 3 and in the group sections.
     */
    private class PaymentViewHolder extends SectionedViewHolder {
        private TextView labelView;
        private TextView valueView;

        PaymentViewHolder(View view) {
            super(view);

            labelView = view.findViewById(R.id.payment_label);
            valueView = view.findViewById(R.id.payment_item);
        }
    }

    /**
     * Holder for the base header type; section 0 never gets one, because its header is the empty
     * type 3.
     */
    private class HeaderViewHolder extends SectionedViewHolder {
        private TextView headerText;

        private HeaderViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.header_text);
        }

        private void setHeaderText(String headerT) {
            headerText.setText(headerT);
        }

    }

    private class ButtonViewHolder extends SectionedViewHolder {
        private Button viewAllButton;

        /**
         * The action is fixed at creation from the view type. Since the two buttons use different
         * view types (1 and 2), a recycled holder never swaps actions; binding only changes the
         * button text.
         */
        private ButtonViewHolder(View view, final LifecycleListener listener, final int action) {
            super(view);
            // This overwrites the adapter's listener with the one passed in, which onCreateViewHolder always
            // takes from that same field.
            actionListener = listener;

            viewAllButton = view.findViewById(R.id.view_all_button);
            viewAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener a click does nothing. Action 1 is donate again and action 2
                    // support; any other action is ignored.
                    if (listener != null) {
                        switch (action){
                            case 1:
                                listener.onDonateAgain();
                                break;
                            case 2:
                                listener.onSupportRequested();
                                break;
                        }
                    }
                }
            });
        }


    }

    /**
     * Backs view type 3, the section 0 header, and binds nothing.
     */
    private class EmptyViewHolder extends SectionedViewHolder {

        EmptyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * infoGroups must be non-null, because getSectionCount calls size() on it without a check. The
     * donation is not taken here, so the money, dates and button sections start with zero rows
     * until setDonation runs.
     */
    public RecurringPaymentInfoAdapter(String organizationName, PaymentMethod paymentMethod, List<PaymentInfoGroup> infoGroups,
                               LifecycleListener listener) {
        this.organizationName = organizationName;
        this.paymentMethod = paymentMethod;
        // This replaces the empty initial list, so groups is whatever the caller passed.
        this.groups = infoGroups;
        this.actionListener = listener;
        // Every label and header is resolved through this context, so strings come from the
        // application context rather than the hosting activity.
        context = App.getAppContext();
    }

    // Sections: organization, money, dates, payment method, one per group, donate again and support buttons
    @Override
    public int getSectionCount() {
        // Four fixed sections come before the groups and one follows them, so an empty group list
        // still yields 5 sections.
        return groups.size() + 5;
    }

    // The organization section uses an empty row as its header
    @Override
    public int getHeaderViewType(int section) {
        if(section == 0){
            // Type 3 maps to row_empty and EmptyViewHolder in onCreateViewHolder, so the
            // organization section shows no header text.
            return 3;
        }
        // Every other section uses the base header type, which onCreateViewHolder maps to
        // section_header and HeaderViewHolder.
        return super.getHeaderViewType(section);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void refresh() {
        // Needed after setOrganizationName or setPaymentMethod, or after the caller changes
        // groups, because none of these notify on their own.
        notifyDataSetChanged();
    }

    public void setDonation(AGItem<RecurringDonation> donation) {
        // The row counts of sections 1, 2 and the support button depend on donation, so notifyDataSetChanged() runs
        // after it is assigned.
        this.donation = donation;
        notifyDataSetChanged();
    }

    // View types: -2 section header, 0 organization row, 1 and 2 button rows, 3 empty row
    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type not listed falls back to row_payment_info. This covers the base item type used
        // by the money, dates, payment method and group rows.
        int layoutId = R.layout.row_payment_info;
        if (viewType == -2) {
            layoutId = R.layout.section_header;
        }else if(viewType == 0){
            layoutId = R.layout.church_name_header;
        }else if(viewType == 1 || viewType == 2){
            layoutId = R.layout.row_single_button;
        }else if(viewType == 3){
            layoutId = R.layout.row_empty;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        // The holder branches mirror the layout branches above. A type that gets a special layout
        // but no matching holder branch would end up as a PaymentViewHolder with missing views.
        if(viewType == 0){
            return new OrganizationViewHolder(view);
        }else if(viewType == 3){
            return new EmptyViewHolder(view);
        }else if(viewType == -2){
             return new HeaderViewHolder(view);
        }else if(viewType == 1){
            return new ButtonViewHolder(view, actionListener, 1);
        }else if(viewType == 2){
            return new ButtonViewHolder(view, actionListener, 2);
        }else{
            return new PaymentViewHolder(view);
        }
    }

    /**
     * Row counts: each fixed section is empty until its data is set, and the two buttons
     * appear only once a donation is present.
     */
    @Override
    public int getItemCount(int section) {


        // Example: with an organization name, a donation, a payment method and two groups of sizes
        // 3 and 1, the counts per section are 1, 4, 4, 3, 3, 1, 2.
        if(section == 0){
            return organizationName == null ? 0 : 1;
        }else if(section == 1){
            return donation != null ? 4 : 0;
        } else if(section == 2){
            return donation != null ? 4 : 0;
        } else if(section == 3){
            return  paymentMethod != null ? 3 : 0;
        }else if(section == groups.size() + 4) {
            return donation == null ? 0 : 2;
        }else if(groups != null){
            // A group section has as many rows as its group's size(), at index section - 4.
            return (groups.get(section - 4)).size();
        }


        return 0;
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        // Section 0 gets an empty-row header (type 3, an EmptyViewHolder), so it must return
        // before the HeaderViewHolder cast.
        if(section == 0) return;

        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

        if(section == 1){
            // Headers come from string resources through the application context, so they follow
            // the app's locale and not any activity's configuration.
            headerViewHolder.setHeaderText(context.getString(R.string.money));
        }else if(section == 2){
            headerViewHolder.setHeaderText(context.getString(R.string.dates));
        }else if(section == 3){
            headerViewHolder.setHeaderText(context.getString(R.string.payment_method));
        }else if(section == groups.size() + 4) {
            // The support button section shows a blank header.
            headerViewHolder.setHeaderText("");
        }else {
            headerViewHolder.setHeaderText(groups.get(section - 4).getName());
        }

    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {

        if(section == 0){
            OrganizationViewHolder viewHolder = (OrganizationViewHolder) holder;
            // Section 0 only has a row when organizationName is non-null, so the text set here is
            // never null.
            viewHolder.organizationView.setText(organizationName);
        } else if(section == 1 && donation != null){
            PaymentViewHolder viewHolder = (PaymentViewHolder) holder;

            // The four relative rows (amount, year to date, grand total, status) must stay in step
            // with the count of 4 in getItemCount.
            if(relativePosition == 0){
                viewHolder.labelView.setText(context.getString(R.string.amount));
                String amountVal = MiscUtils.formatAmount(donation
                        .getAttributes()
                        .getAmount());

                // R.string.money_amount is filled with the already formatted amount, so the
                // currency layout lives in the resource, not in code.
                viewHolder.valueView.setText(context.getString(R.string.money_amount, amountVal));
            } else if(relativePosition == 1){
                viewHolder.labelView.setText(context.getString(R.string.year_to_date));
                String amountVal = MiscUtils.formatAmount(donation
                        .getAttributes()
                        .getYtdAmount());

                viewHolder.valueView.setText(context.getString(R.string.money_amount, amountVal));
            } else if(relativePosition == 2){
                viewHolder.labelView.setText(context.getString(R.string.grand_total));
                String amountVal = MiscUtils.formatAmount(donation
                        .getAttributes()
                        .getGrandTotalAmount());

                viewHolder.valueView.setText(context.getString(R.string.money_amount, amountVal));
            } else if(relativePosition == 3){
                viewHolder.labelView.setText(context.getString(R.string.status));
                String amountVal = MiscUtils.capitalize(donation
                        .getAttributes()
                        .getStatus());

                viewHolder.valueView.setText(amountVal);
            }

        } else if(section == 2){

            // Unlike section 1, this branch does not check donation. It is only reached when
            // donation is set, because getItemCount gives section 2 zero rows otherwise.
            PaymentViewHolder viewHolder = (PaymentViewHolder) holder;

            if(relativePosition == 0){
                // Rows run start, first charge, last charge and next charge date, each through
                // MiscUtils.formatLongDate, matching the count of 4.
                viewHolder.labelView.setText(context.getString(R.string.start_date));
                String date = MiscUtils.formatLongDate(donation
                .getAttributes()
                .getCreatedAt());

                viewHolder.valueView.setText(date);
            } else if(relativePosition == 1){
                viewHolder.labelView.setText(context.getString(R.string.first_charge_date));
                String date = MiscUtils.formatLongDate(donation
                        .getAttributes()
                        .getFirstChargeDate());

                viewHolder.valueView.setText(date);
            } else if(relativePosition == 2){
                viewHolder.labelView.setText(context.getString(R.string.last_charge_date));
                String date = MiscUtils.formatLongDate(donation
                        .getAttributes()
                        .getLastChargeDate());

                viewHolder.valueView.setText(date);
            } else if(relativePosition == 3){

                viewHolder.labelView.setText(context.getString(R.string.next_charge_date));
                String date = MiscUtils.formatLongDate(donation
                        .getAttributes()
                        .getNextChargeDate());

                viewHolder.valueView.setText(date);
            }


        } else if(section == 3){
            PaymentViewHolder viewHolder = (PaymentViewHolder) holder;

            // Three rows (nickname, type, last digits) match the count of 3 that getItemCount
            // gives once paymentMethod is set.
            if(relativePosition == 0){
                viewHolder.labelView.setText(context.getString(R.string.nickname));
                viewHolder.valueView.setText(paymentMethod.getNickname());
            } else if(relativePosition == 1){
                viewHolder.labelView.setText(context.getString(R.string.payment_type));

                String methodType = paymentMethod.getKind();
                // Kind is compared case-insensitively, so "CreditCard" and "creditcard" both map
                // to the credit card label. Unknown kinds are shown as returned, and the kind must
                // be non-null.
                if(methodType.toLowerCase().equals("creditcard")){
                    methodType = context.getString(R.string.credit_card_tab);
                }else if(methodType.toLowerCase().equals("electroniccheck") ||
                        methodType.toLowerCase().equals("bankaccount")){
                    methodType = context.getString(R.string.electronic_check);
                }

                viewHolder.valueView.setText(methodType);
            } else if(relativePosition == 2){
                // Only the last digits are shown, inside a masked card or account format.
                if (paymentMethod.isCreditCard()) {
                    viewHolder.labelView.setText(context.getString(R.string.card_number));
                    viewHolder.valueView.setText(context.getString(R.string.credit_card_asterisk,
                            paymentMethod.getLastDigits()));
                }else{
                    viewHolder.labelView.setText(context.getString(R.string.account_number));
                    viewHolder.valueView.setText(context.getString(R.string.echeck_asterisk,
                            paymentMethod.getLastDigits()));
                }
            }

        } else if(section == groups.size() + 4) {
            // The holder type here was chosen by getItemViewType from the same relativePosition,
            // so row 0 both reads "donate again" and fires action 1.
            ButtonViewHolder btnViewHolder = (ButtonViewHolder) holder;

            btnViewHolder.viewAllButton.setText(context.getString(relativePosition == 0 ? R.string.donate_again : R.string.request_support));

        }else{
            PaymentViewHolder viewHolder = (PaymentViewHolder) holder;


            // Group sections start at 4. Example: section 5 reads groups.get(1).
            PaymentInfoGroup group = groups.get(section - 4);
            // relativePosition indexes categories, so the group's size() must not exceed its
            // number of categories.
            PaymentInfoCategory pic = group.categories.get(relativePosition);

            viewHolder.labelView.setText(pic.getName());
            // Each category's mAmount is formatted and placed in R.string.money_amount, the same
            // way as the money section.
            String amountVal = MiscUtils.formatAmount(pic.mAmount);
            viewHolder.valueView.setText(context.getString(R.string.money_amount,
                    amountVal));
        }
    }

    // Organization rows use type 0, the donate again and support button rows types 1 and 2
    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        // Section 0 rows map to OrganizationViewHolder through type 0 in onCreateViewHolder.
        if (section == 0)
            return 0;

        // The donate again row uses type 1 and the support row type 2, which decide the action.
        if (section == groups.size() + 4)
            return relativePosition == 0 ? 1 : 2;

        // All other rows keep the base item type and therefore become PaymentViewHolder.
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    /**
     * Unlike setDonation, this setter and setPaymentMethod do not call notifyDataSetChanged().
     */
    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        // Section 3 rows read this value, so the section stays empty until it is set and a refresh
        // follows.
        this.paymentMethod = paymentMethod;
    }
}
