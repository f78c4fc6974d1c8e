package com.fenlavik.qaapp.chat.message.base;

import org.json.JSONObject;

/**
 * 语音信息
 */
public class AudioInfo implements Cloneable {

    /**
     * url is the OSS object key the server knows the sound by; path is the local file, set after
     * recording or once AudioDownloader has fetched it. duration is in milliseconds, progress is
     * the number of whole seconds already played, so the remaining time shown is
     * duration / 1000 - progress.
     */
    private String url = "";
    private String path = "";
    private int duration = 0;
    private boolean playing = false;
    private int progress = 0;

    public AudioInfo() {

    }

    /**
     * A sound starts stopped, with no progress played.
     */
    public AudioInfo(String url, String path, int duration) {
        this.url = url;
        this.path = path;
        this.duration = duration;
    }

    /**
     * Missing keys become "" or 0. The local path and the playback state are never read from JSON.
     */
    public AudioInfo deserialize(JSONObject object) throws Exception {
        url = object.optString("url");
        duration = object.optInt("duration");
        return this;
    }

    /**
     * Writes the url and the duration, the two values the receiving side needs to play the sound.
     */
    public JSONObject serialize() throws Exception {
        JSONObject object = new JSONObject();
        object.put("url", url);
        object.put("duration", duration);
        return object;
    }

    /**
     * Same sound when url and duration agree; the local path and the playback state do not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioInfo)) return false;
        AudioInfo other = (AudioInfo) o;
        // url must not be null: equals and hashCode both call it, so a null url makes them throw.
        return url.equals(other.url) && duration == other.duration;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entries always hash alike.
        return url.hashCode() * 31 + duration;
    }

    @Override
    public AudioInfo clone() throws CloneNotSupportedException {
        // A field-by-field copy. The fields are strings and primitives, so changing the copy
        // leaves the original as it was.
        return (AudioInfo) super.clone();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * In milliseconds.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * In whole seconds already played.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
