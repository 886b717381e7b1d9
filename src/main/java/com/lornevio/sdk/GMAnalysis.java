/*
 * Reports game lifecycle events for the current player. The two launch events are sent once,
 * guarded by a flag kept in GMData. The four role events copy the role into GMStatic, save it
 * through GMUsersManage, then send it through GMAPI. Level-up and tutorial completion also log a
 * Facebook app event.
 */
package com.lornevio.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lornevio.base.GMData;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

public class GMAnalysis {

	private Context mContext;
	/**
	 * Static but reassigned by every constructor, so all instances read flags through the GMData
	 * built last.
	 */
	private static GMData gmdata;
	private GMAPI gmapi;

	// 实例化
	public GMAnalysis(Context context) {
		mContext = context;
		gmapi = new GMAPI(context);
		gmdata = new GMData(context);

	}

	// 第一次启动数据统计
	public void InApp() {
		Log.i("GMAnalysis", "GMLog_ 统计日志InApp");
		// 判断是否首次启动
		String gmanalysis_value = gmdata.get("GMAnalysis_InApp");
		// Any non-empty stored value means the event was already sent; the flag is written before
		// the report, so a failed report is not retried on a later call.
		if (gmanalysis_value != null && gmanalysis_value.length() > 0) {
			return;
		}
		gmdata.set("GMAnalysis_InApp", "1");

		gmapi.Analysis_InApp();

	}

	// 退出游戏数据统计
	public void ExitApp(String serverid, String roleid, String rolename, int rolelevel) {
		Log.i("GMAnalysis", "GMLog_ 统计日志ExitApp");

		// GMStatic and the saved role are updated before the report is sent, in the same order in
		// each role event.
		GMStatic.setRoleId(roleid);
		GMStatic.setRoleName(rolename);
		GMStatic.setRoleLevel(rolelevel);
		GMStatic.setServerId(serverid);
		
		
		//保存角色信息到数据库
		GMUsersManage gmusersmanage=new GMUsersManage(mContext);
		gmusersmanage.SaveRoleInfo(serverid, roleid, rolename, rolelevel);

		gmapi.Analysis_ExitApp(serverid, roleid, rolename, rolelevel);
	}

	// 首次启动android主程序的时候调用
	public void OpenGMMainActivity() {
		Log.i("GMAnalysis", "GMLog_ 统计日志OpenGMMainActivity");
		// 判断是否首次打开
		String gmanalysis_value = gmdata.get("GMAnalysis_OpenGMMainActivity");
		if (gmanalysis_value != null && gmanalysis_value.length() > 0) {
			return;
		}
		gmdata.set("GMAnalysis_OpenGMMainActivity", "1");

		gmapi.Analysis_OpenGMMainActivity();
	}

	// 进入游戏数据统计
	public void InGame(String serverid, String roleid, String rolename, int rolelevel) {

		Log.i("GMAnalysis", "GMLog_ 统计日志InGame");
		GMStatic.setRoleId(roleid);
		GMStatic.setRoleName(rolename);
		GMStatic.setRoleLevel(rolelevel);
		GMStatic.setServerId(serverid);
		
		
		//保存角色信息到数据库
		GMUsersManage gmusersmanage=new GMUsersManage(mContext);
		gmusersmanage.SaveRoleInfo(serverid, roleid, rolename, rolelevel);

		if (gmapi == null) {
			gmapi = new GMAPI(mContext);
		}
		gmapi.Analysis_InGame(serverid, roleid, rolename, rolelevel);
	}

	// 升级数据统计
	public void LevelUp(String serverid, String roleid, String rolename, int rolelevel) {

		Log.i("GMAnalysis", "GMLog_ 统计日志LevelUp");

		GMStatic.setRoleId(roleid);
		GMStatic.setRoleName(rolename);
		GMStatic.setRoleLevel(rolelevel);
		GMStatic.setServerId(serverid);
		
		
		//保存角色信息到数据库
		GMUsersManage gmusersmanage=new GMUsersManage(mContext);
		gmusersmanage.SaveRoleInfo(serverid, roleid, rolename, rolelevel);

		AppEventsLogger logger = AppEventsLogger.newLogger(mContext); 
		// The int level is passed as the event's numeric value to sum, not as a named parameter.
		logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, rolelevel);
		gmapi.Analysis_LevelUp(roleid, rolename, rolelevel);
	}

	// 完成新手教学数据统计
	public void Complete_Teaching(String serverid, String roleid, String rolename, int rolelevel) {

		Log.i("GMAnalysis", "GMLog_ 统计日志Complete_Teaching");

		GMStatic.setRoleId(roleid);
		GMStatic.setRoleName(rolename);
		GMStatic.setRoleLevel(rolelevel);
		GMStatic.setServerId(serverid);

		//保存角色信息到数据库
		GMUsersManage gmusersmanage=new GMUsersManage(mContext);
		gmusersmanage.SaveRoleInfo(serverid, roleid, rolename, rolelevel);

		Bundle parameters = new Bundle(); 
		// The tutorial event carries a success parameter of "1" and no value to sum.
		parameters.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "1");
		AppEventsLogger logger = AppEventsLogger.newLogger(mContext); 
		logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, parameters);
		gmapi.Analysis_Complete_Teaching(roleid, rolename, rolelevel);
	}

}
