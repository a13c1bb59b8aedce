/*
 * Downloads a URL into a file. download() wraps the URL, the target file and the callback in a
 * Download, queues it on a pool of three daemon threads, and returns it as the cancel handle.
 * run() fails on any non-2xx status and takes the total size from Content-Length, using -1 when it
 * is absent or unreadable. It then copies the body in 64 KB chunks, reporting progress at most
 * every 200 ms and once at the end, before reporting success. Every callback is posted to the main
 * looper through deliver(), which drops it once the volatile cancelled flag is set. cancel() also
 * disconnects the live connection to break a blocked read.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for xUtils 2's HttpUtils (xUtils 2 is not served by any registry), written from this
 * app's callers: download() fetches a URL with HttpURLConnection on a worker thread (at most three
 * at once) into the target file, making its folders, and reports progress (about every 200 ms and
 * at the end), then success or failure, on the main thread. A failed or cancelled download leaves
 * no partial file behind. After cancel() no callback comes.
 */
public class HttpUtils {

    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils-download");
            t.setDaemon(true);
            return t;
        }
    });

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        Download download = new Download(url, new File(target), callBack);
        WORKERS.execute(download);
        return download;
    }

    private static final class Download extends HttpHandler<File> implements Runnable {
        private final String url;
        private final File target;
        private final RequestCallBack<File> callBack;
        private final Handler main = new Handler(Looper.getMainLooper());
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(String url, File target, RequestCallBack<File> callBack) {
            this.url = url;
            this.target = target;
            this.callBack = callBack;
        }

        @Override
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            HttpURLConnection c = null;
            boolean written = false;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                connection = c;
                if (cancelled) {
                    return;
                }
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) {
                    fail(new HttpException("HTTP " + code, null), "HTTP " + code + " " + c.getResponseMessage());
                    return;
                }
                long total = -1;
                String length = c.getHeaderField("Content-Length");
                if (length != null) {
                    try {
                        total = Long.parseLong(length.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                long current = 0;
                written = true;
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    long last = System.nanoTime();
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        current += n;
                        long now = System.nanoTime();
                        if (now - last >= 200000000L) {
                            last = now;
                            loading(total, current);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    target.delete();
                    return;
                }
                loading(total, current);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(new ResponseInfo<File>(target));
                    }
                });
            } catch (IOException e) {
                if (written) {
                    target.delete();
                }
                fail(new HttpException(e.getMessage(), e), String.valueOf(e.getMessage()));
            } finally {
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        private void loading(final long total, final long current) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    callBack.onLoading(total, current, false);
                }
            });
        }

        private void fail(final HttpException error, final String msg) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(error, msg);
                }
            });
        }

        /** Runs the callback on the main thread unless cancel() came first. */
        private void deliver(final Runnable callback) {
            if (cancelled) {
                return;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        callback.run();
                    }
                }
            });
        }
    }
}
