/*
 * Builds three tab stacks in the TabFragmentManager singleton on creation and wires the bottom
 * navigation to switch between them. The donate tab's first screen depends on whether a church is
 * already saved. Back presses pop the current tab's stack before the default back behaviour
 * applies. The singleton is torn down in onDestroy. Fragments set menuResId to choose which
 * options menu this activity inflates.
 */
package org.cyvelix.adventistgiving.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.paymentmethods.LoginFragment;
import app.ui.info.AboutFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.fragments.donate.ChurchSelectionFragment;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

/**
 * The host: a fragment container under the action bar and the bottom navigation with the donate,
 * profile and about tabs, each a stack of screens kept by TabFragmentManager.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The index in this array is the tab number given to the manager, so the order must match
     * roots 0, 1 and 2 set in onCreate.
     */
    private static final int[] TAB_ITEM_IDS = {R.id.tab_donate, R.id.tab_profile, R.id.tab_about};
    private BottomNavigationView bottomNavigation;
    /**
     * -1 means no menu; onCreateOptionsMenu only inflates positive ids.
     */
    private int menuResId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TabFragmentManager manager = TabFragmentManager.getInstance();
        // The tab count 3 must equal TAB_ITEM_IDS.length, or the navigation loop would address
        // tabs the manager lacks.
        manager.init(3, getSupportFragmentManager(), this);
        boolean churchSaved = !MiscUtils.getSavedChurchId(this).equals("");
        // A saved church id skips church selection and opens the envelope screen directly.
        manager.setRootIfEmpty(0, churchSaved ? new TitheEnvelopeFragment() : new ChurchSelectionFragment());
        manager.setRootIfEmpty(1, new LoginFragment());
        manager.setRootIfEmpty(2, new AboutFragment());

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            for (int tab = 0; tab < TAB_ITEM_IDS.length; tab++) {
                // Tapping the tab already shown does not call switchToTab, so that tab's stack is
                // left as it is.
                if (TAB_ITEM_IDS[tab] == item.getItemId() && tab != manager.getCurrentTab()) {
                    manager.switchToTab(tab);
                }
            }
            // Returning true for every item lets the navigation view mark the tapped item as
            // selected.
            return true;
        });
        // Runs after the listener is attached, so the donate tab is the first screen shown.
        manager.switchToTab(0);
        // The welcome screen is started on top once the tabs are set up, so finishing it reveals
        // the donate tab underneath.
        if (!WelcomeActivity.isWelcomeShown(this)) startActivity(new Intent(this, WelcomeActivity.class));
    }

    @Override
    protected void onDestroy() {
        // The singleton is destroyed before super.onDestroy(), so a fresh onCreate starts from a
        // clean manager.
        TabFragmentManager.getInstance().destroy();
        super.onDestroy();
    }

    public void setMenuResId(int menuResId) {
        // Only stored here; it takes effect the next time the options menu is created.
        this.menuResId = menuResId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuResId > 0) getMenuInflater().inflate(menuResId, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        TabFragmentManager manager = TabFragmentManager.getInstance();
        // Back first pops within the current tab, and falls to the default behaviour only when
        // that tab has nothing left to pop.
        if (manager.canPopCurrent()) {
            manager.popCurrentFragment();
        } else {
            super.onBackPressed();
        }
    }

    /** Shows the given tab, as a tap on its bottom navigation item does. */
    public void switchToTab(int tab) {
        // setSelectedItemId goes through the navigation listener, so a tab switch made in code
        // follows the same path as a tap and keeps the highlighted item in sync.
        bottomNavigation.setSelectedItemId(TAB_ITEM_IDS[tab]);
    }

    /** Brings the donate tab forward once a church is chosen; its screen resets the tab itself. */
    public void onChurchSelected() {
        MiscUtils.hideKeyboard(this);
        switchToTab(0);
    }
}
