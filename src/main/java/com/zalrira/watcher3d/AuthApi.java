/*
 * Wraps the app's account, payment and quotation HTTP endpoints in asynchronous calls that report
 * to a Callback on the main thread. Most public methods build a JSON body and pass it to request,
 * which runs the exchange on a background executor and posts the result through the main-looper
 * Handler. Account-scoped calls go through accountRequest, which first runs refreshProfile so the
 * stored access token is checked or renewed, then reads the newest token from AuthSession. Model
 * upload and download use OkHttp directly on the same executor, each with a 50 MB cap. Both
 * executors are static and single-threaded, so calls of each kind run one at a time, in submission
 * order, across all instances.
 */
package com.zalrira.watcher3d;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthApi {
    /**
     * A statusCode of 0 marks a local failure such as a timeout, I/O error or unparseable reply
     * rather than an HTTP status; some early errors (no session, bad file) are delivered directly
     * on the caller's thread instead of through the Handler.
     */
    interface Callback { void onSuccess(JSONObject response); void onError(int statusCode, String message); }
    /**
     * Bound to the main looper so results produced on executor threads reach callbacks on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by every instance and single-threaded, so a slow request delays everything queued
     * behind it, including uploads and downloads.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept separate so AI assist calls, which may wait up to 330 seconds for a reply, do not hold
     * up the ordinary queue.
     */
    private static final ExecutorService aiExecutor = Executors.newSingleThreadExecutor();

    /**
     * The unauthenticated endpoints pass a null access token, so request sends no Authorization
     * header.
     */
    void sendRegistrationCode(String email, Callback callback) {
        post("api/auth/register/code", body("email", email), null, callback);
    }

    void register(String username, String email, String password, String code,
                  String role, List<String> manufacturingProcesses, String inviterCode, Callback callback) {
        // The process list becomes a JSON array; a null inviterCode is simply left out of the body
        // by body().
        post("api/auth/register", body("username", username, "email", email, "password", password,
                "code", code, "role", role, "manufacturingProcesses", new JSONArray(manufacturingProcesses),
                "inviterCode", inviterCode), null, callback);
    }

    void login(String username, String password, Callback callback) {
        post("api/auth/login", body("username", username, "password", password), null, callback);
    }

    /**
     * Its reply is what refreshProfile hands to AuthSession.save, which needs accessToken,
     * refreshToken, username and email in it.
     */
    void refresh(String refreshToken, Callback callback) {
        post("api/auth/refresh", body("refreshToken", refreshToken), null, callback);
    }

    void logout(String refreshToken, Callback callback) {
        post("api/auth/logout", body("refreshToken", refreshToken), null, callback);
    }

    void sendResetCode(String email, Callback callback) {
        post("api/auth/password/code", body("email", email), null, callback);
    }

    void resetPassword(String email, String password, String code, Callback callback) {
        post("api/auth/password/reset", body("email", email, "password", password, "code", code), null, callback);
    }

    void me(String accessToken, Callback callback) {
        request("GET", "api/me", null, accessToken, callback);
    }

    /**
     * Validates the stored session by calling me, and on 401 renews the tokens with the refresh
     * token. Because replies arrive later, every branch reloads the store and compares access
     * tokens: if another login or refresh replaced the session meanwhile, changedSession decides
     * the result instead of this call overwriting newer data.
     */
    void refreshProfile(AuthSession store, Callback callback) {
        AuthSession.Session session = store.load();
        // Called synchronously, before any network work, when nothing is stored.
        if (session == null) { callback.onError(401, "请先登录"); return; }
        if (AuthSession.isOfflineTest(session)) { callback.onSuccess(session.data); return; }
        me(session.accessToken, new Callback() {
            @Override public void onSuccess(JSONObject response) {
                // updateProfile returns false when the stored token no longer equals the one sent
                // (or the write fails), so the reply may belong to a replaced session.
                if (!store.updateProfile(session.accessToken, response)) changedSession(store, session, callback);
                else callback.onSuccess(response);
            }
            @Override public void onError(int statusCode, String message) {
                // Only 401 triggers a refresh; every other error is passed on unchanged.
                if (statusCode != 401) { callback.onError(statusCode, message); return; }
                AuthSession.Session latest = store.load();
                // If the token already changed, refreshing with this session's older refresh token
                // is skipped.
                if (latest == null || !latest.accessToken.equals(session.accessToken)) {
                    changedSession(store, session, callback); return;
                }
                refresh(session.refreshToken, new Callback() {
                    @Override public void onSuccess(JSONObject refreshed) {
                        AuthSession.Session current = store.load();
                        // Rechecked after the refresh call, so refreshed tokens never overwrite a
                        // session saved during it.
                        if (current == null || !current.accessToken.equals(session.accessToken)) {
                            changedSession(store, session, callback); return;
                        }
                        // save replaces the whole stored session with the refresh reply, and that
                        // reply, not a profile from me, is what the caller receives.
                        store.save(refreshed); callback.onSuccess(refreshed);
                    }
                    @Override public void onError(int refreshStatus, String refreshMessage) {
                        AuthSession.Session current = store.load();
                        // A cleared store or an unchanged token means the refresh itself failed;
                        // otherwise another flow updated the session and changedSession decides.
                        if (current == null || current.accessToken.equals(session.accessToken))
                            callback.onError(refreshStatus, refreshMessage);
                        else changedSession(store, session, callback);
                    }
                });
            }
        });
    }

    /**
     * Succeeds with the current stored data when the same username is still logged in, else
     * reports 409. Example: user A's token was refreshed elsewhere, so A is still stored and the
     * caller gets A's data; if user B logged in instead, the caller gets 409.
     */
    private static void changedSession(AuthSession store, AuthSession.Session original, Callback callback) {
        AuthSession.Session current = store.load();
        if (current == null || !current.username.equals(original.username)) {
            callback.onError(409, "登录账号已发生变化，请重试");
        } else {
            callback.onSuccess(current.data);
        }
    }

    private void post(String path, JSONObject json, String accessToken, Callback callback) {
        request("POST", path, json, accessToken, callback);
    }

    void membership(AuthSession store, Callback callback) {
        accountRequest("GET", "api/membership", null, store, callback);
    }

    void quotation(AuthSession store, JSONObject input, Callback callback) {
        accountRequest("POST", "api/quotes", input, store, callback);
    }

    void quotations(AuthSession store, Callback callback) {
        accountRequest("GET", "api/quotes", null, store, callback);
    }

    void quotationAssistance(AuthSession store, JSONObject input, Callback callback) {
        accountRequest("POST", "api/quotes/assist", input, store, callback);
    }

    void quotationAssistance(AuthSession store, JSONObject input, String paymentId, Callback callback) {
        // The payment id goes into the query string, encoded so its characters cannot add
        // parameters.
        accountRequest("POST", "api/quotes/assist?paymentId=" + Uri.encode(paymentId),
                input, store, callback);
    }

    void quotePayment(AuthSession store, String kind, String requestKey,
                      JSONObject input, String quotationId, Callback callback) {
        // The quotation id is sent as businessId; null arguments are omitted from the JSON.
        accountRequest("POST", "api/payments/quotes",
                body("kind", kind, "requestKey", requestKey, "input", input,
                        "businessId", quotationId),
                store, callback);
    }

    void quotationUsage(AuthSession store, Callback callback) {
        accountRequest("GET", "api/payments/quotes/usage", null, store, callback);
    }

    void payment(AuthSession store, String paymentId, Callback callback) {
        // Uri.encode escapes the id, so a slash or question mark in it stays inside one path
        // segment.
        accountRequest("GET", "api/payments/" + Uri.encode(paymentId), null, store, callback);
    }

    void startPayment(AuthSession store, String paymentId, String provider,
                      Callback callback) {
        accountRequest("POST", "api/payments/" + Uri.encode(paymentId) + "/start",
                body("provider", provider), store, callback);
    }

    void quotation(AuthSession store, String quotationId, Callback callback) {
        accountRequest("GET", "api/quotes/" + Uri.encode(quotationId), null, store, callback);
    }

    void supplierInbox(AuthSession store, Callback callback) {
        accountRequest("GET", "api/quotes/inbox", null, store, callback);
    }

    void dispatchQuotation(AuthSession store, String quotationId, Callback callback) {
        accountRequest("POST", "api/quotes/" + Uri.encode(quotationId) + "/dispatch",
                new JSONObject(), store, callback);
    }

    /**
     * Runs refreshProfile first, then streams the model into the content Uri with the freshest
     * stored token. The 50 MB cap is checked twice because contentLength is -1 when the server
     * sends no length, so only the byte count in the loop covers that case.
     */
    void downloadQuotationModel(AuthSession store, String quotationId, Context context,
                                Uri target, Callback callback) {
        refreshProfile(store, new Callback() {
            @Override public void onSuccess(JSONObject response) {
                AuthSession.Session current = store.load();
                // The session can be cleared between the refresh reply and this point.
                if (current == null) { callback.onError(401, "请重新登录"); return; }
                executor.execute(() -> {
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .build();
                    Request request = new Request.Builder()
                            .url(BuildConfig.AUTH_BASE_URL + "api/quotes/" +
                                    Uri.encode(quotationId) + "/model")
                            .header("Authorization", "Bearer " + current.accessToken)
                            .build();
                    try (Response result = client.newCall(request).execute()) {
                        // Non-2xx replies are reported with the HTTP code before anything is
                        // written to the target.
                        if (!result.isSuccessful() || result.body() == null) {
                            fail(callback, result.code(), "模型下载失败或无访问权限");
                            return;
                        }
                        if (result.body().contentLength() > 50L * 1024L * 1024L)
                            throw new IOException();
                        try (InputStream input = result.body().byteStream();
                             OutputStream output = context.getContentResolver()
                                     .openOutputStream(target)) {
                            // openOutputStream can return null, which is turned into the same
                            // save-failure path.
                            if (output == null) throw new IOException();
                            byte[] buffer = new byte[32768];
                            long total = 0;
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                total += count;
                                // Checked before each write, so at most 50 MB (52,428,800 bytes)
                                // plus nothing more reaches the target; the cap throws once the
                                // running total passes it.
                                if (total > 50L * 1024L * 1024L) throw new IOException();
                                output.write(buffer, 0, count);
                            }
                        }
                        // Success carries an empty JSON object; the data is in the target Uri.
                        succeed(callback, new JSONObject());
                    } catch (Exception exception) {
                        // The size caps, stream errors and network failures all land here with
                        // status 0.
                        fail(callback, 0, "模型保存失败，请重新选择位置");
                    }
                });
            }
            @Override public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
    }

    /**
     * The price is sent as a whole number of cents.
     */
    void supplierOffer(AuthSession store, String quotationId, long totalCents,
                       int deliveryDays, String note, Callback callback) {
        accountRequest("POST", "api/quotes/" + Uri.encode(quotationId) + "/offers",
                body("totalCents", totalCents, "deliveryDays", deliveryDays,
                        "note", note), store, callback);
    }

    void acceptSupplierOffer(AuthSession store, String quotationId,
                             String offerId, Callback callback) {
        accountRequest("POST", "api/quotes/" + Uri.encode(quotationId) + "/offers/" +
                Uri.encode(offerId) + "/accept", new JSONObject(), store, callback);
    }

    void cancelQuotation(AuthSession store, String quotationId, Callback callback) {
        accountRequest("POST", "api/quotes/" + Uri.encode(quotationId) + "/cancel",
                new JSONObject(), store, callback);
    }

    /**
     * Uses the access token as currently stored, without the refreshProfile step that
     * accountRequest performs, so a rejected token comes back as the server's error status.
     */
    void uploadQuotationModel(AuthSession store, String quotationId, File file,
                              Callback callback) {
        AuthSession.Session session = store.load();
        if (session == null || AuthSession.isOfflineTest(session)) {
            callback.onError(401, "请使用注册账号登录"); return;
        }
        // isFile is false for a missing path or a directory, so both fail this check along with
        // files over 50 MB.
        if (!file.isFile() || file.length() > 50L * 1024L * 1024L) {
            callback.onError(400, "询价模型须不超过50MB"); return;
        }
        // Queued on the shared executor, so the upload waits behind pending ordinary requests.
        executor.execute(() -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(
                            MediaType.parse("application/octet-stream"), file))
                    .build();
            Request request = new Request.Builder().url(BuildConfig.AUTH_BASE_URL +
                    "api/quotes/" + Uri.encode(quotationId) + "/model")
                    .header("Authorization", "Bearer " + session.accessToken)
                    .post(body).build();
            try (Response result = client.newCall(request).execute()) {
                // The reply is parsed as JSON for errors too; a body that is not JSON throws and
                // is reported as a network failure with status 0.
                JSONObject response = new JSONObject(result.body().string());
                if (result.isSuccessful()) succeed(callback, response);
                else fail(callback, result.code(), response.optString("message", "模型上传失败"));
            } catch (Exception exception) {
                fail(callback, 0, "模型上传失败，请检查网络后重试");
            }
        });
    }

    /**
     * After the server accepts the change, the reply's profile fields are merged into the stored
     * session only if the same account is still stored with the same token.
     */
    void updateProfile(AuthSession store, String role, List<String> processes,
                       Callback callback) {
        accountRequest("POST", "api/me/profile",
                body("role", role, "manufacturingProcesses", new JSONArray(processes)),
                store, new Callback() {
            @Override public void onSuccess(JSONObject response) {
                AuthSession.Session current = store.load();
                // Any of these (no session, a different username, or a token change detected by
                // updateProfile) yields 409 instead of success.
                if (current == null || !current.username.equals(response.optString("username")) ||
                        !store.updateProfile(current.accessToken, response)) {
                    callback.onError(409, "账号状态已变化，请刷新后重试");
                } else {
                    callback.onSuccess(response);
                }
            }
            @Override public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
    }

    void createOrder(AuthSession store, String planId, String couponId,
                     String requestKey, Callback callback) {
        accountRequest("POST", "api/membership/orders",
                body("planId", planId, "couponId", couponId,
                        "requestKey", requestKey), store, callback);
    }

    void cancelOrder(AuthSession store, String orderNo, Callback callback) {
        accountRequest("POST", "api/membership/orders/" + Uri.encode(orderNo) + "/cancel",
                new JSONObject(), store, callback);
    }

    /**
     * The profile delivered by refreshProfile is discarded; the step exists so the following
     * request uses a valid, possibly just refreshed, token loaded from the store.
     */
    private void accountRequest(String method, String path, JSONObject body,
                                AuthSession store, Callback callback) {
        if (AuthSession.isOfflineTest(store.load())) {
            callback.onError(0, "离线测试账号不支持服务器账号业务，请使用注册账号登录");
            return;
        }
        refreshProfile(store, new Callback() {
            @Override public void onSuccess(JSONObject profile) {
                AuthSession.Session current = store.load();
                // The session may have been cleared while refreshProfile was running.
                if (current == null) { callback.onError(401, "请重新登录"); return; }
                request(method, path, body, current.accessToken, callback);
            }
            @Override public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
    }

    /**
     * Takes alternating key/value pairs: body("email", e) gives {"email": e}. A null value leaves
     * its key out, since org.json treats put with null as removal. An odd argument count or
     * non-String key throws, and the error is rethrown as IllegalStateException.
     */
    private static JSONObject body(Object... values) {
        try {
            JSONObject json = new JSONObject();
            for (int index = 0; index < values.length; index += 2)
                json.put((String) values[index], values[index + 1]);
            return json;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void request(String method, String path, JSONObject body, String accessToken,
                         Callback callback) {
        // AI quote analysis runs on its own executor with a much longer read timeout.
        boolean aiQuotation = path.startsWith("api/quotes/assist");
        (aiQuotation ? aiExecutor : executor).execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(BuildConfig.AUTH_BASE_URL + path)
                        .openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10_000);
                // 330 seconds for AI assist calls against 10 seconds for everything else.
                connection.setReadTimeout(aiQuotation ? 330_000 : 10_000);
                connection.setRequestProperty("Accept", "application/json");
                if (accessToken != null)
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                if (body != null) {
                    // Only non-null bodies are written; GET calls pass null, while action
                    // endpoints pass an empty object so their POST still carries "{}".
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Sends the request and blocks until the status line arrives or the read timeout
                // fires.
                int status = connection.getResponseCode();
                // Non-2xx bodies are read from the error stream, which can be null; read then
                // returns an empty string.
                String text = read(status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream());
                // An empty body becomes an empty object, so the error branch falls back to its
                // default message; non-JSON text throws into the generic failure below.
                JSONObject response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (status >= 200 && status < 300) succeed(callback, response);
                else fail(callback, status, response.optString("message", "请求失败，请稍后重试"));
            } catch (SocketTimeoutException exception) {
                fail(callback, 0, aiQuotation
                        ? "AI 分析超时，本次未生成报价，请稍后重试"
                        : "网络连接超时，请稍后重试");
            } catch (Exception exception) {
                fail(callback, 0, "网络连接失败，请稍后重试");
            } finally {
                // Runs on success and failure alike so the connection is released.
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Lines are joined without separators, which keeps JSON valid because line breaks between its
     * tokens carry no meaning.
     */
    private static String read(InputStream raw) throws Exception {
        if (raw == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(raw,
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Both helpers hop to the main thread, so callbacks never run on an executor thread.
     */
    private void succeed(Callback callback, JSONObject response) {
        main.post(() -> callback.onSuccess(response));
    }

    private void fail(Callback callback, int statusCode, String message) {
        main.post(() -> callback.onError(statusCode, message));
    }
}
