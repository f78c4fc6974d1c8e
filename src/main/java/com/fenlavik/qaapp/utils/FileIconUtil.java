/*
 * Normalises the type string once, then maps it through one switch of known extensions to a
 * drawable id, falling back to the unknown-file icon.
 */
package com.fenlavik.qaapp.utils;

import com.fenlavik.qaapp.R;

import java.util.Locale;

/**
 * Icon of a teaching material by its file type (the extension, with or without the dot, any case).
 */
public class FileIconUtil {

    public static int getFileIconResID(String fileType) {
        // Null becomes empty and so reaches the default case; trimming and lowercasing make " .PDF
        // " match "pdf".
        String type = fileType == null ? "" : fileType.trim().toLowerCase(Locale.ROOT);
        // Only one leading dot is removed, so "..pdf" stays unmatched and gets the unknown icon.
        if (type.startsWith(".")) {
            type = type.substring(1);
        }
        switch (type) {
            case "pdf":
                return R.drawable.file_icon_pdf;
            case "doc":
            case "docx":
            case "wps":
                return R.drawable.file_icon_word;
            case "xls":
            case "xlsx":
            case "csv":
                return R.drawable.file_icon_excel;
            case "ppt":
            case "pptx":
                return R.drawable.file_icon_ppt;
            case "txt":
            case "md":
                return R.drawable.file_icon_txt;
            case "zip":
            case "rar":
            case "7z":
                return R.drawable.file_icon_zip;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
                return R.drawable.file_icon_image;
            case "mp3":
            case "m4a":
            case "wav":
                return R.drawable.file_icon_audio;
            case "mp4":
            case "mov":
                return R.drawable.file_icon_video;
            // Also covers empty input and any extension not listed, such as "webp".
            default:
                return R.drawable.file_icon_unknown;
        }
    }
}
