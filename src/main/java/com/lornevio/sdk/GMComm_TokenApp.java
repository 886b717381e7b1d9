/*
 * Pays for an item through a separate token app. If that app is installed, it opens the configured
 * activity with the order and item codes. If not, it downloads the app's APK behind a progress
 * dialog and opens the installer. It then polls about once a second to see whether the package has
 * appeared, and when it has, it calls Start again with the saved codes. The package, activity and
 * download URL come from GMStatic's config and sit in static fields shared by every instance. The
 * Context must be an Activity, because both the payment launch and the installer launch cast it to
 * one.
 */
package com.lornevio.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.lornevio.base.Comm;
import com.lornevio.base.DownloadAPK;
import com.lornevio.base.Res;
import com.lornevio.sdk.module.GMDialog;
import com.tencent.mm.opensdk.utils.Log;

import java.io.File;

public class GMComm_TokenApp {
	/**
	 * The host Activity's onActivityResult must compare against this request code to recognise the
	 * token app's reply.
	 */
	public static final int TokenApp_RequestCode=100000;
	private Context mContext;
	private String ItemCode="";
	private String OrderSN="";
	/**
	 * Static, so a value loaded by one instance serves all later ones. Each constructor re-reads a
	 * field only while it is still null or empty.
	 */
	private static String TokenAppPackage;
	private static String TokenAppView;
	private static String TokenAppDownloadUrl;
	/**
	 * Counts the install checks in the current polling run. Starting from 0, checkInstallApp keeps
	 * scheduling until the count passes 60, so there are up to 61 checks about CheckRunTime (1000
	 * ms) apart.
	 */
	private int CheckCount=0;
	private int CheckRunTime=1000;
	private GMDialog dialog;
	public GMComm_TokenApp(Context context) {
		mContext=context;
		dialog=new GMDialog(mContext);
		if(TokenAppPackage==null || TokenAppPackage.length()==0 || TokenAppPackage.equals("")) {
			TokenAppPackage = GMStatic.getGMConfig().get("TokenAppPackage");
		}
		if(TokenAppView==null || TokenAppView.length()==0 || TokenAppView.equals("")) {
			TokenAppView = GMStatic.getGMConfig().get("TokenAppView");
		}
		if(TokenAppDownloadUrl==null || TokenAppDownloadUrl.length()==0 || TokenAppDownloadUrl.equals("")) {
			TokenAppDownloadUrl = GMStatic.getGMConfig().get("TokenAppDownloadUrl");
		}
	}
	public boolean InstallCheck() {
		return Comm.checkApkExist(mContext, TokenAppPackage);
	}
	/**
	 * The item and order codes are kept in fields so that polling can re-issue the same payment
	 * once the app is installed.
	 */
	public void Start(String Item,String SN){
		this.ItemCode=Item;
		this.OrderSN=SN;
		Log.i("GMComm_TokenApp","GMLog_ 令牌支付开始，检查是否安装令牌App");
		if(Comm.checkApkExist(mContext, TokenAppPackage)){
			Log.i("GMComm_TokenApp", "GMLog_ 已经安装令牌App，发起支付");
			// The explicit component targets the configured activity directly, and the bundle
			// carries the order as "OrderSN" and the item as "ItemCode".
			ComponentName cn = new ComponentName(TokenAppPackage, TokenAppView);
			Intent intent = new Intent();
			Bundle bundle=new Bundle();
			bundle.putString("OrderSN",SN);
			bundle.putString("ItemCode", Item);
			intent.putExtras(bundle);
			intent.setComponent(cn);
			((Activity)mContext).startActivityForResult(intent,TokenApp_RequestCode);
		}else{
			Log.i("GMComm_TokenApp", "GMLog_ 没有安装令牌App，进行下载");
			// This dialog stays up through the download and is dismissed only when polling gives
			// up or throws.
			dialog.Task(Res.getString(mContext,"installtoken"));
			Download_TokenApp();
		}
	}
	private void Download_TokenApp() {
		// With no download URL configured, nothing further happens and the dialog shown by Start
		// stays open.
		if(TokenAppDownloadUrl!=null && TokenAppDownloadUrl.length()!=0 && !TokenAppDownloadUrl.equals("")) {
			Log.i("GMComm_TokenApp", "GMLog_ 开始下载令牌App");
			ProgressDialog dia=new ProgressDialog(mContext);
			dia.setTitle(Res.getString(mContext,"ExitTitle"));
			dia.setMessage("downloading...");
			dia.setIndeterminate(false);
			dia.setMax(100);
			dia.setCancelable(false);
			dia.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dia.show();
			DownloadAPK download=new DownloadAPK(dia,new DownloadAPK.DownloadResult() {
				@Override
				public void onEnd(File result) {
					Log.i("GMComm_TokenApp", "GMLog_ 下载完毕，即将打开文件");
					if (result != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
						((Activity) mContext).startActivity(intent);
						// Reset before polling so that each finished download gets a full window
						// of checks.
						CheckCount = 0;
						checkInstallApp();
					}
				}
			});
			download.execute(TokenAppDownloadUrl);
		}
	}

	/**
	 * A Handler built with no arguments posts to the looper of the thread that creates this
	 * object, so the checks run there.
	 */
	private Handler check_handler=new Handler();
	/**
	 * Each call schedules a single delayed check, and a failed check calls this method again. The
	 * waiting therefore never blocks the thread.
	 */
	private void checkInstallApp() {
		if(CheckCount<=60) {
			check_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					CheckCount++;
					try {
						Log.i("GMComm_TokenApp", "GMLog_ 下载完成，监控是否安装令牌App，检查次数：" + CheckCount);
						if(Comm.checkApkExist(mContext, TokenAppPackage)){
							Log.i("GMComm_TokenApp", "GMLog_ 令牌App已安装，检查次数："+CheckCount+"，自动发起支付请求");
							// The package now exists, so Start takes its launch branch and no
							// further check is scheduled.
							Start(ItemCode, OrderSN);
						}else{
							checkInstallApp();
						}
					} catch (Exception e) {
						dialog.dismiss();
						Log.i("GMComm_TokenApp", "GMLog_ check_runnable Error="+e.getMessage());
						e.printStackTrace();
					}
				}
			}, CheckRunTime);
		}else{
			// After 61 failed checks, the dialog switches to the network error text.
			dialog.dismiss();
			dialog.Task(Res.getString(mContext,"NetworkError"));
		}
	}
}
