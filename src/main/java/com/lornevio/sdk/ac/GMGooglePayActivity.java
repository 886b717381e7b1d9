/*
 * Shows a payment screen with the logged-in user's id and balance, and pays for the item code held
 * in GMStatic in one of three ways: from the balance, through a separate token app, or through
 * Google Play in-app billing. The token-app and Google Play paths first create a platform order
 * through GMAPI and keep its number in OrderSN, then send the external result to GMPay_Callback.
 * For Google Play the chain is helper setup, inventory query, order creation, purchase flow, and
 * finally onActivityResult handing the result to the helper, which fires the purchase listener.
 * Balance payment and the two confirmed paths end in ClosePay, which reports to GMApp.gmPayResult
 * through mHandler and finishes the activity.
 */
package com.lornevio.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMAPI.APIResult;
import com.lornevio.sdk.GMAPI.GMPayTypeId;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMComm_TokenApp;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.module.GMDialog;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;

public class GMGooglePayActivity extends Activity
{
	private GMDialog dialog;
	private GMAPI gmapi; //API组件
	private GMData gmdata; //数据控制
	private GMComm_TokenApp _TokenApp;

	private IabHelper mIabHelper;
	
    /**
     * Set by the create-order callbacks; the purchase listener compares it with the developer
     * payload, and the token-app result sends it to GMPay_Callback, so it must be set before
     * either result arrives.
     */
    private String OrderSN=""; //GM平台订单号
	/**
	 * Read from GMStatic in InitData and used as the only SKU that is queried, bought and checked.
	 */
	private String ItemCode=""; //商品原始编码

	private Context mContext; //当前上下文
	private String Balance;
	private TextView txtBalance;
	private TextView text_UserId;
	
    /**
     * Static and created with no looper argument, so it is bound to the thread that initialises
     * the class; callbacks post view updates and ClosePay's work through it instead of touching
     * views from the callback thread.
     */
    private static Handler mHandler = new Handler();//消息对象
    
