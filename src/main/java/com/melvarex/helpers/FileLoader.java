/*
 * Downloads one file through the shared Volley queue into a given directory and reports the saved
 * path to a weakly held callback. loadFileAtUrl stores the URL and directory, then queues an
 * InputStreamRequest with this object as both listeners. onResponse builds the file name from the
 * URL, creates the directory, writes the bytes and reports success or failure. The fields keep
 * only the latest request, so a second call before the first response arrives sends that first
 * response to the new name and directory.
 */
package com.melvarex.helpers;

import android.webkit.URLUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class FileLoader implements Response.Listener<byte[]>, Response.ErrorListener {

    private String filePath;
    private WeakReference<FileLoaderCallback> fileLoaderCallbackWeakReference;
    private String fileURL;

    public interface FileLoaderCallback {
        void onFileLoaded(final String path);
        void onFileLoadFailed();
    }

    public FileLoader() {
        fileLoaderCallbackWeakReference = new WeakReference<>(null);
    }

    public void setFileLoaderCallback(FileLoaderCallback fileLoaderCallback) {
        fileLoaderCallbackWeakReference = new WeakReference<>(fileLoaderCallback);
    }

    public void loadFileAtUrl(String url, String filePath) {
        this.fileURL = url;
        this.filePath = filePath;
        InputStreamRequest inputStreamRequest = new InputStreamRequest(fileURL, this, this);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(inputStreamRequest);
    }

    @Override
    public void onResponse(byte[] response) {
        // A null body calls neither callback.
        if (response != null) {
            // With no content disposition or mime type, the name comes from the URL, for example
            // ".../issue12.pdf" gives "issue12.pdf".
            String fileName = URLUtil.guessFileName(fileURL, null, null);
            File directory = new File(filePath);
            // The mkdirs result is not checked; if the directory still cannot be used, opening the
            // stream throws an IOException that is handled below.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(filePath, fileName);

            // The streams are closed by try-with-resources; on an IOException the trace is printed
            // and the failure is reported.
            try (BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file), 1024);
                 InputStream inputStream = new ByteArrayInputStream(response)) {
                // Copies the in-memory bytes to the file in 1024-byte chunks.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                outStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                if (fileLoaderCallbackWeakReference.get() != null) {
                    fileLoaderCallbackWeakReference.get().onFileLoadFailed();
                }
                return;
            }
            // Success is reported only after the try block has closed, and so flushed, the output
            // stream.
            if (fileLoaderCallbackWeakReference.get() != null) {
                fileLoaderCallbackWeakReference.get().onFileLoaded(file.getPath());
            }
        }
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE. ERROR:: " + error.getMessage());
        if (fileLoaderCallbackWeakReference.get() != null) {
            fileLoaderCallbackWeakReference.get().onFileLoadFailed();
        }
    }
}
