package com.jalletra.driver;

import com.chonwhite.http.ListResult;
import com.chonwhite.json.JSONListParser;
import com.chonwhite.json.JSONModel;

import org.json.JSONObject;

/**
 * Parses a /cargo/lists page into a {@link RegionResult}: the rows and paging as JSONListParser
 * reads them, plus the top-level "around" count.
 */
public class RegionParser extends JSONListParser {

    @Override
    protected ListResult<JSONModel> createResult() {
        return new RegionResult();
    }

    @Override
    protected void readExtra(JSONObject envelope, ListResult<JSONModel> result) {
        ((RegionResult) result).setAround(envelope.optInt("around"));
    }
}
