/*
 * Holds eleven nullable strings, filled through setters and read through getters, and carries them
 * between screens as a Parcelable. writeToParcel writes the fields in one fixed order, the Parcel
 * constructor reads them back in that same order, and CREATOR builds instances on the receiving
 * side. Nothing here checks which fields belong to which payment type or the form of any value.
 */
package org.cyvelix.adventistgiving.customclasses;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The card or bank details a guest enters for a one-time gift, handed to the confirmation and
 * thank-you screens without being saved.
 */
public class GuestPaymentMethodData implements Parcelable {

    /**
     * Every field starts null; Parcel writeString and readString carry null through, so an unset
     * field stays null on the other side.
     */
    private String guestPaymentType;
    private String guestNameOnCard;
    private String guestCardNumber;
    private String guestSecurityCode;
    private String guestExpirationMonth;
    private String guestExpirationYear;
    private String guestAccountNumber;
    private String guestRoutingNumber;
    private String guestAccountType;
    private String guestCountryOfUse;
    private String guestNickName;

    public GuestPaymentMethodData() {
    }

    /**
     * Reads the eleven strings in exactly the order writeToParcel writes them; adding, removing or
     * moving a field on one side but not the other shifts every later value into the wrong field.
     */
    protected GuestPaymentMethodData(Parcel in) {
        guestPaymentType = in.readString();
        guestNameOnCard = in.readString();
        guestCardNumber = in.readString();
        guestSecurityCode = in.readString();
        guestExpirationMonth = in.readString();
        guestExpirationYear = in.readString();
        guestAccountNumber = in.readString();
        guestRoutingNumber = in.readString();
        guestAccountType = in.readString();
        guestCountryOfUse = in.readString();
        guestNickName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order and the constructor's in step; flags are not used.
        dest.writeString(guestPaymentType);
        dest.writeString(guestNameOnCard);
        dest.writeString(guestCardNumber);
        dest.writeString(guestSecurityCode);
        dest.writeString(guestExpirationMonth);
        dest.writeString(guestExpirationYear);
        dest.writeString(guestAccountNumber);
        dest.writeString(guestRoutingNumber);
        dest.writeString(guestAccountType);
        dest.writeString(guestCountryOfUse);
        dest.writeString(guestNickName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content mask is 0.
        return 0;
    }

    /**
     * Android finds this field by its name, CREATOR, when it recreates the object from a Parcel,
     * so it must stay public, static and named so.
     */
    public static final Creator<GuestPaymentMethodData> CREATOR = new Creator<GuestPaymentMethodData>() {
        @Override
        public GuestPaymentMethodData createFromParcel(Parcel in) {
            return new GuestPaymentMethodData(in);
        }

        @Override
        public GuestPaymentMethodData[] newArray(int size) {
            // Returns an array of nulls of the given size for the framework to fill.
            return new GuestPaymentMethodData[size];
        }
    };

    /**
     * The getters and setters below do no checks; a setter can store null or an empty string.
     */
    public String getGuestPaymentType() {
        return guestPaymentType;
    }

    public void setGuestPaymentType(String guestPaymentType) {
        this.guestPaymentType = guestPaymentType;
    }

    public String getGuestNameOnCard() {
        return guestNameOnCard;
    }

    public void setGuestNameOnCard(String guestNameOnCard) {
        this.guestNameOnCard = guestNameOnCard;
    }

    public String getGuestCardNumber() {
        return guestCardNumber;
    }

    public void setGuestCardNumber(String guestCardNumber) {
        this.guestCardNumber = guestCardNumber;
    }

    public String getGuestSecurityCode() {
        return guestSecurityCode;
    }

    public void setGuestSecurityCode(String guestSecurityCode) {
        this.guestSecurityCode = guestSecurityCode;
    }

    public String getGuestExpirationMonth() {
        return guestExpirationMonth;
    }

    public void setGuestExpirationMonth(String guestExpirationMonth) {
        this.guestExpirationMonth = guestExpirationMonth;
    }

    public String getGuestExpirationYear() {
        return guestExpirationYear;
    }

    public void setGuestExpirationYear(String guestExpirationYear) {
        this.guestExpirationYear = guestExpirationYear;
    }

    public String getGuestAccountNumber() {
        return guestAccountNumber;
    }

    public void setGuestAccountNumber(String guestAccountNumber) {
        this.guestAccountNumber = guestAccountNumber;
    }

    public String getGuestRoutingNumber() {
        return guestRoutingNumber;
    }

    public void setGuestRoutingNumber(String guestRoutingNumber) {
        this.guestRoutingNumber = guestRoutingNumber;
    }

    public String getGuestAccountType() {
        return guestAccountType;
    }

    public void setGuestAccountType(String guestAccountType) {
        this.guestAccountType = guestAccountType;
    }

    public String getGuestCountryOfUse() {
        return guestCountryOfUse;
    }

    public void setGuestCountryOfUse(String guestCountryOfUse) {
        this.guestCountryOfUse = guestCountryOfUse;
    }

    public String getGuestNickName() {
        return guestNickName;
    }

    public void setGuestNickName(String guestNickName) {
        this.guestNickName = guestNickName;
    }
}
