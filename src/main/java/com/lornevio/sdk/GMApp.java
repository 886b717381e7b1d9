/*
 * Connects a game's Android activity to the platform's login, payment, web page and crash-report
 * services. The constructor decodes a Base64 JSON config into GMData and GMStatic, starts crash
 * handling, analytics and Facebook event logging, then schedules a forced-update check after 3 s
 * and a crash-log check after 8 s. Each public entry point stores the caller's values in GMStatic
 * and opens an activity with startActivityForResult, using the request codes declared below. In
 * the in-app Google Play flow, OpenGooglePlay leads to the inventory listener, then to a platform
 * order, then to the purchase listener, which ends in ClosePay and the GMPay callback. mContext,
 * dialog, OrderSN and isUpdateClient are static, so all instances share them, and mContext must be
 * an Activity because it is cast to one whenever a screen opens.
 */
package com.lornevio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.GMEncrypt;
import com.lornevio.base.Res;
import com.lornevio.sdk.ac.GMGooglePayActivity;
import com.lornevio.sdk.ac.GMMainActivity;
import com.lornevio.sdk.ac.GMOpenViewActivity;
import com.lornevio.sdk.ac.GMPayActivity;
import com.lornevio.sdk.ac.GMUserActivity;
import com.lornevio.sdk.ac.GMWecomeActivity;
import com.lornevio.sdk.ac.PrivacyActivity;
import com.lornevio.sdk.module.CommomDialog;
import com.lornevio.sdk.module.GMDialog;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 平台SDK
 *
 */
@SuppressLint("SimpleDateFormat")
public class GMApp {

	/**
	 * Request codes passed to startActivityForResult; the host activity's onActivityResult gets
	 * them back. OpenUserManage and OpenWebView use 10000, and GMGoogplay_RequestCode is the code
	 * given to launchPurchaseFlow.
	 */
	public static final int Orther_RequestCode = 10000;// 用于处理其它用途返回值
	public static final int GMLOGIN_RequestCode = 1000;// 用于登录界面回调
	public static final int GMRegister_RequestCode = 1001;// 用于注册界面回调
	public static final int GMPAY_RequestCode = 1002;// 用于充值界面回调
	public static final int GMUSERLIST__RequestCode = 1003;// 用于登录到用户管理界面回调
	public static final int GMGoogplay_RequestCode = 1004;// 用于google支付界面回调
	public static final int GMActivity_RequestCode = 1006;// 用于GM活动界面回调
	public static final int GMPrivacy_RequestCode = 1007;// 用于GM同意托管提示界面回调
	public static final int WechatPay_RequestCode = 1008;// 用于微支付页面回调
	public static final int Channel_RequestCode = 1009;// 用于渠道返回值
	public static final int GMUSER_RequestCode = 10005;// 用于登录后UserActivity 界面返回值
	/**
	 * Set by each GMPay call and invoked only from ClosePay, so the most recent GMPay caller
	 * receives the result.
	 */
	public static GMInterface.GMPayResult gmPayResult;
	/**
	 * Cast to Activity at every screen launch, so a non-Activity context throws ClassCastException
	 * there rather than here.
	 */
	public static Context mContext;
	private static GMDialog dialog;
	/**
	 * Platform order number from GMPay_CreateOrder. It is sent to Google Play as the developer
	 * payload and compared against the payload when the purchase returns.
	 */
	private static String OrderSN = "";
	/**
	 * Written by the forced-update task at 3 s and read by the crash-log task at 8 s; the
	 * difference in delays is what makes the write happen first.
	 */
	private static int isUpdateClient = 0;
	/**
	 * The crash log found by CheckCrashLog, which upLog's thread then uploads.
	 */
	private File file;
	String GooglePlayKey = "";
	private GMData gmdata;
	private GMAPI gmapi;

