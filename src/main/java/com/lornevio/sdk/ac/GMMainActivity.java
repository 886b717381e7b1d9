/*
 * Shows the SDK's sign-in screen and routes the user into one of five paths: account login and
 * registration run in child activities through startActivityForResult, while Facebook, guest and
 * WeChat logins run here. The Facebook and guest paths send an identity to GMAPI, store the
 * returned UserId, UserSign and UserKey through GMUsersManage, log analytics events, then finish
 * with RESULT_OK. WeChat login is asynchronous: a Handler polls the static
 * GMWeixinAPI.Wechat_Callback_Status every 500 ms and acts on whatever value it finds there. The
 * shared GMDialog shows loading and error messages for every path.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMAnalysis;
import com.lornevio.sdk.GMAppsflyer;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.GMWeixinAPI;
import com.lornevio.sdk.module.GMDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GMMainActivity extends Activity {

    /**
     * UserName holds the guest Android ID, which the guest callback reads back when saving, or the
     * name returned by registration. Password is only set by the registration result.
     */
    private String UserName = "", Password = "";
    private IWXAPI WXAPI;
    private Context mContext;
    private GMDialog dialog;

    /**
     * Created fresh on each Facebook tap and null before the first one, so onActivityResult
     * forwards results only after a Facebook login has been started.
     */
    private CallbackManager FBcallbackManager;
    private AccessToken FBaccessToken;
    /**
     * Filled from the Graph response before GMFBLogin is called, and read again in its success
     * callback to pick the stored UserName.
     */
    private String FBId, FBEmail, FBToken_for_business;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // 加载主界面
        setContentView(Res.layout(mContext, "activity_gmmain"));
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Runs before dialog is assigned below; this works because the WeChat listener only
        // touches dialog when clicked, and clicks arrive after onCreate returns.
        initButton();

        //appsflyer
        new GMAppsflyer(mContext).set_Aandroid_IMEI(true);

        // Must run before btnfacebook uses LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());

        //統計初始化啟動
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        getWindow().setType(2021);

        //loading
        dialog = new GMDialog(mContext);

        //統計登入
        new GMAnalysis(mContext).OpenGMMainActivity();
    }

    private void initButton() {
        //是否開放管理-註冊按鈕
        if (GMStatic.getGMConfig().getOpenRegister() == 0) {
            ImageView btnObj = findViewById(Res.Id(mContext, "btnRegister"));
            btnObj.setBackgroundResource(Res.drawable(mContext, "login_register1"));
        }

        //是否開放管理-遊客按鈕
        if (GMStatic.getGMConfig().getOpenGuest() == 0) {
            // Same as the register button: the image changes here and btnguest repeats the check.
            ImageView btnObj = findViewById(Res.Id(mContext, "btnGuest"));
            btnObj.setBackgroundResource(Res.drawable(mContext, "login_guest1"));

        }

        //是否開放管理-微信按鈕
        ImageView btnObj = findViewById(Res.Id(mContext, "btnWechat"));
        // The WeChat button starts with this image and no listener, and keeps both unless WeChat
        // is enabled and this version is not filtered out.
        btnObj.setBackgroundResource(Res.drawable(mContext, "login_right"));
        if (GMStatic.getGMConfig().getisOpenWechat() == 1) {
            boolean display = true;
            //配置中列出的版本不显示微信登录按钮
            int vcode = Comm.getAppVersionCode(mContext);
            String undisplayWechatVersion = GMStatic.getGMConfig().getundisplayWechatVersion();
            // Entries are compared exactly after lowercasing, with no trimming. For example, with
            // version code 12 the value "Android-12,android-15" hides the button. An empty entry,
            // such as the single entry from an empty config, is skipped by the length check.
            String[] filter = undisplayWechatVersion.toLowerCase().split(",");
            for (String s : filter) {
                if (0 < s.length() && s.equals("android-" + vcode)) {
                    display = false;
                    break;
                }
            }
            if (display) {
                btnObj.setBackgroundResource(Res.drawable(mContext, "login_wechat"));
                btnObj.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            //微信登入
                            Wechat_Request();
                        } catch (Exception ex) {
                            // Any exception from Wechat_Request only closes the loading dialog and
                            // shows no message.
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens GMUserActivity with Action "Reg"; onActivityResult handles a successful registration
     * by logging in with the returned credentials.
     */
    public void btnreg(View v) {
        //是否開放管理-註冊按鈕
        if (GMStatic.getGMConfig().getOpenRegister() == 0) {
            return;
        }
        // This screen stays hidden while the child activity is open; onActivityResult restores it
        // with setVisible(true).
        setVisible(false);
        Intent intent = new Intent();
        intent.putExtra("Action", "Reg");
        intent.setClass(mContext, GMUserActivity.class);
        startActivityForResult(intent, GMStatic.GMRegister_RequestCode);
    }

    /**
     * A RESULT_OK from GMLoginActivity is passed through unchanged to this activity's caller in
     * onActivityResult.
     */
    public void btnlogin(View v) {
        setVisible(false);
        Intent intent = new Intent();
        intent.setClass(mContext, GMLoginActivity.class);
        startActivityForResult(intent, GMStatic.GMLOGIN_RequestCode);
    }

    public void btnfacebook(View v) {
        FBcallbackManager = CallbackManager.Factory.create();
        // Logging out first forces a fresh Facebook sign-in, so the permission request always
        // produces a new token.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile", "email", "user_friends"));
        // The callback is registered after login starts. It still fires because the result arrives
        // later through onActivityResult, which hands it to FBcallbackManager.
        LoginManager.getInstance().registerCallback(FBcallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                FBaccessToken = loginResult.getAccessToken();
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,token_for_business");
                dialog.LoadShow(Res.getString(mContext, "Loading"));
                // Requests the user's own Graph node by user ID with the fields above;
                // executeAsync returns at once and the loading dialog stays up until onCompleted
                // runs.
                new GraphRequest(FBaccessToken, "/" + FBaccessToken.getUserId(), parameters, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        dialog.dismiss();

                        try {
                            JSONObject FBJson = response.getJSONObject();
                            if (FBJson != null) {
                                GMAPI gmAPI = new GMAPI(mContext);
                                // Missing or null fields become empty strings, so the isEmpty
                                // checks in the login callback never see null.
                                FBId = FBJson.isNull("id") ? "" : FBJson.getString("id");
                                FBEmail = FBJson.isNull("email") ? "" : FBJson.getString("email");
                                FBToken_for_business = FBJson.isNull("token_for_business") ? "" : FBJson.getString("token_for_business");

                                dialog.LoadShow(Res.getString(mContext, "Logining"));
                                gmAPI.GMFBLogin(FBId, FBEmail, FBToken_for_business, new GMAPI.APIResult() {
                                    @Override
                                    public void OnSuccess(Object obj) {
                                        dialog.dismiss();

                                        JSONObject jsonObj;
                                        try {
                                            jsonObj = new JSONObject(obj.toString());
                                            GMUsersManage cGMUsersManage = new GMUsersManage(mContext);
                                            ContentValues cv = new ContentValues();
                                            cv.put("UserId", jsonObj.getString("UserId"));
                                            cv.put("UserSign", jsonObj.getString("UserSign"));
                                            cv.put("UserKey", jsonObj.getString("UserKey"));
                                            // Later non-empty values override earlier ones, giving
                                            // the order token_for_business, then email, then id.
                                            // For example, with id "123", email "" and token
                                            // "abc", UserName is "abc".
                                            String UserName = "";
                                            if (!FBId.isEmpty()) {
                                                UserName = FBId;
                                            }
                                            if (!FBEmail.isEmpty()) {
                                                UserName = FBEmail;
                                            }
                                            if (!FBToken_for_business.isEmpty()) {
                                                UserName = FBToken_for_business;
                                            }
                                            cv.put("UserName", UserName);
                                            cv.put("Password", "");
                                            // RegType 1 is stored for Facebook accounts and 1001
                                            // for guests; the password is always empty for both.
                                            cv.put("RegType", 1);
                                            cGMUsersManage.Save(cv);

                                            Bundle parameters = new Bundle();
                                            parameters.putString("UserId", jsonObj.getString("UserId"));
                                            AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                                            logger.logEvent("Facebook_Login", parameters);
                                            GMStatic.getGMAppsflyer().Login_Event(jsonObj.getString("UserId"));
                                            // An IsNewUserTypeid of 0 or more marks a new account
                                            // and fires the registration events. If the key is
                                            // absent or its value is -1, only the login events are
                                            // sent.
                                            if (jsonObj.has("IsNewUserTypeid") && jsonObj.getInt("IsNewUserTypeid") > -1) {
                                                new GMAPI(mContext).Analysis_AdWords("registered");
                                                //appsflyer register
                                                GMStatic.getGMAppsflyer().Register_Event(jsonObj.getString("UserId"));
                                                // Register
                                                parameters.putString("REGISTRATION_METHOD", "Facebook");
                                                // The same bundle is reused, so the registration
                                                // event carries both UserId and REGISTRATION_METHOD.
                                                logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
                                            }

                                            // On the first login the caller gets UserId and
                                            // UserSign directly; otherwise it gets only Action
                                            // "Login".
                                            if (GMStatic.isFirstLogin) {
                                                Intent intent = new Intent();
                                                intent.putExtra("UserId", jsonObj.getString("UserId"));
                                                intent.putExtra("UserSign", jsonObj.getString("UserSign"));
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            } else {
                                                Intent intent = new Intent();
                                                intent.putExtra("Action", "Login");
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        } catch (JSONException ex) {
                                            // A malformed server reply leaves this screen open and
                                            // shows the parse error.
                                            Log.e("GMSDKLogin", "GMLog_" + ex.getMessage());
                                            dialog.Task("Login Error：" + ex.getMessage());
                                        }
                                    }

                                    @Override
                                    public void OnError(String err) {
                                        dialog.dismiss();
                                        dialog.Task(err);
                                    }
                                });
                            } else {
                                // A null body means the Graph call returned no user object; the
                                // login stops here with a generic message.
                                Log.e("FacebookLogin", "GMLog_ FBJson is null");
                                dialog.Task("facebook login error");
                            }
                        } catch (Exception ex) {
                            dialog.dismiss();
                            dialog.Task(ex.getMessage());
                        }
                    }
                }).executeAsync();
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login and a Facebook error both only show a message and
                // keep this screen open.
                dialog.Task(Res.getString(mContext, "CancelLogin"));
            }

            @Override
            public void onError(FacebookException e) {
                dialog.Task(e.getMessage());
            }
        });
    }

    public void btnguest(View v) {
        //是否開放管理-遊客按鈕
        if (GMStatic.getGMConfig().getOpenGuest() == 0) {
            return;
        }

        // Shown before the request is sent; both API callbacks dismiss it.
        dialog.LoadShow(Res.getString(mContext, "Logining"));
        GMAPI gmapi = new GMAPI(mContext);

        //使用android id作为游客账号
        UserName = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            gmapi.GMGuestLogin(UserName, new GMAPI.APIResult() {
                @Override
                public void OnSuccess(Object obj) {
                    dialog.dismiss();
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(obj.toString());
                        GMUsersManage cGMUsersManage = new GMUsersManage(mContext);
                        ContentValues cv = new ContentValues();
                        cv.put("UserId", jsonObj.getString("UserId"));
                        cv.put("UserSign", jsonObj.getString("UserSign"));
                        cv.put("UserKey", jsonObj.getString("UserKey"));
                        cv.put("UserName", UserName);
                        cv.put("Password", "");
                        // RegType 1001 marks the stored account as a guest login.
                        cv.put("RegType", 1001);
                        cGMUsersManage.Save(cv);

                        Bundle parameters = new Bundle();
                        parameters.putString("UserId", jsonObj.getString("UserId"));
                        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                        logger.logEvent("Guest_Login", parameters);
                        GMStatic.getGMAppsflyer().Login_Event(jsonObj.getString("UserId"));
                        if (jsonObj.has("IsNewUserTypeid") && jsonObj.getInt("IsNewUserTypeid") > -1) {
                            new GMAPI(mContext).Analysis_AdWords("registered");
                            //appsflyer register
                            GMStatic.getGMAppsflyer().Register_Event(jsonObj.getString("UserId"));
                            // Register
                            parameters.putString("REGISTRATION_METHOD", "Guest");
                            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
                        }

                        // The result payload follows the same first-login rule as the Facebook
                        // path.
                        if (GMStatic.isFirstLogin) {
                            Intent intent = new Intent();
                            intent.putExtra("UserId", jsonObj.getString("UserId"));
                            intent.putExtra("UserSign", jsonObj.getString("UserSign"));
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("Action", "Login");
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } catch (JSONException ex) {
                        Log.e("GMSDKLogin", "GMLog_" + ex.getMessage());
                        dialog.Task("Login Error：" + ex.getMessage());
                    }
                }

                @Override
                public void OnError(String err) {
                    dialog.dismiss();
                    dialog.Task(err);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 120 polls at 500 ms each give the roughly 60-second limit that WechatMonitor enforces.
     */
    private int WeChat_handler_RunCount = 0;//监控次数
    private int RunTime = 500;//监控间隔0.5秒
    Handler wechat_handler = new Handler();
    /**
     * Counts requests sent in the current WeChat cycle; statuses 0 and 5 reset it, and status 3
     * reads it to limit retries.
     */
    private int Wechat_RequestCount = 0;

    /**
     * Reuses one IWXAPI, stops with a message if WeChat isn't installed, then starts polling
     * before it sends the auth request.
     */
    private void Wechat_Request() {
        //WeiXinAPI
        if (WXAPI == null) {
            WXAPI = WXAPIFactory.createWXAPI(mContext, GMStatic.getWXAppId());
        }
        if (!WXAPI.isWXAppInstalled()) {
            dialog.Task(Res.getString(mContext, "HaveNotWeChat"));
            return;
        }

        dialog.LoadShow(Res.getString(mContext, "Logining"));
        //微信登入
        Wechat_RequestCount++;
        // Setting the shared status to 1 keeps the monitor from acting on a 3 or 5 left over from
        // an earlier attempt.
        GMWeixinAPI.Wechat_Callback_Status = 1;//初始化微信登入监控状态
        WechatMonitor();

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "1";
        // If the request can't be sent, only the loading dialog is closed; the poll posted above
        // is not removed here.
        if (!WXAPI.sendReq(req)) {
            dialog.dismiss();
        }
    }

    /**
     * Each run counts one poll, then reacts to the shared status. Statuses 1, 2 and 4 post the
     * next poll, and any other value stops polling.
     */
    Runnable wechat_runnable = new Runnable() {
        @Override
        public void run() {
            WeChat_handler_RunCount += 1;//监控累加
            try {
                Log.i("微信回调生命周期", "GMLog_ 监控次数=" + WeChat_handler_RunCount);
                Log.i("微信回调生命周期", "GMLog_ Wechat_Callback_Status=" + GMWeixinAPI.Wechat_Callback_Status);
                switch (GMWeixinAPI.Wechat_Callback_Status) {
                    case 0://0：微信已回调，将生命周期归零
                        Wechat_RequestCount = 0;
                        WeChat_handler_RunCount = 0;
                        dialog.dismiss();
                        break;
                    case 1://1：正在请求微信API拿Code，继续监控
                        WechatMonitor();
                        break;
                    case 2://2：正在将微信Code登入游戏OS，继续监控
                        WechatMonitor();
                        break;
                    case 3://3：游戏OS登入结束（不论成功或失败），停止监控
                        dialog.dismiss();
                        // The request counter goes up in every Wechat_Request. Starting from 1,
                        // status 3 retries at counts 1, 2 and 3, giving at most four requests.
                        // WeChat_handler_RunCount is not reset, so all retries share one 60-second
                        // poll budget.
                        if (Wechat_RequestCount <= 3) {//限制重新请求次数
                            Wechat_Request();
                        }
                        break;
                    case 4://4：继续监控
                        WechatMonitor();
                        break;
                    case 5://5：游戏OS登入成功，停止监控并将所有状态值清0
                        dialog.dismiss();
                        // Resetting the status to 0 means a later poll, if any, only resets the
                        // counters.
                        GMWeixinAPI.Wechat_Callback_Status = 0;
                        Log.i("微信回调生命周期", "GMLog_ 初始化微信生命周期，总发起请求次：" + Wechat_RequestCount + "数，总共监控次数：" + WeChat_handler_RunCount);
                        Wechat_RequestCount = 0;
                        WeChat_handler_RunCount = 0;

                        GMUsersManage cGMUsersManage = new GMUsersManage(mContext);
                        // This path saves no account itself; it reads the account that
                        // GMUsersManage reports as the current login and returns it to the caller.
                        Map<String, String> currentLogin = cGMUsersManage.getCurrentLogin("");
                        if (GMStatic.isFirstLogin) {
                            Intent intent = new Intent();
                            intent.putExtra("UserId", currentLogin.get("UserId"));
                            intent.putExtra("UserSign", currentLogin.get("UserSign"));
                            setResult(RESULT_OK, intent);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("Action", "Login");
                            setResult(RESULT_OK, intent);
                        }

                        ((Activity) mContext).finish();

                        break;
                }
            } catch (Exception ex) {
                // Any exception stops polling, since no next poll is posted.
                dialog.dismiss();
                Log.i("Wechat Login", "GMLog_JSON Error=" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    };

    /**
     * The runnable increments the counter before calling this, so polling continues while the
     * count is 120 or less. That gives about 121 runs, roughly 60 seconds, before the network
     * error is shown.
     */
    private void WechatMonitor() {
        if (WeChat_handler_RunCount <= 120) {
            wechat_handler.postDelayed(wechat_runnable, RunTime);
        } else {
            //微信登入超过60秒没返回时，关闭Loading画面并提示
            dialog.dismiss();
            dialog.Task("Network error");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Also runs for Facebook results, restoring the visibility that btnreg and btnlogin turned
        // off.
        setVisible(true);
        switch (requestCode) {
            case GMStatic.GMLOGIN_RequestCode://登入
                if (resultCode == RESULT_OK) {
                    // Passes the login activity's result data through as this activity's own
                    // result.
                    setResult(resultCode, data);
                    finish();
                }
                break;
            case GMStatic.GMRegister_RequestCode://註册
                if (requestCode == GMStatic.GMRegister_RequestCode && resultCode == RESULT_OK) {//註册成功后用新账号登入
                    // A successful registration result must carry both UserName and Password
                    // extras, because both are read here with no null check.
                    Bundle bdl = data.getExtras();
                    UserName = bdl.get("UserName").toString();
                    Password = bdl.get("Password").toString();
                    // Logs in at once with the new account, through the static GMAPI.Login,
                    // reusing this screen's dialog.
                    GMAPI.Login(UserName, Password, mContext, dialog, true);
                }
                break;
        }
        // 将回调传递给FacebookCallbackManager
        if (FBcallbackManager != null) {
            FBcallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog.dismiss();
        // Removes any pending poll, so the WeChat runnable can't touch this activity after it is
        // destroyed.
        wechat_handler.removeCallbacks(wechat_runnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the dialog is closed when the screen is hidden, for example while the WeChat app is
        // in front; polling continues until onDestroy.
        dialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so the override on mainbglayout is reapplied whenever the
        // screen returns.
        Res.OverrideLayout(mContext, findViewById(Res.Id(mContext, "mainbglayout")));
        //統計處理
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //統計處理
        AppEventsLogger.deactivateApp(this);
    }

}
