/*
 * Wraps the WeChat OpenSDK. init creates the IWXAPI with the configured app ID and registers it.
 * The two share methods build a web-page message with a title, description and JPEG thumbnail and
 * send it to a chat or to the timeline. init must run before share or getWxApi, since mWxApi is
 * null until then. getThumbData lowers the JPEG quality step by step until the thumbnail fits
 * MAX_THUMB_SIZE.
 */
package com.fenlavik.qaapp.wxapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.data.AppConfigs;
import com.fenlavik.qaapp.oss.download.impl.MessageImageDownloader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WXApiProvider {

    /**
     * Created lazily on the first getInstance call.
     */
    private static WXApiProvider wxApiProvider;

    public static WXApiProvider getInstance() {
        if (wxApiProvider == null) {
            synchronized (WXApiProvider.class) {
                if (wxApiProvider == null) {
                    wxApiProvider = new WXApiProvider();
                }
            }
        }
        return wxApiProvider;
    }

    private IWXAPI mWxApi;

    public void init() {
        String appId = AppConfigs.getInstance().getWxAppID();
        mWxApi = WXAPIFactory.createWXAPI(IApplication.getInstance(), appId);
        mWxApi.registerApp(appId);
    }

    /**
     * Upper bound, in bytes, for the encoded thumbnail (30 KiB).
     */
    public static final int MAX_THUMB_SIZE = 30 * 1024;
    /**
     * Values accepted by the share methods' type parameter. Any other value leaves req.scene at
     * the SDK's default.
     */
    public static final int SHARE_TO_FRIENDS = 1;
    public static final int SHARE_TO_TIMELINE = 2;

    /**
     * The bitmap goes straight to getThumbData, so it must not be null here.
     */
    public void share(String url, String title, String description, Bitmap bitmap, int type) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = description;
        msg.thumbData = getThumbData(bitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Prefix plus the current milliseconds gives each request its own transaction tag.
        req.transaction = "webpage:" + System.currentTimeMillis();
        req.message = msg;
        if (type == SHARE_TO_FRIENDS) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        if (type == SHARE_TO_TIMELINE) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        mWxApi.sendReq(req);
    }

    public void share(IActivity activity, WXShareInfo shareInfo, int type) {
        MessageImageDownloader downloader = new MessageImageDownloader(activity, shareInfo.imageUrl);

        // decodeFile returns null when the file at the downloader's local path is missing or
        // cannot be decoded. In that case the message is sent without a thumbnail.
        Bitmap bitmap = BitmapFactory.decodeFile(downloader.getLocalPath());

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = shareInfo.webUrl;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = shareInfo.title;
        msg.description = shareInfo.description;
        if (bitmap != null) {
            msg.thumbData = getThumbData(bitmap);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage:" + System.currentTimeMillis();
        req.message = msg;
        if (type == SHARE_TO_FRIENDS) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        if (type == SHARE_TO_TIMELINE) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        mWxApi.sendReq(req);
    }

    public IWXAPI getWxApi() {
        return this.mWxApi;
    }

    /**
     * Starts at quality 100 and drops 10 per pass (90, 80, … 10) while the output is over the
     * limit. When quality reaches 0 with step 10, it goes back to 10 with step 1, so it compresses
     * at 10 again, then at 9 down to 1. Reaching 0 with step 1 ends the loop.
     */
    private byte[] getThumbData(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);

        int quality = 100;
        int qualityStep = 10;
        while (output.toByteArray().length > MAX_THUMB_SIZE) {
            // Cleared before each new attempt so the earlier bytes do not add to the size.
            output.reset();
            quality -= qualityStep;
            if (quality == 0) {
                if (qualityStep == 10) {
                    quality = 10;
                    qualityStep = 1;
                } else {
                    break;
                }
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }

        return output.toByteArray();
    }
}
