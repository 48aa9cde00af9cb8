/*
 * Builds an AlertDialog with two NumberPickers side by side: month 1 to 12, and year from this
 * year to twenty years on. Both are seeded from setUpdatedMonthYear, which must be called before
 * the dialog is created to take effect. OK passes the picked values to the listener, and Cancel
 * just closes.
 */
package org.cyvelix.adventistgiving.customclasses;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

import org.cyvelix.adventistgiving.R;

/**
 * Picks a card's expiration month and year. The listener gets the month as written on the card,
 * 1 to 12, and the day as 1. With no date set it starts at the current month.
 */
public class MonthYearPickerDialog extends DialogFragment {

    private static final int YEARS_AHEAD = 20;
    private DatePickerDialog.OnDateSetListener listener;
    private int year;
    /**
     * Both stay 0 unless setUpdatedMonthYear is called, which the range checks below treat as
     * unset.
     */
    private int month;

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setUpdatedMonthYear(int year, int month) {
        this.year = year;
        this.month = month;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        final NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH is zero-based, hence the +1; in March it gives 3.
        monthPicker.setValue(month >= 1 && month <= 12 ? month : now.get(Calendar.MONTH) + 1);
        final NumberPicker yearPicker = new NumberPicker(getActivity());
        yearPicker.setMinValue(thisYear);
        yearPicker.setMaxValue(thisYear + YEARS_AHEAD);
        // A past year, or the unset 0, falls back to the current year.
        yearPicker.setValue(year >= thisYear ? year : thisYear);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(monthPicker);
        layout.addView(yearPicker);

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        // No DatePicker view exists to pass, so the view argument is null.
                        listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 1);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
