/*
 * Sorts the mixed objects of an included array into five typed lists by their type field:
 * organizations, payment methods, payment groups, payment categories and line items. Each element
 * is turned back into a string and parsed with MiscUtils.fromJsonType against a TypeToken for its
 * class; elements of any other type are dropped. Payment groups and payment categories are then
 * ordered by sortOrder through MiscUtils.compareInts, while the other lists keep array order.
 * AGCallback and AGListCallback build one lazily from their raw included array.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.cyvelix.adventistgiving.misc.MiscUtils;

/**
 * An object to parse the "included" json arrays. This is an array of objects, that each contain the id, type, attributes, and relationships
 */

public class Included {
	private List<AGItem<Organization>> organizations;
	private List<AGItem<LineItem>> lineItems;
	private List<AGItem<PaymentMethod>> paymentMethods;
	private List<AGItem<PaymentCategory>> paymentCategories;
	private List<AGItem<PaymentGroup>> paymentGroups;

	/**
	 * All lists are created before the null check, so a null array gives five empty lists rather
	 * than nulls.
	 */
	public Included(JsonArray list) {
		organizations = new ArrayList<>();
		paymentMethods = new ArrayList<>();
		paymentCategories = new ArrayList<>();
		paymentGroups = new ArrayList<>();
		lineItems = new ArrayList<>();
		if (list != null) {
			for (int i = 0; i < list.size(); ++i) {
				JsonObject object = list.get(i).getAsJsonObject();
				// Check the type
				String type = object.get("type").getAsString();
				if (type.equals("organizations")) {
					Type myType = new TypeToken<AGItem<Organization>>(){}.getType();
					organizations.add(MiscUtils.fromJsonType(object.toString(), myType));
				} else if (type.equals("payment-methods") || type.equals("saved-payment-methods")) {
					Type myType = new TypeToken<AGItem<PaymentMethod>>(){}.getType();
					paymentMethods.add(MiscUtils.fromJsonType(object.toString(), myType));
				} else if (type.equals("payment-groups")) {
					Type myType = new TypeToken<AGItem<PaymentGroup>>(){}.getType();
					paymentGroups.add(MiscUtils.fromJsonType(object.toString(), myType));
				} else if (type.equals("payment-categories")) {
					Type myType = new TypeToken<AGItem<PaymentCategory>>(){}.getType();
					paymentCategories.add(MiscUtils.fromJsonType(object.toString(), myType));
				} else if (type.equals("line-items")) {
					Type myType = new TypeToken<AGItem<LineItem>>(){}.getType();
					lineItems.add(MiscUtils.fromJsonType(object.toString(), myType));
				}
			}

			// sort payment groups
			Collections.sort(paymentGroups, new Comparator<AGItem<PaymentGroup>>() {
					@Override
					public int compare(AGItem<PaymentGroup> item, AGItem<PaymentGroup> t1 )
					{
						// Every group must have non-null attributes here; sortOrder is read
						// directly through package access.
						return MiscUtils.compareInts(item.getAttributes().sortOrder, t1.getAttributes().sortOrder);
					}
				});
			Collections.sort(paymentCategories, new Comparator<AGItem<PaymentCategory>>() {
				@Override
				public int compare(AGItem<PaymentCategory> item, AGItem<PaymentCategory> t1 )
				{
					// Same ordering as for groups, applied to categories; attributes must be
					// non-null for every category.
					return MiscUtils.compareInts(item.getAttributes().sortOrder, t1.getAttributes().sortOrder);
				}
			});
		}
	}

	public List<AGItem<LineItem>> getLineItems() {
		return lineItems;
	}

	public List<AGItem<Organization>> getOrganizations() {
		return organizations;
	}

	public List<AGItem<PaymentCategory>> getPaymentCategories() {
		return paymentCategories;
	}

	public List<AGItem<PaymentGroup>> getPaymentGroups() {
		return paymentGroups;
	}

	public List<AGItem<PaymentMethod>> getPaymentMethods() {
		return paymentMethods;
	}
}
