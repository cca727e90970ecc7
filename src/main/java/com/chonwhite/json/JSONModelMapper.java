package com.chonwhite.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Copies JSON objects into models.
 */
public class JSONModelMapper {

    /** Copies every key of source deeply into target, overwriting keys it already has. */
    public static void mapObject(JSONObject source, JSONModel target) throws JSONException {
        // A copy, so that later changes to the model do not reach the source.
        JSONObject copy = new JSONObject(source.toString());
        Iterator<String> keys = copy.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.json.put(key, copy.get(key));
        }
    }
}
