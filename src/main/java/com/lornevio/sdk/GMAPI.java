/*
 * Wraps the platform's HTTP API for accounts, payments and analytics. Every call is queued on one
 * shared daemon worker thread, so requests run in the order they were made. Post sends the request
 * data together with the common parameters from Config and delivers the parsed answer to an
 * APIResult on the main looper. Get fills a templated analytics URL and fires it without any
 * answer. A payment callback is first recorded in GMOrderMend, and Google Play orders are tracked
 * in GMGPListener; each entry is removed or advanced once the platform confirms.
 */
package com.lornevio.sdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.GMEncrypt;
import com.lornevio.base.Res;
import com.lornevio.sdk.module.GMDialog;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台接口：账号、支付与统计。请求在工作线程中依次执行，结果回到主线程。
 * Settings are read through this instance's own context, so it also works before GMApp has set
 * up GMStatic (GMApplication sends the first-launch analytics that way).
 */
public class GMAPI {

	/**
	 * For each request, Post hands one of these to the main thread: OnSuccess with the answer's
	 * Data field, or OnError with its Msg or a network error text.
	 */
	public interface APIResult {
		void OnSuccess(Object result);
		void OnError(String Msg);
	}

	/** 支付方式及其平台类型编号 */
	public enum GMPayTypeId {
		CT_Google手機支付(30), Token_Pay(40);

		/**
		 * Sent to the platform as PayTypeId in the order and callback requests.
		 */
		public final int TypeId;

		GMPayTypeId(int typeId) {
			TypeId = typeId;
		}
	}

