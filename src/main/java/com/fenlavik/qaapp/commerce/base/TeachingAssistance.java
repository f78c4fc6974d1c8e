package com.fenlavik.qaapp.commerce.base;

import org.json.JSONObject;

/**
 * 教学辅助（付费辅导服务）
 * One object serves two lists: the manage list (/commerce/load_teaching_assistance_item_list) sends
 * every service item with its title, and an assistance ID of zero or less while the user has not
 * opened it; the selling list (/commerce/load_selling_teaching_assistance_list) sends the opened
 * services of one user.
 */
public class TeachingAssistance
{
    /**
     * 服务项ID
     */
    private long itemID = -1;
    /**
     * 服务项名称
     */
    private String itemName = "";
    /**
     * 服务项分类标题，管理列表按它分组
     */
    private String title = "";
    /**
     * 服务项最低价格
     */
    private int minPrice = 100;
    /**
     * 教学辅助ID，未开通时不大于0
     */
    private long assistanceID = -1;
    /**
     * 教学辅助名称
     */
    private String assistanceName = "";
    /**
     * 发布者用户ID
     */
    private long userID = -1;
    /**
     * 价格
     */
    private int price = 0;
    /**
     * 售出数
     */
    private int soldCount = 0;
    /**
     * 好评数
     */
    private int favourCount = 0;
    /**
     * 是否上架
     */
    private boolean available = false;

    /**
     * IDs start at -1. A fresh instance therefore reads as an item with no opened assistance until
     * JSON says otherwise.
     */
    public TeachingAssistance()
    {
    }

    /**
     * Fills this instance from a server JSON object and returns it. Absent keys keep the current
     * values; a missing name falls back to the item name, so a list row always has a label.
     */
    public TeachingAssistance deserialize(JSONObject jsonObject) throws Exception
    {
        this.itemID = jsonObject.optLong("item_id", this.itemID);
        this.itemName = jsonObject.optString("item_name", this.itemName);
        this.title = jsonObject.optString("title", this.title);
        // Without "min_price" the floor stays at its starting value of 100, not 0.
        this.minPrice = jsonObject.optInt("min_price", this.minPrice);
        // If the manage list omits "assistance_id" for an unopened item, the -1 kept here also
        // counts as not opened, since it is not greater than 0.
        this.assistanceID = jsonObject.optLong("assistance_id", this.assistanceID);
        // The fallback is this.itemName, which was already updated from the same JSON above.
        // Moving this line before the item name read would fall back to a stale name.
        // Deserializing again without "assistance_name" replaces an earlier name with the item
        // name.
        this.assistanceName = jsonObject.optString("assistance_name", this.itemName);
        this.userID = jsonObject.optLong("user_id", this.userID);
        this.price = jsonObject.optInt("price", this.price);
        this.soldCount = jsonObject.optInt("sold_count", this.soldCount);
        this.favourCount = jsonObject.optInt("favour_count", this.favourCount);
        // org.json optBoolean also accepts the strings "true" and "false". Any other value keeps
        // the current flag.
        this.available = jsonObject.optBoolean("available", this.available);
        return this;
    }

    public long getItemID()
    {
        return itemID;
    }

    public void setItemID(long itemID)
    {
        this.itemID = itemID;
    }

    public String getItemName()
    {
        return itemName;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getMinPrice()
    {
        return minPrice;
    }

    public void setMinPrice(int minPrice)
    {
        this.minPrice = minPrice;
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

    public long getUserID()
    {
        return userID;
    }

    public void setUserID(long userID)
    {
        this.userID = userID;
    }

    public int getPrice()
    {
        return price;
    }

    public void setPrice(int price)
    {
        this.price = price;
    }

    public int getSoldCount()
    {
        return soldCount;
    }

    public void setSoldCount(int soldCount)
    {
        this.soldCount = soldCount;
    }

    public int getFavourCount()
    {
        return favourCount;
    }

    public void setFavourCount(int favourCount)
    {
        this.favourCount = favourCount;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    @Override
    public String toString()
    {
        return "TeachingAssistance{" +
                "itemID=" + itemID +
                ", itemName='" + itemName + '\'' +
                ", title='" + title + '\'' +
                ", minPrice=" + minPrice +
                ", assistanceID=" + assistanceID +
                ", assistanceName='" + assistanceName + '\'' +
                ", userID=" + userID +
                ", price=" + price +
                ", soldCount=" + soldCount +
                ", favourCount=" + favourCount +
                ", available=" + available +
                '}';
    }
}
