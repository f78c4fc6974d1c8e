package com.fenlavik.qaapp.user.finance.base;

import com.fenlavik.qaapp.utils.RMBUtil;

import org.json.JSONObject;

/**
 * One video-membership renew option: "days" of membership for "price", paid from the payment
 * balance and in its unit (hundredths of a 回答币). "expire_date" is the expiry the membership
 * would have after renewing with this option.
 */
public class RenewOption {

    private int days = 0;
    private int price = 0;
    /**
     * "--" is shown until the server sends an expiry.
     */
    private String expireDate = "--";

    /**
     * "days" is required; the other keys keep their current values when absent.
     */
    public RenewOption deserialize(JSONObject jsonObject) throws Exception {
        // getInt throws when "days" is missing or not a number.
        this.days = jsonObject.getInt("days");
        this.price = jsonObject.optInt("price", this.price);
        this.expireDate = jsonObject.optString("expire_date", this.expireDate);
        return this;
    }

    public String getDaysDesc() {
        return days + "天";
    }

    public String getPriceDesc() {
        // The price is in hundredths of a 回答币 and is converted before being shown.
        return RMBUtil.getHuiDaBiAmountByPrice(price) + "回答币";
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
