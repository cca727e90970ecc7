package com.chonwhite.json;

import com.chonwhite.http.ListResult;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a reply whose data is an array of objects into a ListResult of JSONModel, with the
 * paging fields page, pagenum and total. Subclasses may return their own result type
 * (createResult) and read more envelope fields (readExtra).
 */
public class JSONListParser implements ResponseParser<ListResult<JSONModel>> {

    @Override
    public ListResult<JSONModel> parse(String body) throws JSONException {
        ListResult<JSONModel> result = createResult();
        JSONObject envelope = ModelParser.readEnvelope(body, result);
        List<JSONModel> models = new ArrayList<JSONModel>();
        JSONArray data = envelope.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                // Elements that are no objects are skipped.
                JSONObject row = data.optJSONObject(i);
                if (row != null) {
                    models.add(new JSONModel(row));
                }
            }
        }
        result.setModels(models);
        result.setPage(envelope.optInt("page"));
        result.setPageNum(envelope.optInt("pagenum"));
        result.setTotal(envelope.optInt("total"));
        readExtra(envelope, result);
        return result;
    }

    protected ListResult<JSONModel> createResult() {
        return new ListResult<JSONModel>();
    }

    /** Reads envelope fields beyond the list and paging ones; nothing here. */
    protected void readExtra(JSONObject envelope, ListResult<JSONModel> result) {
    }
}
