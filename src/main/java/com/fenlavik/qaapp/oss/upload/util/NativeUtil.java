/*
 * Image helpers that check whether a file exceeds a byte limit and shrink bitmaps to fit width and
 * height caps. They step JPEG quality down until the encoding fits the limit, then write the
 * result through a native encoder from the "jpegutil" library. getBitmapFromFile decodes a file
 * with subsampling and turns it upright using its EXIF orientation.
 */
package com.fenlavik.qaapp.oss.upload.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NativeUtil {

    /**
     * Cap for landscape images and cap for portrait images; the byte limit is 400 × 1024.
     */
    public static final int MAX_COMPRESSED_WIDTH = 2160;
    public static final int MAX_COMPRESSED_HEIGHT = 3840;
    public static final int MAX_COMPRESSED_SIZE = 409600;

    /**
     * Returns false for an empty path or a missing file. Otherwise it is true only for files over
     * 409600 bytes, so a file of exactly 409600 bytes gives false.
     */
    public static boolean needCompress(String imgPath) {
        boolean needsCompress = false;

        if (TextUtils.isEmpty(imgPath)) {
            return needsCompress;
        }
        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            return needsCompress;
        }

        long fileSize = imgFile.length();
        if (fileSize > MAX_COMPRESSED_SIZE) {
            needsCompress = true;
        }
        return needsCompress;
    }

    public static void compressBitmap(Bitmap bit, String savePath) {
        float ratioSize = getRatioSize(bit.getWidth(), bit.getHeight());
        // A 4320×3000 source gives ratio 2.0, so the new bitmap is 2160×1500.
        Bitmap bitNew = Bitmap.createBitmap((int) (bit.getWidth() / ratioSize), (int) (bit.getHeight() / ratioSize),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitNew);
        Rect rect = new Rect(0, 0, (int) (bit.getWidth() / ratioSize), (int) (bit.getHeight() / ratioSize));
        // A null source rect draws the whole source scaled into the destination rect.
        canvas.drawBitmap(bit, (Rect) null, rect, (Paint) null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        // This encoding only measures size in memory. The file is written later by the native call
        // at the chosen quality.
        bitNew.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // Quality steps 90, 80 … 10. If even 10 is too big, quality reaches 0 and the loop breaks,
        // so 0 is what gets saved.
        while (baos.toByteArray().length > MAX_COMPRESSED_SIZE) {
            // Resetting keeps the check measuring only the latest encoding instead of appended
            // bytes.
            baos.reset();
            quality -= 10;
            if (quality == 0) {
                break;
            }
            bitNew.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        saveBitmap(bitNew, quality, savePath);
        // Frees only the resized copy; the caller's source bitmap is left alone.
        if (!bitNew.isRecycled()) {
            bitNew.recycle();
        }

    }

    /**
     * Same as compressBitmap, but returns the resized bitmap unrecycled, so the caller owns it.
     */
    public static Bitmap compressBitmapWithoutRecycle(Bitmap bit, String savePath) {
        float ratioSize = getRatioSize(bit.getWidth(), bit.getHeight());
        Bitmap bitNew = Bitmap.createBitmap((int) (bit.getWidth() / ratioSize), (int) (bit.getHeight() / ratioSize),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitNew);
        Rect rect = new Rect(0, 0, (int) (bit.getWidth() / ratioSize), (int) (bit.getHeight() / ratioSize));
        canvas.drawBitmap(bit, (Rect) null, rect, (Paint) null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitNew.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        while (baos.toByteArray().length > MAX_COMPRESSED_SIZE) {
            baos.reset();
            quality -= 10;
            if (quality == 0) {
                break;
            }
            bitNew.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        saveBitmap(bitNew, quality, savePath);
        return bitNew;
    }

    /**
     * Writes no file and returns only the resized bitmap.
     */
    public static Bitmap getCompressedBitmap(Bitmap bit) {
        float ratioSize = getRatioSize(bit.getWidth(), bit.getHeight());
        Bitmap bitNew = Bitmap.createBitmap((int) (bit.getWidth() / ratioSize), (int) (bit.getHeight() / ratioSize),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitNew);
        Rect rect = new Rect(0, 0, (int) (bit.getWidth() / ratioSize), (int) (bit.getHeight() / ratioSize));
        canvas.drawBitmap(bit, (Rect) null, rect, (Paint) null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitNew.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        while (baos.toByteArray().length > MAX_COMPRESSED_SIZE) {
            baos.reset();
            quality -= 10;
            if (quality == 0) {
                break;
            }
            bitNew.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        return bitNew;
    }

    public static Bitmap getBitmapFromFile(String path) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The ratio is truncated to an int: 3000×2000 gives 1.39, so no subsampling, while
        // 5000×3000 gives 2.31, so 2 and the image decodes at 2500×1500.
        options.inSampleSize = (int) getRatioSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inTempStorage = new byte[32768];
        File file = new File(path);
        FileInputStream fs = null;

        try {
            // A missing file only prints a trace, leaves fs null, and the method returns null.
            fs = new FileInputStream(file);
        } catch (FileNotFoundException notFoundException) {
            notFoundException.printStackTrace();
        }

        try {
            if (fs != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), (Rect) null, options);
                int degree = readPictureDegree(path);
                if (degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate((float) degree);
                    // Creates a rotated copy; 90 or 270 degrees swaps width and height.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }

            // The finally block still closes the stream after this return.
            return bitmap;
        } catch (IOException decodeException) {
            decodeException.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

        }

        return bitmap;
    }

    /**
     * EXIF orientations 3, 6 and 8 map to 180, 90 and 270 degrees. Any other value, the default 1,
     * or an IOException yields 0.
     */
    private static int readPictureDegree(String path) {
        int degree = 0;

        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt("Orientation", 1);
            switch (orientation) {
                case 3:
                    degree = 180;
                    break;
                case 6:
                    degree = 90;
                    break;
                case 8:
                    degree = 270;
            }
        } catch (IOException exifException) {
            exifException.printStackTrace();
        }

        return degree;
    }

    private static void saveBitmap(Bitmap bitNew, int quality, String savePath) {
        compressBitmap(bitNew, quality, savePath);
    }

    private static native int compressBitmap(Bitmap bitmap, int quality, String savePath);

    static {
        // Runs at class initialisation, so the native library must be present before any method
        // here is used.
        System.loadLibrary("jpegutil");
    }

    /**
     * Landscape images wider than 2160 scale by width/2160, and portrait images taller than 3840
     * by height/3840. Square images always get 1.0, so 5000×5000 stays 1.0. Example: 1080×5760
     * gives 1.5.
     */
    public static float getRatioSize(int bitWidth, int bitHeight) {
        float ratioSize = 1.0F;
        if (bitWidth > bitHeight && bitWidth > MAX_COMPRESSED_WIDTH) {
            ratioSize = 1.0F * (float) bitWidth / (float) MAX_COMPRESSED_WIDTH;
        } else if (bitWidth < bitHeight && bitHeight > MAX_COMPRESSED_HEIGHT) {
            ratioSize = 1.0F * (float) bitHeight / 3840.0F;
        }

        return ratioSize;
    }
}
