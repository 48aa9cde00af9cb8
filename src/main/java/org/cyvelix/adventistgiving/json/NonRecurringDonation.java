/*
 * Attributes of a one-time donation: creation time and status as strings, amount as a primitive
 * double, last digits and expiration date. An absent amount reads as 0.0.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NonRecurringDonation {

	@SerializedName("created-at")
	@Expose
	public String createdAt;

	@SerializedName("amount")
	@Expose
	public double amount;

	@SerializedName("last-digits")
	@Expose
	private String lastDigits;

	@SerializedName("status")
	@Expose
	public String status;

	@SerializedName("expiration-date")
	@Expose
	private String expirationDate;

	public double getAmount() {
		return amount;
	}
}
