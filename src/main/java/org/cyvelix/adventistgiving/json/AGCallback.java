/*
 * Holds a single-resource response: one typed data item and a raw included array that becomes an
 * Included object on first request, plus the errors list inherited from ErrorMessageList.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents a data response
 *
 * @param <T> type of data contained in the response
 */
@SuppressWarnings("unused")
public class AGCallback<T> extends ErrorMessageList {

	@SerializedName("data")
	@Expose
	private AGItem<T> data;
    @SerializedName("included")
    private JsonArray includedArray;
    private Included includedData;

	public AGItem<T> getData() {
		return data;
	}

	/**
	 * Parses the raw array once, then drops it so later calls return the cached Included; returns
	 * null when the response carried no included array.
	 */
	public Included getIncluded() {
		if (includedArray != null) {
			includedData = new Included(includedArray);
			includedArray = null;
		}
		return includedData;
	}
}
