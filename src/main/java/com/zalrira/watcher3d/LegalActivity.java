/*
 * Shows either the privacy policy or the terms of service from bundled assets below a back button.
 * The WebView has scripts, file and content access, and network loads all off. The privacy view
 * adds a button that opens the ad SDK partner's privacy page in an external app.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

public final class LegalActivity extends Activity {
    private WebView document;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Defaults to true, so an intent without the extra shows the privacy policy.
        boolean privacy = getIntent().getBooleanExtra("privacy", true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(this);
        back.setText(privacy ? "返回 · 用户隐私权政策" : "返回 · 用户服务协议");
        back.setOnClickListener(view -> finish());
        root.addView(back);
        if (privacy) {
            Button partner = new Button(this);
            partner.setText("穿山甲广告 SDK 隐私说明");
            partner.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.csjplatform.com/privacy/partner"));
                // 没有可打开该页面的应用时忽略点击。
                if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
            });
            root.addView(partner);
        }

        // 完全禁用脚本、文件与内容访问和网络。
        document = new WebView(this);
        document.getSettings().setJavaScriptEnabled(false);
        document.getSettings().setAllowFileAccess(false);
        document.getSettings().setAllowContentAccess(false);
        document.getSettings().setBlockNetworkLoads(true);
        // 文档中的 HTTPS 链接交给系统浏览器处理；其他 scheme 一律拦截。
        document.setWebViewClient(new WebViewClient() {
            // Returning true in every case means even an https link never loads inside this
            // WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri link = Uri.parse(url);
                if ("https".equals(link.getScheme())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, link);
                    if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
                }
                return true;
            }
        });
        // Height 0 with weight 1 gives the document all space left below the buttons.
        root.addView(document, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The file name is picked only from the boolean, so no intent string reaches the asset
        // path.
        document.loadUrl("file:///android_asset/legal/" + (privacy ?
                "privacy.html" : "terms.html"));
    }

    @Override protected void onDestroy() {
        // document is still null if onCreate never reached its assignment.
        if (document != null) document.destroy();
        super.onDestroy();
    }
}
