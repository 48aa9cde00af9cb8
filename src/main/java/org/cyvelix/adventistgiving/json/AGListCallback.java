package org.cyvelix.adventistgiving.json;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A response to a data request
 *
 * @param <T> type of data contained in the response
 */
@SuppressWarnings("unused")
public class AGListCallback<T> extends ErrorMessageList {

	@Expose
	@SerializedName("data")
	private List<AGItem<T>> data;
    @SerializedName("included")
    private JsonArray includedArray;
    private Included includedData;

	public List<AGItem<T>> getData() {
		return data;
	}

	/**
	 * Parses "included" into an Included on the first call only. The raw array is then nulled, so
	 * later calls return the same cached object.
	 */
	public Included getIncluded() {
		if (includedArray != null) {
			includedData = new Included(includedArray);
			includedArray = null;
		}
		return includedData;
	}

}
