/*
 * Takes all digits of the field after each edit and reads them as a count of cents through
 * BigDecimal. It formats that amount with MiscUtils.formatAmount into the money_amount string and
 * writes the result back only when it differs. Then it tells the ReloadListener, once per user
 * edit.
 */
package org.cyvelix.adventistgiving.customclasses;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;

import app.network.api.ReloadListener;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.misc.MiscUtils;

/**
 * Keeps an amount input in money form as it is typed: the digits are read as cents, so typing
 * 1, 2, 3, 4 gives "$0.01", "$0.12", "$1.23", "$12.34", and larger amounts are grouped as
 * "$1,234.56". An input with no digits is left empty. Every change is reported to the listener.
 */
public class MoneyTextWatcher implements TextWatcher {

    private final Context context;
    private final EditText editText;
    private final ReloadListener listener;
    private boolean formatting;

    public MoneyTextWatcher(Context context, EditText editText, ReloadListener listener) {
        this.context = context;
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The nested call set off by setText returns here, before the listener, so onReload runs
        // once per edit.
        if (formatting) return;
        String digits = s.toString().replaceAll("[^0-9]", "");
        String formatted = "";
        if (!digits.isEmpty()) {
            // Leading zeros drop out: digits 0012 give 12, moved two places to 0.12; BigDecimal
            // keeps the shift exact before the value goes to double.
            BigDecimal amount = new BigDecimal(digits).movePointLeft(2);
            formatted = context.getString(R.string.money_amount, MiscUtils.formatAmount(amount.doubleValue()));
        }
        if (!formatted.equals(s.toString())) {
            formatting = true;
            editText.setText(formatted);
            editText.setSelection(formatted.length());
            formatting = false;
        }
        if (listener != null) listener.onReload();
    }
}
