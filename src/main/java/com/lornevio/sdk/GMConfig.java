/*
 * Keeps SDK settings as key/value rows, with GMKey and GMValue columns, in the SQLite table
 * "Config". The rows are filled from JSON objects: either a remote file chosen by version or a
 * built-in default. CheckVersion runs on a background thread and fetches the remote version text.
 * If that text is empty, it loads the defaults. If the stored config is still the default, it
 * loads the remote file and clears the marker. Otherwise it loads the remote file only when the
 * stored version differs. Most getters cache the first non-empty value in static fields. Several
 * integer flags instead re-read the database on every call.
 */
package com.lornevio.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lornevio.base.Comm;
import com.lornevio.base.GMSqliteBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class GMConfig {
	/**
	 * Unlike the other caches, this one is an instance field, so its cached value lasts only as
	 * long as one GMConfig object.
	 */
	private String GMFTP;
	private static int Login_videobgMode;
	private static String Login_videobgUrl = "";
	private Context mContext;
	private static String TableName = "Config";
	/**
	 * Static column spec that every constructor rebuilds. getDB passes it to each GMSqliteBase, so
	 * it must be set before any database access.
	 */
	private static ContentValues Fields;
	private static String Version = "";
	private static String ForcedUpdateInfo = "";
	private static String PaymentModeRuleUrl = "";
	private static String PaymentModeRule = "";
	private static String APIDomain = "";
	private static int SystemId = 0;
	private static int Copartner = 0;
	private static String AppUserDomain = "";
	private static String PayAPIURL = "";
	private static String PayURL = "";
	private static String PayTypeList = "";
	/**
	 * Zero means "not loaded yet", so a stored value of 0 makes the getter query again on every
	 * call.
	 */
	private static long LoginTimeout = 0;
	private static int PaymentMode=0;
	private static int GMCrashLogStatus=0;
	private static String GMWebSiteURL ="";
	private static String AnalysisURL = "";
	private static String AdwordsAnalysis_URL = "";
	private static int isOpenWechat=0;
	private static String undisplayWechatVersion="";
	private static int isShowPrivacy=0;
	/**
	 * This 1 is returned until a stored value replaces it.
	 */
	private static int OpenRegister = 1;// 是否开启注册入口
	private static int OpenGuest = 1;// 是否开启游客登录
	public GMConfig(Context context) {
		mContext = context;
		Fields = new ContentValues();
		Fields.put("GMKey", "TEXT");
		Fields.put("GMValue", "TEXT");
	}
	public GMSqliteBase getDB() {
		// Builds a new helper on every call, and every get, set and existence check goes through
		// it.
		return new GMSqliteBase(mContext, Comm.getSqliteDB(mContext), TableName, Fields);
	}
	public void CheckVersion() {
		// 检查更新
		Thread th=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The placeholders are filled from GMStatic. For example, config URL C, game G
					// and package type P give "C/Android/Version/G/P.txt".
					String VersionURl = "[ConfigUrl]/Android/Version/[GameId]/[PackageType].txt".replace("[ConfigUrl]", GMStatic.getConfigURL())
							.replace("[GameId]", GMStatic.getGameId())
							.replace("[PackageType]", GMStatic.getPackageType());			
					// Spaces are stripped so that padding in the text file does not count as a
					// version change.
					String RemoteVersion = Comm.Http_GET(VersionURl, new Comm.HttpError() {
						@Override
						public void onError(Exception e) {

						}
						@Override
						public void onTimeout(ConnectTimeoutException e) {

						}
					}).replace(" ", "");
					Log.i("SDKConfig", "GMLog_Config最新版本號：" + RemoteVersion);
					// If no version can be fetched, the built-in defaults are written again. Keys
					// that the defaults do not contain keep their stored values.
					if(RemoteVersion == null || RemoteVersion.equals("") || RemoteVersion.length() <= 0) {
						// 无法从服务器获取数据，默认登录不更新版本
                        setDefaultConfig();
						return;
					} else {
						// 如果是默认配置则从服务器更新一次
						if(isDefaultConfig() == true) {
							// The remote file only overwrites the keys it contains, so the
							// DefaultConfig marker is cleared explicitly. Later runs then go on to
							// the version comparison.
							setWebConfig(RemoteVersion);
							ClearDefaultConfig();
							return;
						}
					}
			   	    // 强制更新
					String currentVersion = getVersion();
					// Any difference triggers a fetch, not only a higher number. For example,
					// stored "3" and remote "2" still reloads.
					if(!currentVersion.equals(RemoteVersion)) {
						setWebConfig(RemoteVersion);
					}
				} catch (Exception e) {
					Log.e("SDKConfig", "GMLog_ Config" + e.getMessage());
				}
			}				
		});
		th.start();
	}
	/**
	 * Builds the file name from the version. For example, version 5 gives
	 * "C/Android/Config/G/P_5.json".
	 */
	void setWebConfig(String version) {
		String jsonString;
		String URL = "[ConfigUrl]/Android/Config/[GameId]/[PackageType]_[Version].json".replace("[ConfigUrl]", GMStatic.getConfigURL())
				.replace("[GameId]", GMStatic.getGameId())
				.replace("[PackageType]", GMStatic.getPackageType())
				.replace("[Version]", version);

		Log.i("SDKConfig", "GMLog_" + URL);
		jsonString = Comm.Http_GET(URL, new Comm.HttpError() {
			@Override
			public void onError(Exception e) {

			}

			@Override
			public void onTimeout(ConnectTimeoutException e) {

			}
		});
		//取到配置后才更新版本号
		if(jsonString.length() > 0) {
			set("Version", version);
		}
		// Version is written only when the body is non-empty, so a failed fetch leaves the old
		// version and is retried on the next check. Load ignores an empty body.
		Load(jsonString);
	}
	public void setDefaultConfig() {
		// 从默认字符串加载到数据库
		String jsonString;
		// Lowercased so that a package type such as "GooglePlay" also selects the first string.
		String packageType = GMStatic.getPackageType().toLowerCase();
		if(packageType.equals("googleplay")){
			jsonString = "{\"DefaultConfig\":1,\"DownSource\":\"googleplay\",\"Version\":\"1\",\"SystemId\":3,\"Copartner\":\"0\",\"APIDomain\":\"http://api.vendor.example\",\"AppUserDomain\":\"http://www.vendor.example/APPUser\",\"PaymentMode\":2,\"PayAPIURL\":\"http://payapi.vendor.example/v2/SDKPayAPI.ashx\",\"PayURL\":\"http://www.vendor.example/APPRecharge\",\"PayTypeList\":{},\"LoginTimeout\":604800,\"isSelectGame\":0,\"isSelectPackage\":0,\"isSelectArea\":0,\"isSelectCard\":0,\"isShowPrivacy\":1,\"Debug\":0,\"AnalysisURL\":\"http://api.vendor.example/API/Analysis/App.ashx?Action=[Action]&UserKey=[UserKey]&SystemId=[SystemId]&GameId=[GameId]&ServerId=[ServerId]&RoleName=[RoleName]&RoleId=[RoleId]&RoleLv=[RoleLv]&Lang=[Lang]&AdsId=[AdsId]\",\"AdwordsAnalysis_URL\":\"http://api.vendor.example/API/Analysis/GoogleAdwords.ashx?AdAction=[Action]&AdRdid=[Rdid]&AdBundleId=[BundleId]&appversion=[appversion]&SystemId=[SystemId]\",\"GMShareURL\":\"http://games.vendor.example/m_quest/ingame/?GameId=[GameId]&UserKey=[UserKey]&ServerId=[ServerId]&RoleId=[RoleId]&RoleName=[RoleName]&RoleLevel=[RoleLevel]&SystemId=[SystemId]&Lang=[Lang]\",\"GMWebSiteURL\":\"http://games.vendor.example/m_quest/ingame/?GameId=[GameId]&UserKey=[UserKey]&ServerId=[ServerId]&RoleId=[RoleId]&RoleName=[RoleName]&RoleLevel=[RoleLevel]&SystemId=[SystemId]&Lang=[Lang]\",\"GMCrashLogStatus\":1,\"GMFTP\":{\"HostName\":\"203.0.113.10\",\"Port\":21},\"PaymentModeRuleUrl\":\"http://payapi.vendor.example/v2/GetPaymentMode.ashx\",\"PaymentModeRule\":{\"Lv\":\"0\",\"Exp\":\"0\",\"Vip\":\"0\",\"Stage\":\"0\",\"TagMode\":\"0\"}}";
		}else{
			jsonString = "{\"DefaultConfig\":1,\"DownSource\":\"googleplay\",\"Version\":\"1\",\"SystemId\":3,\"Copartner\":\"0\",\"APIDomain\":\"http://api.vendor.example\",\"AppUserDomain\":\"http://www.vendor.example/APPUser\",\"PaymentMode\":2,\"PayAPIURL\":\"http://payapi.vendor.example/v2/SDKPayAPI.ashx\",\"PayURL\":\"http://www.vendor.example/APPRecharge\",\"PayTypeList\":{},\"LoginTimeout\":604800,\"isSelectGame\":0,\"isSelectPackage\":0,\"isSelectArea\":0,\"isSelectCard\":0,\"isShowPrivacy\":1,\"Debug\":0,\"AnalysisURL\":\"http://api.vendor.example/API/Analysis/App.ashx?Action=[Action]&UserKey=[UserKey]&SystemId=[SystemId]&GameId=[GameId]&ServerId=[ServerId]&RoleName=[RoleName]&RoleId=[RoleId]&RoleLv=[RoleLv]&Lang=[Lang]&AdsId=[AdsId]\",\"AdwordsAnalysis_URL\":\"http://api.vendor.example/API/Analysis/GoogleAdwords.ashx?AdAction=[Action]&AdRdid=[Rdid]&AdBundleId=[BundleId]&appversion=[appversion]&SystemId=[SystemId]\",\"GMShareURL\":\"http://games.vendor.example/m_quest/ingame/?GameId=[GameId]&UserKey=[UserKey]&ServerId=[ServerId]&RoleId=[RoleId]&RoleName=[RoleName]&RoleLevel=[RoleLevel]&SystemId=[SystemId]&Lang=[Lang]\",\"GMWebSiteURL\":\"http://games.vendor.example/m_quest/ingame/?GameId=[GameId]&UserKey=[UserKey]&ServerId=[ServerId]&RoleId=[RoleId]&RoleName=[RoleName]&RoleLevel=[RoleLevel]&SystemId=[SystemId]&Lang=[Lang]\",\"GMCrashLogStatus\":1,\"GMFTP\":{\"HostName\":\"203.0.113.10\",\"Port\":21},\"PaymentModeRuleUrl\":\"http://payapiv2.vendor.example/v2/GetPaymentMode.ashx\",\"PaymentModeRule\":{\"Lv\":\"0\",\"Exp\":\"0\",\"Vip\":\"0\",\"Stage\":\"0\",\"TagMode\":\"0\"}}";
		}
		// Both default strings set DefaultConfig to 1. That makes isDefaultConfig true until a
		// reachable server replaces the defaults.
		Load(jsonString);
	}
	/**
	 * Writes every top-level key through set, storing each value as the string that getString
	 * returns. Rows written before an exception stay in place.
	 */
	void Load(String jsonString) {
		if(jsonString!=null && jsonString.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// Key order follows the JSON object's iterator, so the write order is not fixed.
				Iterator iterator = jsonObject.keys();

				while(iterator.hasNext()) {
					String key = iterator.next().toString();
					set(key, jsonObject.getString(key));
					Log.i("SDKConfig", "GMLog_ set key：" + key + "=" + jsonObject.getString(key));
				}

				Log.i("SDKConfig", "GMLog_" + jsonString);
			} catch (Exception e) {
				Log.e("SDKConfig", "GMLog_  gmconfig.Load json error:" + e.getMessage());
			}
		}

	}
	/**
	 * Any non-blank value counts as default, so a stored "0" also returns true.
	 */
	public boolean isDefaultConfig() {
		String defaultConfig = get("DefaultConfig");
		if(defaultConfig != null && !defaultConfig.equals("") && defaultConfig.trim().length() > 0) {
			return true;
		}
		return false;
	}
	public void ClearDefaultConfig() {
		set("DefaultConfig", "");
	}
	public int getSystemId() {
		// Caches the first non-zero parse. A non-numeric stored value makes Integer.parseInt throw
		// NumberFormatException out of this getter.
		if(SystemId == 0) {
			String Id = get("SystemId");
			if(Id != null && !Id.equals("") && Id.trim().length() > 0) {
				SystemId = Integer.parseInt(Id);
			}
		}
		Log.i("SDKConfig", "GMLog_ SystemId：" + String.valueOf(SystemId));
		return SystemId;
	}
	public int getCopartner() {
		// The default JSON stores "0", so with the defaults this stays 0 and is re-read on every
		// call.
		if(Copartner == 0) {
			String CopartnerStr = get("Copartner");
			if(CopartnerStr != null && !CopartnerStr.equals("") && CopartnerStr.trim().length() > 0) {
				Copartner = Integer.parseInt(CopartnerStr);
			}
		}
		Log.i("SDKConfig", "GMLog_ Copartner：" + String.valueOf(Copartner));
		return Copartner;
	}
	public String getAPIDomain() {
        // get returns "" for a missing key, so the getter keeps querying until a value exists.
        // Once one is cached, later calls to set do not change what this returns in the same
        // process.
        if (APIDomain == null || APIDomain.equals("") || APIDomain.length() == 0){
            APIDomain = get("APIDomain");
        }
		return APIDomain;
	}
	public String getAppUserDomain() {
        if (AppUserDomain == null || AppUserDomain.equals("") || AppUserDomain.length() == 0){
            AppUserDomain = get("AppUserDomain");
        }
		return AppUserDomain;
	}
	public String getPayAPIURL() {
        if (PayAPIURL == null || PayAPIURL.equals("") || PayAPIURL.length() == 0){
            PayAPIURL = get("PayAPIURL");
        }
		return PayAPIURL;
	}
	public String getPayURL() {
        if (PayURL == null || PayURL.equals("") || PayURL.length() == 0){
            PayURL = get("PayURL");
        }
		return PayURL;
	}
	public String getPayTypeList() {
        if (PayTypeList == null || PayTypeList.equals("") || PayTypeList.length() == 0){
            PayTypeList = get("PayTypeList");
        }
		return PayTypeList;
	}

	public String getVersion() {
        if (Version == null || Version.equals("") || Version.length() == 0){
            Version = get("Version");
        }
		// CheckVersion compares the remote text against the value this returns.
		Log.i("SDKConfig", "GMLog_ Version：" + Version);
		return Version;
	}
	public long getLoginTimeout() {
		if(LoginTimeout == 0) {
			String Timeout = get("LoginTimeout");
			if(Timeout != null && !Timeout.equals("") && Timeout.trim().length() > 0) {
				// Parsed as an int, so the stored text must fit the int range even though the
				// field is a long. The default 604800 fits.
				LoginTimeout = Integer.parseInt(Timeout);
			}
		}
		return LoginTimeout;
	}
	public String getAdwordsAnalysis_URL() {
        if (AdwordsAnalysis_URL == null || AdwordsAnalysis_URL.equals("") || AdwordsAnalysis_URL.length() == 0){
            AdwordsAnalysis_URL = get("AdwordsAnalysis_URL");
        }
		return AdwordsAnalysis_URL;
	}
	public String getAnalysisURL() {
        if (AnalysisURL == null || AnalysisURL.equals("") || AnalysisURL.length() == 0){
            AnalysisURL = get("AnalysisURL");
        }
		return AnalysisURL;
	}
	public String getGMWebSiteURL() {
        if (GMWebSiteURL == null || GMWebSiteURL.equals("") || GMWebSiteURL.length() == 0){
            GMWebSiteURL = get("GMWebSiteURL");
        }
		return GMWebSiteURL;
	}
	public int getPaymentMode() {
		// Never cached: the database is read on every call, and a missing or blank value yields 2.
		String RePaymentMode = get("PaymentMode");
		if(RePaymentMode != null && !RePaymentMode.equals("") && RePaymentMode.trim().length() > 0) {
			PaymentMode = Integer.parseInt(RePaymentMode);
		} else {
			PaymentMode=2;
		}
		return PaymentMode;
	}
	public int getGMCrashLogStatus() {
		// A missing or blank value keeps whatever was parsed last, which starts at 0.
		String reGMCrashLogStatus = get("GMCrashLogStatus");
		if(reGMCrashLogStatus != null && !reGMCrashLogStatus.equals("") && reGMCrashLogStatus.trim().length() > 0) {
			GMCrashLogStatus = Integer.parseInt(reGMCrashLogStatus);
		}
		return GMCrashLogStatus;
	}
	public String getGMFTP() {
        if (GMFTP == null || GMFTP.equals("") || GMFTP.length() == 0){
            GMFTP = get("GMFTP");
        }
		return GMFTP;
	}
	public String getForcedUpdateInfo() {
        if (ForcedUpdateInfo == null || ForcedUpdateInfo.equals("") || ForcedUpdateInfo.length() == 0){
            ForcedUpdateInfo = get("ForcedUpdateInfo");
        }
		return ForcedUpdateInfo;
	}
	public int getisShowPrivacy() {
		// Like the other flag getters below, this re-reads the database on each call and falls
		// back to the last parsed value.
		String reisShowPrivacy = get("isShowPrivacy");
		if(reisShowPrivacy != null && !reisShowPrivacy.equals("") && reisShowPrivacy.trim().length() > 0) {
			isShowPrivacy = Integer.parseInt(reisShowPrivacy);
		}
		return isShowPrivacy;
	}
	public String getPaymentModeRuleUrl() {
        if (PaymentModeRuleUrl == null || PaymentModeRuleUrl.equals("") || PaymentModeRuleUrl.length() == 0){
            PaymentModeRuleUrl = get("PaymentModeRuleUrl");
        }
		return PaymentModeRuleUrl;
	}
	public String getPaymentModeRule() {
        if (PaymentModeRule == null || PaymentModeRule.equals("") || PaymentModeRule.length() == 0){
            PaymentModeRule = get("PaymentModeRule");
        }
		return PaymentModeRule;
	}
	public String getLogin_videobgUrl() {
		if (Login_videobgUrl == null || Login_videobgUrl.equals("") || Login_videobgUrl.length() == 0){
			Login_videobgUrl = get("Login_videobgUrl");
		}
		return Login_videobgUrl;
	}
	public int getLogin_videobgMode() {
		String redata = get("Login_videobgMode");
		if(redata != null && !redata.equals("") && redata.trim().length() > 0) {
			Login_videobgMode = Integer.parseInt(redata);
		}
		return Login_videobgMode;
	}
	public int getisOpenWechat() {
		String redata = get("isOpenWechat");
		if(redata != null && !redata.equals("") && redata.trim().length() > 0) {
			isOpenWechat = Integer.parseInt(redata);
		}
		return isOpenWechat;
	}
	public String getundisplayWechatVersion() {
		if (undisplayWechatVersion == null || undisplayWechatVersion.equals("") || undisplayWechatVersion.length() == 0){
			undisplayWechatVersion = get("undisplayWechatVersion");
		}
		return undisplayWechatVersion;
	}

	public int getOpenRegister() {
		// Stays at the initial 1 unless a stored value says otherwise.
		String redata = get("OpenRegister");
		if(redata != null && !redata.equals("") && redata.trim().length() > 0) {
			OpenRegister = Integer.parseInt(redata);
		}
		return OpenRegister;
	}

	public int getOpenGuest() {
		String redata = get("OpenGuest");
		if(redata != null && !redata.equals("") && redata.trim().length() > 0) {
			OpenGuest = Integer.parseInt(redata);
		}
		return OpenGuest;
	}
	// 打印所有配置
	public String printConfig() {
	    // Writes one "key=value" line ending in CRLF per row, in the order getList returns them.
	    StringBuffer buffer = new StringBuffer();
	    GMSqliteBase config_db = getDB();
	    List<Map<String, String>> list = config_db.getList(config_db.GetFieldsString(), null, null, null);

	    for(int i = 0; i < list.size(); i++){
			buffer.append(String.format("%s=%s\r\n", list.get(i).get("GMKey"), list.get(i).get("GMValue")));
		}

	    return buffer.toString();
	}
	/**
	 * 获取全部配置
	 * @return Map
	 */
	public Map<String, String> getConfig() {
		// If a key appears in more than one row, the later row in the list overwrites the earlier
		// one in the map.
		GMSqliteBase config_db = getDB();
		Map<String, String> retMap = new HashMap<String, String>();
		List<Map<String, String>> list = config_db.getList(config_db.GetFieldsString(), null, null, null);

		for(int i = 0; i < list.size(); i++){
			retMap.put(list.get(i).get("GMKey"), list.get(i).get("GMValue"));
		}
		return retMap;
	}
	public boolean set(String key, String value) {
		// Checks for the key first, then updates every row with that key or inserts a new one.
		// Returns true only when the helper's result is positive.
		GMSqliteBase config_db = getDB();
		long result = 0;
		if(ExistsKey(key)) { // 存在更新
			ContentValues Cv = new ContentValues();
			Cv.put("GMValue", value);
			result = config_db.Update("GMKey=?", new String[]{String.valueOf(key)}, Cv);
		} else { // 不存在则添加
			ContentValues Cv = new ContentValues();
			Cv.put("GMKey", key);
			Cv.put("GMValue", value);
			result = config_db.Insert(Cv);
		}
		if(result <= 0) {
			return false;
		} else {
			return true;
		}
	}
	public String get(String key) {
		GMSqliteBase config_db = getDB();
		// 转义单引号，避免键名破坏查询条件
		Map<String, String> map = config_db.getOne("GMValue", String.format("GMKey='%s'", key == null ? null : key.replace("'", "''")), "ID Desc");
		if(map == null || map.size() == 0) {
			// A missing key yields "" rather than null, and the callers' emptiness checks rely on
			// that.
			return "";
		}
		return map.get("GMValue");
	}
	private boolean ExistsKey(String key) {
		GMSqliteBase config_db = getDB();
		// Escapes quotes the same way as get, so both methods match the same rows.
		return config_db.Exists(String.format("GMKey='%s'", key == null ? null : key.replace("'", "''")));
	}
}
