package com.fenlavik.qaapp.chat.message.base;

import org.json.JSONObject;

/**
 * 图片信息
 */
public class ImageInfo implements Cloneable {

    /**
     * path is the local file (set only on the sender's device or after a download); url is the
     * OSS object key or link the server knows the image by. Width and height are in pixels.
     */
    private String path = "";
    private String url = "";
    private int width = 0;
    private int height = 0;

    public ImageInfo() {

    }

    /**
     * For an image already on the server, such as an uploaded teaching-material preview.
     */
    public ImageInfo(String url, int width, int height) {
        // path stays "", since the file is only on the server.
        this.url = url;
        this.width = width;
        this.height = height;
    }

    /**
     * For a local image; url stays "" until the upload gives the object key.
     */
    public ImageInfo(String path, String url, int width, int height) {
        this.path = path;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    /**
     * Missing keys become "" or 0. The local path is never read from JSON.
     */
    public ImageInfo deserialize(JSONObject object) throws Exception {
        url = object.optString("url");
        width = object.optInt("width");
        height = object.optInt("height");
        return this;
    }

    /**
     * Writes what the server needs to show the image: its url and size, not the local path.
     */
    public JSONObject serialize() throws Exception {
        JSONObject object = new JSONObject();
        object.put("url", url);
        object.put("width", width);
        object.put("height", height);
        return object;
    }

    /**
     * Two entries are the same image when they name the same url and size, so a sent copy and the
     * server's echo of it match even though only the sender has the local path.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageInfo)) return false;
        ImageInfo other = (ImageInfo) o;
        // url must not be null, or this and hashCode throw.
        return url.equals(other.url) && width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entries always hash alike.
        return (url.hashCode() * 31 + width) * 31 + height;
    }

    @Override
    public ImageInfo clone() throws CloneNotSupportedException {
        // A field-by-field copy of strings and primitives, so the copy and the original change
        // independently.
        return (ImageInfo) super.clone();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
