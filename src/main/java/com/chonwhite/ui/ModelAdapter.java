package com.chonwhite.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.chonwhite.http.ListResult;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over models, with rows drawn by recycled ViewHolders. setData appends a page. When
 * the last row is shown and more pages exist, the PageControl is asked once for the next page.
 * Paging stops on an empty or short page, or when page * pagenum reaches the total.
 */
public abstract class ModelAdapter<T> extends BaseAdapter {

    /** One row view, reused for the model it is given. */
    public interface ViewHolder<M> {
        void setModel(M model);

        View getView();
    }

    /** Loads the given page and passes it to setData. */
    public interface PageControl {
        void onLoadPage(int page);
    }

    private ArrayList<T> models = new ArrayList<T>();

    private PageControl pageControl;

    /** The highest page received since the last clear, 0 for none. */
    private int page;
    private boolean hasMore;
    private boolean loading;

    protected abstract ViewHolder<T> onCreateViewHolder(LayoutInflater inflater);

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    /** Appends the page's models. */
    public void setData(ListResult<T> data) {
        List<T> list = data.getModels();
        models.addAll(list);
        int received = data.getPage() > 0 ? data.getPage() : page + 1;
        int pageNum = data.getPageNum();
        boolean more = !list.isEmpty()
                && (pageNum <= 0 || (list.size() >= pageNum && received * pageNum < data.getTotal()));
        // Two lists may feed the same page; more of either keeps paging.
        hasMore = received > page ? more : hasMore || more;
        page = Math.max(page, received);
        loading = false;
        notifyDataSetChanged();
    }

    public void clear() {
        models.clear();
        page = 0;
        hasMore = false;
        loading = false;
        notifyDataSetChanged();
    }

    /** The live list behind the adapter. */
    public ArrayList<T> getModels() {
        return models;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public T getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder<T> holder;
        if (convertView == null) {
            holder = onCreateViewHolder(LayoutInflater.from(parent.getContext()));
            holder.getView().setTag(holder);
        } else {
            holder = (ViewHolder<T>) convertView.getTag();
        }
        holder.setModel(getItem(position));
        if (position == models.size() - 1 && hasMore && !loading && pageControl != null) {
            loading = true;
            pageControl.onLoadPage(page + 1);
        }
        return holder.getView();
    }
}