	/** One worker keeps the calls in order: BalanceUnBrush settles before Balance is read. */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "GMAPI");
		// Daemon, so queued work never keeps the process from exiting.
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Shared across instances; returns every result to the main thread, whichever thread made the
	 * call.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	private GMData gmdata;
	private GMConfig gmconfig;

	/**
	 * GMData and GMConfig read their settings through this context, which is also used for
	 * resources, the package name and the user store.
	 */
	public GMAPI(Context context) {
		mContext = context;
		gmdata = new GMData(context);
		gmconfig = new GMConfig(context);
	}

	//*********************************************************************** 账号

	/**
	 * 账号登录。saved 为 true 时账号密码来自已保存的账号或注册，失败时清除保存的密码
	 */
	public static void Login(final String UserName, final String Password, final Context context, final GMDialog dialog, final boolean saved) {
		// The loading dialog stays up until one of the two callbacks dismisses it.
		dialog.LoadShow(Res.getString(context, "Logining"));
		final GMAPI api = new GMAPI(context);
		api.Post(api.UserAPI("Login"), Data("UserName", UserName, "Password", Password), new APIResult() {
			@Override
			public void OnSuccess(Object result) {
				dialog.dismiss();
				try {
					// The result is the answer's Data field. Its string form must be a JSON object
					// with UserId, UserSign and UserKey; otherwise the JSONException branch shows
					// the error in the dialog.
					JSONObject user = new JSONObject(result.toString());
					ContentValues values = new ContentValues();
					values.put("UserId", user.getString("UserId"));
					values.put("UserSign", user.getString("UserSign"));
					values.put("UserKey", user.getString("UserKey"));
					values.put("UserName", UserName);
					values.put("Password", Password);
					values.put("RegType", 1003);
					new GMUsersManage(context).Save(values);

					Bundle parameters = new Bundle();
					parameters.putString("UserId", user.getString("UserId"));
					AppEventsLogger logger = AppEventsLogger.newLogger(context);
					logger.logEvent("Account_Login", parameters);
					GMStatic.getGMAppsflyer().Login_Event(user.getString("UserId"));
					// A present, non-negative IsNewUserTypeid marks a fresh registration. For
					// example, 0 fires the AdWords, AppsFlyer and Facebook registration events,
					// while -1 or a missing field skips them.
					if (user.has("IsNewUserTypeid") && user.getInt("IsNewUserTypeid") > -1) {
						api.Analysis_AdWords("registered");
						GMStatic.getGMAppsflyer().Register_Event(user.getString("UserId"));
						parameters.putString("REGISTRATION_METHOD", "Account");
						logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
					}

					Intent intent = new Intent();
					// On the first login the caller receives the credentials in the result intent;
					// later logins only report the Login action.
					if (GMStatic.isFirstLogin) {
						intent.putExtra("UserId", user.getString("UserId"));
						intent.putExtra("UserSign", user.getString("UserSign"));
					} else {
						intent.putExtra("Action", "Login");
					}
					((Activity) context).setResult(Activity.RESULT_OK, intent);
					((Activity) context).finish();
				} catch (JSONException e) {
					Log.e("GMSDKLogin", "GMLog_" + e.getMessage());
					dialog.Task("Login Error：" + e.getMessage());
				}
			}

			@Override
			public void OnError(String Msg) {
				dialog.dismiss();
				dialog.Task(Msg);
				if (saved) {
					new GMUsersManage(context).RemovePassword(UserName);
				}
			}
		});
	}

	/** 已保存的登录是否仍然有效 */
	public void GMUserStatus(String UserKey, APIResult result) {
		Post(UserAPI("UserStatus"), Data("UserKey", UserKey), result);
	}

	public void GMFBLogin(String FBId, String FBEmail, String FBToken_for_business, APIResult result) {
		Post(UserAPI("FBLogin"), Data("FBId", FBId, "FBEmail", FBEmail, "FBToken_for_business", FBToken_for_business), result);
	}

	public void GMGuestLogin(String UserName, APIResult result) throws UnsupportedEncodingException {
		Post(UserAPI("GuestLogin"), Data("UserName", UserName), result);
	}

	public void GMWechatLogin(String Code, APIResult result) {
		Post(UserAPI("WechatLogin"), Data("Code", Code), result);
	}

	/** OnSuccess: 当前IP已被禁止 */
	public void IPPermit(APIResult result) {
		Post(UserAPI("IPPermit"), Data(), result);
	}

	//*********************************************************************** 支付

	/** 按平台规则取支付方式，99 表示沿用配置的 PaymentMode */
	public void GMPaymentMode(int modeId, long price, int userId, APIResult result) {
		// The rule from GMConfig is used as the request body. If it is not valid JSON, an empty
		// object is sent instead, still carrying modeId, price and userId.
		JSONObject data;
		try {
			data = new JSONObject(gmconfig.getPaymentModeRule());
		} catch (JSONException e) {
			data = new JSONObject();
		}
		try {
			data.put("modeId", modeId).put("price", price).put("userId", userId);
		} catch (JSONException e) {
			Log.e("GMAPI", "GMLog_" + e.getMessage());
		}
		Post(gmconfig.getPaymentModeRuleUrl(), data, result);
	}

	/** H5 支付地址 */
	public String BuildPayUrl() {
		String url = gmconfig.getPayURL();
		// Makes sure a query part exists, because every appended parameter starts with '&'. A URL
		// without a query ends up as '...?&UserKey=...', and one with a query as
		// '...&UserKey=...'.
		if (url.indexOf("?") == -1) {
			url += "?";
		}
		url += "&UserKey=" + new GMUsersManage(mContext).getLoginUserKey();
		url += "&SystemId=" + gmconfig.getSystemId();
		// These eight values come from GMData and go through Comm.urlEncoded; the UserKey and
		// SystemId above are appended as they are.
		for (String key : new String[]{"GameId", "ChannelId", "ServerId", "RoleId", "RoleName", "RoleLevel", "ItemCode", "Extra"}) {
			url += "&" + key + "=" + Comm.urlEncoded(gmdata.get(key));
		}
		url += "&Lang=" + Lang();
		// A millisecond timestamp makes every built URL different from the previous one.
		url += "&_t=" + System.currentTimeMillis();
		return url;
	}

	/** 平台下单，OnSuccess: OrderSN */
	public void GMPay_CreateOrder(final GMPayTypeId PayTypeId, String Remark, final APIResult result) {
		Post(PayAPI("CreateOrder"), Data("PayTypeId", PayTypeId.TypeId, "Remark", Remark), new APIResult() {
			@Override
			public void OnSuccess(Object OrderSN) {
				// Only Google Play orders get a GMGPListener entry. It is created with status 0
				// when the order number arrives, and GMPay_Callback later sets it to 1 and then 3.
				if (PayTypeId == GMPayTypeId.CT_Google手機支付) {
					new GMGPListener(mContext).setStatus(OrderSN.toString(), 0);
				}
				result.OnSuccess(OrderSN);
			}

			@Override
			public void OnError(String Msg) {
				result.OnError(Msg);
			}
		});
	}

	/** 支付完成通知平台；平台确认之前请求保存在 GMOrderMend */
	public void GMPay_Callback(final GMPayTypeId PayTypeId, final String OrderSN, String ChannelOrderSN, String OriginalJson, final APIResult result) {
		JSONObject data = Data("PayTypeId", PayTypeId.TypeId, "OrderSN", OrderSN, "ChannelOrderSN", ChannelOrderSN, "OriginalJson", OriginalJson);
		// The request is written to GMOrderMend, together with the common parameters, before it is
		// sent. A callback that never gets an answer therefore stays stored; only a confirmed
		// answer removes it.
		final GMOrderMend orderMend = new GMOrderMend(mContext);
		orderMend.Add(OrderSN, data.toString(), Config());
		final boolean google = PayTypeId == GMPayTypeId.CT_Google手機支付;
		if (google) {
			new GMGPListener(mContext).setStatus(OrderSN, 1, ChannelOrderSN, OriginalJson);
		}
		// An error leaves both the GMOrderMend entry and the Google Play status 1 in place.
		Post(PayAPI("PayCallback"), data, new APIResult() {
			@Override
			public void OnSuccess(Object obj) {
				orderMend.Remove(OrderSN);
				if (google) {
					new GMGPListener(mContext).setStatus(OrderSN, 3);
				}
				result.OnSuccess(obj);
			}

			@Override
			public void OnError(String Msg) {
				result.OnError(Msg);
			}
		});
	}

	/** 支付结果：金额与币种上报 AppsFlyer */
	public void GMPayment_Result(String OrderSN) {
		Post(PayAPI("PaymentResult"), Data("OrderSN", OrderSN), new APIResult() {
			@Override
			public void OnSuccess(Object result) {
				try {
					JSONObject payment = new JSONObject(result.toString());
					// Amount and Currency must both be in the answer; otherwise nothing is
					// reported and the error is only logged.
					GMStatic.getGMAppsflyer().GMPay_Callback_Event(payment.getString("Amount"), payment.getString("Currency"),
							gmdata.get("ServerId"), String.valueOf(new GMUsersManage(mContext).getLoginUserId()));
				} catch (JSONException e) {
					Log.e("GMAPI", "GMLog_ PaymentResult:" + e.getMessage());
				}
			}

			@Override
			public void OnError(String Msg) {
				Log.e("GMAPI", "GMLog_ PaymentResult:" + Msg);
			}
		});
	}

	/** 余额，OnSuccess: 金额 */
	public void getBalance(APIResult result) {
		Post(PayAPI("Balance"), Data(), result);
	}

	/** 用余额支付当前商品，OnSuccess: OrderSN */
	public void BalancePay(APIResult result) {
		Post(PayAPI("BalancePay"), Data(), result);
	}

	/** 读取余额前请平台结算 */
	public void BalanceUnBrush() {
		// Both outcomes are only logged; no caller waits on this request.
		Post(PayAPI("BalanceUnBrush"), Data(), new APIResult() {
			@Override
			public void OnSuccess(Object result) {
				Log.i("GMAPI", "GMLog_ BalanceUnBrush:" + result);
			}

			@Override
			public void OnError(String Msg) {
				Log.i("GMAPI", "GMLog_ BalanceUnBrush:" + Msg);
			}
		});
	}

	//*********************************************************************** 统计

	public void Analysis_InApp() {
		Analysis("InApp", gmdata.get("ServerId"), gmdata.get("RoleId"), gmdata.get("RoleName"), gmdata.get("RoleLevel"));
	}

	public void Analysis_OpenGMMainActivity() {
		Analysis("OpenGMMainActivity", gmdata.get("ServerId"), gmdata.get("RoleId"), gmdata.get("RoleName"), gmdata.get("RoleLevel"));
	}

	public void Analysis_InGame(String ServerId, String RoleId, String RoleName, int RoleLevel) {
		Analysis("InGame", ServerId, RoleId, RoleName, String.valueOf(RoleLevel));
	}

	public void Analysis_ExitApp(String ServerId, String RoleId, String RoleName, int RoleLevel) {
		Analysis("ExitApp", ServerId, RoleId, RoleName, String.valueOf(RoleLevel));
	}

	public void Analysis_LevelUp(String RoleId, String RoleName, int RoleLevel) {
		Analysis("LevelUp", gmdata.get("ServerId"), RoleId, RoleName, String.valueOf(RoleLevel));
	}

	public void Analysis_Complete_Teaching(String RoleId, String RoleName, int RoleLevel) {
		Analysis("Complete_Teaching", gmdata.get("ServerId"), RoleId, RoleName, String.valueOf(RoleLevel));
	}

	/**
	 * Uses the AdWords analysis URL template and puts the advertising id in the Rdid slot instead
	 * of AdsId.
	 */
	public void Analysis_AdWords(String Action) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("Action", Action);
		values.put("BundleId", mContext.getPackageName());
		values.put("appversion", Comm.getAppVersionName(mContext));
		values.put("SystemId", String.valueOf(gmconfig.getSystemId()));
		Get(gmconfig.getAdwordsAnalysis_URL(), values, "Rdid");
	}

	private void Analysis(String Action, String ServerId, String RoleId, String RoleName, String RoleLevel) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("Action", Action);
		// The login key, config and game values are read now, on the caller's thread; only the
		// advertising id is added later on the worker.
		values.put("UserKey", new GMUsersManage(mContext).getLoginUserKey());
		values.put("SystemId", String.valueOf(gmconfig.getSystemId()));
		values.put("GameId", gmdata.get("GameId"));
		values.put("ServerId", ServerId);
		values.put("RoleName", RoleName);
		values.put("RoleId", RoleId);
		values.put("RoleLv", RoleLevel);
		values.put("Lang", Lang());
		Get(gmconfig.getAnalysisURL(), values, "AdsId");
	}

	/** 统计请求：填入已知的 [参数]，去掉未填的，广告ID在工作线程读取 */
	private void Get(final String url, final Map<String, String> values, final String AdIdKey) {
		// An unset analysis URL turns the request off entirely, and no work is queued.
		if (url == null || url.length() == 0) {
			return;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				values.put(AdIdKey, Comm.getAdID(mContext));
				String target = url;
				for (Map.Entry<String, String> value : values.entrySet()) {
					// Null or empty values are skipped, so their [Key] placeholder stays in the
					// URL. For example, with RoleId empty, 'RoleId=[RoleId]' survives this loop
					// and is left to Comm.removeNullParam.
					if (value.getValue() != null && value.getValue().length() > 0) {
						target = target.replace("[" + value.getKey() + "]", Comm.urlEncoded(value.getValue()));
					}
				}
				target = Comm.removeNullParam(target);
				Log.i("GMAPI", "GMLog_ " + target);
				// The response is ignored; analytics never reports back to the caller.
				Comm.Http_GET(target, null);
			}
		});
	}

	//*********************************************************************** 请求

	private String UserAPI(String Action) {
		return gmconfig.getAPIDomain() + "/API/SDKUser.ashx?Action=" + Action;
	}

	private String PayAPI(String Action) {
		return gmconfig.getPayAPIURL() + "?Action=" + Action;
	}

	private String Lang() {
		return mContext.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Arguments alternate between name and value. For example, Data("OrderSN", sn, "Remark", r)
	 * gives {"OrderSN":sn,"Remark":r}. A JSONException stops the loop and returns the pairs added
	 * so far.
	 */
	private static JSONObject Data(Object... fields) {
		JSONObject data = new JSONObject();
		try {
			for (int i = 0; i < fields.length; i += 2) {
				data.put((String) fields[i], fields[i + 1]);
			}
		} catch (JSONException e) {
			Log.e("GMAPI", "GMLog_" + e.getMessage());
		}
		return data;
	}

	/** 公共参数 */
	private String Config() {
		// Sent with every Post, and stored with every pending payment callback.
		JSONObject config = Data("SystemId", gmconfig.getSystemId(),
				"UserKey", new GMUsersManage(mContext).getLoginUserKey(),
				"Lang", Lang(),
				"version", Comm.getAppVersionCode(mContext));
		for (String key : new String[]{"GameId", "ChannelId", "PackageType", "ServerId", "RoleId", "RoleName", "RoleLevel", "ItemCode", "Extra"}) {
			try {
				config.put(key, gmdata.get(key));
			} catch (JSONException e) {
				Log.e("GMAPI", "GMLog_" + e.getMessage());
			}
		}
		return config.toString();
	}

	/** 签名后 POST，应答 {"Code":0,"Msg":"","Data":...}：Code 0 为成功 */
	private void Post(final String url, final JSONObject data, final APIResult result) {
		// Config is read before queueing, so the common parameters reflect the state when the call
		// was made, not when the worker reaches the request.
		final String config = Config();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// GMEncrypt.HashEncrypt builds the body from the request data and the common
				// parameters, keyed with GMStatic's pay key.
				String body = new GMEncrypt(GMStatic.getPayKey()).HashEncrypt(data.toString(), config);
				String answer = Comm.Http_POST(url, body, new Comm.HttpError() {
					@Override
					public void onTimeout(ConnectTimeoutException e) {
						Log.e("GMAPI", "GMLog_ timeout " + url);
					}

					@Override
					public void onError(Exception e) {
						Log.e("GMAPI", "GMLog_ " + url + " " + e.getMessage());
					}
				});
				Runnable reply;
				try {
					final JSONObject json = new JSONObject(answer);
					// Code 0 passes Data to OnSuccess, or null if Data is absent. Any other code
					// passes Msg to OnError, or an empty string if Msg is missing.
					reply = json.getInt("Code") == 0 ? () -> result.OnSuccess(json.opt("Data")) : () -> result.OnError(json.optString("Msg"));
				} catch (JSONException e) {
					Log.e("GMAPI", "GMLog_ " + url + " answered: " + answer);
					// An answer that is not JSON, or has no Code, becomes the localized
					// NetworkError text.
					reply = () -> result.OnError(Res.getString(mContext, "NetworkError"));
				}
				// Both outcomes run on the main looper, so callbacks may update views.
				mHandler.post(reply);
			}
		});
	}
}
