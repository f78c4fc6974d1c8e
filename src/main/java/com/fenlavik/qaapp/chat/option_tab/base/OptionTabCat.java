package com.fenlavik.qaapp.chat.option_tab.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选项标签分类：一个分类及其下的子标签。
 */
public class OptionTabCat implements Serializable {

    /**
     * Stays -1 until deserialize reads cat_id.
     */
    private int catID = -1;//分类ID
    private String catName = "";//分类名称
    private List<OptionTab> tabList = new ArrayList<>();//分类下的标签

    public OptionTabCat() {
    }

    /**
     * cat_id is required and throws when missing. The tabs of "tab_list" replace the current list;
     * each one is read by OptionTab.deserialize, so each is a TYPE_OF_TAB entry.
     */
    public OptionTabCat deserialize(JSONObject jsonObject) throws Exception {
        this.catID = jsonObject.getInt("cat_id");
        // A missing cat_name keeps the current name.
        this.catName = jsonObject.optString("cat_name", catName);
        JSONArray tabArray = jsonObject.optJSONArray("tab_list");
        // A missing tab_list keeps the current tabs; an empty array gives an empty list.
        if (tabArray != null) {
            List<OptionTab> tabs = new ArrayList<>();
            for (int i = 0; i < tabArray.length(); i++) {
                tabs.add(new OptionTab().deserialize(tabArray.getJSONObject(i)));
            }
            // The list is replaced, not filled, so a list obtained from getTabList beforehand is
            // left unchanged.
            this.tabList = tabs;
        }
        return this;
    }

    public int getCatID() {
        return catID;
    }

    public void setCatID(int catID) {
        this.catID = catID;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public List<OptionTab> getTabList() {
        return tabList;
    }

    public void setTabList(List<OptionTab> tabList) {
        this.tabList = tabList;
    }
}
