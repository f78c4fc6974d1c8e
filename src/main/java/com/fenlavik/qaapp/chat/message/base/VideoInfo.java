/*
 * Holds a video's IDs, URLs and size. deserialize reads them from a JSON object, and serialize
 * writes a local file path with width and height. The two directions use different keys:
 * deserialize never reads path, and serialize writes neither IDs nor URLs. clone is a plain field
 * copy, which is enough here because every field is a primitive or a String.
 */
package com.fenlavik.qaapp.chat.message.base;

import org.json.JSONObject;

/**
 * 视频信息
 */
public class VideoInfo implements Cloneable {

    private long videoID = -1;
    private String fileID = "";
    private String playSign = "";
    private String filepath = "";
    private String videoUrl = "";//视频链接
    private String coverUrl = "";//视频封面链接
    private int width = 0;
    private int height = 0;

    public VideoInfo() {

    }

    /**
     * Sets only the local path and size; IDs and URLs keep their defaults.
     */
    public VideoInfo(String filepath, int width, int height) {
        this.filepath = filepath;
        this.width = width;
        this.height = height;
    }

    /**
     * Each key is optional, but the fallbacks are the opt methods' own rather than the field
     * defaults. A missing video_id becomes 0, not -1, missing strings become empty, and missing
     * sizes become 0. filepath is left unchanged.
     */
    public VideoInfo deserialize(JSONObject object) throws Exception {
        videoID = object.optLong("video_id");
        fileID = object.optString("file_id");
        playSign = object.optString("play_sign");

        videoUrl = object.optString("video_url");
        coverUrl = object.optString("cover_url");
        width = object.optInt("width");
        height = object.optInt("height");
        return this;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public JSONObject serialize() throws Exception {
        JSONObject object = new JSONObject();
        object.put("path", filepath);
        object.put("width", width);
        object.put("height", height);
        return object;
    }

    @Override
    public VideoInfo clone() throws CloneNotSupportedException {
        return (VideoInfo) super.clone();
    }

    public long getVideoID() {
        return videoID;
    }

    public void setVideoID(long videoID) {
        this.videoID = videoID;
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public String getPlaySign() {
        return playSign;
    }

    public void setPlaySign(String playSign) {
        this.playSign = playSign;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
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
