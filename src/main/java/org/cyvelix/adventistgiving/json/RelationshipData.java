/*
 * Gson maps this pair of strings, id and type, from the JSON keys of the same names; either is
 * null when its key is absent.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Resource identifier of a relationship: the linked resource's id and type.
 */
@SuppressWarnings("unused")
public class RelationshipData {

	@SerializedName("id")
	@Expose
	private String id;

	@SerializedName("type")
	@Expose
	private String type;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
