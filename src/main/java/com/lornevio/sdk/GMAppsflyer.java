/*
 * Wraps the AppsFlyerLib singleton. Init starts tracking with a given key, and each event method
 * builds a fresh parameter map and sends one in-app event through trackEvent with the context
 * passed to the constructor.
 */
package com.lornevio.sdk;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class GMAppsflyer {	
	
	private Context mContext;

	public GMAppsflyer(Context context) {
		mContext = context;
	}




	
	/**
	 * Uses the Application passed here, not mContext.
	 */
	public void Init(Application context,String AppsFlyerKey){
		AppsFlyerLib.getInstance().startTracking(context, AppsFlyerKey);
		
	}
	
	
	
	// 关闭IMEI和AndroidID采集
	public void set_Aandroid_IMEI(boolean isState){
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
	}
	
	
	
	
	/*
     * 每当用户到达游戏的一个新的水平，你就可以使用以下代码来表示
     */
	public void LevelUp_Event(String gmuserid,int gmrolelevel){
		Map<String, Object> eventValue = new HashMap<String, Object>();
        // Level-up sends the user ID and the numeric level, so "u1" at level 12 yields a
        // LEVEL_ACHIEVED event with those two entries.
        eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, gmuserid);//设置接入方的账户 ID
        eventValue.put(AFInAppEventParameterName.LEVEL, gmrolelevel);
        AppsFlyerLib.getInstance().trackEvent(mContext, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
	}
	/*
     * 登陆成功
     * */
	public void Login_Event(String gmuserid){
		 Map<String, Object> eventValue = new HashMap<String, Object>();
         eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, gmuserid);//设置接入方的账户 ID
		// Login, like registration, carries only the user ID.
		AppsFlyerLib.getInstance().trackEvent(mContext, AFInAppEventType.LOGIN, eventValue);
	}
	
	
	
    /*
     * 当一个用户在您的应用程序中完成注册时
     */
	public void Register_Event(String gmuserid){
		Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, gmuserid);//设置接入方的账户 ID

        AppsFlyerLib.getInstance().trackEvent(mContext, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
	}

	/**
	 * 当一个用户在你的应用程序中完成一笔充值(GM充值接口回调时候需要记录的统计数据)
	 *
	 * @param revenue	用户实际消费的金额
	 * @param currency	货币单位（如人民币为：CNY，美元为 USD）
	 * @param gmzoneid	作为内容ID上报的区域ID
	 * @param gmuserid	用户ID（未上报）
	 * */
	public void GMPay_Callback_Event(String revenue, String currency, String gmzoneid, String gmuserid){
		Map<String, Object> eventValue = new HashMap<String, Object>();
        // Revenue is sent as the given string, such as "4.99" with currency "USD"; the content
        // type is always "category_a" and the zone ID fills the content ID.
        eventValue.put(AFInAppEventParameterName.REVENUE, revenue);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "category_a");
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, gmzoneid);
        eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
        AppsFlyerLib.getInstance().trackEvent(mContext, AFInAppEventType.PURCHASE, eventValue);
	}

}
