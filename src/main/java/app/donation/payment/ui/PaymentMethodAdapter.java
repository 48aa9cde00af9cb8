/*
 * Lists saved payment methods, one row each, and lets the user select, rename or delete a method.
 * onBindViewHolder wires a click that moves the highlight held in selectedPosition. The holder's
 * bind then fills texts, icons and colours, and when a PageSelectionListener is present it
 * replaces that click so it also reports the position. Long-pressing a row opens a dialog that
 * either opens an inline nickname editor or sends a delete request, and the editor's save sends a
 * rename. Both requests go to the StatusListener with the row position and the method's ID, and
 * the adapter never changes the list itself.
 */
package app.donation.payment.ui;

import com.afollestad.materialdialogs.MaterialDialog;
import androidx.core.content.ContextCompat;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

import app.network.api.PageSelectionListener;
import app.network.api.StatusListener;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.activities.MainActivity;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.PaymentMethod;
import org.cyvelix.adventistgiving.misc.MiscUtils;

public class PaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read by position during binding and in the save and delete handlers; its size is the item
     * count.
     */
    private List<AGItem<PaymentMethod>> paymentMethods;
    private Context context;
    /**
     * Each bind can replace this with the listener passed to it.
     */
    private PageSelectionListener listener;
    /**
     * Receives rename and delete requests. When it is null, both actions end without a request.
     */
    private StatusListener editListener;
    /**
     * Adapter position of the highlighted row, or -1 when nothing is selected.
     */
    private int selectedPosition = -1;

    public PaymentMethodAdapter(Context context, List<AGItem<PaymentMethod>> methods, PageSelectionListener listener, StatusListener editListener) {
        this.paymentMethods = methods;
        this.context = context;
        this.listener = listener;
        this.editListener = editListener;
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * List.get throws IndexOutOfBoundsException for a position outside the list.
     */
    private AGItem<PaymentMethod> getPaymentMethod(int position) {
        return this.paymentMethods.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses row_payment_method, and the holder constructor relies on that layout's
        // root being a LinearLayout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment_method, parent, false);
        switch (viewType) {
            case 1:
                return new PaymentMethodHolder(v);
            default:
                // getItemViewType returns 1 for every position, so this throws only if another type is
                // introduced without a holder here.
                throw new RuntimeException("there is no type that matches the type "
                        + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The row data and the highlight use the holder's adapter position, while bind receives
        // the position argument.
        if (holder instanceof PaymentMethodHolder) {
            // populate view with data from paymentMethods
            AGItem<PaymentMethod> row = getPaymentMethod(holder.getAdapterPosition());
            // This background is set before bind runs. bind then sets its own background colour
            // and reapplies the grey for the selected row.
            if (selectedPosition == holder.getAdapterPosition()) {
                holder.itemView.setBackgroundColor(Color.LTGRAY);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old index is passed to notifyItemChanged before it is overwritten, then the new one, so
                    // both the old and new rows get the call. With nothing selected yet, the first
                    // call receives -1.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = holder.getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                    ((PaymentMethodHolder) holder).backgroundLayout.setSelected(true);
                }
            });
            ((PaymentMethodHolder) holder).bind(row, position, listener);
        }
    }

    @Override
    public int getItemCount() {
        // how many total items fill the list
        return this.paymentMethods.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, and onCreateViewHolder accepts only 1.
        return 1;
    }

    /**
     * One method row plus its hidden nickname editor. The click, long-click, save and cancel
     * handlers are set once per holder, while the texts and colours are set on each bind.
     */
    private class PaymentMethodHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private LinearLayout backgroundLayout;
        private TextView lastDigitsText;
        private IconTextView iconText;
        private TextView nameText;
        private TextView informationText;
        private LinearLayout editLayout;
        private Button saveButton;
        private Button cancelButton;
        private TextInputLayout nickNameLayout;
        private TextInputEditText nickNameEdit;
        /**
         * Kept so the next bind can remove it before adding a new one.
         */
        private TextWatcher nickNameWatcher;

        private PaymentMethodHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);

            rootView = itemView;

            backgroundLayout = itemView.findViewById(R.id.payment_method_background);
            lastDigitsText = itemView.findViewById(R.id.payment_last_digits);
            iconText = itemView.findViewById(R.id.payment_icon);
            nameText = itemView.findViewById(R.id.payment_name);
            informationText = itemView.findViewById(R.id.payment_information);

            editLayout = itemView.findViewById(R.id.edit_payment_method);
            saveButton = itemView.findViewById(R.id.payment_method_save_changes_button);
            cancelButton = itemView.findViewById(R.id.payment_method_cancel_button);

            // Casting to LinearLayout and calling getLayoutTransition require the row root to be a
            // LinearLayout with layout transitions enabled; otherwise this constructor throws.
            LinearLayout holder = (LinearLayout) itemView;
            holder.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {

                }

                @Override
                public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                    // Save and cancel make the editor INVISIBLE, which still takes space. Once the
                    // fade ends, the editor is set GONE so the row shrinks. The check reacts to
                    // the disappearing transition of any child in this row.
                    if (i == LayoutTransition.DISAPPEARING) {
                        // disable the transition while the layout is updated
                        ((LinearLayout) itemView).getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                        editLayout.setVisibility(View.GONE);
                        // enable the transition again, so we can update normally
                        ((LinearLayout) itemView).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                    }
                }
            });

            // Both views are looked up inside the editor layout.
            nickNameLayout = editLayout.findViewById(R.id.payment_method_nick_name_edit_layout);
            nickNameEdit = editLayout.findViewById(R.id.payment_method_nick_name_edit);

            saveButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Whitespace-only text counts as empty: "  " trims to "", which shows
                            // the error and leaves the editor open.
                            if (nickNameEdit.getText().toString().trim().equals("")) {
                                nickNameLayout.setError(context.getResources().getString(R.string.non_empty_field));
                            } else {
                                // The position is read at click time, so it matches the row's
                                // current place in the list.
                                int position = getAdapterPosition();
                                String paymentID = paymentMethods.get(position).getID();
                                if (!paymentID.equals("")) {
                                    // The untrimmed text is sent together with the row position
                                    // and the method ID.
                                    String nickName = nickNameEdit.getText().toString();
                                    if (editListener != null) {
                                        editListener.onRenameRequested(position, paymentID, nickName);
                                    }
                                }
                                // The editor closes and save is disabled even when no request went
                                // out. The next text change re-enables save through the watcher.
                                editLayout.setVisibility(View.INVISIBLE);
                                saveButton.setEnabled(false);
                                // The keyboard is hidden only when the context is a MainActivity.
                                if (context instanceof MainActivity) {
                                    MiscUtils.hideKeyboard((MainActivity) context);
                                }
                            }
                        }
                    });

            cancelButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel closes the editor without restoring the text; the field keeps
                            // what was typed until the next bind sets the nickname again.
                            editLayout.setVisibility(View.INVISIBLE);
                            saveButton.setEnabled(false);
                            if (context instanceof MainActivity) {
                                MiscUtils.hideKeyboard((MainActivity) context);
                            }
                        }
                    });

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The dialog opens with choice 0 preselected and offers OK and cancel buttons.
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
                    dialog.title(R.string.edit_payment_method);
                    dialog.items(R.array.edit_payment_method_options);
                    // The indices follow the order of R.array.edit_payment_method_options. 0 opens
                    // the inline editor, and 1 reports position and ID through onDeleteRequested. The
                    // callback always returns true.
                    dialog.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            if (which == 0) {
                                editLayout.setVisibility(View.VISIBLE);
                            } else if (which == 1) {
                                // As with save, the position and ID are read when the choice is
                                // handled, and an empty ID or a null listener sends nothing.
                                int position = getAdapterPosition();
                                String paymentID = paymentMethods.get(position).getID();
                                if (!paymentID.equals("")) {
                                    if (editListener != null) {
                                        editListener.onDeleteRequested(position, paymentID);
                                    }
                                }
                            }
                            return true;
                        }
                    });
                    dialog.positiveText(R.string.ok);
                    dialog.negativeText(R.string.cancel);
                    dialog.show();
                    // Returning true consumes the long press, so the row's click handler does not
                    // also run.
                    return true;
                }
            });
        }

        private void bind(AGItem<PaymentMethod> method, int position, PageSelectionListener listener) {
            // The nickname fills both the title text and the editor's starting text.
            PaymentMethod pm = method.getAttributes();
            nameText.setText(pm.getNickname());
            if (pm.isCreditCard()) {
                // Credit cards show their expiry as "MM/yy" with the card icon; other methods show
                // the e-check label with the bank icon.
                String expiration = MiscUtils.reformatDate(pm.getExpirationDate(), "MM/yy");
                informationText.setText(expiration);
                // The brace text is an Iconify token that IconTextView draws as an icon.
                iconText.setText("{fa-credit-card}");
            } else {
                informationText.setText(context.getString(R.string.e_check));
                iconText.setText("{fa-university}");
            }
            // The masking of the last digits depends on whether the method is a card.
            String digits = MiscUtils.formatMaskedNumber(pm.isCreditCard(), null, pm.getLastDigits());
            lastDigitsText.setText(digits);

            // The watcher of the previous bind is removed first, so that this setText does not
            // enable save and watchers do not pile up on a reused holder.
            nickNameEdit.removeTextChangedListener(nickNameWatcher);
            nickNameEdit.setText(pm.getNickname());
            // Any edit enables save, including one that puts back the original text.
            nickNameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    saveButton.setEnabled(true);
                }
            };
            nickNameEdit.addTextChangedListener(nickNameWatcher);

            // the listener passed in replaces the adapter's listener
            PaymentMethodAdapter.this.listener = listener;
            // The row click is wired only when a listener is present. It replaces the click set in
            // onBindViewHolder, so it selects the row too, then reports the holder's current position.
            if (PaymentMethodAdapter.this.listener != null) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyItemChanged(selectedPosition);
                        selectedPosition = getAdapterPosition();
                        notifyItemChanged(selectedPosition);
                        // The listener is read again at click time because a later bind may have
                        // replaced it.
                        if (PaymentMethodAdapter.this.listener != null) {
                            PaymentMethodAdapter.this.listener.onPageSelected(getAdapterPosition());
                        }
                    }
                });
            }

            // switch what it looks like if its disabled
            if (!method.getAttributes().isEnabled()) {
                // Disabled methods get the disabled background and muted italic texts, while the
                // editor keeps the enabled background.
                rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.disabledPaymentMethod));
                nameText.setTextColor(ContextCompat.getColor(context, R.color.disabledPaymentMethodTexts));
                nameText.setTypeface(null, Typeface.ITALIC);
                informationText.setTextColor(ContextCompat.getColor(context, R.color.disabledPaymentMethodTexts));
                informationText.setTypeface(null, Typeface.ITALIC);
                lastDigitsText.setTextColor(ContextCompat.getColor(context, R.color.disabledPaymentMethodTexts));
                lastDigitsText.setTypeface(null, Typeface.ITALIC);
                nickNameEdit.setTextColor(ContextCompat.getColor(context, R.color.disabledPaymentMethodTexts));
                nickNameEdit.setTypeface(null, Typeface.ITALIC);
                editLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.enabledPaymentMethod));
            } else {
                rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.enabledPaymentMethod));
                editLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.enabledPaymentMethod));
                // a reused holder may still show a disabled method's texts
                int defaultTextColor = ContextCompat.getColor(context, R.color.defaultTextViewText);
                nameText.setTextColor(defaultTextColor);
                // The name becomes bold and the other texts normal, undoing italics that a
                // disabled method may have left on this holder.
                nameText.setTypeface(null, Typeface.BOLD);
                informationText.setTextColor(defaultTextColor);
                informationText.setTypeface(null, Typeface.NORMAL);
                lastDigitsText.setTextColor(defaultTextColor);
                lastDigitsText.setTypeface(null, Typeface.NORMAL);
                nickNameEdit.setTextColor(defaultTextColor);
                nickNameEdit.setTypeface(null, Typeface.NORMAL);
            }
            // the selected row keeps its highlight over either colour
            if (selectedPosition == position) {
                rootView.setBackgroundColor(Color.LTGRAY);
            }
        }
    }
}
