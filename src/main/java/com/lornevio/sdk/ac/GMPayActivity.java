/*
 * Hosts a payment web page and bridges it to native payment paths. onCreate builds the pay URL
 * through GMAPI and loads it, and the page then calls the methods exposed under the JavaScript
 * name "Android" to open another view, close with a result, or start token-app or Google Play
 * billing. Both native paths first create a platform order, keep its serial in OrderSN, and hand
 * that serial to the provider. When the provider reports back, through the billing listeners or
 * onActivityResult, the code submits GMPay_Callback and ends in ClosePay. ClosePay reports to
 * GMApp.gmPayResult and finishes the activity.
 */
package com.lornevio.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMComm_TokenApp;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.module.GMDialog;
import com.lornevio.sdk.module.GMWebView;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class GMPayActivity extends Activity {

	private Context mContext;
	private GMDialog dialog;
	private GMAPI gmapi;
	private GMData gmdata;

	/**
	 * Serial of the platform order currently in progress; starts empty and is overwritten by each
	 * successful GMPay_CreateOrder, so the billing check and both callbacks use the most recent
	 * order.
	 */
	private  String OrderSN ="";
	private GMWebView webView;
	/**
	 * Static, so one Handler is shared by every instance of this activity; it is used only to post
	 * javascript: loads into the WebView.
	 */
	private  static Handler mHandler = new Handler();

	/**
	 * Created anew on every token-app entry and read later by the worker thread in
	 * StartTokenAppPay.
	 */
	private GMComm_TokenApp _TokenApp;//平台Token支付Class

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = GMStatic.GMGoogplay_RequestCode;
	// The helper object that will help with the Google billing flow after your init Google Play API
	private IabHelper mIabHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);

        setContentView(Res.layout(mContext, "activity_gmpay"));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// On recreation the saved WebView history is restored, but OpenWebView below still loads a
		// freshly built pay URL on top of it.
		if (savedInstanceState != null) {
			webView = findViewById(Res.Id(mContext, "webView"));
			webView.restoreState(savedInstanceState);
			Log.i("GMLog", "restore state");
		}

		AppsFlyerLib.getInstance().sendDeepLinkData(this); //AppsFlyer Deep Linking（收集数据，分析用）

		// These must exist before OpenWebView runs, because onPageFinished dismisses dialog and
		// the JavaScript entry points use gmapi and gmdata.
		dialog = new GMDialog(mContext);
		gmdata = new GMData(mContext);
		gmapi = new GMAPI(mContext);
		
		//生成H5 Pay地址，并打开H5页面
		String PayUrl = gmapi.BuildPayUrl();
		OpenWebView(PayUrl);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// webView is always assigned in onCreate through OpenWebView, so it is set by the time
		// state is saved.
		webView.saveState(outState);
		Log.e("GMLog", "GMLog_ save state...");
	}

	
	@SuppressLint("SetJavaScriptEnabled") 
    private void OpenWebView(String url) {
		// 绑定打开webView			
		webView  = findViewById(Res.Id(mContext, "webView"));
		// This plain client is replaced at the end of the method; page callbacks arrive later on
		// the UI thread, so even the first load is handled by the replacement client.
		webView.setWebViewClient(new WebViewClient());  
		
		webView.getSettings().setJavaScriptEnabled(true);//支持使用js
		
		webView.requestFocusFromTouch();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	
		webView.getSettings().setDefaultTextEncodingName("utf-8");//设置内容的编码

		// 设置WebView属性，能够执行Javascript脚本  
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小   
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//优先使用缓存
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//依据内容大小重新构建布局
        webSettings.setAllowFileAccess(false);//禁止WebView访问文件系统
        webSettings.setSupportZoom(false);//设置禁止用户对网页的主动缩放
        webSettings.setLoadWithOverviewMode(false);
		
		// 与js交互,支付网关返回到游戏后，通过JS 调用微信支付设置完成状态函数 如果不成功，游戏客户端需手工进行下一步查询
		webView.addJavascriptInterface(this, "Android");
		webView.loadUrl(url); 
		Log.i("openwebview", "GMLog_ "+url);
	    webView.setWebViewClient(new WebViewClient()
        {
            //覆盖加载url，针对非http://的URL Scheme(即非WebView能控制的URL)，如file,tel,sms,mailto等协议，若默认处理则为跳转到本地第三方//app，但当用户未安装则会报错，所以在此总是加载到当前的webview来处理；
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://wappay")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    view.loadUrl(url);
                    return super.shouldOverrideUrlLoading(view, url);
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Runs after every page finishes, including redirects, so any loading dialog shown
                // while the page navigates is closed here.
                dialog.dismiss();
            }
        });
	}

	//设置支付状态的查询（特殊函数，用于过渡通知平台支付查询，以解决手机支付因无法回调而需耗时查询）
	private void JSSetCheckStatus(String GMOrderSN){
		if (GMOrderSN != "") {
			OrderSN = GMOrderSN;
		}
		// The serial is embedded in a javascript: URL that calls apppay.setcheckstatus in the
		// loaded page; posting through mHandler keeps the loadUrl call off the caller's thread.
		mHandler.post(new Runnable() {
			public void run() {
				webView.loadUrl(
						"javascript:apppay.setcheckstatus('" + OrderSN + "');"
				);
			}
		});
	}

	//重置支付通知（将处于WAIT_PAY状态的订单置为支付失败，以免随后支付继续通知）
	private void JSResetPay(String GMOrderSN){
		if (GMOrderSN != "") {
			OrderSN = GMOrderSN;
		}
		// Same pattern as JSSetCheckStatus, but calls apppay.resetpay with the current OrderSN.
		mHandler.post(new Runnable() {
			public void run() {
				webView.loadUrl(
						"javascript:apppay.resetpay('" + OrderSN + "');"
				);
			}
		});
	}

	//js接口，打开其它页面
	@JavascriptInterface
	public void OpenView(String URL) {
		Intent intent = new Intent();
		intent.putExtra("URL", URL);

		// The request code goes both into the extras and into startActivityForResult;
		// onActivityResult only acts on RC_REQUEST and the token-app code.
		intent.putExtra("RequestCode", GMStatic.GMPAY_RequestCode);
		intent.setClass(mContext, GMOpenViewActivity.class);
		startActivityForResult(intent, GMStatic.GMPAY_RequestCode);
	}

	//js接口，关闭Pay,返回到游戏
	@JavascriptInterface
	public void ClosePay(int ResultCode, String GMOrderSN) {

		// ResultCode 0 is the only success value: it records the serial through GMAPI, then fires
		// the success listener. Any other code reports "fail". In both cases the activity
		// finishes, so each pay session is one request. Also called internally after a successful
		// platform callback.
		if (ResultCode == 0) {
			gmapi.GMPayment_Result(GMOrderSN);
			GMApp.gmPayResult.OnSuccess(GMOrderSN);
		}else {
			GMApp.gmPayResult.OnError("fail");
		}
		finish();//单次请求，关闭WebView
	}

	//L2Token支付——H5支付入口
	@JavascriptInterface
	public void OpenTokeAppPay(String ThirdItemCode) {
		// The offline check comes first, so no order is created and no item code is changed
		// without a network.
		if (!Comm.checkNetworkState(mContext)) {
			dialog.Task(Res.getString(mContext, "NetworkError"));
			return;
		}

		//配置中启用游戏商品选择并传入ThirdItemCode
		if (ThirdItemCode == null || ThirdItemCode.equals("") || ThirdItemCode.length() <= 0) {
			//不替换商品代码（稍后根据服务器配置的默认代码下单）
		}else{
			// The item code is replaced only when ThirdItemCode is non-empty and the config value
			// "isSelectPackage" is exactly "1". For example, "abc" with "isSelectPackage" = "0"
			// leaves GMStatic's current item code unchanged.
			String isSelectPackage = GMStatic.getGMConfig().get("isSelectPackage");
			if (isSelectPackage == null || isSelectPackage.equals("") || !isSelectPackage.equals("1")) {
				//不替换商品代码（稍后根据服务器配置的默认代码下单）
			}else{
				//替换商品代码（稍后根据传入的ItemCode下单
				GMStatic.setItemCode(ThirdItemCode);
				Log.i("Google支付", "GMLog_ItemCode重新赋值：" + ThirdItemCode);
			}
		}
		_TokenApp = new GMComm_TokenApp(mContext);
        // When InstallCheck fails, the user is asked first: the positive button still starts
        // payment, and the negative button does nothing.
        if (!_TokenApp.InstallCheck()) {
			new AlertDialog.Builder(mContext).setTitle(Res.getString(mContext, "installtokenq"))
					.setMessage(Res.getString(mContext, "installtoken"))
					.setPositiveButton(Res.getString(mContext, "installyes"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									StartTokenAppPay();
								}
							}
					).setNegativeButton(Res.getString(mContext, "installno"), null).show();
        } else {
			StartTokenAppPay();
        }
	}
	
	//L2Token支付开始
	public void StartTokenAppPay() {
		//GMPay_CreateOrder下单（使用TokenApp方式）
		Log.i("令牌App支付", "GMLog_ GM平台开始下单 ——令牌支付模式");
		dialog.LoadShow(Res.getString(mContext, "Paying"));
		// A Token_Pay order is created with an empty second argument; only on success does the
		// token app get launched.
		gmapi.GMPay_CreateOrder(GMAPI.GMPayTypeId.Token_Pay, "", new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object obj) {
				dialog.dismiss();
				OrderSN = obj.toString();
				Log.i("令牌App支付", "GMLog_ GM平台下单成功 ——令牌支付模式");

				// The worker thread prepares its own Looper, so the Handler created inside belongs
				// to this thread and _TokenApp.Start runs here, not on the UI thread. Looper.loop
				// then keeps the thread processing messages.
				new Thread(new Runnable() {
					@Override
					@SuppressLint("HandlerLeak")
					public void run() {
						Looper.prepare();
						Message msg = new Message();
						Bundle data = new Bundle();
						
						Handler uiHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								// getItemCode is read at run time, so any replacement made in
								// OpenTokeAppPay is used.
								_TokenApp.Start(GMStatic.getItemCode(), OrderSN);
							}
						};
						msg.setData(data);
						uiHandler.sendMessage(msg);
						
						Looper.loop();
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
	
	
	//L2GooglePlay支付——H5支付入口
	@JavascriptInterface
	public void OpenGooglePlay(String ThirdItemCode) {
		if (!Comm.checkNetworkState(mContext)) {
			dialog.Task(Res.getString(mContext, "NetworkError"));
			return;
		}

		//配置中启用游戏商品选择并传入ThirdItemCode
		if (ThirdItemCode == null || ThirdItemCode.equals("") || ThirdItemCode.length() <= 0) {
			//不替换商品代码（稍后根据服务器配置的默认代码下单）
		}else{
			String isSelectPackage = GMStatic.getGMConfig().get("isSelectPackage");
			if (isSelectPackage == null || isSelectPackage.equals("") || !isSelectPackage.equals("1")) {
				//不替换商品代码（稍后根据服务器配置的默认代码下单）
			}else{
				//替换商品代码（稍后根据传入的ItemCode下单
				GMStatic.setItemCode(ThirdItemCode);
				Log.i("Google支付", "GMLog_ItemCode重新赋值：" + ThirdItemCode);
			}
		}
		
		//初始化Google支付
		Log.i("Google支付", "GMLog_初始化");
		// 重新初始化Google支付的API前，先销毁已有的mIabHelper
		if (mIabHelper != null) {
			mIabHelper.dispose();
		}
		mIabHelper = new IabHelper(this, gmdata.get("GooglePlayKey"));
		// enable debug logging (for a production application, you should set this to false).
		mIabHelper.enableDebugLogging(true);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// If setup fails, the error and result are shown and the flow stops before any
				// inventory query or order creation.
				if (!result.isSuccess()) {
					dialog.Task(Res.getString(mContext, "setup_isSuccess") + result);
					return;
				}
				Log.i("Google支付", "GMLog_in-app biling成功,查询商品信息");
				dialog.LoadShow(Res.getString(mContext, "Loading"));
				List<String> additionalSkuList = new ArrayList<String>();
				// Only the current item code is queried, so the inventory holds details for at
				// most that one SKU.
				additionalSkuList.add(GMStatic.getItemCode());
				mIabHelper.queryInventoryAsync(mGotInventoryListener, additionalSkuList);
			}
		});
	}

	/**
	 * 2、查询Google支付商品
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// The loading dialog from setup is closed before branching, so the failure paths show
			// only the error dialog.
			dialog.dismiss();
			if (result.isFailure()) {
				Log.i("Google支付", "GMLog_查询商品信息失败");
				dialog.Task(Res.getString(mContext, "query_inventory") + result);
			} else {
				// A null SkuDetails means the store returned nothing for this item code; it is
				// treated like a query failure and no order is created.
				SkuDetails skuDetails = inventory.getSkuDetails(GMStatic.getItemCode());
				if (skuDetails == null) {
					dialog.Task(Res.getString(mContext, "query_inventory") + result);
				} else {
					// A leftover purchase of the same SKU is consumed asynchronously, and order
					// creation below proceeds without waiting for that consume to finish.
					Purchase existPurchase = inventory.getPurchase(GMStatic.getItemCode());
					if (existPurchase != null) {
						Log.i("Google支付", "GMLog_查询到有相同的物品，开始进行消耗，OrderSN"+OrderSN+",DeveloperPayload="+existPurchase.getDeveloperPayload());
						//上次支付时的商品未消耗（支付后还需进行消耗才能下次才能进行支付）
						mIabHelper.consumeAsync(inventory.getPurchase(existPurchase.getSku()), mConsumeFinishedListener);
					}
					
					Log.i("Google支付", "查询商品成功,GM平台开始下单");
					//GMPay_CreateOrder下单（使用GooglePlay方式）
					dialog.LoadShow(Res.getString(mContext, "Paying"));
					gmapi.GMPay_CreateOrder(GMAPI.GMPayTypeId.CT_Google手機支付, "", new GMAPI.APIResult() {
						@Override
						public void OnSuccess(Object obj) {
							dialog.dismiss();
							OrderSN = obj.toString();
							Log.i("Google支付", "GMLog_GM平台下单成功");
							// 1.下单后调用Google平台进行Pay
							new Thread(new Runnable() {
								@Override
								public void run() {
									// 开始Pay, 使用GM平台生成的OrderSN作为 developerPayload
									Log.i("Google支付", "GMLog_GooglePlay开始购买");
									// OrderSN is passed as the developer payload, so
									// mPurchaseFinishedListener can match the returned purchase to
									// this order; the result comes back through onActivityResult
									// with RC_REQUEST.
									mIabHelper.launchPurchaseFlow((Activity)mContext, GMStatic.getItemCode(), RC_REQUEST, mPurchaseFinishedListener, OrderSN);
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
		}
	};
	
	/**
	 * 4 消耗商品
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Shared by the leftover-purchase consume and the post-purchase consume; success is
			// only logged, and failure is shown with the result.
			if (result.isSuccess()) {
				Log.i("Google支付", "GMLog_消耗成功");
			} else {
				Log.i("Google支付", "GMLog_消耗失败");
				dialog.Task(Res.getString(mContext, "consume_failure") + result);
			}
		}
	};

	/**
	 * 3.Google支付:第二次回来的回调，前提是成功调用 launchPurchaseFlow()方法
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// On failure the user is told and nothing is consumed or submitted.
			if(result.isFailure()){
				// 通知，告诉用户交易失败
				dialog.Task(Res.getString(mContext, "purchase_failure"));
				return;
			}
			//支付成功，调用GooglePlay消耗商品
			mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			// The payload must equal the current OrderSN. An order "A1" whose purchase returns
			// payload "A1" passes, but if another order replaced OrderSN in the meantime, the
			// check fails here.
			if(!OrderSN.equals(purchase.getDeveloperPayload())){
				// 通知，告诉用户交易校验失败
				dialog.Task(Res.getString(mContext, "purchase_failure_verify"));
				return;
			}
			
			// If the SKU differs from the current item code, nothing further happens: no dialog
			// and no platform callback.
			if(purchase.getSku().equals(GMStatic.getItemCode())){
				dialog.LoadShow(Res.getString(mContext, "GMPayCallback"));
				//GMPay_Callback（使用Google支付方式）
				Log.i("Google支付", "GMLog_支付完成，GM平台进行结单操作");
				// The platform receives its own serial, the store's order id and the raw purchase
				// JSON to close the order.
				gmapi.GMPay_Callback(GMAPI.GMPayTypeId.CT_Google手機支付, OrderSN, purchase.getOrderId(), purchase.getOriginalJson(), new GMAPI.APIResult() {
					@Override
					public void OnSuccess(Object obj) {
						Log.i("Google支付", "GMLog_支付完成，提交回调数据到平台");
						dialog.Task(Res.getString(mContext, "PaySuccess"));
						ClosePay(0, OrderSN);
					}

					@Override  
					public void OnError(String Msg) {
						Log.i("Google支付", "GMLog_支付完成，GM平台结单失败，Msg="+Msg);
						dialog.Task(Msg);
					}
				});
			}
		}
	};

    //销毁
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed on both stop and destroy so it is not left showing over a window
		// that is going away.
		dialog.dismiss();
	}
	
	//停止
	@Override
	protected void onStop() {
		super.onStop();
		dialog.dismiss();
	}
	
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case RC_REQUEST:
				// The billing result is also passed on as this activity's own result before the
				// helper sees it.
				setResult(resultCode, data);
		        // mIabHelper is null until OpenGooglePlay has run, so an RC_REQUEST result
		        // arriving before that is ignored.
		        if (mIabHelper == null) {
		        	return;
		        }
				// handleActivityResult returns true when the helper recognised the result and
				// dispatched it to mPurchaseFinishedListener.
				if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
					Log.i("GooglePlay支付", "GMLog_进行回调");
					super.onActivityResult(requestCode, resultCode, data);
				}else{
					Log.i("GooglePlay支付", "GMLog_onActivityResult结果已被IABUtil处理.");
				}
				break;
			case GMComm_TokenApp.TokenApp_RequestCode:
				Log.i("Control","GMLog_ 接受Acme Pay回调，resultCode="+resultCode);
				// Only RESULT_OK is processed; any other result code from the token app is logged
				// and dropped.
				if (resultCode == RESULT_OK) {
					// 从回调请求读取返回的值
					Bundle bundle = data.getExtras();
					// TokenGMOrderSN is used only in the log below; the callback submits the field
					// OrderSN from StartTokenAppPay.
					String TokenGMOrderSN = bundle.getString("OrderSN","");
					String ChannelOrderSN = bundle.getString("ChannelOrderSN","");
					String OriginalJson = bundle.getString("OriginalJson","");
					Log.i("令牌App支付", "GMLog_ 收到回调:"+TokenGMOrderSN+"|"+ChannelOrderSN);
					// Same closing step as Google Play, but with the Token_Pay type and the
					// channel's serial and JSON; on success ClosePay(0, OrderSN) reports success
					// and finishes.
					gmapi.GMPay_Callback(GMAPI.GMPayTypeId.Token_Pay, OrderSN, ChannelOrderSN, OriginalJson, new GMAPI.APIResult() {
						@Override
						public void OnSuccess(Object obj) {
							dialog.dismiss();
							Log.i("令牌App支付", "GMLog_ 支付完成，提交回调数据到平台");
							dialog.Task(Res.getString(mContext, "PaySuccess"));
							ClosePay(0, OrderSN);
						}

						@Override
						public void OnError(String Msg) {
							dialog.dismiss();
							Log.i("令牌App支付", "GMLog_ 支付完成，GM平台结单失败，Msg="+Msg);
							dialog.Task(Msg);
						}
					});
				}
				break;
			default:
				break;
		}
    }
	
}
