package com.chonwhite.json;

import com.chonwhite.http.parser.ModelParser;

import org.json.JSONObject;

/**
 * Parses a reply whose data is one object into a ModelResult of JSONModel. A missing, null or
 * non-object data gives a null model.
 */
public class JSONModelParser extends ModelParser<JSONModel> {

    public JSONModelParser() {
        super(JSONModel.class);
    }

    @Override
    protected JSONModel readModel(Object data) {
        return data instanceof JSONObject ? new JSONModel((JSONObject) data) : null;
    }
}
