package com.fenlavik.qaapp.chat.article_group.column;

import org.json.JSONObject;

/**
 * 栏目：帖子所属的大类。The feed filters posts by column, and a new post names one column.
 */
public class Column {

    /**
     * -1 until set by a constructor or by deserialize.
     */
    private int columnID = -1;
    private String columnName = "";

    public Column() {
    }

    public Column(int columnID, String columnName) {
        this.columnID = columnID;
        this.columnName = columnName;
    }

    /**
     * column_id is required and throws when missing; a missing column_name keeps the current name.
     */
    public Column deserialize(JSONObject object) throws Exception {
        columnID = object.getInt("column_id");
        // A missing name leaves "" on a fresh Column, and callers call contains() on it.
        columnName = object.optString("column_name", columnName);
        return this;
    }

    public int getColumnID() {
        return columnID;
    }

    public void setColumnID(int columnID) {
        this.columnID = columnID;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
