/*
 * Attributes of a payment category: default percent, featured flag, name, description, sort order,
 * local code, deletability and video url. Included sorts categories by reading sortOrder directly.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentCategory {
	@SerializedName("default-percent")
	@Expose
	double defaultPercent;

	@SerializedName("is-featured")
	@Expose
	boolean isFeatured;

	@SerializedName("name")
	@Expose
	String name;

	@SerializedName("description")
	@Expose
	String description;

	@SerializedName("sort-order")
	@Expose
	int sortOrder;

	@SerializedName("local-code")
	@Expose
	String localCode;

	@SerializedName("can-delete")
	@Expose
	boolean canDelete;

	@SerializedName("video-url")
	@Expose
	String videoUrl;

	/**
	 * Unlike the other fields, status carries no SerializedName or Expose annotation.
	 */
	String status;

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public boolean isFeatured() {
		return isFeatured;
	}
}
