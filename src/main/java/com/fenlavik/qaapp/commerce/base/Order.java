/*
 * Holds one order record, either of the assistance type or the material type, as parsed from a
 * JSON object: what was bought, who bought and sold it, price and seller earnings, status, and
 * several flags. A caller builds an empty instance and then calls deserialize, which overwrites
 * fields in place and returns the same object. deserialize requires only "order_id". Every other
 * absent key leaves that field at its current value, except "order_no". The remaining members are
 * unchecked getters and setters plus a toString for logging, so no method keeps status, its
 * description and the paid/refunded flags in agreement.
 */
package com.fenlavik.qaapp.commerce.base;

import org.json.JSONObject;

/**
 * 订单
 */
public class Order
{
    /**
     * 订单类型 - 唱题
     */
    public static final int ORDER_TYPE_ASSISTANCE = 1;
    /**
     * 订单类型 - 电子材料
     */
    public static final int ORDER_TYPE_MATERIAL = 2;

    /**
     * 订单状态 - 待付款
     */
    public static final int ORDER_STATUS_PENDING = 0;
    /**
     * Display text paired with ORDER_STATUS_PENDING. Nothing in this class maps a status code to
     * its text, so statusDesc holds only what deserialize or setStatusDesc puts there.
     */
    public static final String ORDER_STATUS_PENDING_DESC = "待付款";
    /**
     * 订单状态 - 已付款
     */
    public static final int ORDER_STATUS_PAID = 1;
    /**
     * Display text for ORDER_STATUS_PAID, paired by convention only.
     */
    public static final String ORDER_STATUS_PAID_DESC = "已付款";
    /**
     * 订单状态 - 已退款
     */
    public static final int ORDER_STATUS_REFUNDED = 2;
    /**
     * Display text for ORDER_STATUS_REFUNDED, paired by convention only.
     */
    public static final String ORDER_STATUS_REFUNDED_DESC = "已退款";

    /**
     * 订单ID
     */
    private long orderID = -1;
    /**
     * 订单流水号
     */
    private String orderNo = "";
    /**
     * 购买方用户ID
     */
    private long buyerID = -1;
    /**
     * 购买方昵称
     */
    private String buyerNickname = "";
    /**
     * 购买方头像
     */
    private String buyerFaceUrl = "";
    /**
     * 卖出方ID
     */
    private long sellerID = -1;
    /**
     * 卖出方昵称
     */
    private String sellerNickname = "";
    /**
     * 卖出方头像
     */
    private String sellerFaceUrl = "";
    /**
     * 订单类型 - 唱题 / 电子材料
     */
    private int orderType = -1;
    /**
     * 辅助产品ID
     */
    private long assistanceID = -1;
    /**
     * 辅助产品名称
     */
    private String assistanceName = "";
    /**
     * 电子材料ID
     */
    private long materialID = -1;
    /**
     * 电子材料名称
     */
    private String materialName = "";
    /**
     * 文件类型
     */
    private String fileType = "";
    /**
     * 源价格
     */
    private int price = 0;
    /**
     * 卖出方收益
     */
    private int earnings = 0;
    /**
     * 订单状态 - 待付款 / 已付款 / 已退款
     */
    private int status = -1;
    /**
     * Read from "status_desc" separately from the status code, so the two can disagree. setStatus
     * does not update it.
     */
    private String statusDesc = "";
    /**
     * 是否已收藏
     */
    private boolean favoured = false;
    /**
     * 是否已付款
     */
    private boolean paid = false;
    /**
     * 是否自动付款
     */
    private boolean autoPaid = false;
    /**
     * 是否已退款
     */
    private boolean refunded = false;
    /**
     * 订单创建时间
     */
    private String createTime = "";

    /**
     * Each field keeps its declared sentinel: -1 for IDs, type and status, "" for text, 0 for
     * amounts and false for flags. deserialize keeps these for any key the JSON lacks.
     */
    public Order()
    {
    }

    /**
     * Mutates this instance and returns it, so new Order().deserialize(json) yields a filled
     * order. It throws org.json's JSONException when "order_id" is absent or not convertible to a
     * long.
     */
    public Order deserialize(JSONObject jsonObject) throws Exception
    {
        // This is the only required key, and it is read first. A bad id therefore aborts before
        // any other field changes.
        this.orderID = jsonObject.getLong("order_id");
        // This line has no fallback to the current value, unlike the lines after it. An absent key
        // sets orderNo to "", even on a reused instance.
        this.orderNo = jsonObject.optString("order_no");
        // Each opt call falls back to the field's current value. Example:
        // {"order_id":7,"price":100} on a new Order gives orderID 7, price 100, buyerID -1, status
        // -1, paid false and orderNo "".
        this.buyerID = jsonObject.optLong("buyer_id", this.buyerID);
        this.buyerNickname = jsonObject.optString("buyer_nickname", this.buyerNickname);
        this.buyerFaceUrl = jsonObject.optString("buyer_face_url", this.buyerFaceUrl);
        this.sellerID = jsonObject.optLong("seller_id", this.sellerID);
        this.sellerNickname = jsonObject.optString("seller_nickname", this.sellerNickname);
        this.sellerFaceUrl = jsonObject.optString("seller_face_url", this.sellerFaceUrl);
        // The order type is stored as given and not checked against the two type constants. Both
        // the assistance and the material fields are read whatever the type is.
        this.orderType = jsonObject.optInt("order_type", this.orderType);
        this.assistanceID = jsonObject.optLong("assistance_id", this.assistanceID);
        this.assistanceName = jsonObject.optString("assistance_name", this.assistanceName);
        this.materialID = jsonObject.optLong("material_id", this.materialID);
        this.materialName = jsonObject.optString("material_name", this.materialName);
        this.fileType = jsonObject.optString("file_type", this.fileType);
        this.price = jsonObject.optInt("price", this.price);
        this.earnings = jsonObject.optInt("earnings", this.earnings);
        // Any int is accepted here, not only the three status constants. With no key, a new order
        // keeps -1, which matches none of them.
        this.status = jsonObject.optInt("status", this.status);
        this.statusDesc = jsonObject.optString("status_desc", this.statusDesc);
        this.favoured = jsonObject.optBoolean("favoured", this.favoured);
        // The paid, auto-paid and refunded flags come from their own keys and are not derived from
        // or checked against status.
        this.paid = jsonObject.optBoolean("paid", this.paid);
        this.autoPaid = jsonObject.optBoolean("auto_paid", this.autoPaid);
        this.refunded = jsonObject.optBoolean("refunded", this.refunded);
        this.createTime = jsonObject.optString("create_time", this.createTime);
        // Returns the same object that was filled, not a copy.
        return this;
    }

