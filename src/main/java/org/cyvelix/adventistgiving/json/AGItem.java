/*
 * Wraps one resource of a response: its type and id strings, attributes of type T, links and
 * relationships. Callers read these through getters, ask whether a recurring-payment relationship
 * is linked, and build the request body used to enable or disable this resource as a recurring
 * payment.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AGItem<T> {

	@SerializedName("type")
	@Expose
	private String type;

	@SerializedName("id")
	@Expose
	private String id;

	@SerializedName("attributes")
	@Expose
	private T attributes;

	@SerializedName("links")
	@Expose
	private Links links;

	@SerializedName("relationships")
	@Expose
	private Relationships relationships;

	public T getAttributes() {
		return attributes;
	}

	public String getID() {
		return id;
	}

	public Links getLinks() {
		return links;
	}

	public Relationships getRelationships() {
		return relationships;
	}

	public String getType() {
		return type;
	}

	/**
	 * False when relationships is missing, when it has no recurring-payment entry, or when that
	 * entry carries no data.
	 */
	public boolean hasRecurringDonationRelationship() {
		if (relationships == null)
			return false;
		RelationshipItem i = relationships.getRecurringPayment();
		return (i != null && i.getData() != null);
	}

	/**
	 * Produces {"data":{"id":<this id>,"type":"recurring-payments"}}; the type is fixed and does
	 * not follow this item's own type field.
	 */
	public JsonObject getJsonObjectForEnableDisable() {
		JsonObject baseObject = new JsonObject();
		JsonObject data = new JsonObject();
		data.addProperty("id", id);
		data.addProperty("type", "recurring-payments");
		baseObject.add("data", data);
		return baseObject;
	}
}
