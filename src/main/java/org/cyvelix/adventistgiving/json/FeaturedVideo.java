/*
 * Attributes of a featured video: the linked payment category id, start and end dates, title,
 * description and url, each with a getter.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FeaturedVideo {
	@SerializedName("payment-category-id")
	@Expose
	int paymentCategoryId;
	/**
	 * Read straight into java.util.Date, so whether the text parses depends on the date format of
	 * the Gson instance doing the deserializing.
	 */
	@SerializedName("start-date")
	@Expose
	Date startDate;
	@SerializedName("end-date")
	@Expose
	Date endDate;
	@SerializedName("title")
	@Expose
	String title;
	@SerializedName("description")
	@Expose
	String description;
	@SerializedName("url")
	@Expose
	String url;

	public String getDescription() {
		return description;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getPaymentCategoryId() {
		return paymentCategoryId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
}
