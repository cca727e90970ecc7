package com.chonwhite.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A reply whose data is a list of models, with the paging values the server sends beside it.
 */
public class ListResult<T> extends BaseResult {

    private List<T> models = new ArrayList<T>();
    private int page;
    private int pageNum;
    private int total;

    public List<T> getModels() {
        return models;
    }

    public void setModels(List<T> models) {
        this.models = models;
    }

    /** The 1-based page this reply holds, 0 when the server sent none. */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /** The page size asked for. */
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /** The number of rows over all pages. */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
