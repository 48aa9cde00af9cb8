/*
 * Opens a DatePickerDialog on the date given by setInitialDate, or on today if none was given. It
 * passes the picked year, month and day to the DateSelectionListener, if one is set.
 */
package org.cyvelix.adventistgiving.misc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import app.network.api.DateSelectionListener;

/**
 * A date picker dialog. The month is zero-based both ways, as in Calendar; with no initial date
 * it opens on today.
 */
public class DatePickerFragment extends DialogFragment {

    private DateSelectionListener listener;
    /**
     * -1 marks that no initial date was set.
     */
    private int year = -1;
    private int month;
    private int day;

    public void setInitialDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setListener(DateSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (year == -1) {
            Calendar today = Calendar.getInstance();
            // Calendar.MONTH is zero-based, matching what DatePickerDialog expects: March is 2.
            setInitialDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }
        return new DatePickerDialog(requireContext(), (view, y, m, d) -> {
            if (listener != null) listener.onDateSelected(y, m, d);
        }, year, month, day);
    }
}
