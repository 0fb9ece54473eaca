/*
 * Shows the user's orders in a list. onCreate inflates the layout and finds the ListView.
 * setupList then attaches a new OrderAdapter, and loadOrders shows a loading indicator and
 * requests the orders from ApiClient. RxLife ties the request to this activity's lifecycle. The
 * success callback and the error callback each hide the indicator first, then fill the adapter or
 * show the error text as a toast.
 */
package com.melnovio.svpn.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;

import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.entity.OrderListInfo;
import com.melnovio.svpn.R;
import com.melnovio.svpn.adapter.OrderAdapter;

public class OrderListActivity extends BaseActivity {

    private ListView listView;
    private OrderAdapter adapter;

    private void loadOrders() {
        loading(R.string.loading, true);
        ApiClient.getInstance().getOrders()
                .as(RxLife.as(this))
                .subscribe(this::onOrdersLoaded, (OnError) this::showLoadError);
    }

    private void setupList() {
        // The adapter must be created before loadOrders runs, because onOrdersLoaded writes the
        // response into this field.
        adapter = new OrderAdapter();
        listView.setAdapter(adapter);
        loadOrders();
    }

    private void onOrdersLoaded(OrderListInfo info) throws Exception {
        stopLoading();
        adapter.setOrders(info.orders, 1);
    }

    void showLoadError(ApiError error) throws Exception {
        stopLoading();
        ToastUtils.showText(this, error.getMessage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        listView = (ListView) findViewById(R.id.list);
        setupList();
    }
}
