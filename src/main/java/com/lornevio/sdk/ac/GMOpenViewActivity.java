/*
 * A full-screen in-app browser. The starting intent supplies the URL to load and a RequestCode
 * that is passed to the AndroidJavaScript bridge, which the page reaches as window.Android.
 * Activity results go to the bridge's static Facebook callback manager, and the web view is
 * destroyed together with the activity.
 */
package com.lornevio.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebViewClient;

import com.lornevio.base.Res;
import com.lornevio.sdk.module.GMWebView;

/**
 * 内置浏览器：打开 URL，页面通过 "Android" 调用 AndroidJavaScript
 */
public class GMOpenViewActivity extends Activity {

    private GMWebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(this, "activity_gmopen_view"));
        // Applied after setContentView so the window covers the whole screen.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        Intent intent = getIntent();
        webView = findViewById(Res.Id(this, "webView"));
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // The bridge is registered before loadUrl so the first page can already call it;
        // RequestCode is 0 when the intent carries none.
        webView.addJavascriptInterface(new AndroidJavaScript(this, webView, intent.getIntExtra("RequestCode", 0)), "Android");
        webView.loadUrl(intent.getStringExtra("URL"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook share and invite dialogs opened from the page report back through the bridge.
        if (AndroidJavaScript.FBCallbackManager != null) {
            AndroidJavaScript.FBCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where onCreate ended before the view was found.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
