/*
 * Client-side wrapper for the commerce endpoints. Every method builds an authenticated request on
 * the given activity with the default user added, names an endpoint path, passes its arguments as
 * alternating name and value pairs, and executes the request. Most methods hand the caller's
 * callback straight through. Publishing an assistance, publishing a material and creating an order
 * instead wrap it: on success they first update the cached self user's counters or balance and
 * save that user to the local database, then forward the result. List loaders send prevID and
 * prevScore unchanged as prev_id and prev_score.
 */
package com.fenlavik.qaapp.commerce;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.AuthHttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;

import org.json.JSONObject;

public class CommerceProvider {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static CommerceProvider commerceProvider;

    public static CommerceProvider getInstance() {
        // The unlocked test avoids synchronizing once the instance exists. The second test inside
        // the lock stops two threads that both saw null from each creating one.
        if (commerceProvider == null) {
            synchronized (CommerceProvider.class) {
                if (commerceProvider == null) {
                    commerceProvider = new CommerceProvider();
                }
            }
        }

        return commerceProvider;
    }

    // 加载某个用户发布的教学辅助列表
    public void loadSellingTeachingAssistanceList(IActivity aty, long userID, IHttpCallBack callBack) {
        // Only the seller id is sent, and the response reaches callBack unchanged.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/load_selling_teaching_assistance_list")
                .params("seller_id", userID)
                .callback(callBack)
                .execute();
    }

    // 加载某个用户发布的教学资料列表
    public void loadSellingTeachingMaterialList(IActivity aty, long userID, IHttpCallBack callBack) {
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/load_selling_teaching_material_list")
                .params("seller_id", userID)
                .callback(callBack)
                .execute();
    }

