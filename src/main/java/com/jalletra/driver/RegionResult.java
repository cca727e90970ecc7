package com.jalletra.driver;

import com.chonwhite.http.ListResult;
import com.chonwhite.json.JSONModel;

/**
 * A page of /cargo/lists, plus the number of open cargo near the driver.
 */
public class RegionResult extends ListResult<JSONModel> {

    private int around;

    public int getAround() {
        return around;
    }

    public void setAround(int around) {
        this.around = around;
    }
}
