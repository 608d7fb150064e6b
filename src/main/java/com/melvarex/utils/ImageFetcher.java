package com.melvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.GenericMagDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads one image and keeps it as a file under the image cache folder, named after the SHA-1
 * of its url. The cache buster of the stored copy is kept in preferences, so a new value makes the
 * image count as not downloaded until it is fetched again.
 */
public class ImageFetcher {

    /**
     * Maps each image file path to the cache buster of the copy written there.
     */
    private static final String IMAGE_PREFS_NAME = "image_fetcher_prefs";

    private final Context context;
    private final String imageBaseURL;
    private final long cacheBusterValue;
    private final Bitmap.CompressFormat compressFormat;
    private final String imageFilePath;

    public ImageFetcher(Context context, String imageBaseURL, long cacheBusterValue, Bitmap.CompressFormat compressFormat) {
        // Only the application context is kept, so a fetcher held by a request pins no activity.
        this.context = context.getApplicationContext();
        this.imageBaseURL = imageBaseURL;
        this.cacheBusterValue = cacheBusterValue;
        this.compressFormat = compressFormat;
        this.imageFilePath = getImageFilePathFromURL(imageBaseURL, compressFormat);
    }

    /**
     * Path of the stored file for the url, or "" for an empty url.
     */
    public static String getImageFilePathFromURL(String imageURL, Bitmap.CompressFormat compressFormat) {
        if (Utils.isEmptyString(imageURL)) {
            return "";
        }
        // PNG gives png, JPEG gives jpg, every other format gives webp.
        String extension = compressFormat == Bitmap.CompressFormat.PNG ? "png" : compressFormat == Bitmap.CompressFormat.JPEG ? "jpg" : "webp";
        // The name depends on the url only, so a new cache buster rewrites the same file.
        return String.format("%s/%s.%s", AppParameters.IMG_FILES_PATH, Utils.sha1(imageURL), extension);
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public boolean isImageDownloaded() {
        // An existing file is not enough: its stored buster must equal this one, and a path with
        // none stored reads as Long.MIN_VALUE.
        return !Utils.isEmptyString(imageFilePath) && new File(imageFilePath).exists()
                && getPreferences().getLong(imageFilePath, Long.MIN_VALUE) == cacheBusterValue;
    }

    /**
     * Fetches the url with the cache buster as query, then writes the image in the background.
     */
    public void loadImage() {
        if (Utils.isEmptyString(imageBaseURL)) {
            return;
        }
        // E.g. base "img/a.png" and buster 12 give "img/a.png?12", while "img/a.png?w=1" gives
        // "img/a.png?w=1&12".
        String url = String.format("%s%s%d", imageBaseURL, imageBaseURL.contains("?") ? "&" : "?", cacheBusterValue);
        // Max width and height 0 keep the decoded size; the file write is moved off the main
        // thread, where Volley delivers.
        ImageRequest imageRequest = new ImageRequest(url, bitmap -> Utils.executeTask(() -> saveBitmap(bitmap)),
                0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                error -> MonitoringManager.sendMonitoringMessage(context, MonitoringManager.MonitoringActionType.IMAGE_UNREACHABLE_ERROR, imageBaseURL));
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(imageRequest);
    }

    private void saveBitmap(Bitmap bitmap) {
        File imageFile = new File(imageFilePath);
        File parent = imageFile.getParentFile();
        if (parent != null && !parent.exists()) {
            // If mkdirs fails, opening the stream throws and the catch below swallows it.
            parent.mkdirs();
        }
        try (OutputStream outputStream = new FileOutputStream(imageFile)) {
            bitmap.compress(compressFormat, 100, outputStream);
            // The buster is stored only after the write, so a failed open keeps the old one.
            getPreferences().edit().putLong(imageFilePath, cacheBusterValue).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(IMAGE_PREFS_NAME, Context.MODE_PRIVATE);
    }
}
