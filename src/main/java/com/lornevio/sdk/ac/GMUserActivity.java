/*
 * Shows an account web page in a WebView and returns to its caller when Back is pressed. onCreate
 * picks a page path from the "Action" extra and appends a fixed query of type, game, system, user
 * key, language, channel and timestamp values. It then passes the URL to OpenWebView, which
 * configures the WebView, exposes two JavaScript bridges and loads the page. Links whose host
 * matches the configured user domain over http or https load in place, and any other link goes to
 * an ACTION_VIEW intent. WebView state is saved to and restored from the instance-state Bundle,
 * and the view is destroyed with the activity.
 */
package com.lornevio.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.module.GMDialog;
import com.lornevio.sdk.module.GMWebView;

public class GMUserActivity extends Activity {

    /**
     * Holds the "Action" extra, which picks the page path in onCreate and is switched on again in
     * onKeyDown. The caller must supply it, because a switch on a null String throws
     * NullPointerException.
     */
    private String Action;
    private GMWebView webView;
    private Context mContext;
    private GMDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(Res.layout(mContext, "activity_gmuser"));
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // On recreation the saved history is restored into the layout's WebView. OpenWebView still
        // loads the newly built URL afterwards.
        if (savedInstanceState != null) {
            webView = findViewById(Res.Id(mContext, "webView"));
            webView.restoreState(savedInstanceState);
            Log.i("GMLog", "restore state");
        }
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        dialog = new GMDialog(mContext);


        Intent intent = getIntent();
        GMUsersManage userManage = new GMUsersManage(mContext);

        Action = intent.getStringExtra("Action");

        String UserKey = userManage.getLoginUserKey();

        // This is the device's ISO language code, for example "en" or "zh".
        String langCode = getResources().getConfiguration().locale.getLanguage();

        String TypeId = "1003";
        String GameId = GMStatic.getGameId();

        if (langCode == null) langCode = "cht";

        // Each action maps to a path under the user domain. For example, "Reg" with domain D gives
        // "D/reg", and any unlisted action gives "D/Main".
        String url;
        switch (Action) {
            case "ChangePW":
                url = String.format("%s/ChangePW", GMStatic.getGMConfig().getAppUserDomain());
                break;

            case "FindPW":
                url = String.format("%s/findpw", GMStatic.getGMConfig().getAppUserDomain());
                break;

            case "Reg":
                url = String.format("%s/reg", GMStatic.getGMConfig().getAppUserDomain());
                break;

            case "upgradeUser":
                url = String.format("%s/upgradeUser", GMStatic.getGMConfig().getAppUserDomain());
                break;

            default:
                url = String.format("%s/Main", GMStatic.getGMConfig().getAppUserDomain());
        }

        // "?" is added only when absent, so the first pair reads "?&TypeId=1003", as in
        // "D/reg?&TypeId=1003&GameId=…". Each later pair also begins with "&".
        if (url.indexOf("?") == -1) {
            url += "?";
        }
        url += "&TypeId=" + TypeId;
        url += "&GameId=" + GameId;
        url += "&SystemId=" + GMStatic.getGMConfig().getSystemId();
        url += "&AdsId=" + "0";
        url += "&UserKey=" + UserKey;
        url += "&Lang=" + langCode;
        url += "&ChannelId=" + GMStatic.getChannelId();
        url += "&isHeader=" + 0;
        url += "&_t=" + System.currentTimeMillis();

        OpenWebView(url);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is assigned in OpenWebView during onCreate, so it is set here once onCreate has
        // completed.
        webView.saveState(outState);
        Log.e("GMLog", "GMLog_ save state...");
    }

    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    private void OpenWebView(String url) {

        // Web View
        webView = findViewById(Res.Id(mContext, "webView"));

        // This plain client is replaced by the custom client that is set right after loadUrl
        // below.
        webView.setWebViewClient(new WebViewClient());

        webView.getSettings().setJavaScriptEnabled(true); //允許使用js
        webView.requestFocusFromTouch();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setDefaultTextEncodingName("utf-8");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAllowFileAccess(false); //Disable local file access
        webSettings.setSupportZoom(false); //Disable zoom
        webSettings.setLoadWithOverviewMode(false);

        // Page scripts reach these objects by the names "Android" and "Android_self". The first is
        // built from this activity, the WebView and GMLOGIN_RequestCode, and the second is this
        // activity itself.
        AndroidJavaScript androidJS = new AndroidJavaScript(GMUserActivity.this, webView, GMStatic.GMLOGIN_RequestCode);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(androidJS, "Android");
        webView.addJavascriptInterface(this, "Android_self");

        webView.loadUrl(url);
        // shouldOverrideUrlLoading always returns true, so the WebView never follows a link by
        // itself. Each link is either reloaded here through isAppUserHost or handed to another
        // app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isAppUserHost(url)) {
                    view.loadUrl(url); // Stay within the current WebView and load the new url.
                } else {
                    try {
                        // Other hosts and non-web schemes go to whatever app handles ACTION_VIEW.
                        // If no app does, startActivity throws and the link is only logged.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Log.e("OpenWebView", "GMLog_ cannot open " + url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("OpenWebView", "web onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("OpenWebView", "web onPageFinished");
                super.onPageFinished(view, url);
            }
        });
        Log.i("OpenWebView", "GMLog_" + url);
    }

    private static boolean isAppUserHost(String url) {
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        String baseHost = Uri.parse(GMStatic.getGMConfig().getAppUserDomain()).getHost();
        return host != null && baseHost != null && host.equalsIgnoreCase(baseHost)
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    @Override
    protected void onDestroy() {
        // The check is needed because webView is assigned only once OpenWebView has run.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the dialog built in onCreate each time the activity stops.
        dialog.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("Android onClick", "keyCode=" + keyCode);
        // Back always ends the activity with RESULT_CANCELED and no data, whatever the Action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent();
            i.putExtra("Action", "AgainLogin");
            switch (Action) {
                case "ChangePW":
                    break;

                case "FindPW":
                    break;

                case "Reg":
                    break;

                default:
            }
            setResult(RESULT_CANCELED, null);
            finish();
        }
        // Returns false for every key, including Back after finish() has been called.
        return false;
    }

}
