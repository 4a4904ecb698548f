package org.vv.business;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads small files into place with one shared OkHttp client. A failed download leaves no
 * file behind, since callers take an existing file as cached.
 */
public class OKHttpUtils {
    private static final OKHttpUtils INSTANCE = new OKHttpUtils();

    private final OkHttpClient client = new OkHttpClient();

    public static OKHttpUtils get() {
        return INSTANCE;
    }

    /**
     * Returns true when the server answered 2xx and its body was written to file.
     */
    public boolean downloadSmallFileSynchronous(String url, File file) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(response.body().bytes());
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        file.delete();
        return false;
    }

    /**
     * Downloads off the main thread, then calls the listener on the main thread.
     */
    public void downloadSmallFileAsynchronous(String url, File file, OnDownloadSmallListener listener) {
        new Thread(() -> {
            boolean success = downloadSmallFileSynchronous(url, file);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (success) {
                    listener.onDownloadSuccess();
                } else {
                    listener.onDownloadFailed();
                }
            });
        }).start();
    }

    public interface OnDownloadSmallListener {
        void onDownloadSuccess();

        void onDownloadFailed();
    }
}
