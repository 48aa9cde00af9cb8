package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An error message. May also contain the code and status values.
 */
public class ErrorMessage {

	/**
	 * Primitive ints, so a missing status or code leaves 0.
	 */
	@SerializedName("status")
	@Expose
	int status;
	@SerializedName("code")
	@Expose
	int code;
	@SerializedName("title")
	@Expose
	private String title;
	@SerializedName("detail")
	@Expose
	private String detail;

	public String getDetail() {
		return detail;
	}

	public String getTitle() {
		return title;
	}
}
