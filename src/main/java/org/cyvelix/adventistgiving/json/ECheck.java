/*
 * Carries an electronic check account under hyphenated JSON keys: kind, holder name, nickname,
 * account and routing numbers, account type and country of use. Only account number, holder name
 * and nickname have getters.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ECheck {

	@SerializedName("kind")
	@Expose
	private String kind;
	/**
	 * Read from the name-on-card key, the same key CreditCard uses.
	 */
	@SerializedName("name-on-card")
	@Expose
	private String nameOnCard;
	@SerializedName("nickname")
	@Expose
	private String nickname;
	@SerializedName("account-number")
	@Expose
	private String accountNumber;
	@SerializedName("routing-number")
	@Expose
	private String routingNumber;
	@SerializedName("account-type")
	@Expose
	private String accountType;
	@SerializedName("country-of-use")
	@Expose
	private String countryOfUse;

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getNameOnCard() {
		return nameOnCard;
	}

	public String getNickname() {
		return nickname;
	}
}
