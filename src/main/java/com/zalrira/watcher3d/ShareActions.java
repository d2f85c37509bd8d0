/*
 * Builds share intents and routes them through a small app-picker dialog. fileIntent wraps a
 * content Uri as a send intent that grants read access through both the stream extra and ClipData.
 * invite loads the saved session, requires a 13-digit registration code, and offers text-only or
 * installer-plus-text sharing. Both options end in choose, which targets a fixed app package or
 * any app, marks the external return through WatcherApplication before launching, and clears that
 * mark if the launch fails.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class ShareActions {
    static Intent fileIntent(Uri uri, String type, String label) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Setting ClipData lets the read-grant flag cover the Uri when the intent is passed on
        // through a chooser.
        intent.setClipData(new ClipData(label, new String[] {type}, new ClipData.Item(uri)));
        return intent;
    }

    static void invite(Activity activity) {
        AuthSession.Session session = new AuthSession(activity).load();
        // A missing session or a code that is not exactly 13 digits stops here with a toast; for
        // example, "123" fails the pattern.
        if (session == null || !session.registrationCode.matches("\\d{13}")) {
            Toast.makeText(activity, "请登录注册账号后分享邀请", Toast.LENGTH_LONG).show();
            return;
        }
        String text = "邀请你使用 Watcher3D。注册时请填写我的注册码："
                + session.registrationCode;
        String downloadUrl = activity.getString(R.string.app_download_url);
        if (!downloadUrl.isEmpty()) text += "\n下载地址：" + downloadUrl;
        // An effectively final copy is needed because text is reassigned above and the lambda must
        // capture the value.
        String message = text;
        new AlertDialog.Builder(activity).setTitle("邀请好友")
                .setItems(new String[] {"分享安装包和注册码", "分享注册码"}, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, message);
                    if (which == 0) {
                        // A non-empty splitSourceDirs means the app is installed as split APKs, so
                        // a single installer file would be incomplete.
                        if (activity.getApplicationInfo().splitSourceDirs != null
                                && activity.getApplicationInfo().splitSourceDirs.length > 0) {
                            Toast.makeText(activity, "当前安装来自拆分包，请分享下载链接或完整安装包",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Choice 0 replaces the plain-text intent with a file intent for the
                        // installer Uri and keeps the invitation text as EXTRA_TEXT.
                        intent = fileIntent(ModelShareProvider.installerUri(activity,
                                        session.registrationCode),
                                "application/vnd.android.package-archive", "Watcher3D")
                                .putExtra(Intent.EXTRA_TEXT, message);
                    }
                    choose(activity, intent, "分享邀请");
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    static void choose(Activity activity, Intent intent, String title) {
        String[] names = {"微信", "QQ", "钉钉", "其他应用"};
        String[] packages = {"com.tencent.mm", "com.tencent.mobileqq", "com.alibaba.android.rimet"};
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(names, (dialog, which) -> {
                    // The copy keeps the caller's intent unchanged when one choice sets a package
                    // on it.
                    Intent target = new Intent(intent);
                    // Index 3, "other apps", has no package entry, so the intent stays untargeted
                    // and any matching app may handle it.
                    if (which < packages.length) target.setPackage(packages[which]);
                    if (target.resolveActivity(activity.getPackageManager()) == null) {
                        Toast.makeText(activity, "未安装" + (which < packages.length ? names[which] : "可用的分享应用") + "，或该应用不支持此文件类型", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The mark is set before startActivity, and the catch below undoes it when the
                    // launch throws.
                    WatcherApplication.skipExternalReturn(activity);
                    try {
                        activity.startActivity(Intent.createChooser(target, title));
                    } catch (ActivityNotFoundException | SecurityException exception) {
                        WatcherApplication.clearExternalReturn(activity);
                        Toast.makeText(activity, "无法打开分享应用，请选择其他方式", Toast.LENGTH_LONG).show();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
