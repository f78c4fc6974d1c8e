/*
 * Holds one paid teaching material as the server sends it, and lets a page preview its images.
 * deserialize fills the fields in place and returns the same instance, so a caller can write new
 * TeachingMaterial().deserialize(obj). preview then reads imageList, which deserialize replaces
 * only when the object carries an image_list array. preview turns that list into parallel path and
 * URL lists and hands them to PreviewAlbumActivity through an Intent.
 */
package com.fenlavik.qaapp.commerce.base;

import android.content.Intent;
import android.text.TextUtils;

import com.fenlavik.qaapp.chat.message.base.ImageInfo;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.image.select.PreviewAlbumActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 教学资料（付费电子资料）
 * Sent by the selling list, the manage list (grouped by title) and the material search.
 */
public class TeachingMaterial
{
    /**
     * 资料ID
     */
    private long materialID = -1;
    /**
     * 资料名称，带文件后缀名
     */
    private String materialName = "";
    /**
     * 文件类型，用于选择文件图标
     */
    private String fileType = "";
    /**
     * 分类标题，管理列表按它分组
     */
    private String title = "";
    /**
     * 发布者用户ID
     */
    private long userID = -1;
    /**
     * 发布者昵称
     */
    private String nickname = "";
    /**
     * 发布者头像
     */
    private String faceUrl = "";
    /**
     * 价格
     */
    private int price = 0;
    /**
     * 售出数
     */
    private int soldCount = 0;
    /**
     * 好评数
     */
    private int favourCount = 0;
    /**
     * 是否上架
     */
    private boolean available = false;
    /**
     * 发布时间
     */
    private String publishTime = "";
    /**
     * 预览图
     */
    private List<ImageInfo> imageList = new ArrayList<>();

    public TeachingMaterial()
    {
    }

    /**
     * Fills this instance from a server JSON object and returns it. Only "material_id" is required;
     * other absent keys keep the current values. "image_list" holds the preview images in the form
     * the publish request sends them.
     */
    public TeachingMaterial deserialize(JSONObject jsonObject) throws Exception
    {
        // getLong throws when material_id is missing or cannot be read as a number. It is read
        // first, so on failure no other field has been changed and the caller gets the exception
        // instead of a half-filled object.
        this.materialID = jsonObject.getLong("material_id");
        // When the key is present, optString turns a non-string value into text. The current value
        // is kept only when the key is absent.
        this.materialName = jsonObject.optString("material_name", this.materialName);
        this.fileType = jsonObject.optString("file_type", this.fileType);
        this.title = jsonObject.optString("title", this.title);
        this.userID = jsonObject.optLong("user_id", this.userID);
        this.nickname = jsonObject.optString("nickname", this.nickname);
        this.faceUrl = jsonObject.optString("face_url", this.faceUrl);
        // optInt keeps the current value when the entry cannot be read as a number, so a malformed
        // price leaves 0 on a new object rather than throwing.
        this.price = jsonObject.optInt("price", this.price);
        this.soldCount = jsonObject.optInt("sold_count", this.soldCount);
        this.favourCount = jsonObject.optInt("favour_count", this.favourCount);
        // optBoolean also accepts the text true or false. Any other value leaves available
        // unchanged.
        this.available = jsonObject.optBoolean("available", this.available);
        this.publishTime = jsonObject.optString("publish_time", this.publishTime);
        // optJSONArray gives null when the key is absent or is not an array. In that case the
        // existing imageList is kept, which is an empty list on a new object.
        JSONArray imageData = jsonObject.optJSONArray("image_list");
        if (imageData != null)
        {
            // Images are collected into a new list that is swapped in only after every element has
            // parsed. If an element fails part way, imageList still holds its earlier contents.
            List<ImageInfo> images = new ArrayList<>();
            for (int i = 0; i < imageData.length(); i++)
            {
                // getJSONObject throws on any element that is not an object, which aborts
                // deserialize. Order is kept, so element 0 becomes the first preview page.
                images.add(new ImageInfo().deserialize(imageData.getJSONObject(i)));
            }
            this.imageList = images;
        }
        return this;
    }

