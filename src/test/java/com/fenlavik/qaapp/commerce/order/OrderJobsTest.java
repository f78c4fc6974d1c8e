/*
 * Tests orders as buyer and seller. The server places an order directly, then the test signs in
 * and finds the order's row by its order number in a list or a chat. It taps an action, confirms
 * the popup, and waits for the row's button text to show the new state. Balances and order fields
 * are then read back from the server. act, row and text keep these steps the same for the bought,
 * sold and service order lists.
 */
package com.fenlavik.qaapp.commerce.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.commerce.Shop;
import com.fenlavik.qaapp.commerce.teaching_assistance.TeachingAssistanceListActivity;
import com.fenlavik.qaapp.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.CommercePaths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class OrderJobsTest {

    private static final long BUYER = 10004;
    private static final long SELLER = 10001;

    // Job 33: the buyer pays an order and praises it in the bought list; the seller earns its share.
    @Test
    public void buyerPaysAndPraisesInBoughtList() throws Exception {
        // Balances are in hundredths, so 10000 is 100 币.
        Shop.setBalance(BUYER, 10000);
        CommercePaths.Order order = AppHost.server.commerce.placeOrder(BUYER, 2,
                AppHost.server.commerce.material("考研数学一真题解析.pdf").id);
        // The seller's earnings are read before payment so the rise can be checked.
        int earnings = AppHost.server.state.user(SELLER).info.optInt("earning_balance");

        OrderListActivity bought = orders(AppHost.signIn("13800000004"), "我购买的");
        assertEquals("陈老师", text(row(bought, order), R.id.nickname_tv));
        act(bought, order, R.id.pay_tv, "已付款");
        assertEquals(CommercePaths.STATUS_PAID, order.status);
        // Paying must add 840 to the seller's earnings balance.
        assertEquals(earnings + 840, AppHost.server.state.user(SELLER).info.optInt("earning_balance"));
        act(bought, order, R.id.favour_tv, "已好评");
        assertTrue(order.favoured);
    }

    // Job 33: the seller refunds a pending order in the sold list; the buyer gets the price back.
    @Test
    public void sellerRefundsInSoldList() throws Exception {
        Shop.setBalance(BUYER, 10000);
        CommercePaths.Order order = AppHost.server.commerce.placeOrder(BUYER, 1,
                AppHost.server.commerce.assistance(SELLER, "单题答疑").id);
        // Placing the order already took its price from the buyer: 10000 − 500 = 9500, where 500
        // is the 5币 shown for 单题答疑, in hundredths.
        assertEquals(9500, Shop.balance(BUYER));

        OrderListActivity sold = orders(AppHost.signIn("13800000001"), "我卖出的");
        assertEquals("赵同学", text(row(sold, order), R.id.nickname_tv));
        act(sold, order, R.id.refund_tv, "已退款");
        assertEquals(CommercePaths.STATUS_REFUNDED, order.status);
        // The refund gives the 500 back, so the balance is 10000 again.
        assertEquals(10000, Shop.balance(BUYER));
    }

    // Job 33: the buyer pays from the order message in the chat; the service's own order list shows the order.
    @Test
    public void payFromChatAndSeeServiceOrders() throws Exception {
        Shop.setBalance(BUYER, 10000);
        CommercePaths.Order order = AppHost.server.commerce.placeOrder(BUYER, 1,
                AppHost.server.commerce.assistance(SELLER, "一对一辅导（1小时）").id);

        ChatActivity chat = ChatSteps.chatFromList(AppHost.signIn("13800000004"), "陈老师");
        View root = chat.getWindow().getDecorView();
        // In the chat the order shows as a message card, found by its order number.
        AppHost.click(Shop.row(root, "订单号：" + order.orderNo).findViewById(R.id.pay_tv));
        Shop.confirm();
        AppHost.await("paid in chat", () -> "已付款".equals(text(Shop.row(root, "订单号：" + order.orderNo), R.id.pay_tv)));
        assertEquals(CommercePaths.STATUS_PAID, order.status);

        // The third function panel item opens the seller's list of services.
        Shop.panelItem(chat, R.id.layout_3);
        TeachingAssistanceListActivity services = AppHost.next(TeachingAssistanceListActivity.class);
        // The service row's sold entry opens an order list for that service alone.
        AppHost.click(Shop.row(services.getWindow().getDecorView(), "一对一辅导（1小时）").findViewById(R.id.sold_ll));
        OrderListActivity list = AppHost.next(OrderListActivity.class);
        View row = row(list, order);
        assertEquals("赵同学", text(row, R.id.nickname_tv));
        assertEquals("60币", text(row, R.id.hidden_price_tv));
    }

    private static OrderListActivity orders(MainActivity main, String entry) {
        Shop.tap(AppHost.tab(main, 4), entry);
        return AppHost.next(OrderListActivity.class);
    }

    private static View row(OrderListActivity list, CommercePaths.Order order) {
        return Shop.row(list.getWindow().getDecorView(), "订单号：" + order.orderNo);
    }

    /** Taps an order's action, confirms, and waits until the row shows the new state. */
    private static void act(OrderListActivity list, CommercePaths.Order order, int actionId, String done) {
        AppHost.click(row(list, order).findViewById(actionId));
        Shop.confirm();
        // Waits on the same action view, whose label switches to the done text once the action
        // succeeds.
        AppHost.await(done, () -> done.equals(text(row(list, order), actionId)));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
