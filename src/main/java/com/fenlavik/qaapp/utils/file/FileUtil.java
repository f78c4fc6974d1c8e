/*
 * Static file helpers for the app's Android storage. initAppFileDirsAndFiles needs to run first:
 * it turns each directory name held in Constants into an absolute path under the given base
 * directory, creating the directory when absent. getCacheSize and deleteCacheFiles later read
 * those same Constants fields. Other helpers create empty files and return a FileProvider Uri for
 * them, format byte counts, read recent images from MediaStore on a worker thread that reports
 * through ILoadFileCallBack, and map content or file Uris back to filesystem paths.
 */
package com.fenlavik.qaapp.utils.file;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.utils.Constants;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileUtil {






    // 初始化App目录 ~如果有改变，就更新Constants里面的目录路径
    @SuppressLint("SdCardPath")
    public static void initAppFileDirsAndFiles(Context context,File appStorePublicStorageDir){


        {
            // Every block below follows one pattern. It builds the child under the base directory
            // and creates it with mkdirs when absent. Only when creation succeeds, or the entry
            // already exists, does it overwrite the Constants field with the absolute path; if
            // mkdirs fails, the field keeps its previous value.
            File timSound = new File(appStorePublicStorageDir,Constants.TIM_SOUND_DIR);
            if(!timSound.exists()){
                // mkdirs also creates missing parents, so appStorePublicStorageDir itself need not
                // exist beforehand.
                if(timSound.mkdirs()){
                    Constants.TIM_SOUND_DIR = timSound.getAbsolutePath();
                }
            }else{
                // exists() is also true for a plain file of that name, and the field is still set
                // to its path in that case.
                Constants.TIM_SOUND_DIR = timSound.getAbsolutePath();
            }
        }



        {
            File timImageDir = new File(appStorePublicStorageDir,Constants.TIM_IMAGE_DIR);
            if(!timImageDir.exists()){
                if(timImageDir.mkdirs()){
                    Constants.TIM_IMAGE_DIR = timImageDir.getAbsolutePath();
                }
            }else{
                Constants.TIM_IMAGE_DIR = timImageDir.getAbsolutePath();
            }
        }


        {
            File ossImageDir = new File(appStorePublicStorageDir,Constants.OSS_IMAGE_DIR);
            if(!ossImageDir.exists()){
                if(ossImageDir.mkdirs()){
                    Constants.OSS_IMAGE_DIR = ossImageDir.getAbsolutePath();
                }
            }else{
                Constants.OSS_IMAGE_DIR = ossImageDir.getAbsolutePath();
            }
        }


        {
            // The OSS audio directory is neither counted by getCacheSize nor cleared by
            // deleteCacheFiles.
            File ossAudio = new File(appStorePublicStorageDir,Constants.OSS_AUDIO_DIR);
            if(!ossAudio.exists()){
                if(ossAudio.mkdirs()){
                    Constants.OSS_AUDIO_DIR = ossAudio.getAbsolutePath();
                }
            }else{
                Constants.OSS_AUDIO_DIR = ossAudio.getAbsolutePath();
            }
        }


        {
            // Whiteboard snapshots are kept out of both the cache size and cache clearing.
            File whiteBoard = new File(appStorePublicStorageDir,Constants.WHITE_BOARD_SNAPSHOT_IMAGE_DIR);
            if(!whiteBoard.exists()){
                if(whiteBoard.mkdirs()){
                    Constants.WHITE_BOARD_SNAPSHOT_IMAGE_DIR = whiteBoard.getAbsolutePath();
                }
            }else{
                Constants.WHITE_BOARD_SNAPSHOT_IMAGE_DIR = whiteBoard.getAbsolutePath();
            }
        }


        {
            File tempImage = new File(appStorePublicStorageDir,Constants.TEMP_IMAGE_DIR);
            if(!tempImage.exists()){
                if(tempImage.mkdirs()){
                    Constants.TEMP_IMAGE_DIR = tempImage.getAbsolutePath();
                }
            }else{
                Constants.TEMP_IMAGE_DIR = tempImage.getAbsolutePath();
            }
        }


        {
            File apkFile = new File(appStorePublicStorageDir,Constants.APK_FILE_DIR);
            if(!apkFile.exists()){
                if(apkFile.mkdirs()){
                    Constants.APK_FILE_DIR = apkFile.getAbsolutePath();
                }
            }else{
                Constants.APK_FILE_DIR = apkFile.getAbsolutePath();
            }
        }


        {
            // The download transit directory is cleared by deleteCacheFiles but not counted in
            // getCacheSize, so the reported size can be smaller than what a clear removes.
            File downloadTransit = new File(appStorePublicStorageDir,Constants.DOWNLOAD_TRANSIT_DIR);
            if(!downloadTransit.exists()){
                if(downloadTransit.mkdirs()){
                    Constants.DOWNLOAD_TRANSIT_DIR = downloadTransit.getAbsolutePath();
                }
            }else{
                Constants.DOWNLOAD_TRANSIT_DIR = downloadTransit.getAbsolutePath();
            }
        }


        {
            File recordSound = new File(appStorePublicStorageDir,Constants.RECORD_SOUND_DIR);
            if(!recordSound.exists()){
                if(recordSound.mkdirs()){
                    Constants.RECORD_SOUND_DIR = recordSound.getAbsolutePath();
                }
            }else{
                Constants.RECORD_SOUND_DIR = recordSound.getAbsolutePath();
            }
        }


        {
            File videoCache = new File(appStorePublicStorageDir,Constants.VIDEO_CACHE_DIR);
            if(!videoCache.exists()){
                if(videoCache.mkdirs()){
                    Constants.VIDEO_CACHE_DIR = videoCache.getAbsolutePath();
                }
            }else{
                Constants.VIDEO_CACHE_DIR = videoCache.getAbsolutePath();
            }
        }


        {
            // The UGC cover and video directories are created here but are not part of the cache
            // methods below.
            File ugcCover = new File(appStorePublicStorageDir,Constants.UGC_COVER_DIR);
            if(!ugcCover.exists()){
                if(ugcCover.mkdirs()){
                    Constants.UGC_COVER_DIR = ugcCover.getAbsolutePath();
                }
            }else{
                Constants.UGC_COVER_DIR = ugcCover.getAbsolutePath();
            }
        }


        {
            File ugcVideo = new File(appStorePublicStorageDir,Constants.UGC_VIDEO_DIR);
            if(!ugcVideo.exists()){
                if(ugcVideo.mkdirs()){
                    Constants.UGC_VIDEO_DIR = ugcVideo.getAbsolutePath();
                }
            }else{
                Constants.UGC_VIDEO_DIR = ugcVideo.getAbsolutePath();
            }
        }


        {
            // Crash logs and app data likewise survive deleteCacheFiles.
            File crashLogs = new File(appStorePublicStorageDir,Constants.CRASH_LOGS_DIR);
            if(!crashLogs.exists()){
                if(crashLogs.mkdirs()){
                    Constants.CRASH_LOGS_DIR = crashLogs.getAbsolutePath();
                }
            }else{
                Constants.CRASH_LOGS_DIR = crashLogs.getAbsolutePath();
            }
        }


        {
            File appData = new File(appStorePublicStorageDir,Constants.APP_DATA_DIR);
            if(!appData.exists()){
                if(appData.mkdirs()){
                    Constants.APP_DATA_DIR = appData.getAbsolutePath();
                }
            }else{
                Constants.APP_DATA_DIR = appData.getAbsolutePath();
            }
        }

    }



    // 创建空文件
    public static Uri createFile(String path){
        // An existing file is deleted and recreated, so the result is always an empty file. If
        // either step fails, or createNewFile throws (for example because the parent directory is
        // missing), null is returned. A null result can also come from getUriFromPath.
        File file = new File(path);
        try{
            if(file.exists()){
                if(file.delete() && file.createNewFile()){
                    return getUriFromPath(path);
                }
            }else{
                if(file.createNewFile()){
                    return getUriFromPath(path);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    // 通过路径返回Uri
    private static Uri getUriFromPath(String path){
        try{
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared for the app. getUriForFile throws IllegalArgumentException for a file
            // outside the paths that provider shares, and that exception is caught and turned into
            // null.
            return  FileProvider.getUriForFile(
                    IApplication.getInstance(),
                    IApplication.getInstance().getApplicationInfo().packageName + ".fileprovider",
                    new File(path)
            );
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    // 获取文件大小
    public static long getFileSize(String path){
        // A null, empty or nonexistent path reports 0, the same as an empty file.
        if(TextUtils.isEmpty(path)) return 0;
        File file = new File(path);
        if(!file.exists()) return 0;
        return file.length();
    }

    /**
     * Overload for entries returned by listFiles, which are never null, so only existence is
     * checked.
     */
    private static long getFileSize(File file){
        if(!file.exists()) return 0;
        return file.length();
    }



    // 获取目录大小
    private static long getDirSize(String path){
        // Only the direct children are summed; a subdirectory adds its own File.length, not the
        // size of its contents. For example, a directory holding files of 100 and 300 bytes plus
        // one empty subfolder returns 400 plus that folder's entry length.
        if(TextUtils.isEmpty(path)) return 0;
        File root = new File(path);
        if(!root.exists()) return 0;
        if(!root.isDirectory()) return 0;
        File[] files = root.listFiles();
        // listFiles returns null on an I/O error or when the directory cannot be read.
        if(files == null) return 0;
        long size = 0;
        for(File file : files){
            size += getFileSize(file);
        }
        return size;
    }



    // 计算应用缓存大小
    public static long getCacheSize(){
        // A directory that is unset or missing contributes 0, so the sum never fails on partial
        // setup.
        return
                getDirSize(Constants.TIM_IMAGE_DIR) +               // 图片IM缓存
                getDirSize(Constants.TIM_SOUND_DIR) +               // 音频IM缓存
                getDirSize(Constants.RECORD_SOUND_DIR) +            // 录音文件缓存
                getDirSize(Constants.VIDEO_CACHE_DIR) +             // 视频缓存
                getDirSize(Constants.OSS_IMAGE_DIR)+            // OSS图片缓存
                getDirSize(Constants.TEMP_IMAGE_DIR)+           // 缓存图片
                getDirSize(Constants.APK_FILE_DIR);        // APK文件目录;
    }

    // 格式化显示文件大小
    public static String formatFileSize(long size){
        // The thresholds are powers of 1024 (1024, 1024², 1024³). "#.00" always prints two
        // decimals. For example, 512 gives "512.00B", 1536 gives 1.5 and "1.50KB", and 2621440
        // gives "2.50MB".
        DecimalFormat df = new DecimalFormat("#.00");
        // Zero is special-cased because "#.00" would format 0 as ".00".
        if(size == 0) return "0B";
        if(size < 1024){
            return df.format((double) size) + "B";
        }else if(size < 1048576){
            return df.format((double) size / 1024) + "KB";
        }else if(size < 1073741824){
            return df.format((double) size / 1048576) + "MB";
        }else{
            return df.format((double) size / 1073741824) + "GB";
        }
    }

    // 获取文件列表
    private static File[] getCacheFiles(String path){
        // Returns null both for an unusable path and when listFiles itself fails; callers check
        // for null before adding.
        if(TextUtils.isEmpty(path)) return null;
        File root = new File(path);
        if(!root.exists()) return null;
        if(!root.isDirectory()) return null;
        return root.listFiles();
    }


    // 清除除了白名单中的所有缓存文件
    public static void deleteCacheFiles(List<String> whiteList){
        // Only the top-level entries of each directory are collected. A subdirectory is handed to
        // File.delete, which removes it only if it is empty.
        List<File> caches = new ArrayList<>();

        File[] timImages = getCacheFiles(Constants.TIM_IMAGE_DIR);
        if(timImages!=null) Collections.addAll(caches,timImages);

        File[] timSounds = getCacheFiles(Constants.TIM_SOUND_DIR);
        if(timSounds!=null) Collections.addAll(caches,timSounds);

        File[] recordSounds = getCacheFiles(Constants.RECORD_SOUND_DIR);
        if(recordSounds!=null) Collections.addAll(caches,recordSounds);

        File[] videoCaches = getCacheFiles(Constants.VIDEO_CACHE_DIR);
        if(videoCaches!=null) Collections.addAll(caches,videoCaches);

        File[] ossImages = getCacheFiles(Constants.OSS_IMAGE_DIR);
        if(ossImages!=null) Collections.addAll(caches,ossImages);

        File[] tempImages = getCacheFiles(Constants.TEMP_IMAGE_DIR);
        if(tempImages!=null) Collections.addAll(caches,tempImages);

        File[] appFiles = getCacheFiles(Constants.APK_FILE_DIR);
        if(appFiles!=null) Collections.addAll(caches,appFiles);

        File[] downloadTransit = getCacheFiles(Constants.DOWNLOAD_TRANSIT_DIR);
        if(downloadTransit!=null) Collections.addAll(caches,downloadTransit);

        // Matching uses exact string equality against getAbsolutePath, so white-list entries must
        // be absolute paths in the same form. whiteList must be non-null whenever at least one
        // file was collected.
        for(File file : caches){
            boolean target = false;
            Iterator<String> iterator = whiteList.iterator();
            while(iterator.hasNext()){
                if(file.getAbsolutePath().equals(iterator.next())){
                    target = true;
                    break;
                }
            }
            if(!target){
                // The result of delete is ignored; a file that cannot be removed simply remains.
                file.delete();
            }
        }
    }


    // 根据文件路径获取文件名称
    public static String getFilename(String path){
        if(path == null) return "";
        // split takes a regex; on Android File.separator is "/", which needs no escaping. For
        // example, "/sdcard/a.png" gives "a.png", and a path with no separator is returned whole.
        String[] names = path.split(File.separator);
        // "/" alone splits to an empty array because trailing empty strings are dropped, so this
        // guard returns "" instead of indexing -1.
        if(names.length == 0) return "";
        return names[names.length-1];
    }


    // 判断文件是否存在
    public static boolean checkExists(String path){
        // Null-safe, and true for directories as well as files.
        return path != null && new File(path).exists();
    }


    // 如果文件不存在就创建
    public static boolean createFileIfNotExists(String path){
        // path must be non-null. An existing directory also counts as success. A missing parent
        // directory makes createNewFile throw, which yields false.
        File file = new File(path);
        if(file.exists()) return true;
        try{
            return file.createNewFile();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    // 加载系统固定目录的图片文件
    // maxCount : 最大图片加载数量
    // context : 上下文
    // back ： 回调接口
    public static void loadPublicImageFiles(Context context,int maxCount, ILoadFileCallBack back){
        // The query runs on a new plain thread, so both callbacks arrive off the main thread, and
        // callers must switch threads before touching views.
        new Thread(()->{
            try{
                List<IFile> temp = new ArrayList<>();
                Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Rows come newest first because of the date_added DESC sort order.
                Cursor cursor = context.getContentResolver().query(
                        collection,
                        new String[]{MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DISPLAY_NAME,
                                MediaStore.Images.Media.MIME_TYPE,
                                MediaStore.MediaColumns.DATE_ADDED,
                                MediaStore.Images.Media._ID
                        },
                        null,
                        null,
                        "date_added DESC"
                );
                if(cursor!=null){
                    while(cursor.moveToNext()){
                        int filepathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        int filenameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

                        if(filepathIndex>=0 && filenameIndex>=0){
                            String filepath = cursor.getString(filepathIndex);
                            String filename = cursor.getString(filenameIndex);
                            // Only the path suffix decides whether a row is accepted, so formats
                            // such as GIF or WebP are skipped. A null DATA value throws here and
                            // ends in onError.
                            if(filepath.endsWith(".png") || filepath.endsWith(".PNG") || filepath.endsWith(".jpg") || filepath.endsWith(".JPG") || filepath.endsWith(".jpeg") || filepath.endsWith(".JPEG")){
                                temp.add(new IFile(filename,filepath));
                            }
                        }
                        // The count is checked after every row, which caps the result at maxCount.
                        // A maxCount of 0 or less still stops after the first row, giving at most
                        // one image.
                        if(temp.size()>=maxCount){
                            break;
                        }
                    }
                    cursor.close();
                }
                // The list is empty, not null, when the cursor is null or no row matches.
                back.onSuccess(temp);

            }catch (Exception e){
                e.printStackTrace();
                // An exception thrown by onSuccess itself is also caught here, so onError can
                // follow a completed onSuccess.
                back.onError();
            }
        }).start();
    }


    // 获取文件路径列表
    public static List<String> getFilePaths(List<IFile> files){
        List<String> paths = new ArrayList<>();
        // A null input yields an empty list, never null.
        if(files==null) return paths;
        for(IFile file : files){
            paths.add(file.getFilepath());
        }
        return paths;
    }


    // 通过外部文件Uri获取文件真实路径
    @SuppressLint("Range")
    public static String getFilePathFromUri(Context context, Uri uri){
        // Handles only document Uris from three system providers and file Uris. Any other content
        // Uri falls through to null.
        Uri contentUri = null;

        if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){
            if(DocumentsContract.isDocumentUri(context,uri)){
                // 处理外部存储
                if(isExternalStorageDocument(uri)){
                    // For example, a document id "primary:DCIM/a.jpg" becomes "<external
                    // storage>/DCIM/a.jpg". Volume types other than primary fall through to null.
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] datas = docId.split(":");
                    String type = datas[0];
                    if("primary".equalsIgnoreCase(type)){
                        return Environment.getExternalStorageDirectory() + "/" + datas[1];
                    }
                }
                // 处理下载文档类型的Uri
                else if(isDownloadsDocument(uri)){
                    String id = DocumentsContract.getDocumentId(uri);
                    // The id must parse as a long; a non-numeric id returns null.
                    try{
                        contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"),
                                Long.valueOf(id)
                        );
                    }catch (NumberFormatException e){
                        return null;
                    }
                    return getDataColumn(context,contentUri,null,null);
                }
                // 处理媒体文档类型的Uri
                else if(isMediaDocument(uri)){
                    // For example, "image:123" queries the external images table with _id=123. The
                    // id is passed as a selection argument rather than concatenated into the SQL.
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];
                    // Types other than image, video and audio leave contentUri null, and null is
                    // returned.
                    if("image".equals(type)){
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }else if("video".equals(type)){
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }else if("audio".equals(type)){
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if(contentUri == null) return null;
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};
                    return getDataColumn(context,contentUri,selection,selectionArgs);
                }
            }
        }else if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())){
            // For a file Uri the path component already is the filesystem path.
            return uri.getPath();
        }else if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){

        }
        return null;
    }

    private static String getDataColumn(Context context,Uri uri,String selection,String[] selectionArgs){
        Cursor cursor = null;
        // Only the DATA column is requested. The Images constant is used for video and audio
        // tables too, since they share the same column name.
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {column};
        try{
            cursor = context.getContentResolver().query(uri,projection,selection,selectionArgs,null);
            // Only the first row is read; no rows or a null cursor yields null.
            if(cursor!=null && cursor.moveToFirst()){
                // Throws IllegalArgumentException if the provider does not expose the column. This
                // method does not catch it, so it reaches the caller.
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        }finally {
            // The finally block closes the cursor whether the query returns normally or throws.
            if(cursor!=null) cursor.close();
        }
        return null;
    }
    /**
     * These three checks compare the Uri authority with the system document providers for external
     * storage, downloads and media.
     */
    private static boolean isExternalStorageDocument(Uri uri){
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    private static boolean isDownloadsDocument(Uri uri){
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    private static boolean isMediaDocument(Uri uri){
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


}
