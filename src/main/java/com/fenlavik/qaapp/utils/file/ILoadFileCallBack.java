/*
 * Receives image results from FileUtil.loadPublicImageFiles on its worker thread.
 */
package com.fenlavik.qaapp.utils.file;

import java.util.List;

public interface ILoadFileCallBack {
    void onSuccess(List<IFile> files);
    void onError();
}