    public long getOrderID()
    {
        return orderID;
    }

    /**
     * Like every setter here, this stores the value without validation. A null passed to a String
     * setter is kept and later prints as null in toString.
     */
    public void setOrderID(long orderID)
    {
        this.orderID = orderID;
    }

    public String getOrderNo()
    {
        return orderNo;
    }

    public void setOrderNo(String orderNo)
    {
        this.orderNo = orderNo;
    }

    public long getBuyerID()
    {
        return buyerID;
    }

    public void setBuyerID(long buyerID)
    {
        this.buyerID = buyerID;
    }

    public String getBuyerNickname()
    {
        return buyerNickname;
    }

    public void setBuyerNickname(String buyerNickname)
    {
        this.buyerNickname = buyerNickname;
    }

    public String getBuyerFaceUrl()
    {
        return buyerFaceUrl;
    }

    public void setBuyerFaceUrl(String buyerFaceUrl)
    {
        this.buyerFaceUrl = buyerFaceUrl;
    }

    public long getSellerID()
    {
        return sellerID;
    }

    public void setSellerID(long sellerID)
    {
        this.sellerID = sellerID;
    }

    public String getSellerNickname()
    {
        return sellerNickname;
    }

    public void setSellerNickname(String sellerNickname)
    {
        this.sellerNickname = sellerNickname;
    }

    public String getSellerFaceUrl()
    {
        return sellerFaceUrl;
    }

    public void setSellerFaceUrl(String sellerFaceUrl)
    {
        this.sellerFaceUrl = sellerFaceUrl;
    }

    public int getOrderType()
    {
        return orderType;
    }

    /**
     * Changing the type leaves the assistance and material fields as they were.
     */
    public void setOrderType(int orderType)
    {
        this.orderType = orderType;
    }

    public long getAssistanceID()
    {
        return assistanceID;
    }

    public void setAssistanceID(long assistanceID)
    {
        this.assistanceID = assistanceID;
    }

    public String getAssistanceName()
    {
        return assistanceName;
    }

    public void setAssistanceName(String assistanceName)
    {
        this.assistanceName = assistanceName;
    }

    public long getMaterialID()
    {
        return materialID;
    }

    public void setMaterialID(long materialID)
    {
        this.materialID = materialID;
    }

    public String getMaterialName()
    {
        return materialName;
    }

    public void setMaterialName(String materialName)
    {
        this.materialName = materialName;
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    public int getPrice()
    {
        return price;
    }

    public void setPrice(int price)
    {
        this.price = price;
    }

    public int getEarnings()
    {
        return earnings;
    }

    /**
     * The value is stored independently of price. The class does not relate earnings to price.
     */
    public void setEarnings(int earnings)
    {
        this.earnings = earnings;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Changes only the code. statusDesc, paid and refunded stay as they were.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getStatusDesc()
    {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc)
    {
        this.statusDesc = statusDesc;
    }

    public boolean isFavoured()
    {
        return favoured;
    }

    public void setFavoured(boolean favoured)
    {
        this.favoured = favoured;
    }

    public boolean isPaid()
    {
        return paid;
    }

    /**
     * Not tied to status. Setting paid true does not move status to ORDER_STATUS_PAID.
     */
    public void setPaid(boolean paid)
    {
        this.paid = paid;
    }

    public boolean isAutoPaid()
    {
        return autoPaid;
    }

    public void setAutoPaid(boolean autoPaid)
    {
        this.autoPaid = autoPaid;
    }

    public boolean isRefunded()
    {
        return refunded;
    }

    public void setRefunded(boolean refunded)
    {
        this.refunded = refunded;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    @Override
    public String toString()
    {
        // Lists every field except orderNo. String fields are wrapped in single quotes; numbers
        // and booleans are printed bare.
        return "Order{" +
                "orderID=" + orderID +
                ", buyerID=" + buyerID +
                ", buyerNickname='" + buyerNickname + '\'' +
                ", buyerFaceUrl='" + buyerFaceUrl + '\'' +
                ", sellerID=" + sellerID +
                ", sellerNickname='" + sellerNickname + '\'' +
                ", sellerFaceUrl='" + sellerFaceUrl + '\'' +
                ", orderType=" + orderType +
                ", assistanceID=" + assistanceID +
                ", assistanceName='" + assistanceName + '\'' +
                ", materialID=" + materialID +
                ", materialName='" + materialName + '\'' +
                ", fileType='" + fileType + '\'' +
                ", price=" + price +
                ", earnings=" + earnings +
                ", status=" + status +
                ", statusDesc='" + statusDesc + '\'' +
                ", favoured=" + favoured +
                ", paid=" + paid +
                ", autoPaid=" + autoPaid +
                ", refunded=" + refunded +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
