/*
 * Carries the fields of a card payment method under hyphenated JSON keys: kind, name on card,
 * nickname, card number, expiration month and year, security code and country of use. It declares
 * no methods.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreditCard {

	@SerializedName("kind")
	@Expose
	private String kind;
	@SerializedName("name-on-card")
	@Expose
	private String nameOnCard;
	@SerializedName("nickname")
	@Expose
	private String nickname;
	@SerializedName("card-number")
	@Expose
	private String cardNumber;
	@SerializedName("expiration-month")
	@Expose
	private String expirationMonth;
	@SerializedName("expiration-year")
	@Expose
	private String expirationYear;
	@SerializedName("security-code")
	@Expose
	private String securityCode;
	@SerializedName("country-of-use")
	@Expose
	private String countryOfUse;

}
