/*
 * Shows a driver's history orders for a chosen date range and lets the driver total a selection of
 * them. Tapping the query button checks the two dates and the two type check boxes, then posts
 * them to the history-total endpoint. A successful reply carries the combined totals and the URLs
 * of the self and share lists, and each ticked type then loads pages from its URL into one
 * adapter. The fields isself, isshare, urlSelfList and urlShareList are shared between the header
 * listeners and the network callbacks, so the total request must succeed before any list page can
 * load.
 */
package com.jalletra.driver.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.ListResult;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONListParser;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelParser;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.ModelAdapter;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.adapter.HistoryOrderListAdapter;

import java.util.ArrayList;
import java.util.Calendar;

@ActionBar(title = "历史订单")
@Layout(id = R.layout.fragment_history_order_list)
@Statistics(page = "历史订单")
public class HistoryOrderListFragment extends BaseFragment {

    /**
     * Filled by binder.bindView in onConfigureView; the header widgets below are not bound this
     * way and are looked up by hand in initHeader.
     */
    @Binding(id = R.id.listview)
    private ListView mListView;
    @Binding(id = R.id.submit_all_button)
    private TextView submit_all_button;

    /**
     * Header widgets, assigned only in initHeader, so they stay null until onConfigureView has
     * run.
     */
    TextView startTime;
    TextView endTime;
    TextView selfContent;
    TextView allSelect;
    TextView cancelButton;
    TextView selfSum;
    TextView submitButton;
    CheckBox selfCargo;
    CheckBox shareCargo;



    private Binder binder = new Binder();
    private HistoryOrderListAdapter mAdapter = new HistoryOrderListAdapter();

    private DefaultActionBarController actionBarController = new DefaultActionBarController();


    /**
     * Binds views first, because mListView is needed right after for the header and adapter. The
     * header is added with isSelectable false, so it cannot be clicked as a row.
     */
    @Override @SuppressWarnings("unchecked")
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();
        binder.bindView(this, rootView);

        View headerView = View.inflate(getActivity(), R.layout.header_history_order_list, null);
        initHeader(headerView);
        mListView.addHeaderView(headerView, null, false);

        mListView.setAdapter(mAdapter);

        // The adapter calls back through pageControl when it wants another page, which routes to
        // load(page).
        mAdapter.setPageControl(pageControl);

