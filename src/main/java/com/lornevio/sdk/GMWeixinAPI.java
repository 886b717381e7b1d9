/*
 * Bridges the app to WeChat: it turns a WeChat auth response into a platform login, and it sends
 * text, image or webpage messages to WeChat. LoginCallback takes the SDK's BaseResp and passes the
 * auth code to GMAPI.GMWechatLogin. It then saves the returned user through GMUsersManage, logs
 * login and registration events, and reports progress in the static Wechat_Callback_Status. Each
 * Share overload builds a WXMediaMessage, picks a scene from a flag and sends it through a new
 * IWXAPI for GMStatic's app id. The constructor's context has to be an Activity, because
 * LoginCallback casts it and finishes it.
 */
package com.lornevio.sdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.lornevio.sdk.module.GMDialog;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GMWeixinAPI {
	private Context mContext;
	/**
	 * First auth code this instance accepted; once it is set, later successful auth responses on
	 * the same instance return early without logging in again.
	 */
	private String Wechatcode;
	private GMDialog dialog;
	/**
	 * Static, so every instance shares it and callers can read it to follow login progress;
	 * failure, cancel and unknown codes reset it to 0 rather than 3.
	 */
	public static int Wechat_Callback_Status = 0; //2：收到微信回调   3：Resp数据类型错误或登录失败  4：正在进行登录操作  5：登录完成
	public GMWeixinAPI(Context context){
		mContext=context;
		dialog=new GMDialog(context);
	}
	
	/**
	 * Sets status 2 on arrival and then maps errCode. Denial, ban, cancel and unknown codes go to
	 * 0; ERR_OK with a SendAuth.Resp starts the server login (4), which ends at 5 or 3; ERR_OK
	 * with any other response type gives 3. The activity is finished in every case except the
	 * early return for an already held code. The finish comes right after the async login is
	 * started, so the login callbacks run after finish was requested.
	 */
	public void LoginCallback(BaseResp resp){
		Log.i("WeixinAPI","GMLog_收到微信回调：errCode=" + resp.errCode);
		
		Wechat_Callback_Status = 2;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			 Wechat_Callback_Status = 0;
			 Log.i("WeixinAPI","GMLog_onResp 授权发生错误");
		break;
		case BaseResp.ErrCode.ERR_BAN:
			Wechat_Callback_Status = 0;
			Log.i("WeixinAPI","GMLog_onResp 微信回调：APP签名错误");
		break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Wechat_Callback_Status = 0;
			Log.i("WeixinAPI","GMLog_onResp 用户取消了微信登录 ");
		break;
		case BaseResp.ErrCode.ERR_OK:
			Log.i("WeixinAPI","GMLog_onResp OK");	
			if (resp instanceof SendAuth.Resp){
				SendAuth.Resp mResp = (SendAuth.Resp) resp;
				 if(Wechatcode != null && Wechatcode.length() > 0 && !Wechatcode.equals("") ){
					return;
				 }
				 Wechat_Callback_Status = 4;
				 Wechatcode = mResp.code;
				 Log.i("WeixinAPI","GMLog_Wechatcode="+Wechatcode);
				 
				 // Exchanges the code for a platform account asynchronously; status stays 4 until
				 // OnSuccess or OnError runs.
				 new GMAPI(mContext).GMWechatLogin(Wechatcode, new GMAPI.APIResult() {		
					@Override
					public void OnSuccess(Object result) {
						Log.i("WeixinAPI","GMLog_微信登录平台成功");	
						try{
							JSONObject data = new JSONObject(result.toString());
					        // A UserId of 0 in the reply means the server refused the login.
					        if(data.getInt("UserId")==0){
					        	Wechat_Callback_Status = 3;
					        	dialog.Task("Login fail");
					        	return;
					       }else{
					    	   //保存用户数据				   
								GMUsersManage Users = new GMUsersManage(mContext);
								ContentValues UserValues=new ContentValues();
								// getString throws JSONException on any missing key, which jumps
								// to the catch below and sets status 3 before Save is reached.
								UserValues.put("UserId", data.getString("UserId"));
								UserValues.put("UserSign", data.getString("UserSign"));
								UserValues.put("UserKey", data.getString("UserKey"));
								// The stored user name is the CheckBind value prefixed with WC;
								// for example, CheckBind 12345 gives WC12345.
								UserValues.put("UserName", "WC"+data.getString("CheckBind"));
								UserValues.put("Password", "");
								UserValues.put("RegType", 1007);	
								Users.Save(UserValues);
								
								Bundle parameters = new Bundle();
								parameters.putString("UserId", data.getString("UserId"));
								AppEventsLogger logger = AppEventsLogger.newLogger(mContext);	
								logger.logEvent("Wechat_Login", parameters);
								GMStatic.getGMAppsflyer().Login_Event(data.getString("UserId"));
								// An IsNewUserTypeid of 0 or more marks a new account; a missing
								// key or -1 skips the registration events.
								if(data.has("IsNewUserTypeid") && data.getInt("IsNewUserTypeid")>-1){
									new GMAPI(mContext).Analysis_AdWords("registered");
									//appsflyer 注册
									GMStatic.getGMAppsflyer().Register_Event(data.getString("UserId"));
									// Added to the bundle already sent with Wechat_Login, so the
									// registration event carries both UserId and
									// REGISTRATION_METHOD.
									parameters.putString("REGISTRATION_METHOD", "Guest");
									logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
								}	
								
								Wechat_Callback_Status = 5;
							}
					   }catch (JSONException e) {
							Log.e("GMSDKLogin", "GMLog_"+e.getMessage());
							Wechat_Callback_Status = 3;
							dialog.Task("Login Error："+e.getMessage());
						}						
					}			
					@Override
					public void OnError(String e) {
						Wechat_Callback_Status = 3;
						dialog.dismiss();
						dialog.Task(e);			
						Log.i("WeixinAPI","GMLog_发生错误：" + e);
					}
				});
			}
			else{
				Wechat_Callback_Status=3;
			}
		break;
		default:
			Wechat_Callback_Status = 0;
			Log.i("WeixinAPI","GMLog_onResp default errCode "+resp.errCode);
		break;
		}
		
		((Activity) mContext).finish();
	}
	
	/**
	 * Fetches event data for eventId through GMEvent and sends its Description to WeChat as a text
	 * message to the chat scene. wxResult hears success as soon as the request is handed over.
	 * Null or empty data, a Facebook ShareDialog that cannot show, or a JSON error go to OnError.
	 */
	public void Share(String eventId , final WXResult wxResult){
		GMEvent mEvent = new GMEvent(mContext);
		mEvent.getEvent(eventId, new GMEvent.Listener() {
			@Override
			public void Callback(String Result) {
				if(Result != null && !Result.equals("") && Result.length() > 0){
					try{
						if (ShareDialog.canShow(ShareLinkContent.class)) {
							JSONObject data = new JSONObject(Result);
							Share(data.optString("Description"),1);
							wxResult.OnSuccess(null);
						}else{
							wxResult.OnError("FB share dialog can not show");
						}
					}catch (Exception e) {
						Log.e("wx share", "GMLog_"+e.getMessage());
						wxResult.OnError(e.getMessage());
					}
				}else{
					wxResult.OnError("no data");
				}
			}
		});
	}
	
	/**
	 * Sends bmp as an image message with a 150x150 thumbnail. bmp is recycled here and the
	 * thumbnail is recycled in bmpToByteArray, so the caller must not use bmp afterwards.
	 */
	public  void Share(Bitmap bmp, int flag) {
		WXImageObject imgObj = new WXImageObject(bmp);
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
		bmp.recycle();
		msg.thumbData = bmpToByteArray(thumbBmp, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// Flags 1, 2 and 3 choose chat, timeline and favorites; any other value, such as 0 or 4,
		// falls back to timeline. The other overloads map flags the same way.
		switch (flag) {
		case 1:
			req.scene = SendMessageToWX.Req.WXSceneSession; // 选择聊天界面
			break;
		case 2:
			req.scene = SendMessageToWX.Req.WXSceneTimeline; // 选择朋友圈
			break;
		case 3:
			req.scene = SendMessageToWX.Req.WXSceneFavorite; // 选择收藏
			break;
		default:
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			break;
		}
		IWXAPI api=WXAPIFactory.createWXAPI(mContext, GMStatic.getWXAppId());
		api.sendReq(req);
	}
	
	/**
	 * Text message whose description repeats the text; Share(eventId, ...) always calls it with
	 * flag 1.
	 */
	private void Share(String text,int flag){

	  // 初始化一个 WXTextObject 对象
	  WXTextObject textObj = new WXTextObject();
	  textObj.text = text;

	  // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
	  WXMediaMessage msg = new WXMediaMessage();
	  msg.mediaObject = textObj;
	  // 发送文本类型的消息时，title 字段不起作用
	  msg.description = text;

	  // 构造一个 Req
	  SendMessageToWX.Req req = new SendMessageToWX.Req();
	  req.transaction = buildTransaction("text"); // transaction 字段用于唯一标识一个请求
	  req.message = msg;
	  switch (flag) {
		case 1:
			req.scene = SendMessageToWX.Req.WXSceneSession; // 选择聊天界面
			break;
		case 2:
			req.scene = SendMessageToWX.Req.WXSceneTimeline; // 选择朋友圈
			break;
		case 3:
			req.scene = SendMessageToWX.Req.WXSceneFavorite; // 选择收藏
			break;
		default:
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			break;
		}

	  // 调用 api 接口发送数据到微信
	  IWXAPI api=WXAPIFactory.createWXAPI(mContext, GMStatic.getWXAppId());
	  api.sendReq(req);
	 }
	
	/**
	 * Webpage message titled with key; bmp becomes the thumbnail and is recycled by
	 * bmpToByteArray.
	 */
	private  void Share(String linkUrl, Bitmap bmp, String key,String description, int flag){
	  WXWebpageObject webPage = new WXWebpageObject();
	  webPage.webpageUrl = linkUrl;

	  WXMediaMessage msg =new WXMediaMessage(webPage);
	  msg.title = key;
	  msg.description = description;
	  msg.thumbData = bmpToByteArray(bmp, true);

	  SendMessageToWX.Req req = new SendMessageToWX.Req();
	  req.transaction = buildTransaction("webpage");
	  req.message = msg;
	  switch (flag) {
		case 1:
			req.scene = SendMessageToWX.Req.WXSceneSession; // 选择聊天界面
			break;
		case 2:
			req.scene = SendMessageToWX.Req.WXSceneTimeline; // 选择朋友圈
			break;
		case 3:
			req.scene = SendMessageToWX.Req.WXSceneFavorite; // 选择收藏
			break;
		default:
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			break;
		}

	  IWXAPI api=WXAPIFactory.createWXAPI(mContext, GMStatic.getWXAppId());
	  api.sendReq(req);
	}
	
	  /**
	   * Appends the current time in milliseconds to type, so "img" gives img followed by the
	   * millisecond count, and a null type gives the bare count. Two calls with the same type in
	   * the same millisecond get the same id.
	   */
	  private String buildTransaction(final String type) {
		        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
		                + System.currentTimeMillis();
		    }
	  
		 /**
		  * Encodes bmp as PNG, which is lossless, so the quality of 100 has no effect. When
		  * needRecycle is true, the bitmap is recycled only after compressing. A failure closing
		  * the in-memory stream is printed and ignored, since the bytes are already copied out.
		  */
		 private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		    	ByteArrayOutputStream output = new ByteArrayOutputStream();
		    	bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		    	if (needRecycle) {
		    	bmp.recycle();
		    	}
		    	byte[] result = output.toByteArray();
		    	try {
		    		output.close();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    	return result;
		   }
		 
		 /**
		  * Result callback for Share(eventId, ...); OnSuccess always receives null there.
		  */
		 public interface WXResult{
			 public void OnSuccess(Object result);
			 public void OnError(String msg);
		 }
}
