/*
 * Bundles one envelope category's row view, amount input and name label, and owns the
 * MoneyTextWatcher attached to that input. The constructor attaches a watcher at once.
 * removeMoneyTextWatcher detaches and drops it, and setUpNewMoneyTextWatcher builds and attaches a
 * fresh one from the stored context, input and listener. The two are meant to be called as a pair
 * to pause and resume keyboard handling.
 */
package org.cyvelix.adventistgiving.models;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.network.api.ReloadListener;

import org.cyvelix.adventistgiving.customclasses.MoneyTextWatcher;

public class EnvelopeCategoryView {
    private Context context;

    public View layout;
    public EditText moneyInput;
    public TextView categoryName;
    private ReloadListener iTextChangedListener;
    private MoneyTextWatcher moneyTextWatcher;

    public EnvelopeCategoryView(Context context, View layout, EditText moneyInput, TextView categoryName, ReloadListener iTextChangedListener) {
        this.context = context;
        this.layout = layout;
        this.categoryName = categoryName;
        this.moneyInput = moneyInput;
        this.iTextChangedListener = iTextChangedListener;
        this.moneyTextWatcher = new MoneyTextWatcher(context,moneyInput,iTextChangedListener);
        this.moneyInput.addTextChangedListener(moneyTextWatcher);
    }

    public MoneyTextWatcher getMoneyTextWatcher()
    {
        return this.moneyTextWatcher;
    }

    // sets listener to null
    public void removeListener()
    {
        // Only the stored field is cleared: a watcher already built keeps the listener it was
        // given, and only a watcher made later by setUpNewMoneyTextWatcher receives null.
        iTextChangedListener = null;
    }

    // use this method to stop listening to keyboard inputs
    public void removeMoneyTextWatcher()
    {
        // The detach is skipped when there is no input, but the watcher reference is cleared in
        // both cases.
        if (this.moneyInput != null) {
            this.moneyInput.removeTextChangedListener(this.moneyTextWatcher);
        }
        this.moneyTextWatcher = null;
    }

    // use this method to create a new money text watcher again to catch keyboard commands
    public void setUpNewMoneyTextWatcher()
    {
        // Any watcher still attached is not removed here, so call removeMoneyTextWatcher first or
        // the input will carry two watchers.
        this.moneyTextWatcher = new MoneyTextWatcher(this.context,this.moneyInput,this.iTextChangedListener);
        this.moneyInput.addTextChangedListener(this.moneyTextWatcher);
    }
}
