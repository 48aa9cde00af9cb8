/*
 * A named group of PaymentInfoCategory items with an optional recommendation. It is parcelable so
 * it can be passed between components or copied. clone round-trips the group through a Parcel to
 * get new category objects instead of shared references.
 */
package org.cyvelix.adventistgiving.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PaymentInfoGroup implements Parcelable {
    private String mName;
    private String mId;
    private String mRecommendation;
    public List<PaymentInfoCategory> categories;

    public PaymentInfoGroup(String id, String name) {
        this.mId = id;
        this.mName = name;

        this.categories = new ArrayList<PaymentInfoCategory>();
    }

    public PaymentInfoGroup(String id, String name,String recommendation) {
        this(id,name);
        this.mRecommendation = recommendation;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getRecommendation() {
        return mRecommendation;
    }

    /**
     * Counts categories, not the group's own fields.
     */
    public int size() {
        return categories.size();
    }

    // Parceling part
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mName);
        dest.writeString(this.mId);
        // mRecommendation is not written, so parceled copies and clones come back with a null
        // recommendation.
        dest.writeTypedList(this.categories);
    }

    protected PaymentInfoGroup(Parcel in) {
        this.mName = in.readString();
        this.mId = in.readString();
        this.categories = in.createTypedArrayList(PaymentInfoCategory.CREATOR);
    }

    @Override
    public PaymentInfoGroup clone(){
        Parcel parcel = Parcel.obtain();
        // writeValue records the class name with the data, so readValue can find CREATOR through
        // the class loader. Each copied category has no EditText, since those are not parceled.
        parcel.writeValue(this);
        parcel.setDataPosition(0);
        PaymentInfoGroup clone = (PaymentInfoGroup) parcel.readValue(PaymentInfoGroup.class.getClassLoader());
        // Returns the parcel to the pool; the clone no longer depends on it.
        parcel.recycle();
        return clone;
    }

    public static final Parcelable.Creator<PaymentInfoGroup> CREATOR = new Parcelable.Creator<PaymentInfoGroup>() {
        @Override
        public PaymentInfoGroup createFromParcel(Parcel source) {
            return new PaymentInfoGroup(source);
        }

        @Override
        public PaymentInfoGroup[] newArray(int size) {
            return new PaymentInfoGroup[size];
        }
    };
}
