/*
 * Stateless static helpers for the app: package and version lookups, time-stamp conversions, URL
 * query clean-up, simple HTTP GET/POST over HttpURLConnection, launching browsers, other apps or
 * the app store, and reading assets. The HTTP methods never throw. On any failure they return an
 * empty string and report the cause through the optional HttpError callback, sending connect
 * timeouts to onTimeout and everything else to onError. OpenBrowser, OpenDefaultBrowser and
 * StartApp cast the context to Activity, so they need an Activity context. The HTTP and
 * advertising-ID calls block, so they belong off the main thread.
 */
package com.lornevio.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;

@SuppressLint("SimpleDateFormat")
public class Comm {

	private static final String GMSqliteDBName = "Lornevio_Data";// 数据库名
	public static final String GMSqliteTEMPDBName = "Lornevio_TEMPData";// 临时数据库名
	public static final String GMPath = "/sdcard/lornevio/";

	/**
	 * Builds a per-app database name by prefixing the package name, e.g. package com.example gives
	 * com.exampleLornevio_Data; with a null context the bare name is returned.
	 */
	public static String getSqliteDB(Context context) {
		if (context == null) {
			return GMSqliteDBName;
		}
		return context.getPackageName() + GMSqliteDBName;
	}

	/** 
	 *检测应用是否已安装
	 */

	public static boolean checkApkExist(Context context, String packageName) {
		Log.i("checkApkExist", "GMLog_ 检查是否安装：" + packageName);
		// TextUtils.isEmpty also covers null, so a null or empty name returns false without asking
		// the package manager.
		if (TextUtils.isEmpty(packageName))
			return false;
		try {
			// GET_UNINSTALLED_PACKAGES also matches apps removed with their data kept, so those
			// count as installed here; an unknown package throws NameNotFoundException, which
			// falls through to false.
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			Log.i("checkApkExist", "GMLog_ 检查结果："+ info.toString());
			return true;
		} catch (NameNotFoundException e) {
		}
		return false;
	}

	/** 
	 *获取UTC时间戳
	 *@pr.Return : 时间戳
	 */

	public static long getUTCTimeStamp() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT+00"));
		long stamp = 0;
		try {
			// Formatting and re-parsing in the same GMT zone drops the milliseconds, and dividing
			// by 1000 then gives whole seconds since the epoch; a parse failure leaves the result
			// at 0.
			stamp = df.parse(df.format(new Date())).getTime() / 1000; // 以同一时区解析
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return stamp;
	}

	/***
	 * 将时间转换为时间戳
	 */
	public static long dateToStamp(String s) throws ParseException {
		// Parses in the device's default time zone and returns milliseconds, not seconds as
		// getUTCTimeStamp does; input not matching yyyy-MM-dd HH:mm:ss throws ParseException to
		// the caller.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date date = simpleDateFormat.parse(s);
		return date.getTime();
	}

