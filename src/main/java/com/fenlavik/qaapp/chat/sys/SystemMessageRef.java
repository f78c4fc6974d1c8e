package com.fenlavik.qaapp.chat.sys;

import org.json.JSONObject;

/**
 * A highlighted, tappable range inside a system message's detail text, and what it points at.
 * highlightStart is inclusive and highlightEnd exclusive, as SpannableString.setSpan takes them.
 */
public class SystemMessageRef {

    /**
     * These are the values "ref_type" carries. The default of -1 matches none of them, so a ref
     * without "ref_type" points nowhere.
     */
    public static final int REF_TYPE_USER = 1;           // 用户 → 个人主页
    public static final int REF_TYPE_ARTICLE_GROUP = 2;  // 帖子 → 浏览帖子
    public static final int REF_TYPE_VIDEO_ALBUM = 3;    // 合集 → 合集详情
    public static final int REF_TYPE_BOUGHT_ORDER = 4;   // 我买到的订单
    public static final int REF_TYPE_SOLD_ORDER = 5;     // 我卖出的订单

    /**
     * Both range ends at -1 mean no range. Real offsets come only from deserialize or the setters.
     */
    private int highlightStart = -1;
    private int highlightEnd = -1;
    private int refType = -1;
    private long refID = -1;

    public SystemMessageRef() {
    }

    /**
     * Absent keys keep the current values, so a fresh ref without a range stays at -1 and is
     * skipped by the adapter.
     */
    public SystemMessageRef deserialize(JSONObject object) throws Exception {
        highlightStart = object.optInt("highlight_start", highlightStart);
        highlightEnd = object.optInt("highlight_end", highlightEnd);
        refType = object.optInt("ref_type", refType);
        // The ID is read as a long, so IDs beyond the int range survive. -1 stays when "ref_id" is
        // absent.
        refID = object.optLong("ref_id", refID);
        return this;
    }

    public int getHighlightStart() {
        return highlightStart;
    }

    public void setHighlightStart(int highlightStart) {
        this.highlightStart = highlightStart;
    }

    public int getHighlightEnd() {
        return highlightEnd;
    }

    public void setHighlightEnd(int highlightEnd) {
        this.highlightEnd = highlightEnd;
    }

    public int getRefType() {
        return refType;
    }

    public void setRefType(int refType) {
        this.refType = refType;
    }

    public long getRefID() {
        return refID;
    }

    public void setRefID(long refID) {
        this.refID = refID;
    }
}
