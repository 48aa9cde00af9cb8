package org.cyvelix.adventistgiving.misc;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import ui.base.BaseFragment;
import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.activities.MainActivity;
import org.cyvelix.adventistgiving.fragments.donate.AccountSelectionFragment;

public class TabFragmentManager {

    private static TabFragmentManager sInstance;
    private ArrayList<Stack<Fragment>> tabStacks;
    private int currentTab;
    private FragmentManager fragmentManager;
    private MainActivity activity;
    private boolean popping;
    private boolean initialized;

    private TabFragmentManager() {
        popping = false;
        tabStacks = new ArrayList<Stack<Fragment>>();
        currentTab = 0;
        initialized = false;
    }

    /**
     * destroy() clears sInstance, so the next call builds a fresh, uninitialized manager.
     */
    public static TabFragmentManager getInstance() {
        if (sInstance == null) {
            sInstance = new TabFragmentManager();
        }
        return sInstance;
    }

    public void init(int numTabs, FragmentManager fm, MainActivity hostActivity) {
        // Later calls are ignored until destroy() resets initialized.
        if (initialized) return;
        initialized = true;
        tabStacks.clear();
        for (int i = 0; i < numTabs; ++i) {
            tabStacks.add(new Stack<Fragment>());
        }
        fragmentManager = fm;
        activity = hostActivity;
        // Must run after initialized and fragmentManager are set, since restoreFragments returns
        // early otherwise.
        restoreFragments();
    }

    /**
     * Returns the Fragment on the top of the Stack for the given tab position,
     * or null.
     */
    public Fragment getTopFragment(int tabPosition) {
        // The tab's stack must not be empty, since peek throws EmptyStackException instead of
        // returning null.
        if (!initialized || tabStacks == null || tabPosition < 0 || tabPosition >= tabStacks.size()) return null;
        return tabStacks.get(tabPosition).peek();
    }

    public void destroy() {
        MiscUtils.logCrashlytics("TabFragmentManager -> destroy!");
        sInstance = null;
        tabStacks.clear();
        fragmentManager = null;
        activity = null;
        initialized = false;
    }

    /**
     * Returns a Fragment on the top of the Stack for the current tab,
     * or null.
     *
     * @return A fragment, or null is one is not available
     */
    public Fragment getCurrentFragment() {
        if (!initialized || tabStacks == null || currentTab >= tabStacks.size()) return null;
        return tabStacks.get(currentTab).peek();
    }

    /**
     * The current tab position
     *
     * @return The current tab position
     */
    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * If the specified tab contains more than one Fragment, pops the last one.
     */
    public void popTabIfPossible(int tabPosition) {
        if (canPopTab(tabPosition)) popTab(tabPosition);
    }

    /**
     * Pops the current Fragment for the currently visible tab if there
     * is more than one Fragment on the stack.
     */
    public void popCurrentIfPossible() {
        popTabIfPossible(currentTab);
    }

    /**
     * Pops the current Fragment for the currently visible tab.
     * If you are unsure if a Fragment can be popped, you should
     * check canPopCurrent()
     */
    public void popCurrentFragment() {
        popTab(currentTab);
    }

    /**
     * Refreshes the currently visible tab. Should be called when other Fragments
     * modify the current tab when it is visible (ex. SettingsFragment clearing history)
     */
    public void refreshCurrentTab() {
        // With the same tab, currentFragment and nextFragment are the same object and its tag is
        // already present.
        switchToTab(getCurrentTab());
    }

