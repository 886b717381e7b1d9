/*
 * Runs as a started service that cannot be bound. Once created, it logs a counter every 500 ms
 * until it is destroyed. The other lifecycle callbacks only log and defer to Service.
 */
package com.lornevio.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;

import com.tencent.mm.opensdk.utils.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class GMAppListener extends Service {

	/**
	 * Counts ticks since onCreate; RunTime is the delay in milliseconds between ticks.
	 */
	private int RunCount=0;
	private int RunTime =500;
	/**
	 * Built during construction, which happens on the main thread, so the loop runs on the main
	 * looper.
	 */
	Handler handler =new Handler();



	@Override
	public IBinder onBind(Intent intent) {
		Log.e("Service","GMService_ onBind");
		// Returning null means clients cannot bind; the service only runs when started, as
		// GMApplication does.
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.e("Service","GMService_ App要退出了");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("Service","GMService_ onCreate");
		
		
		// Schedules the first tick; each tick then schedules the next.
		handler.postDelayed(runnable,RunTime);

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("Service","GMService_ onStartCommand");
		// Returns whatever restart mode the base Service picks.
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onDestroy() {
		Log.e("Service","GMService_ onDestroy");
		// Removing pending callbacks stops the loop; without it the Handler would keep posting
		// after the service is gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.v("tag", "GMService_ onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("tag", "GMService_ onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v("tag", "GMService_ onStart");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("tag", "GMService_ onStart");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v("tag", "GMService_ onLowMemory");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.v("tag", "GMService_ onTrimMemory "+level);
	}

	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(fd, writer, args);
		Log.v("tag", "GMService_ dump");
	}

	
	
	// 定时执行并重新投递自身
	Runnable runnable =new Runnable(){

		@Override
		public void run() {
			
			// An exception in a tick is logged, and if it is thrown before the repost, the loop
			// stops.
			try{
				RunCount++;
				Log.e("Service","GMService_ 正在监控，次数："+RunCount);

				// Reposting itself keeps a 500 ms loop running until onDestroy removes it.
				// RunCount counts the ticks.
				handler.postDelayed(runnable,RunTime);
			}catch(Exception e){
				Log.e("Service","GMService_ 监控进程发生错误："+e.getMessage());
			}
			
			
		}
		
	};
}