        mListView.setOnItemClickListener(itemClickListener);

    }

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }


    /**
     * Ends selection mode: it first totals the ticked rows into selfContent, then restores the
     * normal header buttons and drops the selection map, so the totals must be read before
     * clearMap.
     */
    @OnClick(id = R.id.submit_all_button)
    private View.OnClickListener submitAllButtonListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            showSelectedTotals();
            mAdapter.setEditModel(false);

            selfSum.setVisibility(View.VISIBLE);
            allSelect.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            submit_all_button.setVisibility(View.GONE);
            mAdapter.clearMap();

        }

    };
    /**
     * Looks up the header widgets and wires the header's date pickers, query button, edit-mode
     * buttons and type check boxes.
     */
    private void initHeader(View view) {
        startTime = (TextView) view.findViewById(R.id.start_time);
        endTime = (TextView)view.findViewById(R.id.end_time);
        selfContent = (TextView)view.findViewById(R.id.self_content);
        allSelect = (TextView)view.findViewById(R.id.all_select);
        cancelButton = (TextView)view.findViewById(R.id.cancel_button);
        selfSum = (TextView)view.findViewById(R.id.self_sum);
        submitButton = (TextView)view.findViewById(R.id.submit_button);
        selfCargo = (CheckBox)view.findViewById(R.id.self_cargo);
        shareCargo = (CheckBox)view.findViewById(R.id.share_cargo);


        view.findViewById(R.id.start_time_layout).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The picker opens on today's date each time, not on the text already shown.
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            // monthOfYear is zero-based, hence the +1; there is no zero padding,
                            // so month 0 and day 7 end in "-1-7". This text is sent as stime
                            // unchanged.
                            startTime.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
                        }
                    }

                    , c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();

            }
        });
        view.findViewById(R.id.end_time_layout).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            // Same format as the start date; the text is sent as etime.
                            endTime.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
                        }
                    }

                    , c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Checks run in order: start date, end date, then at least one type. isself and
                // isshare both start as "n", so a box must be ticked before any query is sent.
                if(TextUtils.isEmpty(startTime.getText().toString())){
                    ToastUtil.showShort("请输入开始日期");
                }else if(TextUtils.isEmpty(endTime.getText().toString())){
                    ToastUtil.showShort("请输入截止日期");
                }else if("n".equals(isself) && "n".equals(isshare)){
                    ToastUtil.showShort("请选择您要查询的订单类型");
                }else{
                    // loadHistory only dispatches the request, so the edit mode reset and the
                    // adapter clear below run before its reply and leave an empty list until the
                    // new pages arrive.
                    loadHistory();
                    mAdapter.setEditModel(false);

                    selfSum.setVisibility(View.VISIBLE);
                    allSelect.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    submit_all_button.setVisibility(View.GONE);
                    mAdapter.clearMap();
                    mAdapter.clear();
                }
            }
        });

        selfSum.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Toggles rather than sets, so it relies on the adapter being out of edit mode
                // whenever selfSum is visible.
                mAdapter.setEditModel(!mAdapter.isEditMode());

                selfSum.setVisibility(View.GONE);
                allSelect.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                submit_all_button.setVisibility(View.VISIBLE);

            }
        });

        allSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.setAllSelected();
            }
        });

        // Leaves edit mode without totalling and forgets the selected rows.
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mAdapter.setEditModel(!mAdapter.isEditMode());



                selfSum.setVisibility(View.VISIBLE);
                allSelect.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                submit_all_button.setVisibility(View.GONE);
                mAdapter.clearMap();
            }
        });

        // The two boxes are independent, so both types can be chosen and both lists will then
        // load.
        selfCargo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    isself = "y";
                }else{
                    isself = "n";
                }
            }
        });

        shareCargo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    isshare = "y";
                }else{
                    isshare = "n";
                }
            }
        });
    }
    /**
     * Sums unload_suttle as tonnage and transport_total as freight over the selected rows, with
     * the vehicle count being the number of rows. A row missing either key or holding a
     * non-numeric value makes Float.valueOf throw. With no rows selected it shows 0.0 tonnage, 0
     * vehicles and 0.0 freight.
     */
    private void showSelectedTotals(){
        ArrayList<JSONModel> infolist = mAdapter.getSelected();
        int vehicleCount = infolist.size();
        float tonnage = 0;
        float freight = 0;
        for(int i = 0; i < vehicleCount; i++){
            tonnage += Float.valueOf(infolist.get(i).getString("unload_suttle"));
            freight += Float.valueOf(infolist.get(i).getString("transport_total"));
        }

        // The float sums are turned into text by string concatenation, so 12.5 plus 3 shows as
        // 15.5.
        selfContent.setText(htmlString(tonnage + "", vehicleCount + "", freight + ""));
    }

    /**
     * The freight is in yuan. Html.fromHtml treats the newlines as plain whitespace, so the text
     * renders on one line.
     */
    private Spanned htmlString(String tonnage,String vehicleCount,String freight){
        return Html.fromHtml("<font color='#1c1c1c'>综合统计：\n</font><font color='#797979'> \n 装运量</font> <font color='#FF432F'>  " + tonnage + "  </font><font color='#797979'>吨，车数</font><font color='#FF432F'>  " + vehicleCount + "  </font><font color='#797979'>辆，运费</font><font color='#FF432F'>  " + freight + "  </font><font color='#797979'>元；</font>");
    }

    /**
     * Radio-group variant of the type choice: picking one type switches the other off, unlike the
     * two check boxes.
     */
    RadioGroup.OnCheckedChangeListener selectTypeCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.self_cargo:
                    isself = "y";
                    isshare = "n";
                    break;
                case R.id.share_cargo:
                    isself = "n";
                    isshare = "y";
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Request state: type is sent as is, isself and isshare hold "y" or "n", and the two list URLs
     * come from the total reply.
     */
    String type = "take";
    String isself = "n";
    String isshare = "n";
    String urlSelfList;
    String urlShareList;
    String stime;
    String etime;

    /**
     * Posts the date texts and type flags to the history-total endpoint; historyTotalListener
     * handles the reply and starts the list loading.
     */
    private void loadHistory() {
        String url = ContextProvider.getBaseURL() + "/order/historytotal";

        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, historyTotalListener);
        req.setMethod(Request.Method.POST);
        req.addParam("type", type);
        req.addParam("stime", startTime.getText().toString());
        req.addParam("etime", endTime.getText().toString());
        req.addParam("isself", isself);
        req.addParam("isshare", isshare);

        req.setParser(new JSONModelParser());
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showLong(error.getErrorMsg());
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);
    }
    /**
     * On success stores both list URLs, shows the server's totals in the header, then loads page
     * 1, so the list URLs are always set before load is called from here. On failure it hands the
     * result to ErrorHandler and shows its description.
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> historyTotalListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                urlSelfList = data.getModel().getString("self_list");
                urlShareList = data.getModel().getString("share_list");
                selfContent.setText(htmlString(data.getModel().getString("total_weight"),
                        data.getModel().getString("total_vehicle"),
                        data.getModel().getString("transport_total")));
                load(1);
            } else {
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(new BaseFragment(), data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", HistoryOrderDetailFragment.class);
            // The header occupies position 0, so the row's adapter index is position minus the
            // header count. The detail URL is prefixed with "" so a missing value is still passed
            // as a string.
            intent.putExtra("key.history.detail.url", "" + mAdapter.getItem(position - mListView.getHeaderViewsCount()).getString("detail_url"));
            startActivity(intent);
        }
    };



    /**
     * Requests the given page from each chosen list; with both types chosen two requests are made
     * for the same page.
     */
    private void load(int page) {
        if("y".equals(isself)){
            loadSelf(page);
        }
        if("y".equals(isshare)){
            loadShare(page);
        }
    }

    /**
     * Fetches one page of the self list from the URL the total reply supplied. The page number is
     * attached to the request as well as sent as a parameter.
     */
    private void loadSelf(int page) {
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(urlSelfList, historycargoListener);
        req.addParam("page", String.valueOf(page));
        req.addParam("pagenum", "8");
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError eror) {
                ToastUtil.showLong(eror.getErrorMsg());
            }
        });
        req.setAttachment(page);

        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * Same as loadSelf but against the share list URL; both report to historycargoListener.
     */
    private void loadShare(int page) {
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(urlShareList, historycargoListener);
        req.addParam("page", String.valueOf(page));
        req.addParam("pagenum", "8");

        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError eror) {
                ToastUtil.showLong(eror.getErrorMsg());
            }
        });
        req.setAttachment(page);

        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }


    /**
     * Shared by the self and share list requests, so with both types chosen each response is
     * passed to setData in the order the responses arrive.
     */
    private HttpRequest.ResultListener<ListResult<JSONModel>> historycargoListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {

            if (data.isSuccess()) {
                mAdapter.setData(data);
            } else {
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(new BaseFragment(), data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    /**
     * Lets the adapter ask for further pages; the page number goes through load, so it follows the
     * current isself and isshare flags.
     */
    private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {
        @Override
        public void onLoadPage(int page) {
            load(page);
        }
    };
}
