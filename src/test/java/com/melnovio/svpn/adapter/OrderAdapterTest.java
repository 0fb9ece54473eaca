/*
 * Fills an OrderAdapter directly with two pages of hand-built OrderInfo objects. It inflates rows
 * into a detached FrameLayout to read their id, price and status color. A final null page shows
 * how the adapter treats an empty first page.
 */
package com.melnovio.svpn.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnovio.common.pay.entity.OrderInfo;
import com.melnovio.svpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job 33: the order history pages in (page 1 replaces, later pages append) and marks an unpaid
 * order in red, with the price in whole dollars.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderAdapterTest {

    /**
     * Sets only the fields a row shows; unit_price is given in cents.
     */
    private static OrderInfo order(int id, String state, int cents) {
        OrderInfo info = new OrderInfo();
        info.id = id;
        info.state = state;
        info.unit_price = cents;
        info.goods_name = "1 year";
        info.created_at = "2026-01-01";
        return info;
    }

    private static TextView field(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void pagesAppendAndUnpaidOrdersStandOut() {
        OrderAdapter adapter = new OrderAdapter();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        adapter.setOrders(new ArrayList<>(Arrays.asList(order(1, "unpaid", 2999))), 1);
        adapter.setOrders(Arrays.asList(order(2, "paid", 4999)), 2);
        // Page 1 holds order 1 and page 2 adds order 2, giving a count of 2 in that order.
        assertEquals(2, adapter.getCount());

        View unpaid = adapter.getView(0, null, parent);
        View paid = adapter.getView(1, null, parent);
        assertEquals("1", field(unpaid, R.id.tv_order_id).getText().toString());
        // 2999 cents is shown as $29: the cents are dropped, not rounded up to $30.
        assertEquals("$29", field(unpaid, R.id.tv_order_price).getText().toString());
        assertEquals(Color.parseColor("#f0332a"), field(unpaid, R.id.tv_order_status).getCurrentTextColor());
        // The paid row must use some other status color.
        assertNotEquals(Color.parseColor("#f0332a"), field(paid, R.id.tv_order_status).getCurrentTextColor());

        // A null first page empties the adapter rather than failing.
        adapter.setOrders(null, 1);
        assertEquals(0, adapter.getCount());
    }
}
