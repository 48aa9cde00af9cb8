/*
 * One to-one relationship entry: its links and a single RelationshipData target, which setData
 * replaces; Relationships.setPaymentMethod uses this to point at a new method.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RelationshipItem {

	@SerializedName("links")
	@Expose
	private Links links;
	@SerializedName("data")
	@Expose
	private RelationshipData data;

	public RelationshipData getData() {
		return data;
	}

	public Links getLinks() {
		return links;
	}

	public void setData(RelationshipData data) {
		this.data = data;
	}
}
