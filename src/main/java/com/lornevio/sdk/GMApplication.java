/*
 * Sets up the app once per process: it opens the local databases, starts AppsFlyer and the
 * Facebook SDK, records the first launch, then starts GMAppListener.
 */
package com.lornevio.sdk;

import android.app.Application;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

public class GMApplication extends Application {

	/**创建数据库*/
	@Override 
	public void onCreate() {
		super.onCreate();
		// The databases are opened first because GMAnalysis.InApp below reads its first-launch
		// flag through GMData.
		GMData gmdata=new GMData(getBaseContext());
		gmdata.getDB();
		
		GMConfig gmconfig=new GMConfig(getBaseContext());
		gmconfig.getDB();
		
		
		//初始化AppsFlyer
		AppsFlyerLib.getInstance().startTracking(this, Res.getString(getBaseContext(), "AppsFlyerKey"));
		//初始化FB的SDK
		FacebookSdk.sdkInitialize(getApplicationContext());
		// activateApp and the logger need the SDK initialized first; the activated-app event is
		// logged on every process start, while InApp reports only the first.
		AppEventsLogger.activateApp(this);
		// 统计第一次启动游戏
		AppEventsLogger.newLogger(getBaseContext()).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
	    new GMAnalysis(getBaseContext()).InApp();
	    // 启动监控服务
	    startService(new Intent(this, GMAppListener.class));

	}


	@Override 
	public void onTerminate() {
		super.onTerminate();
	}


	@Override 
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override 
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	} 
}
