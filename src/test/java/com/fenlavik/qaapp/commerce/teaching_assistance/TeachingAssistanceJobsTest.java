/*
 * Tests paid tutoring services: buying one from a private chat, an expert opening, repricing,
 * delisting and relisting one, and the price range check. The flows use shared Shop steps: find a
 * row by text, tap its action and confirm the popup. The result is then read from the server's
 * commerce state and the row's labels. Prices are typed in 币 and stored in hundredths, so typing 8
 * stores 800. manage opens the service screen as the seller, and enterPrice covers the editor
 * round trip.
 */
package com.fenlavik.qaapp.commerce.teaching_assistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.commerce.Shop;
import com.fenlavik.qaapp.commerce.teaching_material.EditPriceActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.base.UserProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.CommercePaths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TeachingAssistanceJobsTest {

    private static final long BUYER = 10004;
    private static final long SELLER = 10001;

    // Job 32: a student buys a tutoring service from the private chat with the expert.
    @Test
    public void buyTutoringFromPrivateChat() throws Exception {
        // 100 币 in hundredths, enough for the 5币 service.
        Shop.setBalance(BUYER, 10000);
        MainActivity main = AppHost.signIn("13800000004");
        ChatActivity chat = ChatSteps.chatFromList(main, "陈老师");
        Shop.panelItem(chat, R.id.layout_3);
        TeachingAssistanceListActivity list = AppHost.next(TeachingAssistanceListActivity.class);
        View row = Shop.row(list.getWindow().getDecorView(), "单题答疑");
        assertEquals("5币", text(row, R.id.price_tv));
        AppHost.click(row.findViewById(R.id.action_tv));
        Shop.confirm();
        // The service list closes once the order is made.
        AppHost.await("order made", list::isFinishing);

        assertEquals("下单成功", ShadowToast.getTextOfLatestToast());
        // 10000 − 500 = 9500, and the app's own copy of the user's balance must match the
        // server's.
        assertEquals(9500, Shop.balance(BUYER));
        assertEquals(9500, UserProvider.getInstance().getSelfUser().getInfo().paymentBalance);
        // Takes the last matching order the stream yields, since reduce keeps the later of each
        // pair.
        CommercePaths.Order order = AppHost.server.commerce.orders.values().stream()
                .filter(o -> o.buyerId == BUYER && o.name.equals("单题答疑")).reduce((a, b) -> b).get();
        assertEquals(SELLER, order.sellerId);
        assertEquals(CommercePaths.STATUS_PENDING, order.status);
        // The order card comes as a new message, and tapping the new-message notice brings the
        // chat to it.
        Shop.tap(chat.getWindow().getDecorView(), "1条新消息");
        View card = Shop.row(chat.getWindow().getDecorView(), "订单号：" + order.orderNo);
        // An unpaid order card offers 去付款.
        assertTrue(AppHost.visibleTexts(card).contains("去付款"));
    }

    // Job 34: an expert opens a tutoring service, reprices it, delists it and lists it again.
    @Test
    public void offerTutoring() throws Exception {
        ManageTeachingAssistanceActivity manage = manage();
        View root = manage.getWindow().getDecorView();
        // The first action of a service not yet opened starts the price editor.
        AppHost.click(Shop.row(root, "作业批改").findViewById(R.id.action_tv_1));
        enterPrice(manage, "8");
        AppHost.await("opened", () -> "价格：8币".equals(text(Shop.row(root, "作业批改"), R.id.price_tv)));
        CommercePaths.Assistance a = AppHost.server.commerce.assistance(SELLER, "作业批改");
        // 8 币 is stored as 800.
        assertEquals(800, a.price);

        AppHost.click(Shop.row(root, "作业批改").findViewById(R.id.action_tv_1));
        enterPrice(manage, "9.5");
        AppHost.await("repriced", () -> "价格：9.5币".equals(text(Shop.row(root, "作业批改"), R.id.price_tv)));
        // 9.5 币 is stored as 950.
        assertEquals(950, a.price);

        // The second action delists after a confirmation; the first action's label then offers
        // relisting.
        AppHost.click(Shop.row(root, "作业批改").findViewById(R.id.action_tv_2));
        Shop.confirm();
        AppHost.await("delisted", () -> "重新上架".equals(text(Shop.row(root, "作业批改"), R.id.action_tv_1)));
        assertFalse(a.available);
        AppHost.click(Shop.row(root, "作业批改").findViewById(R.id.action_tv_1));
        Shop.confirm();
        AppHost.await("listed", () -> "修改价格".equals(text(Shop.row(root, "作业批改"), R.id.action_tv_1)));
        assertTrue(a.available);
    }

    // Rule: EditPriceActivity refuses a price under the service's lowest price or over 50000 币 and sends nothing.
    @Test
    public void editPriceRefusesPricesOutOfRange() throws Exception {
        ManageTeachingAssistanceActivity manage = manage();
        // 学习规划 has not been opened yet, and the hint gives its lowest price as 20.
        AppHost.click(Shop.row(manage.getWindow().getDecorView(), "学习规划").findViewById(R.id.action_tv_1));
        EditPriceActivity edit = AppHost.next(EditPriceActivity.class);
        int published = AppHost.server.hits("/commerce/publish_teaching_assistance");
        Shop.type(edit.findViewById(R.id.input_edt), "10");
        // The hint updates while the price is typed, before any confirm.
        assertEquals("价格不能低于 20 回答币", text(edit.getWindow().getDecorView(), R.id.hint_input_tv));
        AppHost.click(edit.findViewById(R.id.price_confirm_rl));
        assertEquals("价格不能低于 20 回答币", ShadowToast.getTextOfLatestToast());
        Shop.type(edit.findViewById(R.id.input_edt), "60000");
        assertEquals("价格不能超过 50000 回答币", text(edit.getWindow().getDecorView(), R.id.hint_input_tv));
        // The over-limit price is confirmed too; what is checked afterwards is that nothing was
        // sent.
        AppHost.click(edit.findViewById(R.id.price_confirm_rl));

        // Settling gives any request time to arrive before the hits are counted.
        AppHost.settle(500);
        assertFalse(edit.isFinishing());
        assertEquals(published, AppHost.server.hits("/commerce/publish_teaching_assistance"));
        // The service was never created on the server.
        assertNull(AppHost.server.commerce.assistance(SELLER, "学习规划"));
    }

    private static ManageTeachingAssistanceActivity manage() throws Exception {
        MainActivity main = AppHost.signIn("13800000001");
        Shop.tap(AppHost.tab(main, 4), "付费服务");
        return AppHost.next(ManageTeachingAssistanceActivity.class);
    }

    /**
     * Waits for the editor, types the price, and confirms both the editor and its popup. It then
     * hands the editor's result to the manage screen so the row updates.
     */
    private static void enterPrice(ManageTeachingAssistanceActivity manage, String price) {
        EditPriceActivity edit = AppHost.next(EditPriceActivity.class);
        Shop.type(edit.findViewById(R.id.input_edt), price);
        AppHost.click(edit.findViewById(R.id.price_confirm_rl));
        Shop.confirm();
        AppHost.deliverResult(edit, manage);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
