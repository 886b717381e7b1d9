/*
 * Installs one process-wide handler for uncaught exceptions. It appends a crash report to a log
 * file on external storage and then passes the exception to the default handler that was in place
 * before. init must run first: it supplies the context used for the package name and version, and
 * it records the previous handler only once.
 */
package com.lornevio.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lornevio.base.Comm;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 崩溃日志：未捕获的异常写入 /sdcard/gmsdk/GMSdk_LogCrash.log，下次启动时由 GMApp.CheckCrashLog 上传
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String LogPath = "/sdcard/gmsdk/";
	public static final String LogName = "GMSdk_LogCrash.log";
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	/**
	 * Creates the shared instance lazily; synchronized so that two threads arriving together get
	 * the same object.
	 */
	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// Installed once: a second init must not make this handler its own successor.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File dir = new File(LogPath);
			dir.mkdirs();
			// Opened in append mode, so several crashes add up in one file until it is read.
			PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, LogName), true));
			writer.println("Time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			writer.println("Package=" + mContext.getPackageName() + " Version=" + Comm.getAppVersionName(mContext));
			writer.println("Device=" + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
			writer.println("Thread=" + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			Log.e("CrashHandler", "GMLog_ write crash log error:" + e.getMessage());
		}
		// Passing the exception on lets the handler that existed before init carry out its usual
		// crash handling after the report is written.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
