/*
 * Maps a resource's relationships object to typed entries for organization, payment method, saved
 * payment method, recurring payment, payment category, line items, payment group, featured payment
 * categories and payment. Each key is accepted in singular or plural form through its alternate
 * name. Line items and featured categories are lists of targets, while the others are single
 * entries. setPaymentMethod repoints the existing payment method entries at a different item.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Relationships {

	/**
	 * When the singular and the plural key both appear in one object, Gson keeps whichever value
	 * it reads last.
	 */
	@SerializedName(value = "organization", alternate = "organizations")
	@Expose
	private RelationshipItem organization;

	@SerializedName(value = "payment-method", alternate = "payment-methods")
	@Expose
	private RelationshipItem paymentMethod;

	@SerializedName(value = "saved-payment-method", alternate = "saved-payment-methods")
	@Expose
	private RelationshipItem savedPaymentMethod;

	@SerializedName(value = "recurring-payment", alternate = "recurring-payments")
	@Expose
	private RelationshipItem recurringPayment;

	@SerializedName(value = "payment-category", alternate = "payment-categories")
	@Expose
	private RelationshipItem paymentCategory;

	@SerializedName(value = "line-item", alternate = "line-items")
	@Expose
	private RelationshipItemList lineItems;

	@SerializedName(value = "payment-group", alternate = "payment-groups")
	@Expose
	private RelationshipItem paymentGroup;

	@SerializedName(value = "featured-payment-category", alternate = "featured-payment-categories")
	@Expose
	private RelationshipItemList featuredPaymentCategories;

	@SerializedName(value = "payment", alternate = "payments")
	@Expose
	private RelationshipItem payment;

	public RelationshipItemList getFeaturedPaymentCategories() {
		return featuredPaymentCategories;
	}

	public RelationshipItemList getLineItems() {
		return lineItems;
	}

	public RelationshipItem getOrganization() {
		return organization;
	}

	public RelationshipItem getPayment() {
		return payment;
	}

	public RelationshipItem getPaymentCategory() {
		return paymentCategory;
	}

	public RelationshipItem getPaymentGroup() {
		return paymentGroup;
	}

	/**
	 * @return the payment method relationship
	 */
	public RelationshipItem getPaymentMethod() {
		return paymentMethod;
	}

	/**
	 * @return the recurring payment relationship
	 */
	public RelationshipItem getRecurringPayment() {
		return recurringPayment;
	}

	public RelationshipItem getSavedPaymentMethod() {
		return savedPaymentMethod;
	}

	/**
	 * Replaces only entries that already exist: a null paymentMethod or savedPaymentMethod stays
	 * null, so an item with neither relationship is left unchanged. Each existing entry is rebuilt
	 * as a fresh RelationshipItem whose data holds the given item's id and the matching plural
	 * type, which drops the old links. The item must be non-null whenever either entry exists.
	 */
	public void setPaymentMethod(AGItem<PaymentMethod> item) {
		if (this.paymentMethod != null) {
			this.paymentMethod = new RelationshipItem();
			RelationshipData data = new RelationshipData();
			data.setID(item.getID());
			data.setType("payment-methods");
			this.paymentMethod.setData(data);
		}
		if (this.savedPaymentMethod != null) {
			this.savedPaymentMethod = new RelationshipItem();
			RelationshipData data = new RelationshipData();
			data.setID(item.getID());
			data.setType("saved-payment-methods");
			this.savedPaymentMethod.setData(data);
		}
	}
}