	/***
	 * 将时间戳转换为时间
	 */
	public static String stampToDate(String s) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// s must be a decimal count of milliseconds; a null or non-numeric string throws
		// NumberFormatException. The date is formatted in the default time zone, so "0" gives
		// 1970-01-01 00:00:00 only on a UTC device.
		long lt = new Long(s);
		Date date = new Date(lt);
		return simpleDateFormat.format(date);
	}

	/** 
	 *谷歌广告ID
	 */
	public static String getAdID(Context context) {
		// Any failure, such as a call from the main thread, which the advertising ID client
		// rejects, or missing Play services, yields an empty string instead of an exception.
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient
					.getAdvertisingIdInfo(context);
			return adInfo.getId();
		} catch (Exception e) {
			Log.e("getAdID", "GMLog_error204");
		}
		return "";
	}

	
	/** 
	 * 获取应用的VersionCode
	 */
	public static int getAppVersionCode(Context context) {
		String packageName = context.getPackageName();
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			Log.e("VersionInfo", "GMLog_Exception", e);
		}
		// 1 is the fallback version code when the package lookup fails.
		return 1;
	}

	/** 
	 * 获取应用的VersionName
	 */
	public static String getAppVersionName(Context context) {
		String packageName = context.getPackageName();
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			Log.e("VersionInfo", "GMLog_Exception", e);
		}
		return "";
	}

	/** 
	 *从字符中提取整数
	 */
	public static String getInt(String param) {
		// Returns the first run of digits as text, so "v12.3" gives "12" and a string without
		// digits gives null; keeping it a string avoids overflow on long runs.
		Pattern pa = Pattern.compile("\\d+");
		Matcher ma = pa.matcher(param);
		if (ma.find()) {
			return ma.group();
		}
		return null;
	}

	/*** 过滤链接中的空参数
	 * @param url
	 * @return
	 */
	public static String removeNullParam(String url) {
		// Drops every &-separated segment that contains both '[' and ']', together with its
		// leading '&', e.g. "p?a=1&b=[b]" becomes "p?a=1". The first segment has no leading '&' in
		// the URL, so it is never removed.
		String[] array = url.split("&");
		for (String str : array) {
			int bracketsA = str.indexOf("[");
			int bracketsB = str.indexOf("]");
			if (bracketsA > -1 && bracketsB > -1) {
				url = url.replace("&" + str, "");
			}
		}
		return url;
	}

	/*** 过滤链接中的重复参数
	 * @param url
	 * @return
	 */
	public static String removeRepeatParam(String url) {
		// Without a '?' the URL is returned unchanged.
		if (url.indexOf("?") != -1) {
			String[] array = url.split("[?]", -1);
			String domain = array[0]; // 取域名
			String paramLink = array[1]; // 取所有参数
			Map<String, String> params = new HashMap<String, String>();
			// Only key=value pairs survive: a repeated key keeps its last value, and pieces with
			// no '=' or with more than one '=' are dropped.
			String[] param = paramLink.split("&");
			for (String str : param) {
				String[] p = str.split("="); // 取单个参数key与value
				if (p.length == 2) { // 只保留形如key=value的参数
					params.put(p[0], p[1]);
				}
			}
			if (params.size() > 0) {
				domain += "?";
			}
			// Each kept pair is prefixed with '&' and HashMap order is unspecified, so
			// "h?b=1&a=2&b=3" can become "h?&a=2&b=3" with keys in any order; with no kept pairs
			// only the part before '?' is returned.
			for (String key : params.keySet()) {
				domain += ("&" + key + "=" + params.get(key));
			}
			return domain;
		}
		return url;
	}

	/** 
	 *打开系统浏览器
	 */
	@JavascriptInterface
	public static void OpenBrowser(Context context, String url) {
		// Targets the stock browser component first.
		Intent intent = new Intent();
		/* Action设为View */
		intent.setAction(Intent.ACTION_VIEW);
		/* 类型设置成http信息 */
		Uri uri = Uri.parse(url);
		// The data URI is set before the component check so that resolveActivity tests this exact
		// URI against the stock browser; when nothing matches, the component is cleared and any
		// viewer for the URI opens it.
		intent.setData(uri);
		/* 设置Intent要指向的类 */
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		/* 没有系统浏览器时用默认浏览器 */
		if (context.getPackageManager().resolveActivity(intent, 0) == null)
			intent.setComponent(null);
		((Activity) context).startActivity(intent);
	}

	/** 
	 *打开默认浏览器
	 */
	@JavascriptInterface
	public static void OpenDefaultBrowser(Context context, String url) {
		// Leaves the component empty so the system picks the user's default handler for the URI; a
		// URI with no handler makes startActivity throw ActivityNotFoundException.
		Intent intent = new Intent(); /* 打开默认浏览器 */
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		((Activity) context).startActivity(intent);
	}

	/** 
	 *检查网络是否可用
	 */
	public static boolean checkNetworkState(Context context) {
		// A null active network means no connection at all, so false is returned before
		// isAvailable is consulted.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 检查网络连接，如果无网络可用，就不需要进行连网操作等
		NetworkInfo netinfo = manager.getActiveNetworkInfo();
		// 判断当前网络是否已经连接
		if (netinfo == null) {
			return false;
		}
		return netinfo.isAvailable();
	}

	/*** URL编码
	 * @param input
	 * @return
	 */
	public static String urlEncoded(String input) {
		String output = "";
		// Null or empty input returns an empty string; otherwise the text is form-encoded as
		// UTF-8, e.g. "a b&c" becomes "a+b%26c". An encoding failure is only logged and also
		// yields an empty string.
		if (input != null && !input.equals("")) {
			try {
				output = URLEncoder.encode(new String(input.getBytes(), "UTF-8"), "UTF-8");
			} catch (Exception e) {
				Log.e("toURLDecoded", "GMLog_ " + e.getMessage());
			}
		}
		return output;
	}
	
	/**
	 * Failure callback for the HTTP helpers. onTimeout receives connect timeouts and onError every
	 * other failure, including non-200 responses in the POST methods.
	 */
	public interface HttpError {
		public void onTimeout(ConnectTimeoutException e);

		public void onError(Exception e);
	}
	
	/** 
	 *Http请求之GET
	 */
	public static String Http_GET(String url, HttpError serverError) {
		// Uses the connection's default GET with no explicit timeouts and no status check; a 4xx
		// or 5xx status makes getInputStream throw IOException, which is reported through onError.
		try {
			java.net.URL urlGet = new java.net.URL(url); // 初始化一个URL对象
			HttpURLConnection http = (HttpURLConnection) urlGet
					.openConnection();// 打开一个URL连接，并运行它的get方法
			InputStream inStream = http.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inStream, "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String lines;
			StringBuffer sb = new StringBuffer("");
			// Lines are joined without separators, so a multi-line body comes back with its line
			// breaks removed.
			while ((lines = reader.readLine()) != null) {
				sb.append(lines);
			}
			reader.close();
			inputStreamReader.close();
			inStream.close();
			return sb.toString();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onTimeout(e);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onError(e);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onError(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onError(e);
			}
		}
		return "";
	}

	/** 
	 *Http请求之POST
	 */
	public static String Http_POST(String urlString,
			Map<String, Object> mapParam, HttpError serverError) {
		// Sends mapParam as a form body and returns the response only for HTTP 200; any other
		// status calls onError with an IOException naming the code and returns an empty string.
		try {
			URL url = new URL(urlString);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("POST");
			// 设置允许输入
			http.setDoInput(true);
			// 设置允许输出
			http.setDoOutput(true);
			// post请求是不能使用缓存
			http.setUseCaches(false);
			// 设置此 HttpURLConnection 实例是否应该自动执行 HTTP 重定向（响应代码为 3xx 的请求）
			http.setInstanceFollowRedirects(true);
			// 设置参数是以表单提交的方式进行提交
			http.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			DataOutputStream out = new DataOutputStream(
					http.getOutputStream());
			// 把参数合并成一个变量
			String content = "";
			// Each pair is written as &key=value with only the value URL-encoded, so {a=1, b=x y}
			// becomes "&a=1&b=x+y" in map order; a null value throws inside the try and is
			// reported through onError.
			for (Map.Entry<String, Object> entry : mapParam.entrySet()) {
				content += String.format(
						"&%s=%s",
						entry.getKey(),
						URLEncoder.encode(entry.getValue().toString(), "utf-8")); // 多个参数之间用"&"符号隔开
			}
			// writeBytes keeps only the low byte of each char, which is enough because encoded
			// values are ASCII; keys are written as they are, so they must already be ASCII.
			out.writeBytes(content);
			out.flush();
			out.close();
			// 下面就是得到服务器端的响应内容了。
			String returnContent = "";
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = http.getInputStream();
				// The response is decoded with the platform default charset, and its lines are
				// concatenated without separators.
				InputStreamReader inputStreamReader = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String lines;
				while ((lines = reader.readLine()) != null) {
					returnContent += lines;
				}
				inputStreamReader.close();
			} else if (serverError != null) {
				serverError.onError(new IOException("HTTP " + http.getResponseCode()));
			}
			http.disconnect();
			return returnContent;
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onTimeout(e);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onError(e);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onError(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onError(e);
			}
		}
		return "";
	}

	/**
	 * Same flow as the map overload, but it writes param verbatim, so the caller must pass an
	 * already form-encoded ASCII string, because writeBytes drops the high byte of every other
	 * character.
	 */
	public static String Http_POST(String urlString, String param,
			HttpError serverError) {
		try {
			URL url = new URL(urlString);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("POST");
			// 设置允许输入
			http.setDoInput(true);
			// 设置允许输出
			http.setDoOutput(true);
			// post请求是不能使用缓存
			http.setUseCaches(false);
			http.setInstanceFollowRedirects(true);
			// 设置参数是以表单提交的方式进行提交
			http.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			DataOutputStream out = new DataOutputStream(
					http.getOutputStream());
			out.writeBytes(param);
			out.flush();
			out.close();
			// 下面就是得到服务器端的响应内容了。
			String returnContent = "";
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = http.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String lines;
				while ((lines = reader.readLine()) != null) {
					returnContent += lines;
				}
				inputStreamReader.close();
			} else if (serverError != null) {
				serverError.onError(new IOException("HTTP " + http.getResponseCode()));
			}
			http.disconnect();
			return returnContent;
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onTimeout(e);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onError(e);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onError(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (serverError != null) {
				serverError.onError(e);
			}
		}
		return "";
	}

	/** 
	 *打印KeyHash
	 */
	public static String PrintKeyHash(Context context) {
		// Returns the base64 SHA-1 digest of the signing certificate. DEFAULT flags end the string
		// with a newline. With several signatures only the last one's hash is kept, and on a
		// lookup or digest failure the exception message is returned instead.
		String keyHashString = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest messageDigest = MessageDigest
						.getInstance("SHA");
				messageDigest.update(signature.toByteArray());
				keyHashString = Base64.encodeToString(messageDigest.digest(),
						Base64.DEFAULT);
				Log.d("KeyHash:", "GMLog_" + keyHashString);
			}
		} catch (NameNotFoundException e) {
			Log.d("KeyHash:", "GMLog_wrong1");
			keyHashString = e.getMessage();
		} catch (NoSuchAlgorithmException e) {
			Log.d("KeyHash:", "GMLog_wrong2");
			keyHashString = e.getMessage();
		}
		return keyHashString;
	}

	/** 
	 *读取目录文件
	 */
	public static String getAssetsFile(Context context, String fileName) {
		String result = "";
		try {
			InputStreamReader inputReader = new InputStreamReader(context
					.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			StringBuffer Result = new StringBuffer("");
			// Each line is written back with a trailing newline, so any non-empty asset comes back
			// ending in one; any failure, such as a missing asset, returns an empty string.
			while ((line = bufReader.readLine()) != null) {
				Result.append(line);
				Result.append("\n");
			}
			bufReader.close();
			result = Result.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** 
	 *启动其他应用
	 */
	public static void StartApp(Context context,String myPackageName){
		// Does nothing when the package is not installed or has no launcher activity; otherwise it
		// starts the first launcher activity the package manager returns.
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(myPackageName, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if(packageInfo==null){
			return;
		}
		// 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageInfo.packageName);
		// 通过getPackageManager()的queryIntentActivities方法遍历
		List<ResolveInfo> resolveinfoList = context.getPackageManager()
		.queryIntentActivities(resolveIntent, 0);
		// 没有可启动的Activity时不启动
		ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
		if (resolveinfo != null) {
			// packagename = 参数packname
			String packageName = resolveinfo.activityInfo.packageName;
			// 这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]
			String className = resolveinfo.activityInfo.name;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(packageName, className);
			intent.setComponent(cn);
			((Activity) context).startActivity(intent);
		}
	}

	/** 
	 *跳转到应用商店
	 */
	public static void openApplicationMarket(Context context,String packageName){
		// Opens the store's details page by package ID. If no app handles market URIs,
		// startActivity throws, and the catch shows a toast and opens a fixed web page instead.
		try {
			String str = "market://details?id="+packageName;
			Intent localIntent = new Intent(Intent.ACTION_VIEW);
			localIntent.setData(Uri.parse(str));
			context.startActivity(localIntent);
		} catch (Exception e) {
			// 打开应用商店失败 可能是没有手机没有安装应用商店 
			e.printStackTrace();
			// 调用系统浏览器进入商城 
			Toast.makeText(context,"打开应用商店失败",Toast.LENGTH_SHORT).show();
			String url = "http://app.mi.com/detail/163525?ref=search";
			openLinkBySystem(context, url);
		}
	}
	/*** 打开指定网站网址
	 * @param url
	 */
	public static void openLinkBySystem(Context context,String url){
		// Unlike the browser helpers it does not cast, so it accepts any Context; a URI with no
		// handler throws ActivityNotFoundException to the caller.
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setData(Uri.parse(url));  
		context.startActivity(intent); 
	}
}
