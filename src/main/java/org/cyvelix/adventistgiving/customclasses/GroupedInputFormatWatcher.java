/*
 * Rebuilds the field's text after every edit from its digits alone, with a space before every
 * fourth digit after the first. It writes the text back only when it differs, moving the cursor to
 * the end.
 */
package org.cyvelix.adventistgiving.customclasses;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups a card number in fours as it is typed ("4111 1111 1111 1111"), keeping only digits.
 */
public class GroupedInputFormatWatcher implements TextWatcher {

    private static final int GROUP_SIZE = 4;
    private final EditText editText;
    private boolean formatting;

    public GroupedInputFormatWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText below fires this method again; the flag makes that nested call return at once.
        if (formatting) return;
        String digits = s.toString().replaceAll("[^0-9]", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // Typing 41111 gives 4111 1, because at i = 4 a space goes in first.
            if (i > 0 && i % GROUP_SIZE == 0) grouped.append(' ');
            grouped.append(digits.charAt(i));
        }
        if (!grouped.toString().equals(s.toString())) {
            formatting = true;
            editText.setText(grouped);
            editText.setSelection(grouped.length());
            formatting = false;
        }
    }
}
