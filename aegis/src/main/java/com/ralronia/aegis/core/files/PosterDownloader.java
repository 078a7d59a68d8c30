/*
 * Downloads one poster per call on its own daemon thread, through an OkHttp client shared by all
 * downloaders. The body goes to a ".part" file beside the destination, which is renamed into place
 * only after the whole body is written. Any I/O or runtime failure deletes the partial file and is
 * logged with the media id, while a non-2xx response writes nothing and logs nothing. Whatever the
 * outcome, the listener held by the field when the thread ends is told once, on that background
 * thread.
 */
package com.ralronia.aegis.core.files;

import android.util.Log;

import com.ralronia.aegis.core.network.ServerOverrideInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one poster image to a file, on a background thread; the listener is told once when
 * it is done, whether or not the file was written.
 */
public class PosterDownloader {

    public interface Listener {
        void onFinished();
    }

    /**
     * Built once for the class, so every poster request goes through ServerOverrideInterceptor.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new ServerOverrideInterceptor())
            .build();

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void download(String url, String destPath, String mediaId) {
        Thread thread = new Thread(() -> {
            File dest = new File(destPath);
            // Writing to a separate file means a half-written poster never sits at destPath.
            File partial = new File(destPath + ".part");
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    File dir = dest.getParentFile();
                    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[8192];
                        // read may return fewer bytes than the buffer holds, so only the n bytes
                        // read are written each time.
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    if (!partial.renameTo(dest)) {
                        throw new IOException("cannot write " + dest);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Also reached when mkdirs or the rename fails; delete on a file that was never
                // created just returns false.
                partial.delete();
                Log.d("PosterDownloader", mediaId + ": " + Log.getStackTraceString(e));
            }
            if (listener != null) {
                listener.onFinished();
            }
        }, "VdoPosterDownload");
        thread.setDaemon(true);
        thread.start();
    }
}
