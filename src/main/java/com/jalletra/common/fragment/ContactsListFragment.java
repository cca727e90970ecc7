/*
 * Loads the contact list page by page from the server into a ModelAdapter and, in share mode,
 * turns a tap on a row into a POST. The intent extras choose the mode twice: didSetContentView
 * changes the bar title, and onConfigureView stores the id and installs the click listener. The
 * page number travels as the request attachment so the result listener knows whether to clear the
 * rows first, and one error listener serves both requests.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.ListResult;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONListParser;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.ModelAdapter;
import com.jalletra.common.R;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

/**
 * The driver's contacts from /contact, in pages. With "key.is.share" true, tapping a contact shares
 * "key.share.id" (an order or cargo id, put as a String) with that contact through
 * /order/share and closes the screen on success.
 */
@Layout(id = R.layout.common_fragment_contacts_list)
@ActionBar(title = "常用联系人")
public class ContactsListFragment extends BaseFragment {

    /**
     * Bound from the layout by id; onConfigureView uses it, so it has to be bound by then.
     */
    @Binding(id = R.id.list_view)
    private ListView listView;

    @Binding(id = R.id.empty_text_view)
    private TextView emptyTextView;

    private ContactAdapter adapter = new ContactAdapter();

    /**
     * Set only in share mode; otherwise it stays null, and the listener that sends it is never
     * installed.
     */
    private String shareId;

    /**
     * Kept in a field so didSetContentView can change its title after it is created.
     */
    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    public void didSetContentView(Activity activity) {
        super.didSetContentView(activity);
        // The same extra that onConfigureView reads, defaulting to false, so a plain launch leaves
        // the title unchanged.
        if (activity.getIntent().getBooleanExtra("key.is.share", false)) {
            actionBarController.setTitle("分享给联系人");
        }
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        Intent intent = getActivity().getIntent();
        if (intent.getBooleanExtra("key.is.share", false)) {
            shareId = intent.getStringExtra("key.share.id");
            listView.setOnItemClickListener(shareItemClickListener);
        }
        // The adapter asks for further pages through pageControl, which forwards the page number
        // to load; load(1) then fetches the first page.
        adapter.setPageControl(pageControl);
        listView.setAdapter(adapter);
        showContent();
        load(1);
    }

    private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {
        @Override
        public void onLoadPage(int page) {
            load(page);
        }
    };

    /**
     * The page number is sent as a parameter and also attached to the request, so listListener can
     * tell the first page from later ones.
     */
    private void load(int page) {
        String url = ContextProvider.getBaseURL() + "/contact";
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url, listListener);
        req.addParam("page", String.valueOf(page));
        req.addParam("pagenum", "20");
        // Autoboxed to an Integer and read back in listListener with getAttachment(Integer.class).
        req.setAttachment(page);
        req.setParser(new JSONListParser());
        req.setErrorListener(errorListener);
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private HttpRequest.ResultListener<ListResult<JSONModel>> listListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
            if (data.isSuccess()) {
                // Page 1 replaces the rows and later pages append to them, so a fresh load(1)
                // never leaves rows from an earlier list.
                if (request.getAttachment(Integer.class) == 1) {
                    adapter.clear();
                }
                adapter.setData(data);
                // Set only after the first answer, so "no contacts" does not flash while loading.
                listView.setEmptyView(emptyTextView);
            } else {
                // On a failed answer the rows already shown stay as they were.
                new ErrorHandler().handleError(ContactsListFragment.this, data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    private AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter directly, with no header rows to offset it.
            JSONModel contact = adapter.getItem(position);
            String url = ContextProvider.getBaseURL() + "/order/share";
            HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(url, shareListener);
            req.setMethod(Request.Method.POST);
            req.addParam("id", shareId);
            req.addParam("contact_id", String.valueOf(contact.getInt("id")));
            // The Void model is enough because only the success flag and desc of the answer are
            // used.
            req.setParser(new ModelParser<Void>(Void.class));
            req.setErrorListener(errorListener);
            VolleyDispatcher.getInstance().dispatch(req);
        }
    };

    private HttpRequest.ResultListener<ModelResult<Void>> shareListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {
            // The server's message is shown on success and on failure alike.
            ToastUtil.showLong(data.getDesc());
            if (data.isSuccess()) {
                // The answer can arrive after the fragment has left its activity, when
                // getActivity() returns null.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                new ErrorHandler().handleError(ContactsListFragment.this, data);
            }
        }
    };

    private HttpRequest.ErrorListener errorListener = new HttpRequest.ErrorListener() {
        @Override
        public void onError(HttpRequest<?> request, HttpError error) {
            // Request failures from both the list and the share request end here with only a
            // toast; the rows and the screen stay as they were.
            ToastUtil.showLong(error.getErrorMsg());
        }
    };

    /**
     * Rows of name and mobile.
     */
    private static class ContactAdapter extends ModelAdapter<JSONModel> {

        @Override
        protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
            return new ContactViewHolder(inflater);
        }
    }

    private static class ContactViewHolder implements ModelAdapter.ViewHolder<JSONModel> {

        private Binder binder = new Binder();

        private View view;

        @Binding(id = R.id.name_text_view, format = "{{name}}")
        private TextView nameTextView;

        @Binding(id = R.id.mobile_text_view, format = "{{mobile}}")
        private TextView mobileTextView;

        ContactViewHolder(LayoutInflater inflater) {
            view = inflater.inflate(R.layout.common_item_contact, null);
            binder.bindView(this, view);
        }

        @Override
        public void setModel(JSONModel model) {
            binder.bindData(model);
        }

        @Override
        public View getView() {
            return view;
        }
    }
}
