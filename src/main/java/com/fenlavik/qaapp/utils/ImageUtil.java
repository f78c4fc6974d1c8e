/*
 * Reads image orientation, measures and rescales bitmaps, turns drawable resources into bitmaps of
 * a set side, and writes images and videos into the shared media store. The EXIF rotation feeds
 * getImageSize, which decodes a subsampled copy and rotates it only when the photo is turned. The
 * gallery savers prefer a local file path and otherwise download imgPath through
 * ViewImageDownloader, then re-encode or byte-copy the file into a new MediaStore row. On Q and
 * later that row is inserted as pending with an expiry one day ahead, then published once the
 * write finishes. Outcomes reach the user as toasts, not return values.
 */
package com.fenlavik.qaapp.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtil {

    /**
     * Maps the EXIF orientation tag to a clockwise turn in degrees: 90, 180 or 270 for the
     * matching tags, and 0 for normal, for any other tag value such as the mirrored ones, and when
     * the file cannot be read.
     */
    private static int getBitmapDegree(String path) {

        int degree = 0;

        try {

            ExifInterface exifInterface = new ExifInterface(path);
            // 读取图片中相机方向信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return degree;
    }

    /**
     * Rotates bitmap by degrees with filtering and returns the result. If createBitmap runs out of
     * memory, the input comes back unchanged. The input is recycled only when a different object
     * was returned, so callers must use the return value and not the bitmap they passed in.
     */
    private static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degrees) {

        Bitmap rotatedBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        try {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (rotatedBitmap == null) {
            rotatedBitmap = bitmap;
        }

        if (bitmap != rotatedBitmap) {
            bitmap.recycle();
        }

        return rotatedBitmap;
    }

    // 根据压缩规定，生成图片，并返回压缩后大小
    public static int[] getImageSize(String imagePath) {

        int[] size = new int[2];

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: it fills outWidth and outHeight without allocating pixels, so
            // the returned bitmap is not used for sizing.
            options.inJustDecodeBounds = true;

            Bitmap bitmapSrc = BitmapFactory.decodeFile(imagePath, options);
            int h = options.outHeight;
            int w = options.outWidth;

            int degree = getBitmapDegree(imagePath);

            // With no rotation the raw bounds are the answer. Otherwise the image is really
            // decoded and rotated, so the size reported is that of the subsampled, rotated bitmap.
            if (degree == 0) {
                size[0] = w;
                size[1] = h;
            } else {

                // The limit box is 480 wide by 800 high, swapped to 800 by 480 for quarter turns
                // so it applies to the axes before rotation.
                int bmHeight = 800;
                int bmWidth = 480;

                if (degree == 90 || degree == 270) {
                    bmHeight = 480;
                    bmWidth = 800;
                }

                // Integer division on the longer side picks the sample size. For a 2000x1500 photo
                // tagged 90, bmWidth is 800 and the scale is 2000 / 800 = 2. A square image
                // matches neither branch and keeps 1.
                int scale = 1;
                if (w > h && w > bmWidth) {
                    scale = (int) (w / bmWidth);
                } else if (w < h && h > bmHeight) {
                    scale = (int) (h / bmHeight);
                }

                if (scale <= 0) {
                    scale = 1;
                }

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = scale;
                opts.inDither = true;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // The subsampled decode, after rotation, gives the reported size: 2000x1500
                // sampled by 2 is 1000x750, which becomes 750x1000 after a 90 degree turn.
                bitmapSrc = BitmapFactory.decodeFile(imagePath, opts);

                bitmapSrc = rotateBitmapByDegree(bitmapSrc, degree);
                size[0] = bitmapSrc.getWidth();
                size[1] = bitmapSrc.getHeight();

            }
        } catch (Exception e) {
            // A failure that throws ends here, for example a null decode reaching getWidth inside
            // rotateBitmapByDegree. Nothing was written to size yet, so the caller gets {0, 0}.
            e.printStackTrace();
        }

        return size;
    }

    //把资源文件中的图片缩放成指定边长的bitmap
    public static Bitmap decodeBitmapFromResource(Context context, int resId, int roundPx) {
        // Rasterizes the drawable at its intrinsic size, then scales each axis separately so both
        // sides equal roundPx. A 48x24 drawable with roundPx 96 is stretched by 2 and 4 to 96x96,
        // so the aspect ratio is not kept. Returns null when getDrawable yields null.
        Bitmap bitmap = null;
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float newWH = (float) roundPx;
            float scaleWidth = newWH / width;
            float scaleHeight = newWH / height;
            Matrix m = new Matrix();
            m.postScale(scaleWidth, scaleHeight);
            Bitmap roundBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
            //初始化画笔
            Canvas canvas2 = new Canvas(roundBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas2.drawBitmap(roundBitmap, 0, 0, paint);//在画布上根据图片的形状画一个图片
            return roundBitmap;
        }
        return null;
    }

    /**
     * context: getResource()使用
     * resourceID: 资源ID
     * size: 需要设定的图片边长
     */
    public static Bitmap getSizedBitmapFromDrawableResource(Context context, int drawableResourceID, int size){

        Bitmap origin = getBitmapFromDrawableResource(context, drawableResourceID);

        if (origin == null) {
            return null;
        }

        // Passing true recycles the full-size intermediate bitmap, which only this method holds.
        return getResizedBitmap(origin, size, true);
    }

    /**
     * Draws the drawable into a bitmap of its intrinsic size. It uses ARGB_8888 when the drawable
     * reports any format other than OPAQUE, and the two-byte RGB_565 when it is opaque. Any
     * exception, such as an unknown resource ID or a non-positive intrinsic size, is logged and
     * yields null.
     */
    public static Bitmap getBitmapFromDrawableResource(Context context, int drawableResourceID){

        try {
            final Resources res = context.getResources();

            Drawable drawable = res.getDrawable(drawableResourceID);
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap origin = Bitmap.createBitmap(width, height, config);

            Canvas canvas = new Canvas(origin);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);

            return origin;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * origin: 原图
     * size: 需要设定的图片边长
     */
    public static Bitmap getResizedBitmap(Bitmap origin, int size, boolean shouldRercycleOrigin) {

        // Scales uniformly so the width becomes size, keeping the aspect ratio. A 200x100 origin
        // with size 50 gives a scale of 0.25 and a 50x25 result. On failure null is returned, and
        // origin is still recycled when asked, so a caller passing true must not reuse origin in
        // either case.
        Bitmap resizedBitmap = null;

        try {
            float originWidth = origin.getWidth();
            float scale = (size * 1.0f)/originWidth;

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            resizedBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shouldRercycleOrigin) {
            if (origin != null && !origin.isRecycled()) {
                origin.recycle();
            }
        }

        return resizedBitmap;
    }

    //保存图片到系统相册
    @SuppressLint("SimpleDateFormat")
    public static void saveBitmap2Gallery(IActivity m, String filePath, String imgPath) {

        // A non-empty filePath takes priority. imgPath is downloaded only when filePath is null or
        // empty, and with neither present only a failure toast is shown.
        if ((filePath == null || filePath.isEmpty()) && (imgPath == null || imgPath.isEmpty())) {
            ToastUtil.toastShortMessage("保存失败！");
        } else if (filePath != null && !filePath.isEmpty()) {
            try {
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                if (bmp == null) {
                    ToastUtil.toastShortMessage("保存失败！");
                    return;
                }
                Uri uri;
                OutputStream out;
                // From Q on, the bitmap is re-encoded as JPEG at quality 100 into a new MediaStore
                // row with empty ContentValues. Earlier versions hand it to insertImage with an
                // empty title and description.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = m.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                    out = m.getContentResolver().openOutputStream(uri);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } else {
                    MediaStore.Images.Media.insertImage(m.getContentResolver(), bmp, "", "");
                }
                ToastUtil.toastShortMessage("保存成功！");
            } catch (FileNotFoundException e) {
                // Only FileNotFoundException, raised when the new Uri cannot be opened, is handled
                // here. Any other exception leaves the method to the caller.
                ToastUtil.toastShortMessage("保存失败！");
                Log.e("saveBitmap2Gallery", e.toString());
            }
        } else {
            //本地没有图片时，需要先去下载图片，下载好图片再进行保存
            ViewImageDownloader downloader = new ViewImageDownloader(m, imgPath);
            // The success callback repeats the local-file save on the downloaded path. Start,
            // progress and failure callbacks are empty, so a failed download shows no toast.
            downloader.setImageDownloadListener(new ViewImageDownloader.IImageDownloadListener() {
                @Override
                public void onImageDownloadStart() {}

                @Override
                public void onImageDownloadProgress(long transferredBytes, long totalBytes) {}

                /**
                 * 保存图片操作
                 */
                @Override
                public void onImageDownloadSuccess(String path) {
                    try {
                        Bitmap bmp = BitmapFactory.decodeFile(path);
                        if (bmp == null) {
                            ToastUtil.toastShortMessage("保存失败！");
                            return;
                        }
                        Uri uri;
                        OutputStream out;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            uri = m.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                            out = m.getContentResolver().openOutputStream(uri);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } else {
                            MediaStore.Images.Media.insertImage(m.getContentResolver(), bmp, "", "");
                        }
                        ToastUtil.toastShortMessage("保存成功！");
                    } catch (FileNotFoundException e) {
                        ToastUtil.toastShortMessage("保存失败！");
                    }
                }

                @Override
                public void onImageDownloadFail(String errorMessage) {}
            });
            // The listener is attached before run() so the success callback is in place when the
            // download starts.
            downloader.run();
        }
    }

    //保存图片到系统相册
    public static void saveBitmap2Gallery2(IActivity m, String filePath, String imgPath) {

        // Same filePath-first, download-otherwise choice as saveBitmap2Gallery. Here, though,
        // saveImage2 copies the file bytes unchanged, and any exception, local or after download,
        // gets the same image-error toast.
        if ((filePath == null || filePath.isEmpty()) && (imgPath == null || imgPath.isEmpty())) {
            ToastUtil.toastShortMessage("保存失败，路径异常");
        } else if (filePath != null && !filePath.isEmpty()) {
            try {
                saveImage2(m, filePath);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.toastShortMessage("保存失败，图片异常");
            }
        } else {
            ViewImageDownloader downloader = new ViewImageDownloader(m, imgPath);
            downloader.setImageDownloadListener(new ViewImageDownloader.IImageDownloadListener() {
                @Override
                public void onImageDownloadStart() {}

                @Override
                public void onImageDownloadProgress(long transferredBytes, long totalBytes) {}

                /**
                 * 保存图片操作
                 */
                @Override
                public void onImageDownloadSuccess(String path) {
                    try {
                        saveImage2(m, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.toastShortMessage("保存失败，图片异常");
                    }
                }

                @Override
                public void onImageDownloadFail(String errorMessage) {}
            });
            downloader.run();
        }
    }

    /**
     * 将图片保存到公共的图片目录
     * */
    private static void saveImage2(Context context, String sourceImagePath) {

        // 图片是否存在
        File sourceImageFile = new File(sourceImagePath);
        // A missing source gets its own toast and creates no MediaStore row.
        if (!sourceImageFile.exists()) {
            ToastUtil.toastShortMessage("保存失败，图片不存在");
            return;
        }

        //保存的名字
        long currentTime = System.currentTimeMillis();
        // The name carries the current time to the second, formatted in the device locale and time
        // zone.
        String displayName = String.format("huida_picture_%s.png", new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                .format(new Date(currentTime)));

        //图片信息
        ContentValues imgInfo = new ContentValues();
        imgInfo.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        imgInfo.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // MediaStore date columns are in seconds, so the millisecond clock is divided by 1000.
        imgInfo.put(MediaStore.Images.Media.DATE_ADDED, currentTime / 1000);
        imgInfo.put(MediaStore.Images.Media.DATE_MODIFIED, currentTime / 1000);
        // From Q on, the row goes under the Pictures directory and stays pending, hidden from
        // other apps, until the copy completes. The expiry one day ahead (1000 * 60 * 60 * 24 =
        // 86,400,000 ms) lets the system remove the row if it is never published.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            imgInfo.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            long date = currentTime + (1000 * 60 * 60 * 24);
            imgInfo.put(MediaStore.Images.Media.DATE_EXPIRES, date / 1000);

            imgInfo.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        ContentResolver resolver = context.getContentResolver();
        @SuppressLint("InlinedApi") Uri imgUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgInfo);

        try {
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_PICTURES +
                    File.separator + displayName;

            @SuppressLint("Recycle") OutputStream fos = resolver.openOutputStream(imgUri);

            InputStream fis = new FileInputStream(sourceImagePath);

            // Copies raw bytes in 1 KB chunks. read returns -1 at end of file, which ends the
            // loop.
            byte[] buffer = new byte[1024];
            int count;
            while ((count = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }

            fos.close();

            // Clearing the values first means the update touches only IS_PENDING, set to 0, and
            // the expiry, set to null. The name, type and path from the insert stay as they were.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                imgInfo.clear();

                imgInfo.put(MediaStore.Images.Media.IS_PENDING, 0);
                imgInfo.putNull(MediaStore.Images.Media.DATE_EXPIRES);

                resolver.update(imgUri, imgInfo, null, null);
            }
        } catch (Exception e) {
            // delete(Uri, Bundle) exists only from R, so on Q a failed pending row is left for its
            // expiry to remove.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                resolver.delete(imgUri, null);
            }

            e.printStackTrace();
            ToastUtil.toastShortMessage("保存失败，未知错误");
            return;
        }

        ToastUtil.toastShortMessage("保存成功，请到相册查看");
    }

    //保存视频到系统相册
    public static void saveVideo2Gallery2(IActivity m, String videoPath) {

        // Only a local video path is accepted; unlike the image savers, there is no download
        // fallback.
        if (videoPath == null || videoPath.isEmpty()) {
            ToastUtil.toastShortMessage("保存视频失败，路径异常");
        } else {
            try {
                saveVideo2(m, videoPath);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.toastShortMessage("保存视频失败，视频异常");
            }
        }
    }

    /**
     * 将视频保存到公共的图片目录
     * */
    @SuppressLint("Recycle")
    private static void saveVideo2(Context context, String sourceVideoPath) {

        // 视频是否存在
        File sourceVideoFile = new File(sourceVideoPath);
        if (!sourceVideoFile.exists()) {
            ToastUtil.toastShortMessage("保存视频失败，视频不存在");
            return;
        }

        String folderName = Environment.DIRECTORY_PICTURES;

        //保存的名字
        long currentTime = System.currentTimeMillis();
        String displayName = String.format("huida_video_%s.mp4", new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                .format(new Date(currentTime)));

        //视频信息
        ContentValues videoInfo = new ContentValues();
        videoInfo.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        videoInfo.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        videoInfo.put(MediaStore.Video.Media.DATE_ADDED, currentTime / 1000);
        videoInfo.put(MediaStore.Video.Media.DATE_MODIFIED, currentTime / 1000);
        // Same pending-then-publish sequence as saveImage2, but through the Video table with an
        // mp4 name and MIME type, still placed under the Pictures directory.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            videoInfo.put(MediaStore.Video.Media.RELATIVE_PATH, folderName);

            long date = currentTime + (1000 * 60 * 60 * 24);
            videoInfo.put(MediaStore.Video.Media.DATE_EXPIRES, date / 1000);

            videoInfo.put(MediaStore.Video.Media.IS_PENDING, 1);
        }
        ContentResolver resolver = context.getContentResolver();
        @SuppressLint("InlinedApi") Uri imgUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoInfo);

        try {
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + folderName + File.separator + displayName;

            OutputStream fos = resolver.openOutputStream(imgUri);

            InputStream fis = new FileInputStream(sourceVideoPath);

            byte[] buffer = new byte[1024];
            int count;
            while ((count = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }

            fos.close();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                videoInfo.clear();

                videoInfo.put(MediaStore.Video.Media.IS_PENDING, 0);
                videoInfo.putNull(MediaStore.Video.Media.DATE_EXPIRES);

                resolver.update(imgUri, videoInfo, null, null);
            }
        } catch (Exception e) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                resolver.delete(imgUri, null);
            }

            e.printStackTrace();
            ToastUtil.toastShortMessage("保存视频失败，未知错误");
            return;
        }

        ToastUtil.toastShortMessage("保存视频成功，请到相册查看");
    }

    /**
     * Encodes bitmap as PNG, which ignores the quality argument, into a new pending entry. It then
     * publishes the entry and recycles the bitmap. When saving fails the bitmap is not recycled.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void saveImage(Context context, Bitmap bitmap) {

        if (bitmap == null) {
            ToastUtil.toastShortMessage("保存失败，图片不存在");
            return;
        }

        String folderName = Environment.DIRECTORY_PICTURES;

        //保存的名字
        long currentTime = System.currentTimeMillis();
        String displayName = String.format("huida_picture_%s.png", new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                .format(new Date(currentTime)));

        //图片信息
        ContentValues imgInfo = new ContentValues();
        imgInfo.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        imgInfo.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        imgInfo.put(MediaStore.Images.Media.DATE_ADDED, currentTime / 1000);
        imgInfo.put(MediaStore.Images.Media.DATE_MODIFIED, currentTime / 1000);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            imgInfo.put(MediaStore.Images.Media.RELATIVE_PATH, folderName + File.separator + displayName);

            long date = currentTime + (1000 * 60 * 60 * 24);
            imgInfo.put(MediaStore.Images.Media.DATE_EXPIRES, date / 1000);

            imgInfo.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        ContentResolver resolver = context.getContentResolver();
        @SuppressLint("InlinedApi") Uri imgUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgInfo);

        try {
            // try-with-resources closes the stream before the row is published. A false return
            // from compress becomes an IOException, so it takes the same delete-and-toast path as
            // a write error.
            try (OutputStream fos = resolver.openOutputStream(imgUri)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    throw new IOException("Failed to compress");
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                imgInfo.clear();

                imgInfo.put(MediaStore.Images.Media.IS_PENDING, 0);
                imgInfo.putNull(MediaStore.Images.Media.DATE_EXPIRES);

                resolver.update(imgUri, imgInfo, null, null);
            }
        } catch (IOException e) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                resolver.delete(imgUri, null);
            }

            e.printStackTrace();
            ToastUtil.toastShortMessage("保存失败，未知错误");
            return;
        }

        bitmap.recycle();
        ToastUtil.toastShortMessage("保存成功，请到相册查看");
    }

}
