/*
 * Holds one profile label as a numeric ID, its display text and a drawable resource ID for its
 * icon, each readable and writable.
 */
package com.fenlavik.qaapp.user.home.info;

public class BasicInfoLabel {

    private int labelID;

    private String content;

    private int iconResID;

    /**
     * An iconResID of 0 means no icon, and BasicInfoLabelAdapter hides the icon view in that case.
     */
    public BasicInfoLabel(int labelID, String content, int iconResID) {
        this.labelID = labelID;
        this.content = content;
        this.iconResID = iconResID;
    }

    public int getLabelID() {
        return labelID;
    }

    public void setLabelID(int labelID) {
        this.labelID = labelID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIconResID() {
        return iconResID;
    }

    public void setIconResID(int iconResID) {
        this.iconResID = iconResID;
    }
}
