/*
 * Runs the paid step of a quote or supplier flow and calls a Ready callback once the payment
 * counts as usable. prepare asks the API for a payment quote and renews an expired one up to
 * twice. It then completes at once or shows a dialog where the user picks WeChat Pay or Alipay.
 * start launches the chosen provider's SDK, and refresh polls the payment state afterwards. The
 * fields paymentId, paymentKey, ready and dialog hold the one pending payment until complete,
 * clear or destroy resets them, and checking blocks overlapping network calls.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Provider choice and result polling for quote/supplier service fees. */
final class QuoteCheckout {
    interface Ready { void run(String paymentId, String paymentKey); }
    /**
     * A single shared thread, so blocking Alipay calls from every instance run one at a time off
     * the UI thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final AuthSession sessions;
    private final AuthApi api;
    private final Consumer<Boolean> busy;
    private AlertDialog dialog;
    private String paymentId;
    private String paymentKey;
    private Ready ready;
    /**
     * True while a quote, start or status request is in flight; prepare, start and refresh return
     * early while it is set.
     */
    private boolean checking;

    QuoteCheckout(Activity activity, AuthSession sessions, AuthApi api, Consumer<Boolean> busy) {
        this.activity = activity; this.sessions = sessions; this.api = api; this.busy = busy;
    }

    void prepare(String kind, String key, JSONObject body, String quotationId, Ready callback) {
        prepare(kind, key, body, quotationId, callback, 0);
    }