    //*********************************************************************** 加载控件
	@Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);//调用父类方法
        mContext=this;//取得当前上下文
        
        setContentView(Res.layout(mContext,"activity_gmgoogle_pay"));
        getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT); //强制转换全屏
        AppsFlyerLib.getInstance().sendDeepLinkData(this);//上传DeepLink数据到AF

        dialog=new GMDialog(mContext); //创建消息盒子
        gmdata=new GMData(mContext); //数据控制
        gmapi=new GMAPI(mContext); //API组件
        
        // Placeholder text shown until the asynchronous balance query answers.
        Balance="0 ";
        gmapi.BalanceUnBrush();
        // Must run after setContentView because InitData looks up views in the inflated layout.
        InitData();
	}
    
	//*********************************************************************** 刷新界面信息
    public void InitData()
    {
        ItemCode=GMStatic.getItemCode();
    	text_UserId =findViewById(Res.Id(mContext,"text_UserId"));
        txtBalance =findViewById(Res.Id(mContext,"text_cash")); //绑定余额控件
        GMUsersManage usersManage=new GMUsersManage(mContext); //管理账号对象
        text_UserId.setText(String.valueOf(usersManage.getLoginUserId()));
        txtBalance.setText(Balance);
        // On success the result's toString replaces Balance; on error the label falls back to "0
        // ". Both updates are posted to mHandler.
        gmapi.getBalance(new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object obj) {
		        Balance=obj.toString();
		        mHandler.post(new Runnable() {
					@Override
					public void run() {
				        txtBalance.setText(Balance);
					}
		        });
			}
			@Override
			public void OnError(String Msg) {
		        mHandler.post(new Runnable() {
					@Override
					public void run() {
				        txtBalance.setText("0 ");
					}
		        });
			}
        });
    }

    //*********************************************************************** 关闭事件
	public void btnClose_Event(View v){
        // Result 1 reports "fail" to GMApp.gmPayResult, so closing the screen counts as a failed
        // payment.
        ClosePay(1,""); //结束
	}

    //*********************************************************************** 余额支付
	public void Btn_BalancePay(View v){
		dialog.LoadShow(Res.getString(mContext,"Paying")); //显示消息
        // On success obj.toString() is passed to ClosePay as the order number; on error the
        // message is shown and the screen closes as failed, with no retry here.
        gmapi.BalancePay(new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object obj) {
				dialog.dismiss();//隐藏消息
				dialog.Task(Res.getString(mContext,"PaySuccess"));
		        ClosePay(0,obj.toString()); //结束
			}
			@Override
			public void OnError(String Msg) {
				dialog.dismiss();//隐藏消息
				dialog.Task(Msg);
				ClosePay(1,""); //结束
			}
        });
	}
	
    //*********************************************************************** Google支付
	public void Btn_OpenGooglePlay(View v){
    	// Stops before any order is created when there is no network.
    	if(!Comm.checkNetworkState(mContext)){
			dialog.Task(Res.getString(mContext,"NetworkError"));
			return;
    	}
		Log.i("Google支付","GMLog_初始化");
        // Payment mode 3 in the platform config selects the token app; every other value goes to
        // Google Play billing.
        if(GMStatic.getGMConfig().getPaymentMode()==3){ //令牌App支付模式
        	_TokenApp=new GMComm_TokenApp(mContext);
        	if(!_TokenApp.InstallCheck()){ //需要下载安装包
        		// The positive button leads to StartTokenAppPay just as the installed case does;
        		// the negative button only closes the dialog, and no order is created.
        		new AlertDialog.Builder(mContext).setTitle(Res.getString(mContext,"installtokenq"))
        		.setMessage(Res.getString(mContext,"installtoken"))
        		.setPositiveButton(Res.getString(mContext,"installyes"), new DialogInterface.OnClickListener()
        		{
        			@Override public void onClick(DialogInterface dialog, int which)
        			{
        				StartTokenAppPay();
        			}
        		}
        		).setNegativeButton(Res.getString(mContext,"installno"), null).show();
        	}else{
        		StartTokenAppPay(); //开始令牌APP支付
        	}
        }else{ //Google Play支付模式
            InAppbilling(); //开始
        }
	}
    //*********************************************************************** 令牌App支付
	private void StartTokenAppPay(){
		Log.i("令牌App支付","GMLog_ GM平台开始下单 ——令牌支付模式");
		dialog.LoadShow(Res.getString(mContext,"Paying")); //显示消息
        // Creates a Token_Pay order with an empty extra argument; the number is stored before the
        // token app starts so the later result can be sent under it.
        gmapi.GMPay_CreateOrder(GMPayTypeId.Token_Pay,"",new APIResult(){
        	@Override public void OnSuccess(Object obj) {
    			dialog.dismiss();
	            OrderSN=obj.toString(); //获取OrderSN
	    		Log.i("令牌App支付","GMLog_ GM平台下单成功 ——令牌支付模式");
	            // The new thread prepares its own looper and posts one empty message to a handler
	            // on it, and that handler calls _TokenApp.Start with ItemCode and OrderSN.
	            // Looper.loop() does not return until the looper is quit, so the thread stays
	            // alive after the message is handled.
	            new Thread(new Runnable(){
					@SuppressLint("HandlerLeak") @Override public void run() {
						Looper.prepare();
						Message mMessage = new Message();
						Bundle mData = new Bundle();
	                    Handler payHandle = new Handler(){
	                        @Override public void handleMessage(Message msg) {
	                            super.handleMessage(msg);
	                            _TokenApp.Start(ItemCode,OrderSN);
	                        }
	                    };
	                    mMessage.setData(mData);
	                    payHandle.sendMessage(mMessage);
	                    Looper.loop();
					}
                }).start();
        	}
        	@Override public void OnError(String Msg) {
    			dialog.dismiss();
    			dialog.Task(Msg);
        	}
        });
	}

    //*********************************************************************** Google支付
	private void InAppbilling(){
        // Disposes the helper from an earlier tap before building a new one, so only one helper is
        // kept in mIabHelper.
        if (mIabHelper != null) mIabHelper.dispose();
        // The key stored in GMData under "GooglePlayKey" is passed to the helper.
        mIabHelper=new IabHelper(this,gmdata.get("GooglePlayKey"));
        mIabHelper.enableDebugLogging(true);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override public void onIabSetupFinished(IabResult result) {
                // On setup failure the result text is appended to the message and the flow stops
                // before any order exists.
                if (!result.isSuccess()){
                	dialog.Task(Res.getString(mContext,"setup_isSuccess")+result);
                	return;
                }
                Log.i("Google支付","GMLog_in-app biling成功,查询商品信息");
        		dialog.LoadShow(Res.getString(mContext,"Loading")); //显示消息
                ArrayList<String> ProductList=new ArrayList<String>();
                ProductList.add(ItemCode);
                mIabHelper.queryInventoryAsync(mGotInventoryListener,ProductList); //开始查询商品信息
			}
        });
	}

    //*********************************************************************** 查询商品信息回调
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener=new IabHelper.QueryInventoryFinishedListener()
    {
        // Runs when the inventory query started in InAppbilling finishes; it dismisses the loading
        // dialog before any branch.
        @Override public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
			dialog.dismiss();
			if (result.isFailure()){ //查询结果失败
        		Log.i("Google支付","GMLog_查询商品信息失败");
        		dialog.Task(Res.getString(mContext,"query_inventory")+result); //显示消息
				return;
	        }
        	// No details for ItemCode gives the same message as a failed query and stops.
        	if (inventory.getSkuDetails(ItemCode) == null){ //找不到商品
        		dialog.Task(Res.getString(mContext,"query_inventory")+result); //显示消息
				return;
			}
        	Purchase purchase = inventory.getPurchase(ItemCode); //是否存在已购买的物品
        	// An owned copy of the item is consumed asynchronously, and order creation below
        	// starts without waiting for that consume to finish.
        	if (purchase != null){
        		Log.i("Google支付","GMLog_查询到有相同的物品，开始进行消耗，OrderSN"+OrderSN+",DeveloperPayload="+purchase.getDeveloperPayload());
	            mIabHelper.consumeAsync(inventory.getPurchase(purchase.getSku()),mConsumeFinishedListener); //进行消耗
        	}
    		Log.i("Google支付","查询商品成功,GM平台开始下单");
    		dialog.LoadShow(Res.getString(mContext,"Paying")); //显示消息
            // Creates the order with type CT_Google手機支付; only after it succeeds is the purchase
            // flow launched.
            gmapi.GMPay_CreateOrder(GMPayTypeId.CT_Google手機支付,"",new APIResult(){
            	@Override public void OnSuccess(Object obj) {
    				dialog.dismiss();
	                OrderSN=obj.toString(); //获取OrderSN
            		Log.i("Google支付","GMLog_GM平台下单成功");
                    new Thread(new Runnable(){
    					@Override public void run() {
    						Log.i("Google支付","GMLog_GooglePlay开始购买");
    						// The order number is passed as the developer payload so the purchase
    						// listener can match the purchase to this order; the request code lets
    						// onActivityResult route the result back to the helper.
    						mIabHelper.launchPurchaseFlow((Activity)mContext,ItemCode,GMStatic.GMGoogplay_RequestCode,mPurchaseFinishedListener,OrderSN); //输入OrderSN以便确定结果
    					}
                    }).start();
            	}
            	@Override public void OnError(String Msg) {
    				dialog.dismiss();
    				dialog.Task(Msg);
            	}
            });
        }
    };

    /**
     * Shared by the leftover-purchase path and the post-purchase path; a failed consume only shows
     * a message and does not close the screen.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener=new IabHelper.OnConsumeFinishedListener() {
		@Override public void onConsumeFinished(Purchase purchase,IabResult result) {
			if (result.isSuccess()){
				dialog.dismiss();//隐藏消息
        		Log.i("Google支付","GMLog_消耗成功");
			}else{
        		Log.i("Google支付","GMLog_消耗失败");
				dialog.Task(Res.getString(mContext,"consume_failure")+result);
			}
		}
    };
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener=new IabHelper.OnIabPurchaseFinishedListener()
    {
        // Called by the helper from handleActivityResult in onActivityResult; failure shows the
        // message and response code and leaves the screen open.
        @Override public void onIabPurchaseFinished(IabResult result,Purchase purchase) {
			dialog.dismiss();
        	if (result.isFailure()){ //支付失败
        		dialog.Task(Res.getString(mContext,"purchase_failure")+"! message="+result.getMessage()+"。response="+result.getResponse()); //显示消息
				return;
        	}
            // The consume is started before the payload and SKU checks, so it runs even when those
            // checks stop the flow.
            mIabHelper.consumeAsync(purchase,mConsumeFinishedListener);//进行消耗
            // Example: OrderSN "A1" with payload "A1" passes; any other payload shows the
            // verify-failure message and the platform is never told.
            if (!OrderSN.equals(purchase.getDeveloperPayload())){
            	dialog.Task(Res.getString(mContext,"purchase_failure_verify")); //显示消息
            	return;
            }
            // When the SKU differs, nothing follows: no message and no close.
            if (purchase.getSku().equals(ItemCode)){ //是否是GM平台指定的商品
        		dialog.LoadShow(Res.getString(mContext,"GMPayCallback")); //显示消息
        		Log.i("Google支付","GMLog_支付完成，GM平台进行结单操作");
        		// Sends the order number, Google's order id and the purchase's original JSON; only
        		// success closes with result 0, and failure leaves the screen open with the
        		// message.
        		gmapi.GMPay_Callback(GMPayTypeId.CT_Google手機支付,OrderSN,purchase.getOrderId(),purchase.getOriginalJson(),new APIResult(){
                	@Override public void OnSuccess(Object obj) {
        				dialog.dismiss();
        				Log.i("Google支付","GMLog_支付完成，提交回调数据到平台");
        				dialog.Task(Res.getString(mContext,"PaySuccess")); //显示消息
        		        ClosePay(0,OrderSN); //结束
                	}
                	@Override public void OnError(String Msg) {
        				dialog.dismiss();
        				Log.i("Google支付","GMLog_支付完成，GM平台结单失败，Msg="+Msg);
        				dialog.Task(Msg);
                	}
                });
            }
        }
    };
    
    //*********************************************************************** 支付回调
    @Override public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only the two known request codes are handled; others are ignored after the super call.
        switch(requestCode){
	        case GMStatic.GMGoogplay_RequestCode:{
	            // Null means billing was never started in this activity instance, so the result is
	            // dropped.
	            if(mIabHelper == null) return;
	            if(!mIabHelper.handleActivityResult(requestCode,resultCode,data)){
	        		Log.i("GooglePlay支付","GMLog_进行回调");
	                super.onActivityResult(requestCode,resultCode,data);
	            }else{
	            	Log.i("GooglePlay支付","GMLog_onActivityResult结果已被IABUtil处理.");
	            }
	            break;
	        }
	        case GMComm_TokenApp.TokenApp_RequestCode:{
	    		Log.i("Control","GMLog_ 接受Ekiplay Pay回调，resultCode="+resultCode);
	    		// Cancelled or other result codes return silently, leaving the screen open with no
	    		// message.
	    		if(resultCode!=RESULT_OK)return; //不是成功状态
    			Bundle bundle=data.getExtras();
    			// _OrderSN is only logged; the callback below uses the OrderSN field set when the
    			// order was created.
    			String _OrderSN =bundle.getString("OrderSN","");//返回的是我方订单号
    			String _ChannelOrderSN =bundle.getString("ChannelOrderSN","");//返回的是渠道订单号
    			String _OriginalJson =bundle.getString("OriginalJson","");//返回的是原始信息
    			Log.i("令牌App支付","GMLog_ 收到回调:"+_OrderSN+"|"+_ChannelOrderSN);
                dialog.LoadShow(Res.getString(mContext,"GMPayCallback")); //显示消息
                gmapi.GMPay_Callback(GMPayTypeId.Token_Pay,OrderSN,_ChannelOrderSN,_OriginalJson,new APIResult(){
                	@Override public void OnSuccess(Object obj) {
    					dialog.dismiss();//隐藏消息
        				Log.i("令牌App支付","GMLog_ 支付完成，提交回调数据到平台");
        				dialog.Task(Res.getString(mContext,"PaySuccess")); //显示消息
        		        ClosePay(0,OrderSN); //结束
                	}
                	@Override public void OnError(String Msg) {
    					dialog.dismiss();//隐藏消息
        				Log.i("令牌App支付","GMLog_ 支付完成，GM平台结单失败，Msg="+Msg);
        				dialog.Task(Msg);
                	}
                });
	    		break;
	        }
        }
    }
    
    //*********************************************************************** 关闭支付界面
    public void ClosePay(final int Result, final String OrderSN){
        // Posted to mHandler so reporting and finish run on its thread whichever thread calls
        // this; Result 0 means success, any other value reports "fail".
        mHandler.post(new Runnable() {
			@Override
			public void run() {
		        if(Result==0){
					gmapi.GMPayment_Result(OrderSN); //支付完成事件
					GMApp.gmPayResult.OnSuccess(OrderSN); //支付结果回调
		        }else{
		        	//支付失败
		        	GMApp.gmPayResult.OnError("fail");
		        }
		        GMGooglePayActivity.this.finish(); //结束
			}
        });
    }
    
	//*********************************************************************** 复制
	public void btnCopy_Event(View v){
        // Null until InitData has bound the view.
        if(text_UserId==null) return;
        ClipboardManager cmb=(ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the shown id with an "ID:" prefix, for example user 12345 becomes "ID:12345".
        ClipData mClipData=ClipData.newPlainText("Label","ID:"+text_UserId.getText()); //将ClipData内容放到系统剪贴板里
        cmb.setPrimaryClip(mClipData);
        dialog.Task(Res.getString(mContext,"textCopySuccess"));
	}
    
    //*********************************************************************** 销毁事件
    @Override protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed in both onStop and onDestroy so it is never left showing after
        // the window goes.
        dialog.dismiss();
    }

    //*********************************************************************** 停止事件
    @Override protected void onStop() {
        super.onStop();
        dialog.dismiss();
    }
}
