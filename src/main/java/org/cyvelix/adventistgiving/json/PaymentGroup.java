/*
 * Attributes of a payment group: name, recommendation text and sort order; Included orders groups
 * by sortOrder, which reads 0 when the key is absent.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentGroup {
	@SerializedName("name")
	@Expose
	String name;

	@SerializedName("recommendation")
	@Expose
	String recommendation;

	@SerializedName("sort-order")
	@Expose
	int sortOrder;

	public String getName() {
		return name;
	}

	public String getRecommendation() {
		return recommendation;
	}

	public int getSortOrder() {
		return sortOrder;
	}
}
