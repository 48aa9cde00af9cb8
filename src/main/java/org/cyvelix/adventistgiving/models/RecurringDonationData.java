/*
 * Carries a recurring-donation choice (date string, frequency number and recurring flag) as a
 * Parcelable. Values are set once in a constructor and only read afterwards, since there are no
 * setters.
 */
package org.cyvelix.adventistgiving.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RecurringDonationData implements Parcelable {
    private String date;
    private int frequency;
    private boolean isRecurring;

    public RecurringDonationData(String date, int frequency, boolean isRecurring) {
        this.date = date;
        this.frequency = frequency;
        this.isRecurring = isRecurring;
    }

    public String getDate() {
        return date;
    }

    public int getFrequency() {
        return frequency;
    }

    public boolean getIsRecurring() {
        return isRecurring;
    }

    // parcel method
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.date);
        dest.writeInt(this.frequency);
        // Parcel has no boolean write here, so the flag is stored as byte 1 for true and 0 for
        // false.
        dest.writeByte(this.isRecurring ? (byte) 1 : (byte) 0);
    }

    protected RecurringDonationData(Parcel in) {
        this.date = in.readString();
        this.frequency = in.readInt();
        // Any nonzero byte reads back as true; the fields are read in the same order they were
        // written.
        this.isRecurring = in.readByte() != 0;
    }

    public static final Parcelable.Creator<RecurringDonationData> CREATOR = new Parcelable.Creator<RecurringDonationData>() {
        @Override
        public RecurringDonationData createFromParcel(Parcel source) {
            return new RecurringDonationData(source);
        }

        @Override
        public RecurringDonationData[] newArray(int size) {
            return new RecurringDonationData[size];
        }
    };
}
