/*
 * Gson maps the top-level data and meta keys. getAttributes reaches into data and returns null
 * when data is absent, and getMeta is null when the response has no meta.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A user document: the user resource, and for a new guest the access token in meta.
 */
@SuppressWarnings("unused")
public class UserData {

	@SerializedName("data")
	@Expose
	private AGItem<UserAttributes> data;

	@SerializedName("meta")
	@Expose
	private Meta meta;

	public AGItem<UserAttributes> getData() {
		return data;
	}

	public UserAttributes getAttributes() {
		return data == null ? null : data.getAttributes();
	}

	public Meta getMeta() {
		return meta;
	}

	public static class Meta {

		/**
		 * Null when meta carries no access-token key.
		 */
		@SerializedName("access-token")
		@Expose
		private String accessToken;

		public String getAccessToken() {
			return accessToken;
		}
	}
}
