/*
 * Greets the current login and, after a countdown, returns its UserId and UserSign to the caller.
 * InitData reads the login from GMUsersManage, fills the labels and starts a java.util.Timer. The
 * timer's ticks run on a background thread and post label and result work to a static Handler.
 * Each button cancels the timer, then returns the login at once or opens the account page or login
 * screen for a result. When that child activity returns, the screen is shown again and InitData
 * restarts the countdown, and the timer is also cancelled on destroy.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GMWecomeActivity extends Activity {

    private Map<String, String> User;
    private Context mContext;
    /**
     * Holds the seconds left in the countdown. The timer thread changes it, and each countdown
     * start resets it to 4.
     */
    public int TimeSecond = 4;
    private static Handler mHandler = new Handler();
    private Timer mTimer;
    private TextView textUserName;
    private TextView textRegType;
    private TextView txtTimeOutRunGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(Res.layout(mContext, "activity_gmwecome"));

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        AppsFlyerLib.getInstance().sendDeepLinkData(this);
        AppsFlyerLib.getInstance().sendPushNotificationData(this);

        InitData();
    }

    private void InitData() {
        // Any exception is caught and ignored, leaving the labels unset and no countdown running.
        // A missing or non-numeric RegType is one case that throws.
        try {
            textUserName = findViewById(Res.Id(mContext, "textUserName"));
            textRegType = findViewById(Res.Id(mContext, "textRegType"));
            GMUsersManage userManage = new GMUsersManage(mContext);
            // 读取当前登入用户信息
            User = userManage.getCurrentLogin("");
            // No timer starts without a login, so the screen waits for a button.
            if (User != null && User.size() > 0) {
                Log.i("UserInfo", "GMLog_ UserId:" + User.get("UserId") + "|" + User.get("RegType"));
                textUserName.setText(User.get("UserName").toString());
                textRegType.setText(Res.regTypeText(mContext, Integer.parseInt(User.get("RegType").toString())));

                txtTimeOutRunGame = findViewById(Res.Id(mContext, "txtTimeOutRunGame"));

                txtTimeOutRunGame.setText("");
                TextView RunGame = findViewById(Res.Id(mContext, "txtRunGame"));
                RunGame.setText(Res.getString(mContext, "welcome") + "，" + User.get("UserName").toString());

                TimeOutRunGame();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 启动倒计时
     */
    public void TimeOutRunGame() {
        TimeSecond = 4;
        mTimer = new Timer();
        // The first tick runs 1 s after scheduling and then one runs every second. Ticks show 4,
        // 3, 2 and 1, and the fifth tick, about 5 s in, reads 0, cancels the timer and posts the
        // result.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The posted runnable reads this tick's value, not the one the timer thread changes next.
                final int second = TimeSecond;
                if (second <= 0) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
                Log.i("Timer", second + "后自动进入游戏");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (second <= 0) {
                            if (User == null || User.size() <= 0) {
                                return;
                            }
                            Log.i("GMAPP", "GMLog_ UserId:" + User.get("UserId"));
                            Intent intent = new Intent();
                            intent.putExtra("UserId", User.get("UserId"));
                            intent.putExtra("UserSign", User.get("UserSign"));
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        // This label update still runs on the 0 tick, after finish() has been
                        // called.
                        txtTimeOutRunGame.setText(second + "" + Res.getString(mContext, "timeoutrungame"));
                    }
                });
                TimeSecond--;
            }
        }, 1000, 1000);
    }

    /**
     * 管理账号
     */
    public void btnadminAccount(View v) {
        // Cancelling first stops the countdown from returning a result while the account page is
        // open.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // The screen is hidden rather than finished so that onActivityResult can show it again.
        setVisible(false);
        Intent intent = new Intent();
        intent.putExtra("Action", "Main");
        intent.setClass(mContext, GMUserActivity.class);
        startActivityForResult(intent, GMStatic.GMLOGIN_RequestCode);
    }

    /**
     * 继续游戏
     */
    public void btnInGame(View v) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Without a current login there is nothing to return; the screen stays.
        if (User == null || User.size() <= 0) {
            return;
        }
        Log.i("GMAPP", "GMLog_ UserId:" + User.get("UserId"));
        Intent intent = new Intent();
        intent.putExtra("UserId", User.get("UserId"));
        intent.putExtra("UserSign", User.get("UserSign"));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 切换账号
     */
    public void btnchangeAccount(View v) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        setVisible(false);
        Intent intent = new Intent();
        // GMMainActivity opens with the same request code as the account page, and
        // onActivityResult does not read either code or result.
        intent.setClass(mContext, GMMainActivity.class);
        startActivityForResult(intent, GMStatic.GMLOGIN_RequestCode);
    }

    /**
     * 登入返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the child returned, the screen reappears and InitData rereads the current
        // login. A switched account is therefore shown and a new countdown starts.
        super.onActivityResult(requestCode, resultCode, data);
        setVisible(true);
        InitData();
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Res.OverrideLayout(mContext, findViewById(Res.Id(mContext, "mainbglayout")));
    }

}
