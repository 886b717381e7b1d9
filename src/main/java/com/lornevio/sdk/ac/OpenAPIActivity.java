/*
 * Handles an inbound launch by recording promotion codes and the link's query string in GMData,
 * then starting the app's launch activity. The giftcode is taken from a Facebook App Link target
 * URL when one is present. Otherwise a deferred App Link is fetched asynchronously and its
 * promotion code is stored under promoCode. Any exception in onCreate is caught and ignored.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import bolts.AppLinks;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;

public class OpenAPIActivity extends Activity {

    private Context mContext;
    private GMData gmData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            mContext = this;

            setContentView(Res.layout(mContext, "activity_open_api"));

            gmData = new GMData(mContext);

            AppsFlyerLib.getInstance().sendDeepLinkData(this);

            // for promoCode
            FacebookSdk.sdkInitialize(this);
            // The target URL is null when the intent carries no App Link data, and that case
            // selects the deferred fetch.
            Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());

            if (targetUrl != null) {
                // getQueryParameter returns null when giftcode is absent, and that null is still
                // passed to gmData.set.
                String promoCode = targetUrl.getQueryParameter("giftcode");
                gmData.set("giftcode", promoCode);
                Log.i("GM", "GMLog_GiftCode: " + promoCode);
                Log.i("GM", "GMLog_targetUrl: " + targetUrl);
            } else {
                AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        try {
                            // appLinkData is null when nothing was deferred, and the resulting
                            // exception is caught here.
                            String _promoCode = appLinkData.getPromotionCode();
                            if (_promoCode != null) {
                                gmData.set("promoCode", _promoCode);
                                Log.i("GM", "GMLog_promoCode: " + _promoCode);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }


            Uri data = getIntent().getData();
            if (null != data) {
                // Only the raw query string is stored, for example "a=1&b=2" for a link ending
                // "?a=1&b=2".
                gmData.set("OpenAPI_QueryParameter", data.getQuery());
                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                // If the launch activity is already in the task, CLEAR_TOP removes the activities
                // above it and brings it to the front.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } catch (Exception ex) {

        }
    }

}