    /**
     * Opens the preview images in the plain album preview, starting at the first one. Each image is
     * shown from its local cache file when present, otherwise downloaded from its URL.
     */
    public void preview(IActivity activity)
    {
        // With no images there is nothing to show, so no activity is started.
        if (imageList.size() == 0)
        {
            return;
        }
        ArrayList<String> imagePathList = new ArrayList<>();
        ArrayList<String> imageUrlList = new ArrayList<>();
        for (ImageInfo imageInfo : imageList)
        {
            // Example: an image with an empty path and URL u is shown from the local path
            // ViewImageDownloader gives for u, while an image that has a path keeps it.
            String imagePath = TextUtils.isEmpty(imageInfo.getPath())
                    ? new ViewImageDownloader(activity, imageInfo.getUrl()).getLocalPath() : imageInfo.getPath();
            imagePathList.add(imagePath);
            // A URL is added for every image, so both lists stay the same length and index i in
            // one matches index i in the other.
            imageUrlList.add(imageInfo.getUrl());
        }
        // The Intent is built on the application context and then started through the given
        // activity.
        Intent intent = new Intent(IApplication.getInstance(), PreviewAlbumActivity.class);
        intent.putExtra("image_path_list", imagePathList);
        intent.putExtra("image_url_list", imageUrlList);
        // The ticked list is the same list object as the path list, so every image is passed as
        // ticked.
        intent.putExtra("ticked_image_path_list", imagePathList);
        intent.putExtra("album_preview_mode", PreviewAlbumActivity.PREVIEW_PLAIN);
        intent.putExtra("album_action", 58);
        // The limit equals the number of images passed in.
        intent.putExtra("max_image_number", imagePathList.size());
        intent.putExtra("current_image_index", 0);
        activity.startActivity(intent);
    }

    public long getMaterialID()
    {
        return materialID;
    }

    public void setMaterialID(long materialID)
    {
        this.materialID = materialID;
    }

    public String getMaterialName()
    {
        return materialName;
    }

    public void setMaterialName(String materialName)
    {
        this.materialName = materialName;
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public long getUserID()
    {
        return userID;
    }

    public void setUserID(long userID)
    {
        this.userID = userID;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public String getFaceUrl()
    {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl)
    {
        this.faceUrl = faceUrl;
    }

    public int getPrice()
    {
        return price;
    }

    public void setPrice(int price)
    {
        this.price = price;
    }

    public int getSoldCount()
    {
        return soldCount;
    }

    public void setSoldCount(int soldCount)
    {
        this.soldCount = soldCount;
    }

    public int getFavourCount()
    {
        return favourCount;
    }

    public void setFavourCount(int favourCount)
    {
        this.favourCount = favourCount;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    public String getPublishTime()
    {
        return publishTime;
    }

    public void setPublishTime(String publishTime)
    {
        this.publishTime = publishTime;
    }

    /**
     * Returns the live list, so changes made through it change what preview shows.
     */
    public List<ImageInfo> getImageList()
    {
        return imageList;
    }

    /**
     * The reference is stored as given. preview and toString call size() on it, so it must not be
     * null.
     */
    public void setImageList(List<ImageInfo> imageList)
    {
        this.imageList = imageList;
    }

    /**
     * Prints only the image count, not the images themselves.
     */
    @Override
    public String toString()
    {
        return "TeachingMaterial{" +
                "materialID=" + materialID +
                ", materialName='" + materialName + '\'' +
                ", fileType='" + fileType + '\'' +
                ", title='" + title + '\'' +
                ", userID=" + userID +
                ", nickname='" + nickname + '\'' +
                ", faceUrl='" + faceUrl + '\'' +
                ", price=" + price +
                ", soldCount=" + soldCount +
                ", favourCount=" + favourCount +
                ", available=" + available +
                ", publishTime='" + publishTime + '\'' +
                ", imageList=" + imageList.size() +
                '}';
    }
}
