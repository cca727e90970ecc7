package com.chonwhite.http.parser;

import com.chonwhite.http.BaseResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the envelope {"code", "desc", "data"} into a ModelResult. The app uses it with Void,
 * which keeps no model; subclasses turn the data into their model through readModel.
 */
public class ModelParser<T> implements ResponseParser<ModelResult<T>> {

    private final Class<T> modelClass;

    public ModelParser(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    @Override
    public ModelResult<T> parse(String body) throws JSONException {
        ModelResult<T> result = new ModelResult<T>();
        JSONObject envelope = readEnvelope(body, result);
        result.setModel(readModel(envelope.opt("data")));
        return result;
    }

    /**
     * Returns the model for the "data" value: here the value itself when it is of the model
     * class, else null (always null for Void).
     */
    protected T readModel(Object data) {
        return modelClass.isInstance(data) ? modelClass.cast(data) : null;
    }

    /**
     * Parses the body, copies code and desc into the result and returns the envelope. A body
     * that is no JSON object or has no code throws.
     */
    public static JSONObject readEnvelope(String body, BaseResult result) throws JSONException {
        JSONObject envelope = new JSONObject(body);
        result.setCode(envelope.getInt("code"));
        result.setDesc(envelope.isNull("desc") ? null : envelope.optString("desc"));
        return envelope;
    }
}
