/*
 * Holds the link strings of a resource or list: related, self, first, last and next. Only related
 * and self have getters; the paging links are stored but not exposed.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Links {

	@SerializedName("related")
	@Expose
	private String related;

	@SerializedName("self")
	@Expose
	private String self;

	@SerializedName("first")
	@Expose
	private String first;

	@SerializedName("last")
	@Expose
	private String last;

	@SerializedName("next")
	@Expose
	private String next;

	public String getRelated() {
		return related;
	}

	public String getSelf() {
		return self;
	}
}
