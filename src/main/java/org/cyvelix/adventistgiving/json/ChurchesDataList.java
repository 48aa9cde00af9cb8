/*
 * Holds the organization items read from a data array; the constructor starts the list empty
 * instead of null.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChurchesDataList {

	@SerializedName("data")
	@Expose
	private List<AGItem<Organization>> churchData;

	public ChurchesDataList() {
		churchData = new ArrayList<>();
	}

	public List<AGItem<Organization>> getChurchData() {
		return churchData;
	}
}
