/*
 * Data a share needs (page URL, title, description, image URL), filled from JSON by load and
 * consumed by WXApiProvider.share.
 */
package com.fenlavik.qaapp.wxapi;

import org.json.JSONObject;

public class WXShareInfo {
    public String webUrl;
    public String title;
    public String description;
    public String imageUrl;

    public WXShareInfo() {

    }

    /**
     * All four keys are required. If one is missing, getString throws, the error is logged and
     * null is returned, while fields set before the failure keep their new values.
     */
    public WXShareInfo load(JSONObject json) {
        try {
            webUrl = json.getString("web_url");
            title = json.getString("title");
            description = json.getString("description");
            imageUrl = json.getString("image_url");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return this;
    }
}