    /**
     * Looks up every tag this class may have used for a tab (position and index
     * in the tab) and removes each Fragment the FragmentManager still holds
     * under such a tag, one transaction per Fragment.
     * <p/>
     * Depends on the current naming scheme of the Fragments based upon position and index
     * in the tab. Called from init().
     */
    public void restoreFragments() {
        if (!initialized || tabStacks == null || fragmentManager == null) return;

        for (int i = 0; i < tabStacks.size(); ++i) {
            // up to 15 fragment slots are checked per tab
            for (int j = 0; j < 15; ++j) {
                Fragment fragment = null;
                String tag = tagFor(i, j, fragment);

                fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    try {
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.remove(fragment);
                        ft.commitNow();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Updates the visibility of the back button.
     * <p/>
     * The bar back button should only appear if it
     * has more than one fragment on it.
     */
    public void updateBackButton() {
        if (!initialized || activity == null) return;
        ActionBar bar = activity.getSupportActionBar();

        Stack<Fragment> stack = tabStacks.get(currentTab);

        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(stack.size() > 1);
        }
    }

    /**
     * Hands the current fragment's menu to the activity and refreshes the options menu
     */
    public void updateTitle() {
        if (!initialized || activity == null) return;
        ActionBar bar = activity.getSupportActionBar();
        // The current tab's stack must not be empty.
        Fragment fragment = tabStacks.get(currentTab).peek();
        if (bar != null) {
            if (fragment instanceof BaseFragment) {
                activity.setMenuResId(((BaseFragment) fragment).getMenuResId());
            }
            activity.invalidateOptionsMenu();
        }
        fragment.setHasOptionsMenu(true);
    }

    /**
     * Updates the ActionBar text from the screen name of the current fragment
     */
    public void updateSubtitle() {
        if (!initialized || activity == null) return;
        ActionBar bar = activity.getSupportActionBar();
        Fragment fragment = tabStacks.get(currentTab).peek();
        if (bar != null && fragment instanceof BaseFragment) {
            bar.setTitle(((BaseFragment) fragment).getScreenName());
        }
        fragment.setHasOptionsMenu(true);
    }

    /**
     * Pops the tab stack at the given tab position
     */
    public void popTab(int tabPos) {
        if (!initialized) return;

        Stack<Fragment> stack = tabStacks.get(tabPos);

        // The stack must hold at least one Fragment, or pop throws EmptyStackException outside the
        // try. If the pop leaves it empty, peek throws and the catch skips the transaction and
        // action bar update.
        Fragment popped = stack.pop();
        try {
            Fragment prev = stack.peek();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(popped);
            // prev is only passed to the transaction when the popped tab is the visible one.
            if (tabPos == currentTab) {
                ft.show(prev);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }

            commitTransaction(ft);
            // The action bar belongs to the visible tab.
            if (tabPos == currentTab) {
                updateActionBar(tabPos, prev, false);
            }
        } catch (EmptyStackException ese) {

        }
        hideKeyboard();
        System.gc();
    }

    private void hideKeyboard() {
        // Nothing happens when no view has focus.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Switches to the tab indicated by nextTabPos: hides the visible fragment
     * of the current tab and shows the top fragment of the next tab, adding it
     * to the FragmentManager first if it is not there yet.
     */
    public void switchToTab(int nextTabPos) {
        if (!initialized) return;
        MiscUtils.logCrashlytics("TabFragmentManager -- switchToTab " + Integer.toString(nextTabPos));

        /*
         * Get the stacks for the current tab and the next tab
         */

        Stack<Fragment> currentStack = tabStacks.get(currentTab);
        Stack<Fragment> nextStack = tabStacks.get(nextTabPos);

        /*
         * Get the currently visible fragment for the current
         * tab and the next tab
         */

        Fragment currentFragment = currentStack.peek();
        Fragment nextFragment = nextStack.peek();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (currentFragment.isVisible()) {
            MiscUtils.logCrashlytics("Current fragment is visible");
            ft.hide(currentFragment);
        }

        MiscUtils.logCrashlytics("Is currentFragment == nextFragment? " + Boolean.toString(currentFragment == nextFragment));

        /*
         * Get the fragment with the next fragment's tag.
         * If it isn't null, it is already added to the
         * fragmentManager and has just been hidden
         * If it is null, it needs to be added to the
         * fragmentManager and committed
         */

        String nextTag = tagFor(nextTabPos, nextStack.size() - 1, nextFragment);
        Fragment previouslyAddedFragment = fragmentManager.findFragmentByTag(nextTag);
        if (previouslyAddedFragment == null) {
            MiscUtils.logCrashlytics("Previously added fragment was null");
            ft.add(R.id.fragment_container, nextFragment, nextTag);
        } else {
            MiscUtils.logCrashlytics("Presumably, nextFragment == previouslyAddedFragment. Is it true? " + Boolean.toString(nextFragment == previouslyAddedFragment));
            ft.show(nextFragment);
        }

        MiscUtils.logCrashlytics("Current fragment type: " + currentFragment.getClass().toString());

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitTransaction(ft);

        updateActionBar(nextTabPos, nextFragment, true);

        hideKeyboard();

        // currentTab changes last, after the old tab's Fragment was read from it above.
        currentTab = nextTabPos;
    }

    /**
     * Pops the given tab until the stack has the desired size
     */
    public void popUntilSize(int tab, int desiredSize) {
        if (!initialized) return;
        // While popping is true, updateActionBar skips the onResume calls for intermediate tops;
        // the final call below, made when the tab is shown, resumes only the Fragment left on top. Example: size 5 with
        // desiredSize 2 pops three times.
        popping = true;
        // canPopTab stops at one Fragment, so a desiredSize of 0 or 1 still leaves the root.
        while (canPopTab(tab) && tabStacks.get(tab).size() > desiredSize) {
            popTab(tab);
        }
        popping = false;
        if (tab == currentTab) {
            updateActionBar(tab, tabStacks.get(tab).peek(), false);
        }
    }

    /**
     * Returns the current size for the stack of the given tab
     *
     * @return The size of the stack
     */
    public int getTabSize(int tab) {
        if (!initialized) return 0;
        Stack<Fragment> stack = tabStacks.get(tab);
        return stack.size();
    }

    /**
     * Finds out whether the stack of the first tab holds an AccountSelectionFragment
     *
     * @return True if contains AccountSelectionFragment or any fragment derived from it
     */
    public boolean containsDonateFragment() {
        if (!initialized) return false;

        // Only the first tab is searched; instanceof also matches subclasses.
        Stack<Fragment> stack = tabStacks.get(0);

        for (Fragment fragment : stack) {
            if (fragment instanceof AccountSelectionFragment) return true;
        }
        return false;
    }

    /**
     * Pops to the root of the specified tab stack
     */
    public void popToRoot(int tab) {
        if (!initialized) return;
        popping = true;
        while (canPopTab(tab)) {
            popTab(tab);
        }
        popping = false;
        if (tab == currentTab) {
            updateActionBar(tab, tabStacks.get(tab).peek(), false);
        }
    }

    /**
     * Pops current fragment and replaces it on the top of the stack
     * with the given Fragment
     */
    public void replaceTop(int tab, Fragment newFragment) {
        if (!initialized) return;

        Stack<Fragment> stack = tabStacks.get(tab);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (stack.size() > 0) {
            Fragment popped = stack.pop();
            ft.remove(popped);
        }
        stack.push(newFragment);
        // The tag index equals that of the popped Fragment, e.g. a stack of 3 becomes 2 and then 3
        // again, giving "tab-2". An empty stack is also accepted.
        ft.add(R.id.fragment_container, newFragment, tagFor(tab, stack.size() - 1, newFragment));
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // as in resetTab, a tab that is not shown keeps its new top hidden
        if (tab != currentTab) ft.hide(newFragment);
        commitTransaction(ft);
        updateActionBar(tab, newFragment, false);
        hideKeyboard();
        System.gc();
    }

    /**
     * Returns the root (bottom) Fragment for the given tab
     *
     * @return The root Fragment
     */
    public Fragment getRootFragment(int tab) {
        // No initialized check; an empty stack throws ArrayIndexOutOfBoundsException.
        return tabStacks.get(tab).get(0);
    }

    /**
     * Sets the root of the given tab if the stack is empty
     */
    public void setRootIfEmpty(int tab, Fragment root) {
        if (!initialized) return;
        Stack<Fragment> stack = tabStacks.get(tab);
        // Only the stack changes; switchToTab adds the root to the FragmentManager on first
        // display.
        if (stack.size() == 0) {
            stack.clear();
            stack.push(root);
        }
    }

    /**
     * Removes all fragments on the stack for the given tab,
     * then pushes a new fragment on the stack.
     */
    public void resetTab(int tab, Fragment fragment) {
        if (!initialized) return;
        Stack<Fragment> stack = tabStacks.get(tab);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        while (stack.size() > 0) {
            Fragment popped = stack.pop();
            ft.remove(popped);
        }
        stack.removeAllElements();
        stack.push(fragment);
        // The new root always gets index 0, e.g. "1-0" for tab 1.
        ft.add(R.id.fragment_container, fragment, tagFor(tab, stack.size() - 1, fragment));
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (tab != currentTab) ft.hide(fragment);
        // Unlike the other callers, a commit failure here is logged and not rethrown.
        try {
            commitTransaction(ft);
        } catch (Exception e) {
            Log.d("AG", e.getMessage());
        }
        updateActionBar(tab, fragment, false);
        hideKeyboard();
        System.gc();
    }

    /**
     * Returns the tab stack size for the current tab
     *
     * @return The stack size
     */
    public int getCurrentTabSize() {
        if (!initialized) return 0;
        return tabStacks.get(currentTab).size();
    }

    /**
     * Pushes the Fragment onto the stack for the given tab and, if that tab
     * is the current one, shows it
     */
    public void pushFragment(int tab, Fragment fragment) {
        if (!initialized) return;
        Stack<Fragment> stack = tabStacks.get(tab);
        // The tab must already have a root (setRootIfEmpty or resetTab), because peek throws
        // EmptyStackException on an empty Stack.
        Fragment prev = stack.peek();
        stack.push(fragment);
        // For a tab that is not visible only the stack changes; switchToTab adds the Fragment
        // later, since its tag is not yet in the FragmentManager.
        if (currentTab == tab) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            String tag = tagFor(tab, stack.size() - 1, fragment);
            if (prev.isVisible()) ft.hide(prev);
            ft.add(R.id.fragment_container, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            commitTransaction(ft);
            updateActionBar(tab, fragment, false);
            hideKeyboard();
        }
    }
    public Fragment getFragmentAt(int tab, int pos) {
        // The tab index is not range-checked; only pos is.
        if (!initialized || pos < 0 || pos >= tabStacks.get(tab).size()) return null;
        return tabStacks.get(tab).get(pos);
    }

    /**
     * Finds out whether the Fragment stack for current tab is larger
     * than 1, in which case it can pop the current Fragment.
     */
    public boolean canPopCurrent() {
        return canPopTab(currentTab);
    }

    /**
     * Finds out whether the Fragment stack for the specified tab is larger
     * than 1, in which case it can pop the current Fragment.
     *
     * @return true if tab stack is greater than one in size
     */
    public boolean canPopTab(int tab) {
        if (!initialized) return false;
        // Needs more than one Fragment, so the root is never popped through this check.
        return tabStacks.get(tab).size() > 1;
    }

    /**
     * Commits the transaction. If that fails with an IllegalStateException,
     * logs the state of the activity and tries once more.
     *
     * @param ft The current transaction
     */
    private void commitTransaction(FragmentTransaction ft) {
        try {
            ft.commitNow();
        } catch (IllegalStateException e) {
            MiscUtils.logCrashlytics("Hm. commitNow() failed. activity null? " + Boolean.toString(activity == null));
            verifyTags();
            if (activity != null) {
                // Activity.isDestroyed exists only from API 17.
                if (Build.VERSION.SDK_INT > 16)
                    MiscUtils.logCrashlytics("Activity destroyed? " + Boolean.toString(activity.isDestroyed()));
                MiscUtils.logCrashlytics("Activity changing config? " + Boolean.toString(activity.isChangingConfigurations()));
                MiscUtils.logCrashlytics("Activity finishing? " + Boolean.toString(activity.isFinishing()));
            }
            MiscUtils.recordException(e);
            Log.d("NAD-AG", "TabFragmentManager.commitTransaction(): " + e);
            // The retry is not caught, so a second failure reaches the caller.
            ft.commitNow();
        }
    }

    /**
     * Tags are "tab-index", so the third Fragment of tab 1 is "1-2"; restoreFragments, verifyTags
     * and switchToTab all rebuild tags this way, so a change here must keep them matching.
     */
    private String tagFor(int tabIndex, int fragmentIndex, Fragment fragment) {
        return Integer.toString(tabIndex) + "-" + Integer.toString(fragmentIndex);
    }

    /**
     * Sets the title and menu only for a BaseFragment, but always updates the back button and
     * options menu; onResume is called by hand only when the view exists, the fragment is added,
     * back is enabled and no multi-pop is running.
     */
    private void updateActionBar(int tabPos, Fragment fragment, boolean switchAsWellAsPush) {
        if (!initialized || activity == null) return;
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            boolean isBaseFragment = fragment instanceof BaseFragment;

            if (isBaseFragment) {
                BaseFragment frag = (BaseFragment) fragment;

                bar.setTitle(frag.getScreenName());

                activity.setMenuResId(frag.getMenuResId());
            }
            bar.setDisplayHomeAsUpEnabled(tabStacks.get(tabPos).size() > 1);
            activity.invalidateOptionsMenu();

            if (isBaseFragment && fragment.getView() != null && fragment.isAdded() && ((BaseFragment) fragment).isBackEnabled()) {
                if (!popping) {
                    // currentTab is set before onResume, so code run from onResume during a switch
                    // sees the new tab.
                    if (switchAsWellAsPush) currentTab = tabPos;
                    fragment.onResume();
                }
            }
        }
        fragment.setHasOptionsMenu(true);
    }

    private void verifyTags() {
        // Catches everything so that logging here cannot replace the exception being handled in
        // commitTransaction.
        try {
            for (int i = 0; i < tabStacks.size(); ++i) {
                // up to 15 fragment slots are checked per tab
                for (int j = 0; j < 15; ++j) {
                    Fragment fragment = null;
                    String tag = tagFor(i, j, fragment);

                    fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null) {
                        MiscUtils.logCrashlytics("Fragment with tag " + tag + " already exists");
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