    private void prepare(String kind, String key, JSONObject body, String quotationId,
                         Ready callback, int renewals) {
        // A duplicate call made while a request is pending is dropped, so its callback is never
        // run.
        if (checking) return;
        checking = true; busy.accept(true);
        api.quotePayment(sessions, kind, key, body, quotationId, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject quote) {
                // Cleared before the renewal branch so the recursive prepare below gets past the
                // guard.
                checking = false;
                if (!active()) return;
                String state = quote.optString("state");
                if ("EXPIRED".equals(state) || ("FREE".equals(state) && validity(quote) <= 0)) {
                    // Renews at most twice: renewals counts 0, 1 and 2 across calls, and a quote
                    // with no id cannot be renewed.
                    if (renewals < 2 && !quote.optString("id").isEmpty()) {
                        prepare(kind, renewalKey(quote.optString("id")), body, quotationId, callback, renewals + 1);
                        return;
                    }
                    busy.accept(false); toast("报价确认已过期，请重新发起报价"); return;
                }
                busy.accept(false);
                // paymentKey is the key this call was made with, so after a renewal it is the
                // derived renewal key rather than the caller's key.
                paymentId = quote.optString("id"); paymentKey = key; ready = callback;
                if (usable(quote)) complete(); else show(quote);
            }
            @Override public void onError(int code, String message) { checking = false; if (active()) { busy.accept(false); toast(message); } }
        });
    }

    private void show(JSONObject quote) {
        JSONObject channels = quote.optJSONObject("channels");
        String[] labels = {"微信支付", "支付宝"};
        String[] providers = {"WECHAT", "ALIPAY"};
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, 0, padding, padding);
        TextView money = new TextView(activity);
        money.setText(QuoteDisplay.money(quote.optLong("amountCents")));
        money.setTextSize(28); money.setTextColor(0xFF263238); content.addView(money);
        RadioGroup group = new RadioGroup(activity); content.addView(group);
        int selected = -1;
        for (int i = 0; i < labels.length; i++) {
            RadioButton option = new RadioButton(activity);
            // Ids are offset by one, so when nothing is checked the group's -1 becomes -2 at the
            // click handler and fails the range test.
            option.setId(i + 1);
            boolean enabled = channels != null && channels.optBoolean(providers[i]);
            option.setText(labels[i] + (enabled ? "" : "（未开通）")); option.setEnabled(enabled);
            group.addView(option);
            // Preselects the first enabled provider; if neither is enabled, selected stays -1 and
            // the confirm button is disabled below.
            if (selected < 0 && enabled) selected = i;
        }
        if (selected >= 0) group.check(selected + 1);
        boolean supplier = "SUPPLIER".equals(quote.optString("kind"));
        dialog = new AlertDialog.Builder(activity)
                .setTitle(supplier ? "平台服务费" : "报价服务费").setView(content)
                .setNegativeButton("稍后支付", (d, which) -> clear())
                .setNeutralButton("刷新状态", null)
                .setPositiveButton("确认支付", null).create();
        dialog.setOnCancelListener(d -> clear()); dialog.show();
        // Buttons exist only after show(). Replacing their click listeners here keeps the dialog
        // open on confirm or refresh instead of letting AlertDialog dismiss it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(selected >= 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            int checked = group.getCheckedRadioButtonId() - 1;
            if (checked >= 0 && checked < providers.length) start(providers[checked]);
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> refresh());
    }

    private void start(String provider) {
        if (checking) return; checking = true; setEnabled(false);
        if ("WECHAT".equals(provider)) {
            // Checks that the WeChat package is installed before any server call, so the user can
            // pick Alipay without starting a payment.
            try { activity.getPackageManager().getPackageInfo("com.tencent.mm", 0); }
            catch (PackageManager.NameNotFoundException missing) { checking = false; setEnabled(true); toast("请先安装微信，或选择支付宝"); return; }
        }
        api.startPayment(sessions, paymentId, provider, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // If the activity has gone, checking stays true, which blocks further calls until
                // clear() resets it.
                if (!active()) return;
                checking = false; setEnabled(true);
                try {
                    if ("WECHAT".equals(response.optString("provider"))) {
                        // Any missing parameter makes getJSONObject or getString throw, and the
                        // catch below turns that into a toast.
                        JSONObject parameters = response.getJSONObject("parameters");
                        String appId = parameters.getString("appid");
                        IWXAPI wechat = WXAPIFactory.createWXAPI(activity, appId, true);
                        wechat.registerApp(appId);
                        if (!wechat.isWXAppInstalled()) { toast("请先安装微信"); return; }
                        PayReq request = new PayReq(); request.appId = appId;
                        request.partnerId = parameters.getString("partnerId");
                        request.prepayId = parameters.getString("prepayId");
                        request.packageValue = parameters.getString("packageVal");
                        request.nonceStr = parameters.getString("nonceStr");
                        request.timeStamp = parameters.getString("timestamp");
                        request.sign = parameters.getString("sign");
                        WatcherApplication.skipExternalReturn(activity);
                        if (!wechat.sendReq(request)) toast("无法打开微信支付");
                    } else {
                        String order = response.getString("orderString");
                        WatcherApplication.skipExternalReturn(activity);
                        // payV2 blocks until Alipay returns, so it runs on WORKER. The finally
                        // block always schedules a status refresh on the UI thread, whether the
                        // call succeeded or failed.
                        WORKER.execute(() -> {
                            try { new PayTask(activity).payV2(order, true); }
                            catch (Exception ignored) {
                                activity.runOnUiThread(() -> toast("支付宝未能完成支付，请刷新订单"));
                            } finally { activity.runOnUiThread(this::verifyAfterReturn); }
                        });
                    }
                } catch (Exception error) { toast("支付参数无效，请刷新订单"); }
            }
            private void verifyAfterReturn() { refresh(); }
            @Override public void onError(int code, String message) { checking = false; if (active()) { setEnabled(true); toast(message); } }
        });
    }

    void refresh() {
        // Does nothing once the payment has been completed or cleared, because paymentId is null
        // then.
        if (!active() || paymentId == null || checking) return;
        checking = true;
        api.payment(sessions, paymentId, new AuthApi.Callback() {
            @Override public void onError(int code, String message) { checking = false; if (active()) toast(message); }
            @Override public void onSuccess(JSONObject payment) {
                checking = false;
                if (!active()) return;
                if (usable(payment)) complete(); else toast("支付尚未完成");
            }
        });
    }

    private boolean usable(JSONObject payment) {
        return usable(payment.optString("state"), validity(payment));
    }

    /**
     * FREE counts only while time remains; PAID and CONSUMED count whatever the remaining time.
     */
    static boolean usable(String state, long remainingMillis) {
        return ("FREE".equals(state) && remainingMillis > 0) || "PAID".equals(state)
                || "CONSUMED".equals(state);
    }

    /**
     * Prefers the server's validForMillis, which becomes -1 if it is not numeric. Otherwise it
     * subtracts now from expiresAt, and an unparsable expiresAt yields a large negative value that
     * fails usable.
     */
    private long validity(JSONObject payment) {
        return payment.has("validForMillis")
                ? payment.optLong("validForMillis", -1)
                : expiryMillis(payment.optString("expiresAt")) - System.currentTimeMillis();
    }

    /**
     * Name-based UUID, so the same expired id always produces the same renewal key, and retries of
     * one renewal reuse one key.
     */
    static String renewalKey(String expiredPaymentId) {
        return UUID.nameUUIDFromBytes(("quote-renew:" + expiredPaymentId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Parses UTC timestamps like 2000-01-01T00:00:00(.fff)Z to epoch millis, or -1 when invalid. */
    static long expiryMillis(String value) {
        if (value == null
                || !value.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?Z")) {
            return -1;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            // Strict parsing rejects out-of-range fields such as month 13 even though the regex
            // accepted them.
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long millis = format.parse(value.substring(0, 19)).getTime();
            // Length 20 means the 19 date-time characters plus Z, with no fractional part.
            if (value.length() == 20) return millis;
            // Skips the dot at index 19 and drops the trailing Z, then pads the digits: ".5"
            // becomes "5000" and adds 500 ms, while ".123456789" is cut to "123".
            String fraction = value.substring(20, value.length() - 1) + "000";
            return millis + Integer.parseInt(fraction.substring(0, 3));
        } catch (ParseException | NumberFormatException error) {
            return -1;
        }
    }

    private void complete() {
        // The fields are copied first because clear() nulls them. The callback runs last so it can
        // start a new prepare with checking already false.
        Ready callback = ready; String id = paymentId; String key = paymentKey;
        if (dialog != null) dialog.dismiss();
        clear();
        if (callback != null) callback.run(id, key);
    }

    private void clear() { paymentId = null; paymentKey = null; ready = null; dialog = null; checking = false; }

    /**
     * For the owner's teardown; it drops any pending callback without running it.
     */
    void destroy() { if (dialog != null) dialog.dismiss(); clear(); }

    /**
     * Guards every UI step in async callbacks so nothing touches a finishing or destroyed
     * activity.
     */
    private boolean active() { return !activity.isFinishing() && !activity.isDestroyed(); }

    /**
     * Only confirm and cancel are toggled; the refresh button stays clickable during a payment
     * attempt.
     */
    private void setEnabled(boolean enabled) {
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enabled);
        }
    }

    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
