/*
 * Gson fills these fields from the named keys, and there are no setters, so values only come from
 * parsing. The getters return the values raw, except a few that combine them or give a default for
 * display.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The attributes of a user, under the keys that registration sends.
 */
@SuppressWarnings("unused")
public class UserAttributes {

	@SerializedName("account-name")
	@Expose
	private String accountName;

	@SerializedName("first-name")
	@Expose
	private String firstName;

	@SerializedName("last-name")
	@Expose
	private String lastName;

	@SerializedName("email")
	@Expose
	private String email;

	@SerializedName("address")
	@Expose
	private String address;

	@SerializedName("address2")
	@Expose
	private String address2;

	@SerializedName("phone")
	@Expose
	private String phoneNumber;

	@SerializedName("country")
	@Expose
	private String country;

	@SerializedName("city")
	@Expose
	private String city;

	@SerializedName("state")
	@Expose
	private String state;

	@SerializedName("postal-code")
	@Expose
	private String postalCode;

	/**
	 * A missing key leaves either boolean false.
	 */
	@SerializedName("accepted-privacy-policy")
	@Expose
	private boolean acceptedPrivacyPolicy;

	@SerializedName("email-verified")
	@Expose
	private boolean emailVerified;

	public String getAccountName() {
		return accountName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFullName() {
		// Null parts print as the word null: first name Ann with no last name gives Ann null.
		return firstName + " " + lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getAddress() {
		return address;
	}

	public String getAddress2() {
		return address2;
	}

	public boolean hasAddress2() {
		// A value of only spaces counts as no second address line.
		return address2 != null && !address2.trim().isEmpty();
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getCountry() {
		// Never null: a missing country reads as an empty string, so callers can compare it
		// directly.
		return country == null ? "" : country;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCityStateZip() {
		// With Austin, TX and 78701 this reads Austin, TX 78701; a missing part shows as null.
		return city + ", " + state + " " + postalCode;
	}

	public boolean isAcceptedPrivacyPolicy() {
		return acceptedPrivacyPolicy;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}
}
