/*
 * Models one selectable entry that is either a child tag or a category header, told apart by
 * tabType, plus a selected flag that the list screens toggle. Server JSON fills an instance
 * through deserialize, which always marks it as a child tag. serialize writes back only the id and
 * name.
 */
package com.fenlavik.qaapp.chat.option_tab.base;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 选项标签
 * **/
public class OptionTab implements Serializable,Cloneable{

    /**
     * Values for tabType; the grid screens use them to pick cell width and to skip headers when
     * matching selections.
     */
    public static final int TYPE_OF_TAB=1;//子项
    public static final int TYPE_OF_CAT=2;//分类

    private int tabID;//标签ID
    private String tabName;//标签名称
    private int tabType;//类型。区分是子标签还是分类。对应 TYPE_OF_*
    private boolean selected=false;//是否被选中

    /**
     * A value of -1 for the ID and type marks an instance not yet filled by deserialize.
     */
    public OptionTab(){
        this.tabID=-1;
        this.tabName="";
        this.tabType=-1;
    }

    public OptionTab(int tabID,String tabName,int tabType){
        this.tabID=tabID;
        this.tabName=tabName;
        this.tabType=tabType;
    }

    /**
     * "tab_id" is required, because getInt throws when it is absent. "tab_name" is optional and
     * falls back to the current name. The type is forced to TYPE_OF_TAB, so category headers must
     * be built through the three-argument constructor instead.
     */
    public OptionTab deserialize(JSONObject jsonObject) throws Exception{
        this.tabID = jsonObject.getInt("tab_id");
        this.tabName = jsonObject.optString("tab_name", tabName);
        this.tabType=TYPE_OF_TAB;
        return this;
    }

    /**
     * Only the id and name are written; the type and the selected flag are not kept. The method
     * returns null if building the JSON fails.
     */
    public JSONObject serialize(){
        try{
            return new JSONObject()
                    .put("tab_id",this.tabID)
                    .put("tab_name",this.tabName);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns a field-by-field copy made by Object.clone, so the copy starts with the same
     * selected flag.
     */
    @Override
    public OptionTab clone() throws CloneNotSupportedException {
        return (OptionTab)super.clone();
    }

    public int getTabID() {
        return tabID;
    }

    public void setTabID(int tabID) {
        this.tabID = tabID;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public int getTabType() {
        return tabType;
    }

    public void setTabType(int tabType) {
        this.tabType = tabType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "OptionTab{" +
                "tabID=" + tabID +
                ", tabName='" + tabName + '\'' +
                ", tabType=" + tabType +
                ", selected=" + selected +
                '}';
    }
}