    // 搜索教学资料
    public void searchTeachingMaterial(IActivity aty, String keywords, long prevID, String prevScore, IHttpCallBack callBack) {
        // The keywords go under the singular name keyword, alongside the paging values.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/search_teaching_material")
                .params("keyword", keywords, "prev_id", prevID, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    // 获取教学辅助列表
    public void loadTeachingAssistanceItemList(IActivity aty, IHttpCallBack callBack) {
        // params() is called with no pairs, so the request carries only what the request class
        // adds itself.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/load_teaching_assistance_item_list")
                .params()
                .callback(callBack)
                .execute();
    }

    // 获取教学资料列表
    public void loadTeachingMaterialItemList(IActivity aty, IHttpCallBack callBack) {
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/load_teaching_material_item_list")
                .params()
                .callback(callBack)
                .execute();
    }

    // 发布教学辅助
    public void publishTeachingAssistance(IActivity aty, long itemID, String appointedName, int price, IHttpCallBack callBack) {
        // appointedName is sent as item_name next to the item id and the int price.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/publish_teaching_assistance")
                .params("item_id", itemID, "item_name", appointedName, "price", price)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // This runs only after the server accepts. The cached self user's
                        // assistance count rises by one and the user is saved, so local counts
                        // match without a reload.
                        User currentUser = UserProvider.getInstance().getSelfUser();

                        currentUser.getInfo().assistanceCount++;

                        // Uses the same file name and version as the other two handlers here; all
                        // three must change together.
                        DatabaseHelper databaseHelper = new DatabaseHelper(aty, "huida_250219.db", null, 37);
                        databaseHelper.putUser(currentUser);

                        // The caller may pass null; the local update still happens.
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Errors are forwarded without touching the cached user.
                        if (callBack != null) {
                            callBack.onError(errorCode, errorMessage);
                        }
                    }
                })
                .execute();
    }

    // 修改某个教学辅助的价格
    public void modifyTeachingAssistancePrice(IActivity aty, long assistanceID, int newPrice, IHttpCallBack callBack) {
        // The new price goes out as given; the cached user is not changed.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/modify_teaching_assistance_price")
                .params("assistance_id", assistanceID, "price", newPrice)
                .callback(callBack)
                .execute();
    }

    // 修改某个教学辅助是否上架
    public void modifyTeachingAssistanceAvailable(IActivity aty, long assistanceID, boolean isSelling, IHttpCallBack callBack) {
        // isSelling is sent as the boolean value of available.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/modify_teaching_assistance_available")
                .params("assistance_id", assistanceID, "available", isSelling)
                .callback(callBack)
                .execute();
    }

    // 发布教学资料
    public void publishTeachingMaterial(IActivity aty, String appointedName, String imageList, int price, IHttpCallBack callBack) {
        // imageList is sent as one string under image_list.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/publish_teaching_material")
                .params("filename", appointedName, "image_list", imageList, "price", price)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        User currentUser = UserProvider.getInstance().getSelfUser();

                        // Same pattern as publishing an assistance, but materialCount is the
                        // counter raised.
                        currentUser.getInfo().materialCount++;

                        DatabaseHelper databaseHelper = new DatabaseHelper(aty, "huida_250219.db", null, 37);
                        databaseHelper.putUser(currentUser);

                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callBack != null) {
                            callBack.onError(errorCode, errorMessage);
                        }
                    }
                })
                .execute();
    }

    // 修改某个教学资料的价格
    public void modifyTeachingMaterialPrice(IActivity aty, long materialID, int newPrice, IHttpCallBack callBack) {
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/modify_teaching_material_price")
                .params("material_id", materialID, "price", newPrice)
                .callback(callBack)
                .execute();
    }

    // 修改某个教学资料是否上架
    public void modifyTeachingMaterialAvailable(IActivity aty, long materialID, boolean isSelling, IHttpCallBack callBack) {
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/modify_teaching_material_available")
                .params("material_id", materialID, "available", isSelling)
                .callback(callBack)
                .execute();
    }

    // 创建订单
    public void createOrder(IActivity aty,long sellerID, int orderType, long assistantID, long materialID, IHttpCallBack callBack) {
        // Both item ids are sent whatever orderType is.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/create_order")
                .params("seller_id", sellerID, "order_type", orderType, "assistance_id", assistantID, "material_id", materialID)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // The charged price comes from the response. JSONObject.getInt throws if
                        // price is missing or not numeric, which ends this handler before the
                        // local update and before callBack.onSuccess.
                        int price = data.getInt("price");

                        User currentUser = UserProvider.getInstance().getSelfUser();

                        // An id above zero marks that item as part of the order, so both counters
                        // can rise: assistantID 12 with materialID 0 raises only
                        // assistanceBoughtCount.
                        if (assistantID > 0) {
                            currentUser.getInfo().assistanceBoughtCount++;
                        }

                        if (materialID > 0) {
                            currentUser.getInfo().materialBoughtCount++;
                        }

                        // The balance drops by the server's price: 500 with a price of 120 becomes
                        // 380.
                        currentUser.getInfo().paymentBalance -= price;

                        DatabaseHelper databaseHelper = new DatabaseHelper(aty, "huida_250219.db", null, 37);
                        databaseHelper.putUser(currentUser);

                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callBack != null) {
                            callBack.onError(errorCode, errorMessage);
                        }
                    }
                })
                .execute();
    }

    // 付款
    public void payOrder(IActivity aty, long orderID, IHttpCallBack callBack) {
        // Paying, refunding and favouring send only the order id and leave the cached user
        // untouched.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/pay_order")
                .params("order_id", orderID)
                .callback(callBack)
                .execute();
    }

    // 退款
    public void refundOrder(IActivity aty, long orderID, IHttpCallBack callBack) {
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/refund_order")
                .params("order_id", orderID)
                .callback(callBack)
                .execute();
    }

    // 好评
    public void favourOrder(IActivity aty, long orderID, IHttpCallBack callBack) {
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/favour_order")
                .params("order_id", orderID)
                .callback(callBack)
                .execute();
    }

    // 加载已买订单表
    public void loadBoughtOrderList(IActivity aty, long prevID, String prevScore, IHttpCallBack callBack) {
        // The bought and sold lists take the same paging values and differ only in endpoint.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/load_bought_order_list")
                .params("prev_id", prevID, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    // 加载已卖订单表
    public void loadSoldOrderList(IActivity aty, long prevID, String prevScore, IHttpCallBack callBack) {
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/load_sold_order_list")
                .params("prev_id", prevID, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    // 加载一种教学辅助对应的所有订单
    public void loadTeachingAssistanceOrderList(IActivity aty, long assistanceID, long prevID, String prevScore, IHttpCallBack callBack) {
        // Orders are filtered by assistance_id, with paging values passed as for the other lists.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/load_teaching_assistance_order_list")
                .params("assistance_id", assistanceID, "prev_id", prevID, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    // 加载一种教学资料对应的所有订单
    public void loadTeachingMaterialOrderList(IActivity aty, long materialID, long prevID, String prevScore, IHttpCallBack callBack) {
        // Works like the assistance order list, with material_id naming the material.
        new AuthHttpRequest(aty).addDefaultUser()
                .url("/commerce/load_teaching_material_order_list")
                .params("material_id", materialID, "prev_id", prevID, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }
}
