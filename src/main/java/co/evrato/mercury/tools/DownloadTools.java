/*
 * Fetches an MP4 over HTTP on a worker thread, keeps it in a cache directory, and reports the
 * local path or null to an Observer. The file name comes from the URL's hashCode, so a repeat
 * request for the same URL finds the file and returns without touching the network. Every outcome,
 * failures included, reaches the observer from inside the worker's Runnable rather than from the
 * calling thread.
 */
package co.evrato.mercury.tools;

import android.app.Activity;

import co.evrato.mercury.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTools {
    private static final String logTag = "DownloadTools";

    /**
     * The observer gets the file path on a cache hit or a finished download, and null when
     * anything inside the Runnable throws.
     */
    public static void downloadAndCacheMp4(final File cacheDir,
                                           final String downloadUrl,
                                           final Observer downloadObserver) {
        MLog.d(logTag, "downloadAndCacheMp4 downloadUrl=" + downloadUrl);

        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Download and save locally
                    String localFilePath = cacheDir.getPath() + File.separator + downloadUrl.hashCode() + ".mp4";
                    File localFile = new File(localFilePath);

                    // Don't download the file unless it doesn't exist locally
                    if (localFile.exists()) {
                        MLog.d(logTag, "downloadAndCacheMp4 " + localFilePath + " exists, no need to download");
                        downloadObserver.update(null, localFilePath);
                        return;
                    }

                    OkHttpClient httpClient = new OkHttpClient();
                    Request httpRequest = new Request.Builder()
                            .url(downloadUrl)
                            .build();

                    // execute() blocks; that is acceptable here because this code runs on the
                    // worker.
                    Response httpResponse = httpClient.newCall(httpRequest).execute();
                    if (!httpResponse.isSuccessful()) {
                        httpResponse.close();
                        // A non-2xx status becomes an IOException, so the outer catch reports
                        // null.
                        throw new IOException("HTTP " + httpResponse.code());
                    }

                    // Reads the whole body into memory before the file is created, so a failed
                    // download leaves no file behind.
                    byte[] body = httpResponse.body().bytes();
                    FileOutputStream fileOutputStream = new FileOutputStream(localFilePath);
                    try {
                        fileOutputStream.write(body);
                    } catch (IOException e) {
                        // A partial file would later be taken for a cached one.
                        localFile.delete();
                        throw e;
                    } finally {
                        fileOutputStream.close();
                    }

                    MLog.d(logTag, "downloadAndCacheMp4 onSuccess");
                    downloadObserver.update(null, localFilePath);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    MLog.d(logTag, "downloadAndCacheMp4 onError = " +
                            (exception.getMessage() != null ? exception.getMessage() : exception.toString()));

                    downloadObserver.update(null, null);
                }
            }
        });
    }

    public static void downloadAndCacheMp4(final Activity activity,
                                           final String downloadUrl,
                                           final Observer downloadObserver) {
        // Uses the activity's external cache directory as cacheDir.
        downloadAndCacheMp4(activity.getExternalCacheDir(), downloadUrl, downloadObserver);
    }
}
