/*
 * Attributes of a saved payment method, classified as card or bank account by its kind string. The
 * classification methods lower-case kind or country before comparing, and isExpiredByDate parses
 * the first ten characters of the expiration date as yyyy-MM-dd. The enabled flag is local state
 * that starts true and changes only through setEnabled; the nickname can also be changed in place.
 */
package org.cyvelix.adventistgiving.json;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class PaymentMethod {

	@SerializedName("kind")
	@Expose
	private String kind;

	@SerializedName("nickname")
	@Expose
	private String nickname;

	@SerializedName("account-number")
	@Expose
	private String accountNumber;

	@SerializedName("last-digits")
	@Expose
	private String lastDigits;

	@SerializedName("expiration-date")
	@Expose
	private String expirationDate;

	@SerializedName("routing-number")
	@Expose
	private String routingNumber;

	@SerializedName("account-type")
	@Expose
	private String accountType;

	@SerializedName("country-of-use")
	@Expose
	private String countryOfUse;

	/**
	 * Has no SerializedName or Expose annotation and starts true for every new instance.
	 */
	private boolean isEnabled = true;

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getKind() {
		return kind;
	}

	public String getLastDigits() {
		return lastDigits;
	}

	public String getNickname() {
		return nickname;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Requires countryOfUse to be non-null; matches canada in any letter case, such as CANADA.
	 */
	public boolean isCanadian() {
		return countryOfUse.toLowerCase().equals("canada");
	}

	/**
	 * Requires kind to be non-null; matches creditcard in any letter case.
	 */
	public boolean isCreditCard() {
		return kind.toLowerCase().equals("creditcard");
	}

	/**
	 * Both electroniccheck and bankaccount count as bank payments, in any letter case; kind must
	 * be non-null.
	 */
	public boolean isECheck() {
		return (kind.toLowerCase().equals("electroniccheck") || kind.toLowerCase().equals("bankaccount"));
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Bank payments never count as expired here. For cards, the first ten characters of
	 * expirationDate are parsed as a local-midnight date and compared with now, so a card already
	 * counts as expired once its expiration day has begun. A parse failure is logged and the
	 * method returns false.
	 */
	public boolean isExpiredByDate() {
		if (isECheck())
			return false;
		boolean isCardExpired = false;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			Date expDate = dateFormat.parse(expirationDate.substring(0, 10));
			if (expDate.before(Calendar.getInstance().getTime()))
				isCardExpired = true;
		} catch (ParseException e) {
			Log.d("PaymentMethod", e.toString());
		}
		return isCardExpired;
	}

	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}
}
