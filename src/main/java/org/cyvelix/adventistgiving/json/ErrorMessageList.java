/*
 * Base for response classes; maps the errors key to a list of ErrorMessage, which stays null when
 * the key is absent.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A list of Error Messages
 */
public class ErrorMessageList {
	@Expose
	@SerializedName("errors")
	private List<ErrorMessage> errors;

	public List<ErrorMessage> getErrors() {
		return errors;
	}
}
