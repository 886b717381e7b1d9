/*
 * Login screen that pre-fills the stored current account of RegType 1003, checks the input and
 * calls GMAPI.Login. It also opens the user-list and registration screens for a result; when
 * either returns OK with UserName and Password extras, onActivityResult logs in with them. The
 * screen hides itself while a child activity is open and shows itself again when any result
 * arrives. Registration is hidden and blocked when the platform config's OpenRegister is 0.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.module.GMDialog;
import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

public class GMLoginActivity extends Activity
{
	private GMDialog dialog;
	private EditText txtUserName; //用户名
	private EditText txtPwd; //密码
	private Context mContext;//当前上下文

	String TAG="Activity Life cycle";

    //*********************************************************************** 加载控件
	@Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState); //调用父类方法
        mContext=this; //取得当前上下文
        setContentView(Res.layout(mContext,"activity_gmlogin"));
        getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT); //强制转换全屏
        AppsFlyerLib.getInstance().sendDeepLinkData(this);//上传DeepLink数据到AF

        dialog=new GMDialog(mContext); //创建消息盒子
        InitControls();
    }
    
	//*********************************************************************** 初始化控件
    private void InitControls(){
    	txtUserName=findViewById(Res.Id(mContext,"txtUserName"));
    	txtPwd=findViewById(Res.Id(mContext,"txtPwd"));
    	GMUsersManage usersManage=new GMUsersManage(mContext); //管理账号对象
    	// The filter string is passed to getCurrentLogin as it stands; fields stay empty when it
    	// returns null or an empty map.
    	Map<String,String> currentLogin=usersManage.getCurrentLogin("RegType='1003'"); //获取当前使用的账号信息
    	if(currentLogin!=null && currentLogin.size()>0){
        	txtUserName.setText(currentLogin.get("UserName")); //填充
        	txtPwd.setText(currentLogin.get("Password")); //填充
    	}
        // btnreg repeats this check, so registration is blocked even if its handler is reached
        // some other way.
        if(GMStatic.getGMConfig().getOpenRegister()==0){
        	findViewById(Res.Id(mContext,"btnRegister")).setVisibility(View.GONE);
        }
	}
	
	//*********************************************************************** 点击登陆事件
	public void btnLogin_onClickEvent(View view) {
    	//***** 检查规则
    	if(!txtUserName.getText().toString().matches("[^\\s]{6,32}")) {
    		// Reached when the name is not 6 to 32 non-whitespace characters, for example "abc12"
    		// (5 characters) fails and "abc123" passes.
    		dialog.Task(Res.getString(mContext,"UserNameTip")); //显示消息
    		return;
    	}
    	// The password follows the same 6 to 32 non-whitespace rule and shows the same UserNameTip
    	// message.
    	if(!txtPwd.getText().toString().matches("[^\\s]{6,32}")) {
    		dialog.Task(Res.getString(mContext,"UserNameTip")); //验证失败
    		return;
    	}
    	//***** 验证过关
    	// 测试账号只在平台配置打开Debug时进入控制台
    	if(GMStatic.getGMConfig().get("Debug").equals("1") && txtUserName.getText().toString().equals("gmtest789632145") && txtPwd.getText().toString().equals("789632145")){
    		// Reached only when the config's Debug value is "1" and the fixed test name and
    		// password match; it opens GMControlActivity instead of logging in.
    		Intent intent=new Intent(mContext,GMControlActivity.class);
    		mContext.startActivity(intent);
    	}else if(!Comm.checkNetworkState(mContext)){
			dialog.Task(Res.getString(mContext,"NetworkError"));
    	}else{
    		// The password field is cleared once the request is issued; here the last argument is
    		// false, while results from child screens pass true.
    		GMAPI.Login(txtUserName.getText().toString(),txtPwd.getText().toString(),mContext,dialog,false); //请求登陆
    		txtPwd.setText("");
    	}
	}
	
	//*********************************************************************** 点击使用账号快速登陆事件
	public void UserList_onClickEvent(View view) {
		// Stays hidden until onActivityResult calls setVisible(true).
		setVisible(false);
		Intent intent = new Intent(); //要跳转的页面
	    intent.setClass(this,GMUserListActivity.class);
	    startActivityForResult(intent,GMStatic.GMUSERLIST__RequestCode);
	}

	@Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Visibility is restored for every request code and result, including cancelled ones and
        // the find-password request.
        setVisible(true);
        switch(requestCode){
	        case GMStatic.GMRegister_RequestCode:
	        case GMStatic.GMUSERLIST__RequestCode:{
	        	//***** 执行注册，读取成功状态
	            if(resultCode==RESULT_OK){
	    			Bundle bundle=data.getExtras();
	    			// The returned extras must carry UserName and Password, which are logged in at
	    			// once.
	    			GMAPI.Login(bundle.get("UserName").toString(),bundle.get("Password").toString(),mContext,dialog,true); //请求登陆
	            }
        		break;
	        }
        }
    }

	//*********************************************************************** find pw
	public void btnfindpw(View view) {
	    Intent intent = new Intent();
	    intent.putExtra("Action","FindPW");
	    intent.setClass(mContext,GMUserActivity.class);
	    // Request code 2000 is not handled in onActivityResult, so that result only restores
	    // visibility.
	    startActivityForResult(intent, 2000);
	}

	
	//*********************************************************************** 点击注册事件
	public void btnreg(View view) {
        if(GMStatic.getGMConfig().getOpenRegister()==0){
        	return;
        }
		setVisible(false);
	    Intent intent = new Intent();
	    intent.putExtra("Action","Reg");
	    intent.setClass(mContext,GMUserActivity.class);
	    startActivityForResult(intent, GMStatic.GMRegister_RequestCode);
	}
	
	//*********************************************************************** 登陆界面关闭事件
	public void btnloginclose(View view) {
		// RESULT_CANCELED with no data tells the caller that login was abandoned.
		setResult(RESULT_CANCELED,null);		
		finish(); //登陆界面关闭
	}

	//*********************************************************************** 生命周期
	@Override protected void onStart() {
	    super.onStart();
	    Log.i(TAG,"GMLog_onStart called.");
	}
	@Override protected void onRestart() {
	    super.onRestart();
	    Log.i(TAG,"GMLog_onRestart called.");
	} 
	@Override protected void onResume() {
	    super.onResume();
	    // Re-applies the layout override to the main background view on every resume.
	    Res.OverrideLayout(mContext,findViewById(Res.Id(mContext,"mainbglayout")));
	    // Facebook app-event activation here is paired with deactivation in onPause.
	    AppEventsLogger.activateApp(this);
	    Log.i(TAG,"GMLog_onResume called.");
	}
	@Override protected void onPause() {
	    super.onPause();
	    AppEventsLogger.deactivateApp(this);
	    Log.i(TAG,"GMLog_onPause called.");
	}
	@Override protected void onStop() {
	    super.onStop();
	    // Dismissed in both onStop and onDestroy so a loading dialog never outlives the window.
	    dialog.dismiss(); //关闭加载
		Log.i(TAG,"GMLog_onStop called.");
	}
	@Override protected void onDestroy() {
	    super.onDestroy();
	    dialog.dismiss(); //关闭加载
	    Log.i(TAG,"GMLog_onDestory called.");
	} 
	@Override protected void onSaveInstanceState(Bundle savedInstanceState) {
	    Log.i(TAG,"GMLog_onSaveInstanceState called. put param: ");
	    super.onSaveInstanceState(savedInstanceState);
	}
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    Log.i(TAG,"GMLog_onRestoreInstanceState called. get param: ");
	    super.onRestoreInstanceState(savedInstanceState);
	}

}
