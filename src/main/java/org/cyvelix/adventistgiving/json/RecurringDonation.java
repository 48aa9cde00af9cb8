/*
 * Attributes of a recurring donation: schedule (period, first, last and next charge dates, start
 * and recurring dates), amounts per charge, grand total and year to date, charge count, creation
 * time and status. Dates stay as unparsed strings. Status is the only field with setters, which
 * overwrite it locally.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class RecurringDonation {

	@SerializedName("period")
	@Expose
	private String period;

	@SerializedName("first-charge-date")
	@Expose
	private String firstChargeDate;

	@SerializedName("last-charge-date")
	@Expose
	private String lastChargeDate;

	@SerializedName("next-charge-date")
	@Expose
	private String nextChargeDate;

	/**
	 * The numeric fields are primitives, so absent keys read as 0.
	 */
	@SerializedName("amount")
	@Expose
	private double amount;

	@SerializedName("start-date")
	@Expose
	private String startDate;

	@SerializedName("recurring-date")
	@Expose
	private String recurringDate;

	@SerializedName("status")
	@Expose
	private String status;

	@SerializedName("grand-total-amount")
	@Expose
	private double grandTotalAmount;

	@SerializedName("ytd-amount")
	@Expose
	private double ytdAmount;

	@SerializedName("charge-count")
	@Expose
	private int chargeCount;

	@SerializedName("created-at")
	@Expose
	private String createdAt;

	public double getAmount() {
		return amount;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getFirstChargeDate() {
		return firstChargeDate;
	}

	public double getGrandTotalAmount() {
		return grandTotalAmount;
	}

	public String getLastChargeDate() {
		return lastChargeDate;
	}

	public String getNextChargeDate() {
		return nextChargeDate;
	}

	public String getPeriod() {
		return period;
	}

	public String getRecurringDate() {
		return recurringDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getStatus() {
		return status;
	}

	public double getYtdAmount() {
		return ytdAmount;
	}

	/**
	 * Requires status to be non-null; active and enabled count as enabled, while anything else,
	 * including inactive, does not.
	 */
	public boolean isEnabled() {
		return (status.equals("active") || status.equals("enabled"));
	}

	/**
	 * Writes inactive, which isEnabled then reports as false.
	 */
	public void setDisabled() {
		status = "inactive";
	}

	/**
	 * Writes active, which isEnabled then reports as true.
	 */
	public void setEnabled() {
		status = "active";
	}
}
