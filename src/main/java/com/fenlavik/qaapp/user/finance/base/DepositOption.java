package com.fenlavik.qaapp.user.finance.base;

import com.fenlavik.qaapp.utils.RMBUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One deposit option: buying "quantity" 回答币 for "price" fen. It travels between the option
 * screens as a Serializable extra ("deposit_option").
 */
public class DepositOption implements Serializable {

    /**
     * Number of 回答币 bought; this is what the deposit requests send.
     */
    private int quantity = 0;
    /**
     * What the payment balance grows by, in the balance's own unit (hundredths of a 回答币), so
     * 60 回答币 add 6000.
     */
    private int amount = 0;
    /**
     * Price in fen.
     */
    private int price = 0;
    /**
     * Local selection state of the option grid; not sent by the server.
     */
    private boolean selected = false;

    /**
     * "quantity" is required; a missing "amount" is taken as quantity * 100.
     */
    public DepositOption deserialize(JSONObject jsonObject) throws Exception {
        // getInt throws when "quantity" is missing or not a number, so deserialize then throws.
        this.quantity = jsonObject.getInt("quantity");
        // Must follow the quantity read. For example, 60 回答币 without "amount" give 6000.
        this.amount = jsonObject.optInt("amount", quantity * 100);
        // Keeps the current price, 0 on a new object, when absent.
        this.price = jsonObject.optInt("price", this.price);
        return this;
    }

    public String getQuantityDesc() {
        return quantity + "回答币";
    }

    public String getPriceDesc() {
        // Takes the price in fen as stored.
        return RMBUtil.getNoZeroRMBYuan(price);
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
