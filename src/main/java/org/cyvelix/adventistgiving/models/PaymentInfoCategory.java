/*
 * Describes one payment category (id, name, description, amount, raw input string and line item
 * id) that can be passed between Android components as a Parcelable. The attached EditText is not
 * written to the parcel, so a copy read back has no EditText. cleanUp likewise drops the view
 * reference and blanks the description. Fields are written and read in one fixed order.
 */
package org.cyvelix.adventistgiving.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;

public class PaymentInfoCategory implements Parcelable {
    private String mName;
    private String mId;
    private String mDescription;
    public double mAmount = 0.0;
    private String mMoneyInput; // string thats comes from edit text
    private EditText mEditText;
    private String mLineItemID;

    public PaymentInfoCategory(String id, String name) {
        this.mId = id;
        this.mName = name;
    }

    public void cleanUp() {
        mEditText = null;
        mDescription = "";
    }

    public double getAmount() {
        return mAmount;
    }

    public String getDescription() {
        return mDescription;
    }

    public EditText getEditText() {
        return mEditText;
    }

    public String getId() {
        return mId;
    }

    public String getLineItemID() {
        return mLineItemID;
    }

    public String getMoneyInput() {
        return mMoneyInput;
    }

    public String getName() {
        return mName;
    }

    public void setAmount(double mAmount) {
        this.mAmount = mAmount;
    }

    public void setLineItemID(String mLineItemID) {
        this.mLineItemID = mLineItemID;
    }

    // Parceling part
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mName);
        dest.writeString(this.mId);
        dest.writeString(this.mDescription);
        dest.writeDouble(this.mAmount);
        dest.writeString(this.mMoneyInput);
        dest.writeString(this.mLineItemID);
    }

    public PaymentInfoCategory(String id, String name, String description) {
        this.mId = id;
        this.mName = name;
        this.mDescription = description;
    }

    public PaymentInfoCategory(String id, String name, EditText editText) {
        this.mId = id;
        this.mName = name;
        this.mEditText = editText;
    }

    public PaymentInfoCategory(String id, String name, EditText editText, String moneyInput) {
        this.mId = id;
        this.mName = name;
        this.mEditText = editText;
        this.mMoneyInput = moneyInput;
        // The first character is dropped before parsing, so "$25.50" gives 25.5. An empty string
        // throws StringIndexOutOfBoundsException, and non-numeric text after the first character
        // throws NumberFormatException.
        this.mAmount = Double.parseDouble(moneyInput.substring(1));
    }

    /**
     * Must read in exactly the order writeToParcel writes (name, id, description, amount, money
     * input, line item id), or values land in the wrong fields.
     */
    protected PaymentInfoCategory(Parcel in) {
        this.mName = in.readString();
        this.mId = in.readString();
        this.mDescription = in.readString();
        this.mAmount = in.readDouble();
        this.mMoneyInput = in.readString();
        this.mLineItemID = in.readString();
    }

    /**
     * Used by PaymentInfoGroup's createTypedArrayList to rebuild its categories.
     */
    public static final Creator<PaymentInfoCategory> CREATOR = new Creator<PaymentInfoCategory>() {
        @Override
        public PaymentInfoCategory createFromParcel(Parcel source) {
            return new PaymentInfoCategory(source);
        }

        @Override
        public PaymentInfoCategory[] newArray(int size) {
            return new PaymentInfoCategory[size];
        }
    };
}
