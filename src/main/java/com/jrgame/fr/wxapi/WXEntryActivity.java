/*
 * Receives WeChat callbacks: onCreate builds an IWXAPI with the WXAppId read from GMData and
 * passes the launching intent to it, and onNewIntent does the same for later deliveries. Incoming
 * requests close the screen at once, and responses go to GMWeixinAPI.LoginCallback.
 */
package com.jrgame.fr.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lornevio.base.GMData;
import com.lornevio.sdk.GMWeixinAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调入口：WeChat 登录授权的结果交给 GMWeixinAPI.LoginCallback（由它结束本界面）
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, new GMData(this).get("WXAppId"));
        // If the SDK does not accept the intent, no callback will follow, so the screen closes
        // itself.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent returns the newest delivery instead of the intent that
        // created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        new GMWeixinAPI(this).LoginCallback(resp);
    }
}
