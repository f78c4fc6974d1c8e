/*
 * Keeps one process-wide list of local paths for OSS objects that have reached their final
 * location. It also moves each finished download from its transit file into that location. Callers
 * take the shared instance, then record either a fresh download, which copies and then deletes the
 * transit file, or a file already on disk. Both paths report through IFileRecordCallBack, and
 * isDownloadSuccess answers by plain membership in the list.
 */
package com.fenlavik.qaapp.oss.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载至本地后的Oss文件记录者
 */
public class OssCurrentRecorder {
    /**
     * Paths can repeat, because addExistedRecord appends without checking whether the path is
     * already listed.
     */
    private List<String> mLocalFilePaths = new ArrayList<>();
    private static OssCurrentRecorder ossCurrentRecorder;//单例

    public static OssCurrentRecorder getInstance() {
        if (ossCurrentRecorder == null) {
            synchronized (OssCurrentRecorder.class) {
                if (ossCurrentRecorder == null) {
                    ossCurrentRecorder = new OssCurrentRecorder();
                }
            }
        }
        return ossCurrentRecorder;
    }

    /**
     * Returns the field itself, so a caller that changes this list changes what isDownloadSuccess
     * reports.
     */
    public List<String> getLocalFilePaths() {
        return mLocalFilePaths;
    }

    /**
     * 文件下载成功后，保存本地路径
     *
     * @param localPath 保存到本地后文件的路径
     */
    public synchronized void addNewlyDownloadedRecord(String transitPath, String localPath, IFileRecordCallBack recordCallBack) {
        File transitFile = new File(transitPath);
        File localFile = new File(localPath);
        //本地文件已存在时，删除中转文件并直接返回成功
        if (localFile.exists()) {
            transitFile.delete();
            if (recordCallBack != null)
                recordCallBack.onRecordSuccess(localPath);
            return;
        }
        //文件路径添加到集合里
        mLocalFilePaths.add(localPath);
        try {
            // A false result, for example when the file appeared after the exists check above,
            // goes to onRecordError instead of copying.
            if (localFile.createNewFile()) {
                copyFileUsingFileChannels(transitFile, localFile);
                if (recordCallBack != null)
                    recordCallBack.onRecordSuccess(localPath);
            }else{
                if (recordCallBack != null)
                    recordCallBack.onRecordError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLocalFilePaths.remove(localPath);
            localFile.delete();
            if (recordCallBack != null)
                recordCallBack.onRecordError();
        }

    }

    /**
     * Records a file already at its final location, with no copy or existence check, and always
     * reports success.
     */
    public synchronized void addExistedRecord(String localPath, IFileRecordCallBack recordCallBack) {
        mLocalFilePaths.add(localPath);
        if (recordCallBack != null)
            recordCallBack.onRecordSuccess(localPath);
    }

    public boolean isDownloadSuccess(String localPath) {
        return mLocalFilePaths.contains(localPath);
    }

    /**
     * Transfers the whole source into dest through channels, then deletes the source; the returned
     * delete result is not used by addNewlyDownloadedRecord.
     */
    private boolean copyFileUsingFileChannels(File source, File dest) throws IOException {
        //文件拷贝
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        inputChannel = new FileInputStream(source).getChannel();
        outputChannel = new FileOutputStream(dest).getChannel();
        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        inputChannel.close();
        outputChannel.close();
        //删除源文件
        return source.delete();
    }


    /**
     * Success passes the recorded local path; error carries no detail.
     */
    public interface IFileRecordCallBack {
        void onRecordSuccess(String localPath);

        void onRecordError();
    }
}
