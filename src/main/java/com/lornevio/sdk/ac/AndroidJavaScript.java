/*
 * Exposes methods to JavaScript in a WebView so the page can move between the SDK's activities,
 * return results to the caller, start Facebook share and invite dialogs, and open browsers or
 * other apps. The constructor stores the WebView and sets up the static Facebook share dialog and
 * callback manager only when the request code equals GMStatic.GMActivity_RequestCode. Js, FBShare
 * and FBInvite therefore depend on an instance built with that code. Results reach the page
 * through Js, which runs a script on the thread owning mHandler. The context is always cast to
 * Activity, so it must be one.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lornevio.base.Comm;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.module.GMDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJavaScript {
	private Context context;
	private WebView webView;
	private int requestCode=0;
	/**
	 * Static, so the latest qualifying instance replaces it; the Facebook SDK delivers dialog
	 * results through it only when the host activity forwards its activity results.
	 */
	static CallbackManager FBCallbackManager;
	static ShareDialog FBShareDialog;
	/**
	 * Created when the class is initialized, so it posts to the looper of the thread that first
	 * used the class.
	 */
	static Handler mHandler = new Handler();
	
    public AndroidJavaScript(Context context,WebView w,int request_Code){
        this.context = context;
        requestCode = request_Code;
        if(requestCode == GMStatic.GMActivity_RequestCode){
        	webView = w;
        	FacebookSdk.sdkInitialize(context);
        	FBShareDialog = new ShareDialog((Activity) context);
        	FBCallbackManager = CallbackManager.Factory.create();
        }
    }
    
    /**
     * A requestCode of 0 starts the activity plainly, while any other code is reused for
     * startActivityForResult. The current activity finishes either way. OpenLogin, OpenWecome and
     * OpenPay follow the same pattern.
     */
    @JavascriptInterface
    public void OpenMain(){
    	Intent intent = new Intent();
		intent.setClass(context, GMMainActivity.class);
		if(requestCode == 0){
			context.startActivity(intent);
		}else{
			((Activity) context).startActivityForResult(intent, requestCode);
		}
		((Activity) context).finish();
    }
    
    @JavascriptInterface
    public void OpenLogin(){
    	Intent intent = new Intent();
		intent.setClass(context, GMLoginActivity.class);
		if(requestCode == 0){
			context.startActivity(intent);
		}else{
			((Activity) context).startActivityForResult(intent, requestCode);
		}
		((Activity) context).finish();
    }
    
    @JavascriptInterface
    public void OpenWecome(){
    	Intent intent = new Intent();
		intent.setClass(context, GMWecomeActivity.class);
		if(requestCode == 0){
			context.startActivity(intent);
		}else{
			((Activity) context).startActivityForResult(intent, requestCode);
		}
		((Activity) context).finish();
    }
    
    @JavascriptInterface
    public void OpenPay(){
    	Intent intent = new Intent();
		intent.setClass(context, GMPayActivity.class);
		if(requestCode == 0){
			context.startActivity(intent);
		}else{
			((Activity) context).startActivityForResult(intent, requestCode);
		}
		((Activity) context).finish();
    }
    
    @JavascriptInterface
    public void ClosePay(int resultCode,String ordersn){
    	if(resultCode == 0){//成功回调
    		Intent it = new Intent();
    		it.putExtra("OrderSN", ordersn);
        	((Activity) context).setResult(Activity.RESULT_OK,it);
    	}else{//失败回调
    		((Activity) context).setResult(Activity.RESULT_CANCELED,null);
    	}
    	((Activity) context).finish();
    }
    
    @JavascriptInterface
    public void CloseUserManage(){
    	((Activity) context).setResult(Activity.RESULT_CANCELED,null);
    	((Activity) context).finish();
    }
    
    @JavascriptInterface
    public void RegSuccess(String UserName,String Password){
    	new GMAPI(context).Analysis_AdWords("registered");
    	Intent it = new Intent();
    	it.putExtra("UserName", UserName);
		it.putExtra("Password", Password);
		((Activity)context).setResult(Activity.RESULT_OK, it);
    	((Activity)context).finish();
    }
    
    @JavascriptInterface
    public void UpgradeUserSuccess(String UserName,String Password){
    	GMDialog dialog = new GMDialog(context);
    	GMAPI.Login(UserName,Password,context,dialog,false);
    }
    
    @JavascriptInterface
    public void OpenTest(){
    	Intent intent = new Intent();
		intent.setClass(context, GMControlActivity.class);
		context.startActivity(intent);
		((Activity)context).finish();
    }
    
    @JavascriptInterface
    public void GiveGift(String GiftAction){
    	Intent it = new Intent();
    	it.putExtra("Action", GiftAction);
		((Activity)context).setResult(Activity.RESULT_OK, it);
    	((Activity)context).finish();
    }
    
    @JavascriptInterface
    public void CloseOpenView(){
    	((Activity) context).setResult(Activity.RESULT_CANCELED,null);
    	((Activity) context).finish();
    }
    
    @JavascriptInterface
    public void FBShare(String linkTitle,String linkDesc,String imgUrl,String videoId){
    	if (ShareDialog.canShow(ShareLinkContent.class)) {
    	    ShareLinkContent linkContent = new ShareLinkContent.Builder()
    	    .setContentTitle(linkTitle)
    	    .setContentDescription(linkDesc)
    	    .setImageUrl(Uri.parse(imgUrl))
    	    .setContentUrl(Uri.parse(videoId))
    	    .build();
    	    FBShareDialog.show(linkContent);
    	    
    	    FBShareDialog.registerCallback(FBCallbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					Log.d("FBShare", "GMLog_ share success");
					Js("mqfblike.sharecallback(1)");
				}

				@Override
				public void onCancel() {
					Log.d("FBShare", "GMLog_ share cancel");	
					Js("mqfblike.sharecallback(0)");
				}

				@Override
				public void onError(FacebookException error) {
					Log.d("FBShare", "GMLog_ share error");	
					Js("mqfblike.sharecallback(0)");
				}
			});
    	}
    }
    
    @JavascriptInterface
    public void FBInvite(String appLinkUrl,String previewImageUrl){
    	if (AppInviteDialog.canShow()) {
    	    AppInviteContent content = new AppInviteContent.Builder()
    	        .setApplinkUrl(appLinkUrl)
    	        .setPreviewImageUrl(previewImageUrl)
    	        .build();
    	    final AppInviteDialog dialog = new AppInviteDialog((Activity)context);
    	    dialog.registerCallback(FBCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
    	         @Override
    	         public void onSuccess(AppInviteDialog.Result result) {
    	        	 final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	        	 Bundle parameters = new Bundle();
    	        	 parameters.putString("fields", "id,name,link,context");
    	        	 GraphRequest request = new GraphRequest(
    	        	     accessToken,
    	        	     "/" + accessToken.getUserId(),
    	        	     parameters,
    	        	     HttpMethod.GET,
    	        	     new GraphRequest.Callback() {
    	        	         @Override
    	        	         public void onCompleted(GraphResponse response) {
    	        	        	 try{
    	        	        		 JSONObject user = response.getJSONObject();
    	        	        		 // Walks context.mutual_friends.data; any missing level throws
    	        	        		 // JSONException, which is caught below.
    	        	        		 JSONArray friends = user.getJSONObject("context").getJSONObject("mutual_friends").getJSONArray("data");
    	        	        		 Js("mqfblike.invitecallback("+friends.length()+")");
    	        	        	 }catch (JSONException e) {
    	        	        		 Js("mqfblike.invitecallback(0)");
    	        	        	 }
    	        	         }
    	        	     }
    	        	 );
    	        	 request.executeAsync();
    	         }
    	         @Override
    	         public void onCancel() {
    	        	 
    	         }
    	         @Override
    	         public void onError(FacebookException error) {
    	        	 
    	         }
    	     });
    	    dialog.show(content);
    	}
    }
    
    @JavascriptInterface
	public void OpenBrowser(String url) { 
		Comm.OpenBrowser(context, url); // 没有系统浏览器时用默认浏览器
	}
    
    @JavascriptInterface
	public void OpenDefaultBrowser(String url) { 
		// ACTION_VIEW lets the system choose which app handles url.
		Intent intent = new Intent(); 
        intent.setAction(Intent.ACTION_VIEW); 
        intent.setData(Uri.parse(url)); 
        ((Activity)context).startActivity(intent);  
	}
    
    @JavascriptInterface
	public void OpenFBPage(String pageurl){  
	    try{    
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);    
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			// pageurl is URL-encoded into the href parameter; for example, a space becomes +.
			intent.setData(Uri.parse(String.format("fb://facewebmodal/f?href=%s", URLEncoder.encode(pageurl,"utf-8"))));  
			((Activity)context).startActivity(intent);  
		} catch (Exception e) { 
			Intent intent = new Intent(); 
	        intent.setAction(Intent.ACTION_VIEW); 
	        intent.setData(Uri.parse(pageurl));  
	        ((Activity)context).startActivity(intent);  
		}  
    }
    
    @JavascriptInterface
	public void OpenApp(String packagename){  
      Comm.StartApp(context, packagename);  
    }
    
    @JavascriptInterface
    public void Js(final String Method){
    	mHandler.post(new Runnable() {
    	    @Override
    	    public void run() {
    	    	webView.loadUrl("javascript:"+ Method);
    	    }
    	});
    }
}
