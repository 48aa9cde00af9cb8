/*
 * Builds a list of featured-video items from a raw JSON array, keeping only elements whose type is
 * featured-videos and converting each through MiscUtils.fromJsonType; elements of other types are
 * skipped.
 */
package org.cyvelix.adventistgiving.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.cyvelix.adventistgiving.misc.MiscUtils;

public class FeaturedVideos {
	private List<AGItem<FeaturedVideo>> featuredVideos = new ArrayList<>();
	/**
	 * A null array yields an empty list; each element must be an object carrying a type string.
	 */
	public FeaturedVideos(JsonArray list) {
		if (list != null) {
			for (int i = 0; i < list.size(); ++i) {
				JsonObject object = list.get(i).getAsJsonObject();
				// Check the type
				String type = object.get("type").getAsString();
				if (type.equals("featured-videos")) {
					Type myType = new TypeToken<AGItem<FeaturedVideo>>(){}.getType();
                    featuredVideos.add(MiscUtils.fromJsonType(object.toString(), myType));
				}
			}
		}
	}

	public List<AGItem<FeaturedVideo>> getFeaturedVideos() {
		return featuredVideos;
	}
}
