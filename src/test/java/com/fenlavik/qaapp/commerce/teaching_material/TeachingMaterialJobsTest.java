/*
 * Drives the teaching-material screens end to end as signed-in users, then checks both the list
 * rows and the server's commerce records. manage() signs in as the seller and opens the management
 * list, and openPublish() opens the publish form from it; each test calls them in that order.
 * pickImage() attaches one preview picture by answering the album request directly. To show that a
 * refused action sent nothing, request counters on AppHost.server are read before the action and
 * compared after it.
 */
package com.fenlavik.qaapp.commerce.teaching_material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.commerce.Shop;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.finance.DepositActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.CommercePaths;
import standin.OssServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TeachingMaterialJobsTest {

    /**
     * User id of the account manage() signs in with; the first test checks that the published
     * material is stored under this id.
     */
    private static final long SELLER = 10002;

    // Job 35: an expert publishes a material with a preview image, reprices it and delists it.
    @Test
    public void sellTeachingMaterial() throws Exception {
        ManageTeachingMaterialActivity manage = manage();
        PublishTeachingMaterialActivity publish = openPublish(manage);
        Shop.type(publish.findViewById(R.id.name_edt), "二叉树专题讲义.pdf");
        Shop.type(publish.findViewById(R.id.price_edt), "6.6");
        pickImage(publish);
        AppHost.click(publish.findViewById(R.id.publish_rl));
        Shop.confirm();
        AppHost.deliverResult(publish, manage);

        View root = manage.getWindow().getDecorView();
        // The row shows the price as typed, but the server keeps it in hundredths: "6.6" is stored
        // as 660, and the later "7" as 700.
        assertEquals("价格：6.6币", text(Shop.row(root, "二叉树专题讲义.pdf"), R.id.price_tv));
        CommercePaths.Material m = AppHost.server.commerce.material("二叉树专题讲义.pdf");
        assertEquals(SELLER, m.userId);
        assertEquals(660, m.price);
        assertEquals(1, m.images.length());
        // The single image entry holds an object key, so finding that key in the default bucket
        // proves the picked file was uploaded.
        assertNotNull(AppHost.oss.get(OssServer.DEFAULT_BUCKET, m.images.getJSONObject(0).getString("url")));

        AppHost.click(Shop.row(root, "二叉树专题讲义.pdf").findViewById(R.id.action_tv_1));
        EditPriceActivity edit = AppHost.next(EditPriceActivity.class);
        Shop.type(edit.findViewById(R.id.input_edt), "7");
        AppHost.click(edit.findViewById(R.id.price_confirm_rl));
        Shop.confirm();
        AppHost.deliverResult(edit, manage);
        // The list updates only after the result is delivered, so the test polls the row text
        // rather than asserting at once.
        AppHost.await("repriced", () -> "价格：7币".equals(text(Shop.row(root, "二叉树专题讲义.pdf"), R.id.price_tv)));
        assertEquals(700, m.price);

        AppHost.click(Shop.row(root, "二叉树专题讲义.pdf").findViewById(R.id.action_tv_2));
        Shop.confirm();
        // After delisting, the row's first action button offers relisting and the server record's
        // available flag turns false.
        AppHost.await("delisted", () -> "重新上架".equals(text(Shop.row(root, "二叉树专题讲义.pdf"), R.id.action_tv_1)));
        assertFalse(m.available);
        assertEquals("已下架资料", text(Shop.row(root, "二叉树专题讲义.pdf"), R.id.title_tv));
    }

    // Rule: a material without a name or without preview images is refused before anything is uploaded.
    @Test
    public void materialNeedsNameAndImages() throws Exception {
        PublishTeachingMaterialActivity publish = openPublish(manage());
        // The counter is read before both attempts, so the final check shows that neither refused
        // tap reached the publish endpoint.
        int published = AppHost.server.hits("/commerce/publish_teaching_material");
        Shop.type(publish.findViewById(R.id.price_edt), "5");
        // Only a price is filled in, so the name check fires first; the image check is reached
        // only once a name is present.
        AppHost.click(publish.findViewById(R.id.publish_rl));
        assertEquals("资料名称不能为空", ShadowToast.getTextOfLatestToast());
        Shop.type(publish.findViewById(R.id.name_edt), "没有预览图.pdf");
        AppHost.click(publish.findViewById(R.id.publish_rl));
        assertEquals("请至少提供1张预览图", ShadowToast.getTextOfLatestToast());

        // Waiting gives any late request time to happen before checking that the form stayed open
        // and nothing was stored.
        AppHost.settle(500);
        assertFalse(publish.isFinishing());
        assertEquals(published, AppHost.server.hits("/commerce/publish_teaching_material"));
        assertNull(AppHost.server.commerce.material("没有预览图.pdf"));
    }

    // Rule: an order is refused on the phone when the balance is short, and the balance leads to deposit.
    @Test
    public void shortBalanceRefusesOrderAndLeadsToDeposit() throws Exception {
        // The balance is set on the server before user 10004 signs in, so the list can already
        // mark the material as unaffordable.
        Shop.setBalance(10004, 100);
        MainActivity main = AppHost.signIn("13800000004");
        ChatActivity chat = ChatSteps.chatFromList(main, "陈老师");
        Shop.panelItem(chat, R.id.layout_4);
        TeachingMaterialListActivity list = AppHost.next(TeachingMaterialListActivity.class);
        View row = Shop.row(list.getWindow().getDecorView(), "考研数学一真题解析.pdf");
        // The shortage label is visible before any tap, so the list itself compares the price with
        // the balance.
        assertTrue(row.findViewById(R.id.insufficient_tv).isShown());
        int orders = AppHost.server.hits("/commerce/create_order");
        AppHost.click(row.findViewById(R.id.action_tv));
        assertEquals("下单失败，余额不足", ShadowToast.getTextOfLatestToast());

        AppHost.click(row.findViewById(R.id.balance_tv));
        assertNotNull(AppHost.next(DepositActivity.class));
        // No order request was sent and the balance is unchanged, while the list stays open
        // beneath the deposit screen.
        assertEquals(orders, AppHost.server.hits("/commerce/create_order"));
        assertEquals(100, Shop.balance(10004));
        assertFalse(list.isFinishing());
    }

    /**
     * Signs in as the seller, opens the tab at index 4 and taps its "付费资料" entry, then returns the
     * management screen that this starts.
     */
    private static ManageTeachingMaterialActivity manage() throws Exception {
        MainActivity main = AppHost.signIn("13800000002");
        Shop.tap(AppHost.tab(main, 4), "付费资料");
        return AppHost.next(ManageTeachingMaterialActivity.class);
    }

    private static PublishTeachingMaterialActivity openPublish(ManageTeachingMaterialActivity manage) {
        Shop.tap(manage.getWindow().getDecorView(), "发布资料");
        return AppHost.next(PublishTeachingMaterialActivity.class);
    }

    /** Adds an image as a user does: the add cell, the album, and the picture the album hands back. */
    private static void pickImage(PublishTeachingMaterialActivity publish) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        AppHost.click(publish.findViewById(R.id.image_layout).findViewById(R.id.add_ib));
        AppHost.click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.album_btn));
        // The album activity never runs; its start intent is only checked and then answered with a
        // result.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectAlbumActivity.class.getName(), picker.getComponent().getClassName());

        // A real PNG file is written because the form receives file paths, under
        // "ticked_image_path_list", and reads the image from disk.
        File file = new File(app.getCacheDir(), "notes_page.png");
        Files.write(file.toPath(), OssServer.placeholderPng(120, 160, 0xE6DCC8));
        ArrayList<String> ticked = new ArrayList<>();
        ticked.add(file.getAbsolutePath());
        shadowOf(publish).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ticked_image_path_list", ticked));
        // Gives the image list time to load the picture before the caller taps publish.
        AppHost.settle(300);
    }

    /**
     * Finds the view under root and returns its text; a missing id or a view that is not a
     * TextView fails the test with an exception.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
