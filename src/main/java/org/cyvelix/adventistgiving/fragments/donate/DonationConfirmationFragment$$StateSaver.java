/*
 * Copies the confirmation fragment's saved fields into an Android Bundle and reads them back, so
 * the screen's inputs, payment choice and recurring-schedule values survive the fragment being
 * recreated. A single static InjectionHelper, built with a map of custom bundlers, does the typed
 * reads and writes. save writes each field under a key equal to its field name, and restore reads
 * the same keys back onto the target. The two list fields go through a list bundler because they
 * hold Parcelable items; every other field uses a plain typed accessor.
 */
package org.cyvelix.adventistgiving.fragments.donate;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;
import com.evernote.android.state.bundlers.BundlerListParcelable;

import java.util.HashMap;

/**
 * The type bound lets one saver serve the fragment and any subclass. It assigns the fragment's
 * fields directly, so each saved field must stay visible from this package.
 */
public class DonationConfirmationFragment$$StateSaver<T extends DonationConfirmationFragment> extends Injector.Object<T> {

    /**
     * Maps a field key to the bundler used for it. Only keys placed here can be handled by
     * getWithBundler and putWithBundler.
     */
    private static final HashMap<String, Bundler<?>> BUNDLERS;

    private static final InjectionHelper HELPER;

    static {
        BUNDLERS = new HashMap<>();

        // The map is handed to the helper before it is filled. The puts below still complete
        // inside this static block, before any save or restore can run.
        HELPER = new InjectionHelper("org.cyvelix.adventistgiving.fragments.donate.DonationConfirmationFragment$$StateSaver", BUNDLERS);

        // A list of Parcelable items has no direct Bundle accessor, so the list bundler stores it.
        // The element classes must therefore be Parcelable.
        BUNDLERS.put("donatingCategories", new BundlerListParcelable());

        BUNDLERS.put("mEnvelopesConfirmationData", new BundlerListParcelable());

    }

    @Override
    public void restore(T target, Bundle state) {
        target.donatingCategories = HELPER.getWithBundler(state, "donatingCategories");

        target.mAccessToken = HELPER.getString(state, "mAccessToken");

        target.mDonationAmount = HELPER.getDouble(state, "mDonationAmount");

        target.mEnvelopesConfirmationData = HELPER.getWithBundler(state, "mEnvelopesConfirmationData");

        target.mGuestPaymentMethodData = HELPER.getParcelable(state, "mGuestPaymentMethodData");

        target.mHasSavedPaymentMethod = HELPER.getBoolean(state, "mHasSavedPaymentMethod");

        target.mIsGuest = HELPER.getBoolean(state, "mIsGuest");

        target.mIsRecurring = HELPER.getBoolean(state, "mIsRecurring");

        target.mIsRegisteredButUnverified = HELPER.getBoolean(state, "mIsRegisteredButUnverified");

        target.mLoggedInPayingWithCreditCard = HELPER.getBoolean(state, "mLoggedInPayingWithCreditCard");

        target.mLoggedInPaymentDigits = HELPER.getString(state, "mLoggedInPaymentDigits");

        target.mNextChargeDate = HELPER.getString(state, "mNextChargeDate");

        target.mPaymentMethodDisplayName = HELPER.getString(state, "mPaymentMethodDisplayName");

        target.mPaymentMethodKind = HELPER.getString(state, "mPaymentMethodKind");

        target.mRecurringDonationData = HELPER.getParcelable(state, "mRecurringDonationData");

        target.mStartChargeDate = HELPER.getString(state, "mStartChargeDate");

        target.mTotal = HELPER.getString(state, "mTotal");

        target.mUpdatedRecurringDay = HELPER.getInt(state, "mUpdatedRecurringDay");

        target.mUpdatedRecurringMonth = HELPER.getInt(state, "mUpdatedRecurringMonth");

        target.mUpdatedRecurringYear = HELPER.getInt(state, "mUpdatedRecurringYear");

        target.paymentMethodId = HELPER.getString(state, "paymentMethodId");

        target.selectedRecurringDate = HELPER.getString(state, "selectedRecurringDate");

        target.selectedRecurringFrequency = HELPER.getString(state, "selectedRecurringFrequency");

        target.selectedRecurringFrequencyIndex = HELPER.getInt(state, "selectedRecurringFrequencyIndex");

    }

    @Override
    public void save(T target, Bundle state) {
        HELPER.putWithBundler(state, "donatingCategories", target.donatingCategories);

        HELPER.putString(state, "mAccessToken", target.mAccessToken);

        HELPER.putDouble(state, "mDonationAmount", target.mDonationAmount);

        HELPER.putWithBundler(state, "mEnvelopesConfirmationData", target.mEnvelopesConfirmationData);

        // The guest and recurring data objects are stored through the Parcelable accessor, so
        // their classes must implement Parcelable.
        HELPER.putParcelable(state, "mGuestPaymentMethodData", target.mGuestPaymentMethodData);

        HELPER.putBoolean(state, "mHasSavedPaymentMethod", target.mHasSavedPaymentMethod);

        HELPER.putBoolean(state, "mIsGuest", target.mIsGuest);

        HELPER.putBoolean(state, "mIsRecurring", target.mIsRecurring);

        HELPER.putBoolean(state, "mIsRegisteredButUnverified", target.mIsRegisteredButUnverified);

        HELPER.putBoolean(state, "mLoggedInPayingWithCreditCard", target.mLoggedInPayingWithCreditCard);

        HELPER.putString(state, "mLoggedInPaymentDigits", target.mLoggedInPaymentDigits);

        HELPER.putString(state, "mNextChargeDate", target.mNextChargeDate);

        HELPER.putString(state, "mPaymentMethodDisplayName", target.mPaymentMethodDisplayName);

        HELPER.putString(state, "mPaymentMethodKind", target.mPaymentMethodKind);

        HELPER.putParcelable(state, "mRecurringDonationData", target.mRecurringDonationData);

        HELPER.putString(state, "mStartChargeDate", target.mStartChargeDate);

        HELPER.putString(state, "mTotal", target.mTotal);

        HELPER.putInt(state, "mUpdatedRecurringDay", target.mUpdatedRecurringDay);

        HELPER.putInt(state, "mUpdatedRecurringMonth", target.mUpdatedRecurringMonth);

        HELPER.putInt(state, "mUpdatedRecurringYear", target.mUpdatedRecurringYear);

        HELPER.putString(state, "paymentMethodId", target.paymentMethodId);

        HELPER.putString(state, "selectedRecurringDate", target.selectedRecurringDate);

        HELPER.putString(state, "selectedRecurringFrequency", target.selectedRecurringFrequency);

        HELPER.putInt(state, "selectedRecurringFrequencyIndex", target.selectedRecurringFrequencyIndex);

    }

}