	public GMApp(Context context, String gm_config, String PackageType, String channelId) {
		GMStatic.mContext = context;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(context);
		
		GMStatic.mContext = context;
		GMApp.mContext = context;
		gmdata = GMStatic.getGMData();
		new GMGPListener(context).Start();

		try {
			new GMAppsflyer(GMStatic.mContext);
			// Every top-level key of the decoded JSON is copied into GMData as its string form,
			// which is how entries such as GooglePlayKey reach OpenGooglePlay.
			String json = GMEncrypt.Base64Decoding(gm_config);
			JSONObject info = new JSONObject(json);

			Iterator<String> iterator = info.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				gmdata.set(key, info.getString(key));
			}

			// A null or empty type becomes "googleplay", the only value for which GMPay asks the
			// server to choose the payment mode.
			PackageType = (PackageType == null
					|| PackageType.equals("")
					|| PackageType.length() == 0)
					? "googleplay" : PackageType;

			GMStatic.setPackageType(PackageType);
			// A missing GameId or ConfigURL throws into the catch below, so none of the later
			// steps run, gmapi and dialog included.
			GMStatic.setGameId(info.getString("GameId"));
			GMStatic.setChannelId(channelId);
			GMStatic.setConfigURL(info.getString("ConfigURL"));
			GMStatic.setWXAppId(info.has("WXAppId") ? info.getString("WXAppId") : "");

			// Called before the later steps that read values from GMStatic.getGMConfig().
			GMStatic.getGMConfig().CheckVersion();
			CheckCrashLog();
			gmapi = new GMAPI(context);
			gmapi.Analysis_AdWords("activation");
			dialog = new GMDialog(context);

			FacebookSdk.sdkInitialize(context.getApplicationContext());
			AppEventsLogger.activateApp(context);

			// 检测强制更新
			CheckForcedUpdate();

			// 下载登录页视频资源
			GMDownload_LoginVideo();

		} catch (Exception ex) {
			// Init failures are only logged; the instance is still returned to the caller.
			Log.d("GMInit", "GMLog_ Init Error:" + ex.getMessage());
		}
	}

	/**
	 * If the server permits the call (OnSuccess), shows the NotRunGame message, sends the user to
	 * the home screen and ends the process. An error leaves the game running.
	 */
	private void IPPermit_Bank() {
		gmapi.IPPermit(new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object result) {
				dialog.Task(Res.getString(mContext, "NotRunGame"));
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) mContext).startActivity(intent);
				System.exit(0);
			}

			@Override
			public void OnError(String Msg) {

			}
		});
	}

	/**
	 * 下载登录视频资源文件
	 */
	private void GMDownload_LoginVideo() {
		String f_url = GMStatic.getGMConfig().getLogin_videobgUrl();
		if (f_url != null && !f_url.equals("") && f_url.length() > 0) {
			String path = Comm.GMPath;
			// The local name is the URL text after the last "/": for ".../bg/login.mp4" the target
			// is Comm.GMPath + "login.mp4".
			String fileName = f_url.substring(f_url.lastIndexOf("/") + 1, f_url.length());
			String LocalFileUrl = path + fileName;
			File file = new File(LocalFileUrl);
			// Only enqueued when the file is absent, so later launches reuse the downloaded copy.
			if (!file.exists()) {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(f_url));
				request.setDestinationUri(Uri.fromFile(file));
				DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
				dm.enqueue(request);
			}
		}
	}

	/**
	 * 登录
	 *
	 * @param Extra
	 * @param ServerId
	 */
	public void GMLogin(String Extra, String ServerId) {

		// Stored first so both login screens can read them from GMStatic.
		GMStatic.setServerId(ServerId);
		GMStatic.setExtra(Extra);
		
		GMUsersManage usersManage = new GMUsersManage(mContext);
		Map<String, String> loginInfo = usersManage.getCurrentLogin("");
		
		// Auto-login is tried only while the saved session is younger than LoginTimeout seconds.
		// For example, LoginTime 1,000,000 ms with a 600 s timeout stays valid until 1,600,000 ms.
		if (loginInfo != null && loginInfo.size() > 0 && loginInfo.get("LoginTime").length() > 0) {
			long logintime = Long.valueOf(loginInfo.get("LoginTime")).longValue();
			if ((logintime + (GMStatic.getGMConfig().getLoginTimeout() * 1000L)) >= System.currentTimeMillis()) {
				gmapi = new GMAPI(mContext);
				// The server checks the saved UserKey. On success the welcome screen re-logs in
				// with isFirstLogin false; on error the full login screen opens with isFirstLogin
				// true, which GMShowPrivacy later reads.
				gmapi.GMUserStatus(loginInfo.get("UserKey"), new GMAPI.APIResult() {
					
					@Override
					public void OnSuccess(Object result) {
						// 自动登录
						dialog.dismiss();
						GMStatic.isFirstLogin = false;
						Intent intent = new Intent();
						intent.putExtra("Action", "AgainLogin");
						intent.setClass(mContext, GMWecomeActivity.class);
						((Activity) mContext).startActivityForResult(intent, GMLOGIN_RequestCode);
					}
					
					@Override
					public void OnError(String Msg) {
						dialog.dismiss();
						GMStatic.isFirstLogin = true;
						Intent intent = new Intent();
						intent.setClass(mContext, GMMainActivity.class);
						((Activity) mContext).startActivityForResult(intent, GMLOGIN_RequestCode);
					}
				});
				
				// Prevents the fallback below from also opening a login screen while the
				// asynchronous check is still pending.
				return;
			}
		}
		
		// Reached when there is no saved login or it has expired.
		Intent intent = new Intent();
		intent.setClass(mContext, GMMainActivity.class);
		((Activity) mContext).startActivityForResult(intent, GMLOGIN_RequestCode);
	}
	
	public void GMShowPrivacy() {
		// Shown only on a first login, as set by GMLogin's callbacks, and only when the config
		// flag equals 1.
		int isShow = GMStatic.getGMConfig().getisShowPrivacy();
		if(GMStatic.isFirstLogin && isShow == 1) {
			Intent intent = new Intent();
			intent.setClass(mContext, PrivacyActivity.class);
			((Activity) mContext).startActivityForResult(intent, GMPrivacy_RequestCode);
		}
	}
	
	/**
	 * Reminds guest accounts (RegType 1001) to upgrade, at most once every 2 days per user.
	 */
	public void CheckGuest() {
		GMUsersManage usersManage = new GMUsersManage(mContext);
		Map<String, String> loginInfo = usersManage.getCurrentLogin("");
		
		if(loginInfo == null || loginInfo.size() == 0) {
			return;
		}
		
		if(Long.valueOf(loginInfo.get("RegType")) != 1001) {
			return;
		}
		
		// The last reminder time is stored per UserId. Without one, LoginTime is the baseline, so
		// the first reminder appears 2 days (172,800,000 ms) after login.
		String storedTimeStr = gmdata.get("GuestUpTipTime_"+ loginInfo.get("UserId"));
		if(storedTimeStr != null && !storedTimeStr.equals("") && storedTimeStr.length() != 0) {
			long StoredTime = Long.valueOf(storedTimeStr);
			if ((StoredTime + (2 * 24 * 60 * 60 * 1000)) >= System.currentTimeMillis()) {
			    return;
			}
		}
		else {
			storedTimeStr = loginInfo.get("LoginTime");
			long StoredTime = Long.valueOf(storedTimeStr);
			if((StoredTime + (2 * 24 * 60 * 60 * 1000)) >= System.currentTimeMillis()) {
				return;
			}
		}
		
		// Saved before the dialog appears, so declining also delays the next reminder by 2 days.
		gmdata.set("GuestUpTipTime_"+ loginInfo.get("UserId"), String.valueOf(System.currentTimeMillis()));
		
		new CommomDialog(mContext, Res.style(mContext, "dialog"), Res.getString(mContext, "guestuptip"),
				new CommomDialog.OnCloseListener() {

					@Override
					public void onClick(Dialog dialog, boolean confirm) {
						// Only confirming opens GMUserActivity in upgradeUser mode; its result
						// comes back under GMLOGIN_RequestCode.
						if (confirm) {
							Intent intent = new Intent();
							intent.putExtra("Action", "upgradeUser");
							intent.setClass(mContext, GMUserActivity.class);
							((Activity) mContext).startActivityForResult(intent, GMLOGIN_RequestCode);
							dialog.dismiss();
						} else {
							return;
						}
					}
				})
				.setTitle(Res.getString(mContext, "dialogtitle")).show();
	}

	/**
	 * 游戏Pay
	 *
	 * @param ItemCode
	 * @param ServerId
	 * @param RoleId
	 * @param RoleName
	 * @param RoleLevel
	 * @param Extra
	 * @param gmPayResult
	 */
	public void GMPay(
			String ItemCode,
			String ServerId,
			String RoleId,
			String RoleName,
			int RoleLevel,
			String Extra,
			GMInterface.GMPayResult gmPayResult,
			int modeId,
			long price,
			int userId) {

		String formatString = "----GMLog_CP传入参数---- " +
				"ItemCode=%s  " +
				"ServerId=%s  " +
				"RoleId=%s  " +
				"RoleName=%s  " +
				"RoleLevel=%s  " +
				"Extra=%s  "
				;
		Log.i("GMStaticConfig", String.format(formatString, ItemCode, ServerId, RoleId, RoleName, RoleLevel, Extra));
		// GMStatic values are read later by the pay screens and by the Google Play flow through
		// getItemCode().
		GMApp.gmPayResult = gmPayResult;
		GMStatic.setItemCode(ItemCode);
		GMStatic.setRoleId(RoleId);
		GMStatic.setRoleName(RoleName);
		GMStatic.setRoleLevel(RoleLevel);
		GMStatic.setServerId(ServerId);
		GMStatic.setExtra(Extra);

		// 保存角色信息
		GMUsersManage usersManage = new GMUsersManage(mContext);
		usersManage.SaveRoleInfo(ServerId, RoleId, RoleName, RoleLevel);
		
		// The googleplay package asks the server for a mode; other packages use the configured
		// mode directly.
		if(GMStatic.getPackageType().toLowerCase().equals("googleplay")) {
			gmapi.GMPaymentMode(modeId, price, userId, new GMAPI.APIResult() {
				@Override
				public void OnSuccess(Object result) {
					// A result of 99 or an empty result keeps the configured mode; any other
					// number replaces it. For example, config 0 with server "1" calls
					// OpenGooglePlay, and with "99" it opens GMPayActivity. Every mode other than
					// 0 and 1 opens GMGooglePayActivity.
					int mode = GMStatic.getGMConfig().getPaymentMode();
					if(result != null && !result.equals("")) {
						int mode_result = Integer.valueOf(result.toString()).intValue();
						if(mode_result != 99) {
							mode = mode_result;
						}
					}

					Intent intent = new Intent();
					switch(mode) {
						case 0: intent.setClass(mContext, GMPayActivity.class);
							((Activity) mContext).startActivityForResult(intent, GMPAY_RequestCode);
							break;
							
						case 1: OpenGooglePlay();
							break;
							
						default: intent.setClass(mContext, GMGooglePayActivity.class);
							((Activity) mContext).startActivityForResult(intent, GMPAY_RequestCode);
							break;
					}
				}

				// On a server error no screen opens and gmPayResult is not called.
				@Override
				public void OnError(String Msg) {
				}
			});
		}
		else {
			int mode = GMStatic.getGMConfig().getPaymentMode();

			Intent intent = new Intent();
			switch(mode) {
				case 0: intent.setClass(mContext, GMPayActivity.class);
					((Activity) mContext).startActivityForResult(intent, GMPAY_RequestCode);
					break;
					
				case 1: OpenGooglePlay();
					break;
					
				default: intent.setClass(mContext, GMGooglePayActivity.class);
					((Activity) mContext).startActivityForResult(intent, GMPAY_RequestCode);
					break;
			}
		}
	}

	/**
	 * 游戏内置浏览器
	 *
	 * @param ServerId  服务器ID
	 * @param RoleId    游戏角色ID
	 * @param RoleName  角色名
	 * @param RoleLevel 角色等级
	 */
	public void GMWebSite(String ServerId, String RoleId, String RoleName, int RoleLevel) {
		GMStatic.setRoleId(RoleId);
		GMStatic.setRoleName(RoleName);
		GMStatic.setRoleLevel(RoleLevel);
		GMStatic.setServerId(ServerId);

		GMStatic.getGMConfig().CheckVersion();
		String url = GMStatic.getGMConfig().getGMWebSiteURL();
		
		GMUsersManage usersManage = new GMUsersManage(mContext);
		String UserKey = usersManage.getLoginUserKey();
		// Placeholders are filled from config values, then from GMData, then from the explicit
		// arguments. Because replace changes every match, the first source with a key wins: a
		// config key named RoleId fills [RoleId] before the argument can.
		Map<String, String> GMConfig = GMStatic.getGMConfig().getConfig();
		if (GMConfig != null) {
			for (String key : GMConfig.keySet()) {
				String value = GMConfig.get(key);
				String placeholder = "[" + key + "]";
				if (value == null) {
					value = "";
				}
				url = url.replace(placeholder, value);
			}
		}

		GMData gmData = new GMData(mContext);
		Map<String, String> expand_data = gmData.getAll();
		if (expand_data != null) {
			for (String key : expand_data.keySet()) {
				String value = expand_data.get(key);
				String placeholder = "[" + key + "]";
				if (value == null) {
					value = "";
				}
				url = url.replace(placeholder, value);
			}
		}

		// These replacements need non-null arguments and UserKey, because String.replace throws
		// NullPointerException on a null replacement.
		url = url.replace("[UserKey]", UserKey)
				.replace("[RoleId]", RoleId)
				.replace("[ServerId]", ServerId)
				.replace("[RoleName]", RoleName)
				.replace("[RoleLevel]", String.valueOf(RoleLevel))
				.replace("[Lang]", mContext.getResources().getConfiguration().locale.getLanguage());

		// Removes the first leftover [...] token in each &-separated segment, so "a=[X]&b=1"
		// becomes "a=&b=1".
		String[] _urlSplit = url.split("&");
		for (String _key : _urlSplit) {
			int startIndex = _key.indexOf("[");
			int endIndex = _key.indexOf("]");
			if (startIndex > -1 && endIndex > -1) {
				url = url.replace(_key.substring(startIndex, endIndex + 1), "");
			}
		}

		Intent intent = new Intent();
		intent.putExtra("URL", url);
		// The request code is also passed as an extra so GMOpenViewActivity can see it.
		intent.putExtra("RequestCode", GMActivity_RequestCode);
		intent.setClass(mContext, GMOpenViewActivity.class);
		((Activity) mContext).startActivityForResult(intent, GMActivity_RequestCode);
	}

	/**
	 * SDK活动接口
	 * 
	 * @param EventSN
	 * @param ServerId
	 * @param RoleName
	 */
	public void GMActivity(String EventSN, final String ServerId, final String RoleName, final Map<String, String> Extra_Data) {
		GMEvent event = new GMEvent(GMStatic.mContext);
		event.getEvent(EventSN, new GMEvent.Listener() {

			@Override
			public void Callback(String json) {
				// An empty event response shows a message and opens no page.
				if (json == null || json.equals("") || json.length() <= 0) {
					dialog.Task("have not data");
				} else {
					try {
						JSONObject jsonObject = new JSONObject(json);
						// optString returns "" when Url is missing, so the replacements below
						// still run.
						String Url = jsonObject.optString("Url");
						String UserKey = new GMUsersManage(mContext).getLoginUserKey();
						// The substitution order here is the reverse of GMWebSite's: the explicit
						// values and Extra_Data are applied before GMData and config, so caller
						// values win.
						Url = Url.replace("[ServerId]", ServerId)
								.replace("[RoleName]", RoleName)
								.replace("[UserKey]", UserKey);

						if (Extra_Data != null) {
							for (String key : Extra_Data.keySet()) {
								String value = Extra_Data.get(key);
								String placeholder = "[" + key + "]";
								if (value == null) {
									value = "";
								}
								Url = Url.replace(placeholder, value);
							}
						}

						Map<String, String> expand_data = new GMData(mContext).getAll();
						if (expand_data != null) {
							for (String key : expand_data.keySet()) {
								String value = expand_data.get(key);
								String placeholder = "[" + key + "]";
								if (value == null) {
									value = "";
								}
								Url = Url.replace(placeholder, value);
							}
						}

						Map<String, String> GMConfig = GMStatic.getGMConfig().getConfig();
						if (GMConfig != null) {
							for (String key : GMConfig.keySet()) {
								String value = GMConfig.get(key);
								String placeholder = "[" + key + "]";
								if (value == null) {
									value = "";
								}
								Url = Url.replace(placeholder, value);
							}
						}

						String[] _urlSplit = Url.split("&");
						for (String _key : _urlSplit) {
							int startIndex = _key.indexOf("[");
							int endIndex = _key.indexOf("]");
							if (startIndex > -1 && endIndex > -1) {
								Url = Url.replace(_key.substring(startIndex, endIndex + 1), "");
							}
						}

						OpenWebView(Url);
					} catch (Exception ex) {
						Log.e("GMActivity", "GMLog_" + ex.getMessage() + ",JSON=" + json);
						dialog.Task("json data error");
					}
				}
			}
		});
	}

	/**
	 * 游戏打开用户管理
	 */
	public void OpenUserManage() {
		Intent intent = new Intent();
		intent.putExtra("Action", "Main");
		intent.setClass(mContext, GMUserActivity.class);
		((Activity) mContext).startActivityForResult(intent, Orther_RequestCode);
	}

	/**
	 * 游戏内置浏览器
	 *
	 * @param url
	 */
	public void OpenWebView(String url) {
		Intent intent = new Intent();
		intent.putExtra("URL", url);
		intent.setClass(mContext, GMOpenViewActivity.class);
		((Activity) mContext).startActivityForResult(intent, Orther_RequestCode);
	}

	/**
	 * Recreated on every OpenGooglePlay call; the listeners below always use the current instance.
	 */
	public static IabHelper mIabHelper;

	// 初始化google支付
	private void OpenGooglePlay() {
		// 检查网络状态
		if (!Comm.checkNetworkState(mContext)) {
			dialog.Task(Res.getString(mContext, "NetworkError"));
			return;
		}

		Log.i("Google支付", "GMLog_初始化");
		mIabHelper = new IabHelper(mContext, gmdata.get("GooglePlayKey"));
		mIabHelper.enableDebugLogging(true); // 设置启动Log
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// 判断是否连接上
				if (result.isSuccess()) {
					Log.i("Google支付", "GMLog_in-app biling成功,查询商品信息");
					dialog.LoadShow(Res.getString(mContext, "Loading"));
					// 连接成功后才可进行查询
					ArrayList<String> list = new ArrayList<>();
					list.add(GMStatic.getItemCode());
					mIabHelper.queryInventoryAsync(mGotInventoryListener, list);

				} else {
					dialog.Task(Res.getString(mContext, "setup_isSuccess") + result);
				}
			}
		});
	}

	/**
	 * GM Pay订单,GooglePlay查询商品Listener
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			dialog.dismiss();
			// result.isFailure() 是false表示查询成功
			if (result.isFailure()) {
				Log.i("Google支付", "GMLog_查询商品信息失败");
				dialog.Task(Res.getString(mContext, "query_inventory") + result);
				return;
			} else {
				// 判断商品信息是否为空
				if (inv.getSkuDetails(GMStatic.getItemCode()) == null) {
					dialog.Task(Res.getString(mContext, "query_inventory") + result);
					return;
				}

				// 在消耗之前先查询,GooglePlay是否已有相同的物品,如果有,先进行消耗操作
				Purchase existPurchase = inv.getPurchase(GMStatic.getItemCode());
				if (existPurchase != null) {
					Log.i("Google支付", "GMLog_查询到有相同的物品，开始进行消耗，OrderSN" + OrderSN + ",DeveloperPayload=" + existPurchase.getDeveloperPayload());
					mIabHelper.consumeAsync(inv.getPurchase(existPurchase.getSku()), mConsumeFinishedListener);
				}

				Log.i("Google支付", "查询商品成功,GM平台开始下单");
				dialog.LoadShow(Res.getString(mContext, "Paying"));
				// The platform order number returned here becomes OrderSN and the purchase
				// payload.
				gmapi.GMPay_CreateOrder(GMAPI.GMPayTypeId.CT_Google手機支付, "", new GMAPI.APIResult() {
					@Override
					public void OnSuccess(Object _OrderSN) {
						dialog.dismiss();
						OrderSN = _OrderSN.toString();
						Log.i("Google支付", "GMLog_GM平台下单成功");

						new Thread(new Runnable() {
							@Override
							public void run() {
								Log.i("Google支付", "GMLog_GooglePlay开始购买");
								// The purchase starts on a new thread, passing OrderSN as the
								// developer payload.
								mIabHelper.launchPurchaseFlow((Activity) mContext,
										GMStatic.getItemCode(),
										GMGoogplay_RequestCode, mPurchaseFinishedListener, OrderSN);
							}
						}).start();
					}

					@Override
					public void OnError(String Msg) {
						dialog.dismiss();
						dialog.Task(Msg);
					}
				});
			}
		}
	};

	/**
	 * GM Pay订单,GooglePlay消耗的Listener
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				Log.i("Google支付", "GMLog_消耗成功");
			} else {
				Log.i("Google支付", "GMLog_消耗失败");
				dialog.Task(Res.getString(mContext, "consume_failure") + result);
				return;
			}
		}
	};

	/**
	 * GM Pay订单,GooglePlay支付Listener
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			// 默认result.isFailure=false为成功
			if (result.isFailure()) {
				dialog.Task(Res.getString(mContext, "purchase_failure"));
				return;
			}

			// 开始进行消耗
			mIabHelper.consumeAsync(info, mConsumeFinishedListener);

			// 判断InApp_sign(OrderSN)是否相同
			String InApp_sign = OrderSN;
			if (!InApp_sign.equals(info.getDeveloperPayload())) {
				dialog.Task(Res.getString(mContext, "purchase_failure_verify"));
				return;
			}

			// 判断支付完成后返回信息获得SKU(相等)
			if (info.getSku().equals(GMStatic.getItemCode())) {
				dialog.LoadShow(Res.getString(mContext, "GMPayCallback"));
				Log.i("Google支付", "GMLog_支付完成，GM平台进行结单操作");
				// Sends the order number, store order id and original receipt JSON to the platform
				// to close the order.
				gmapi.GMPay_Callback(GMAPI.GMPayTypeId.CT_Google手機支付,
						InApp_sign,
						info.getOrderId(),
						info.getOriginalJson(), new GMAPI.APIResult() {
							@Override
							public void OnSuccess(Object resultMsg) {
								dialog.dismiss();
								Log.i("Google支付", "GMLog_支付完成，提交回调数据到平台");
								dialog.Task(Res.getString(mContext, "PaySuccess"));
								ClosePay(0, OrderSN);
							}

							@Override
							public void OnError(String Msg) {
								Log.i("Google支付", "GMLog_支付完成，GM平台结单失败，Msg=" + Msg);
								dialog.dismiss();
								dialog.Task(Msg);
							}
						});
			}
		}
	};

	/**
	 * Mode 0 reports the order to the platform and calls OnSuccess; any other mode calls
	 * OnError("fail"). gmPayResult must already have been set by GMPay.
	 */
	private void ClosePay(int mode, String OrderSN) {
		if (mode == 0) {
			gmapi.GMPayment_Result(OrderSN);
			gmPayResult.OnSuccess(OrderSN);
		} else {
			gmPayResult.OnError("fail");
		}
	}

	private void CheckForcedUpdate() {
		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one, such as the main thread.
		new Handler().postDelayed(() -> {
			try {
				String ForcedUpdateInfo = GMStatic.getGMConfig().getForcedUpdateInfo();
				Log.e("GMStaticConfig", "GMLog_ 强制更新信息：" + ForcedUpdateInfo);
				if (ForcedUpdateInfo == null || ForcedUpdateInfo.equals("") || ForcedUpdateInfo.length() <= 0) {
					return;
				}

				JSONObject jsb = new JSONObject(ForcedUpdateInfo);
				// Zero means no update is required. Otherwise the value is kept in isUpdateClient,
				// and a value of 1 makes CheckCrashLog skip the crash log.
				int isUpdate = jsb.getInt("isUpdateClient");
				if (isUpdate == 0) return;

				isUpdateClient = isUpdate;
				int ClientVersion = Comm.getAppVersionCode(mContext);
				// The update is forced only when the installed versionCode is at or below
				// UpdateMiniTargetVersion. With a minimum of 12, version 12 is forced and version
				// 13 returns here.
				if (ClientVersion > jsb.getInt("UpdateMiniTargetVersion")) return;

				// 游戏用最外层的浏览器打开,用户下载新版
				// 打开后结束游戏进程
				String url = jsb.getString("UpdateClientUrl");
				// Opens the download page in the external browser, then ends the process so the
				// old version cannot keep running.
				Comm.OpenDefaultBrowser(mContext, url);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			} catch (Exception ex) {
				Log.e("GMStaticConfig", "GMLog_ 强制更新发生错误：" + ex.getMessage());
			}
		}, 3000);// 3s后执行代码
	}

	public void CheckCrashLog() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 5 s after the forced-update task, so isUpdateClient is already set whenever
				// an update applies.
				if(isUpdateClient == 1) return;
				file = new File(CrashHandler.LogPath + CrashHandler.LogName);
				if (file.exists()) {
					// With status 1 the log is uploaded; with any other status it is deleted
					// without being sent.
					if (GMStatic.getGMConfig().getGMCrashLogStatus() == 1) {
						upLog();
					} else {
						file.delete();
						file = null;
					}
				}
			}
		}, 8 * 1000);// 8s后执行代码
	}
	
	private void upLog()  {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The upload runs on its own thread so the network I/O stays off the Handler's
					// thread.
					FTP ftp = new FTP();
					GMUsersManage usersManage = new GMUsersManage(mContext);
					long UserId = usersManage.getLoginUserId();
					// The remote name has the form
					// <GameId>_<country>_<yyyyMMddHHmmss>_<UserId>.log.
					String LogFileName = GMStatic.getGameId() + "_" + mContext.getResources().getConfiguration().locale.getCountry() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + UserId + ".log";
					ftp.uploadSingleFile(file, "/Android", LogFileName, new FTP.UploadProgressListener() {
						@Override
						public void onUploadProgress(String currentStep, long uploadSize, File file) {
							// The log is deleted only after the upload succeeds. Progress is
							// uploadSize / length × 100, so 512 of 2048 bytes logs 25%.
							if (currentStep.equals(FTP.FTP_UPLOAD_SUCCESS)) {
								file.delete();
							} else if (currentStep.equals(FTP.FTP_UPLOAD_LOADING)) {
								Log.i("FTP", "GMLog_-----上传---" + (int) (((float) uploadSize / (float) file.length()) * 100) + "%");
							}
						}
					});
				} catch (IOException ex) {
					Log.e("FTP", "GMLog_" + ex.getMessage());
				}
			}
		}).start();
	}
}
