/*
 * Attributes of an organization: name, address lines, city, state, country, postal code, website,
 * status, org type and accepted payment method kinds, each with a getter, plus two checks on
 * country and status.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class Organization {

	@SerializedName("name")
	@Expose
	public String name = "";

	@SerializedName("address")
	@Expose
	public String address;

	@SerializedName("address2")
	@Expose
	private String address2;

	@SerializedName("city")
	@Expose
	private String city;

	/**
	 * Unlike the fields around it, state carries no SerializedName or Expose annotation.
	 */
	String state;

	@SerializedName("country")
	@Expose
	String country;

	@SerializedName("postal-code")
	@Expose
	String postalCode;

	@SerializedName("website")
	@Expose
	String website;

	@SerializedName("status")
	@Expose
	String status;

	@SerializedName("org-type")
	@Expose
	String orgType;

	/**
	 * Filled from either accepted-payment-methods or accepted-saved-payment-methods, matching the
	 * two payment method type names Included groups together.
	 */
	@SerializedName(value = "accepted-payment-methods", alternate = "accepted-saved-payment-methods")
	@Expose
	List<String> acceptedPaymentMethods = null;

	public List<String> getAcceptedPaymentMethods() {
		return this.acceptedPaymentMethods;
	}

	public String getAddress() {
		return address;
	}

	public String getAddress2() {
		return address2;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getName() {
		return name;
	}

	public String getOrgType() { return orgType; }

	public String getPostalCode() {
		return postalCode;
	}

	public String getState() {
		return state;
	}

	public String getStatus() {
		return status;
	}

	public String getWebsite() {
		return website;
	}

	/**
	 * Exact, case-sensitive match on Canada; a null country gives false.
	 */
	public boolean isCanadian() {
		return country != null && country.equals("Canada");
	}

	/**
	 * True only for status active or enrolled; null or any other value gives false.
	 */
	public boolean isEnrolled() {
		return (status != null && (status.equals("active") || status.equals("enrolled")));
	}
}
