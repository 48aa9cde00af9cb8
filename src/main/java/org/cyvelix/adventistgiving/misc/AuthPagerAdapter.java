/*
 * Supplies a pager with three authentication tabs, titled login, register and guest; the fragment
 * for a tab is built on its first request and kept in a three-slot array, so later getItem calls
 * for that position return the same instance. setHideGuestTab makes getCount report two instead of
 * three, which hides the third tab. Titles come from string resources through the application
 * context.
 */
package org.cyvelix.adventistgiving.misc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.paymentmethods.LoginFragment;
import app.paymentmethods.RegisterFragment;

import org.cyvelix.adventistgiving.R;

public class AuthPagerAdapter extends FragmentPagerAdapter {

    private boolean hideGuestTab = false;

    private Fragment[] pages = new Fragment[3];   // one cached page per tab

    public AuthPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setHideGuestTab(boolean hide) {
        this.hideGuestTab = hide;
    }

    @Override
    public Fragment getItem(int position) {
        // A cached page is returned as is, so each position gets at most one fragment for the
        // adapter's lifetime.
        if (pages[position] != null) {
            return pages[position];
        }

        switch (position) {
            case 0:
                pages[position] = new LoginFragment();
                break;
            case 1:
                pages[position] = new RegisterFragment();
                break;
            case 2:
                pages[position] = new RegisterFragment();
                break;
            default:
                pages[position] = null;
                break;
        }

        return pages[position];
    }

    @Override
    public int getCount() {
        // With the guest tab hidden, only positions 0 and 1 are counted.
        return (hideGuestTab) ? 2 : 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return App.getAppContext().getString(R.string.login);
            case 1:
                return App.getAppContext().getString(R.string.register);
            case 2:
                return App.getAppContext().getString(R.string.guest);
            default:
                return "";
        }
    }

}
