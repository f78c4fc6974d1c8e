/*
 * Provides image-test helpers that act as the device around the app. grantImagePermissions() and
 * gallery() must run before a screen opens. takePhoto() answers a camera request the activity has
 * already started. Microphone writes fixed bytes when a recording stops. MediaStoreStandIn keeps
 * its rows in a list where each row's position plus one is its id, so inserts, updates and file
 * opens agree on ids.
 */
package com.fenlavik.qaapp.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;


import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.common.IActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.OssServer;

/**
 * Steps the image tests share: activity results, and stand-ins for the device around the app
 * (media store, camera, microphone).
 */
public final class ImageSteps {

    private ImageSteps() {
    }

    /** The user has allowed the camera and the photo library before. */
    public static void grantImagePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The system's media store with the given photos in the gallery (newest last). */
    public static MediaStoreStandIn gallery(int... colours) throws Exception {
        // Registering under the media store authority routes the app's content-resolver queries
        // and inserts to this provider's list.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        for (int i = 0; i < colours.length; i++) {
            // Each colour becomes a real PNG on disk, because the app later opens the paths stored
            // in DATA.
            File photo = new File(dir, "IMG_" + i + ".png");
            Files.write(photo.toPath(), OssServer.placeholderPng(300, 200, colours[i]));
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, photo.getPath());
            row.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // DATE_ADDED grows with the index. With no colours nothing is inserted, but the
            // provider is still registered to capture the app's own saves.
            row.put(MediaStore.MediaColumns.DATE_ADDED, 1700000000L + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        return media;
    }

    /** Answers the camera request the activity made: the camera app writes a photo to EXTRA_OUTPUT. */
    public static void takePhoto(Activity activity, int rgb) throws Exception {
        ShadowActivity.IntentForResult capture;
        // Skips activities started for a result until the camera capture intent is reached.
        do {
            capture = shadowOf(activity).getNextStartedActivityForResult();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction()));
        assertEquals(3, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes through the content resolver to the URI the app passed, so the bytes land
        // wherever that URI's provider puts them.
        ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(output, "w");
        try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(OssServer.placeholderPng(400, 300, rgb));
        }
        // The result carries no data intent, so the app has to find the photo at the URI it
        // supplied.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppHost.settle(200);
    }


    public static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** The OSS key prefix an activity uploads images under, e.g. the avatar's "image/user_face/UserFace_10001_". */
    public static String keyPrefix(IActivity activity) {
        return activity.generateImageOssKey(0, 0).replace("0_0.png", "");
    }

    /** A small stand-in for the system media provider: rows of image files, newest first, readable and writable. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are kept in insertion order; the row at index i has _ID i + 1 and is reached by
         * URIs ending in that id.
         */
        public final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Walks backwards so the last inserted row comes first, and ignores selection, args
            // and sortOrder. For example, three gallery photos come out as IMG_2, IMG_1, IMG_0.
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) values[c] = rows.get(i).get(projection[c]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // Ids are one-based: the first insert gets _ID 1 and a URI ending in 1, which update
            // and openFile turn back into index 0.
            row.put(MediaStore.Images.Media._ID, rows.size() + 1);
            // Rows the app inserts carry RELATIVE_PATH and DISPLAY_NAME instead of DATA, so a file
            // path is built from them under external storage.
            if (!row.containsKey(MediaStore.Images.Media.DATA)) {
                File dir = Environment.getExternalStoragePublicDirectory(row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
                dir.mkdirs();
                row.put(MediaStore.Images.Media.DATA, new File(dir, row.getAsString(MediaStore.Images.Media.DISPLAY_NAME)).getPath());
            }
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the values into the existing row; an id beyond the list throws
            // IndexOutOfBoundsException.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.Images.Media.DATA));
            // MODE_CREATE is added so that opening a freshly inserted row for writing creates its
            // file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        /** The bytes of the files the app saved into the gallery (rows it inserted itself). */
        public List<byte[]> savedByApp() throws Exception {
            List<byte[]> saved = new ArrayList<>();
            for (ContentValues row : rows) {
                // Only rows the app inserted have RELATIVE_PATH; rows from gallery() set DATA
                // directly and are left out.
                if (row.containsKey(MediaStore.Images.Media.RELATIVE_PATH)) saved.add(bytes(row.getAsString(MediaStore.Images.Media.DATA)));
            }
            return saved;
        }
    }

    /** The device's microphone: a recording writes its audio to the output file when it stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Tests only compare uploaded audio against this array, so any fixed bytes serve.
         */
        public static final byte[] VOICE = OssServer.placeholderPng(40, 30, 0x123456);

        @Implementation
        @Override
        protected void stop() {
            // The shadow's own stop runs first; then the file at the configured output path is
            // overwritten with VOICE.
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), VOICE);
            } catch (java.io.IOException e) {
                // The IOException is rethrown unchecked because stop declares no checked
                // exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
