/*
 * Slices a stored model in a hidden, transparent 1×1 WebView. The page's resources are served only
 * through request interception on the appassets.androidplatform.net host: assets under fdm/ plus
 * the model itself at /model.stl. The constructor validates the model, configures and loads the
 * page, and arms a 180-second timeout. The page talks back through the WatcherFdm bridge, whose
 * calls arrive off the main thread and are reposted to it; ready answers with
 * window.startSlice(settings). Every ending goes through close() and its closed flag, so the
 * callback gets at most one complete or failed and nothing after close.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;

final class FdmSlicer {
    /**
     * Receives progress any number of times, then at most one of complete or failed, all posted on
     * the main thread.
     */
    interface Callback {
        void progress(String stage, int percent);
        void complete(JSONObject result);
        void failed(String message);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final File model;
    private final Callback callback;
    private final JSONObject settings;
    private final WebView web;
    /**
     * Set once by close(); every posted task checks it first, so nothing reaches the callback or
     * the destroyed WebView afterwards.
     */
    private boolean closed;

    FdmSlicer(Activity activity, File model, JSONObject settings, Callback callback) throws IOException {
        this.activity = activity;
        this.callback = callback;
        this.settings = settings;
        // Canonical form resolves symlinks and dot segments, so the prefix check below compares
        // real paths.
        this.model = model.getCanonicalFile();
        File root = activity.getDataDir().getCanonicalFile();
        // Accepts only a regular file strictly inside the data directory, from 84 bytes up to 50
        // MiB inclusive. The appended separator stops a sibling directory whose name merely starts
        // with the root's name from matching.
        if (!this.model.getPath().startsWith(root.getPath() + File.separator) || !this.model.isFile() || this.model.length() < 84 || this.model.length() > 50L * 1024L * 1024L)
            throw new IOException("模型切片文件无效，请重新打开模型");
        web = new WebView(activity);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // File, content and network loads are off, so the page's resources come from
        // shouldInterceptRequest below.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setBlockNetworkLoads(true);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.addJavascriptInterface(new Bridge(), "WatcherFdm");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Any request for another scheme or host, including a network URL, gets an empty
                // 404.
                if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost())) return blocked();
                String path = uri.getPath();
                try {
                    if ("/model.stl".equals(path))
                        return response("application/octet-stream", new FileInputStream(FdmSlicer.this.model));
                    if (path == null || path.contains("..") || path.contains("\\")) return blocked();
                    // "/wasm/x" maps to asset "fdm/wasm/x" and "/fdm/index.html" to
                    // "fdm/index.html". A path like "/other.js" becomes "other.js" and fails the
                    // fdm/ check.
                    String assetPath = path.startsWith("/wasm/") ? "fdm" + path : path.substring(1);
                    if (!assetPath.startsWith("fdm/")) return blocked();
                    // Anything not ending in .js or .wasm is served as text/html.
                    String type = path.endsWith(".js") ? "text/javascript" : path.endsWith(".wasm") ? "application/wasm" : "text/html";
                    return response(type, activity.getAssets().open(assetPath));
                } catch (IOException exception) {
                    // A missing asset or unreadable model becomes a 404 instead of an exception.
                    return blocked();
                }
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure ends the job; a failed subresource is left for the
                // page to report.
                if (request.isForMainFrame()) fail("本地切片引擎无法启动，请更新系统 WebView");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) { return true; }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d("WatcherFdm", message.message());
                return true;
            }
        });
        activity.addContentView(web, new ViewGroup.LayoutParams(1, 1));
        web.setAlpha(0f);
        // The timeout is armed before loading; close() cancels it with removeCallbacksAndMessages.
        main.postDelayed(timeout, 180_000);
        web.loadUrl("https://appassets.androidplatform.net/fdm/index.html");
    }

    private static WebResourceResponse response(String mime, InputStream data) {
        // no-store keeps assets and the model out of the WebView cache between runs.
        return new WebResourceResponse(mime, "UTF-8", 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), data);
    }
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
    private final Runnable timeout = () -> fail("切片超时，请简化模型或调整层高后重试");

    /**
     * Called from bridge threads too; the work is posted to main, where the closed check reports
     * only the first failure.
     */
    private void fail(String message) {
        main.post(() -> {
            if (closed) return;
            close();
            callback.failed(message);
        });
    }

    void close() {
        if (closed) return;
        closed = true;
        // Drops the pending timeout and any queued bridge tasks on the shared handler.
        main.removeCallbacksAndMessages(null);
        web.removeJavascriptInterface("WatcherFdm");
        web.stopLoading();
        if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
    }

    public final class Bridge {
        @JavascriptInterface public void ready() {
            main.post(() -> {
                // settings.toString() produces a JSON object literal, used directly as the
                // argument of the page's startSlice.
                if (!closed) web.evaluateJavascript("window.startSlice(" + settings.toString() + ")", null);
            });
        }
        @JavascriptInterface public void progress(String stage, int percent) {
            main.post(() -> {
                // Clamps to 0–100, e.g. 130 becomes 100 and -5 becomes 0.
                if (!closed) callback.progress(stage, Math.max(0, Math.min(100, percent)));
            });
        }
        @JavascriptInterface public void failed(String message) { fail(message); }
        @JavascriptInterface public void complete(String encoded) {
            main.post(() -> {
                if (closed) return;
                try {
                    // Parsing precedes close(), so a malformed result still ends through fail(),
                    // whose posted task runs later and finds closed still false.
                    JSONObject result = new JSONObject(encoded);
                    close();
                    callback.complete(result);
                } catch (Exception exception) {
                    fail("切片统计无效，请重试");
                }
            });
        }
    }
}
