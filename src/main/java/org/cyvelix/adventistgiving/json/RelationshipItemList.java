/*
 * A to-many relationship entry: links plus a list of RelationshipData targets, used by
 * Relationships for line items and featured payment categories.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RelationshipItemList {

	@SerializedName("links")
	@Expose
	private Links links;
	@SerializedName("data")
	@Expose
	private List<RelationshipData> data;

	public List<RelationshipData> getData() {
		return data;
	}

	public Links getLinks() {
		return links;
	}
}
