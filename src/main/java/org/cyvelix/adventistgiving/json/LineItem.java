/*
 * Attributes of a line item: a name and an amount; the amount is a boxed Double, so it stays null
 * when the key is absent.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class LineItem {
	@SerializedName("amount")
	@Expose
	private Double amount;

	@SerializedName("name")
	@Expose
	private String name;

	public Double getAmount() {
		return amount;
	}

	public String getName() {
		return name;
	}
}
