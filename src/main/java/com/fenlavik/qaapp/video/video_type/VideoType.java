/*
 * Holds a video type as an integer code and a display name, either given directly, defaulted to
 * type -1 with an empty name, or read from JSON, and supports shallow cloning and Java
 * serialization.
 */
package com.fenlavik.qaapp.video.video_type;

import java.io.Serializable;

import org.json.JSONObject;

public class VideoType implements Serializable, Cloneable {

    private int type;
    private String name;

    public VideoType() {
        type = -1;
        name = "";
    }

    public VideoType(int type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * "type" is required, and getInt throws if it is missing or not numeric. "name" is optional,
     * and the current name is kept when it is absent. Returns this so calls can be chained.
     */
    public VideoType deserialize(JSONObject jsonVideoType) throws Exception {
        type = jsonVideoType.getInt("type");
        name = jsonVideoType.optString("name", name);
        return this;
    }

    @Override
    public VideoType clone() throws CloneNotSupportedException {
        return (VideoType)super.clone();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
