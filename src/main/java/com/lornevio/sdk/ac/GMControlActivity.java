/*
 * An Android activity that builds a GMApp from a fixed encoded string, writes diagnostic details
 * into an on-screen text box, and wires buttons to login, payment, web page, LINE share, analytics
 * and Facebook calls. onCreate must run first: it sets the layout, creates gmApp and gmdialog,
 * then fills the log and binds the buttons, because the handlers and AddLog look up views in that
 * layout. Results from launched screens return through onActivityResult, which handles two request
 * codes itself and then forwards every result to the Google Play helper and the Facebook callback
 * manager when they exist.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMAnalysis;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMFBInit;
import com.lornevio.sdk.GMInterface;
import com.lornevio.sdk.GMLine;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.module.GMDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMControlActivity extends Activity {
    private Context mContext;
    private GMApp gmApp;
    private GMFBInit gmfb;
    private GMDialog gmdialog;
    /**
     * Static, so every instance shares it; it is passed unchanged to the GMApp constructor in
     * onCreate.
     */
    private static String GMKey="eyJHYW1lSWQiOiIyMDAwMDciLCJQYXlLZXkiOiJGOTAwREVENTE2M0M5NEQ1NkIyNDM0QkJEMDBBOUMyQSIsIldYQXBwSWQiOiIiLCJHb29nbGVQbGF5S2V5IjoiTUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFod2hTNi9tK05ZUXZnbnQ1NkUwQ01mUDF0dlRMd1h2di9nMmpXcnFuaExHV1dlaFlFSUlaUWJYTUROV1RyN3NjYUdMSXZCdzFyRmxSbCt0SnVTRE03OGRVa1g4UmU1U2NhMHZSSndQZlFZYVF2aWpLWjJRR3h1c3JVRCtvNHd4MUdUQXA2V0I1bnQzTFBxeU5jV0MvVkRXUExmMmsycnpsNzI5ZzRjdTZkV0ZLVmFYeWtFV01TTVhwNlhEUVZZY3dPRVpoNDkrQzJmQmMyWndzbnZsOFdmbnEzV1BKVFFzWEQ2ajdFMm4vUXE0aUJPMDV1emxIdXAzZE5qc0VUQklXRmQ3VWVVL1VxcXhpRmZUZUJlWjZ3MTVBQXlzby9uYjZkQmFYMTduTWpJWWszalNnS0M5dVNHa1dKTXB6czBqclZ1dG9jbnh5aUJmSzRLL2wvSldzMXdJREFRQUIiLCJDb25maWdVUkwiOiJodHRwczovL2VraXBsYXkub3NzLWNuLWhvbmdrb25nLmFsaXl1bmNzLmNvbSJ9";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        setContentView(Res.layout(mContext, "activity_gmcontrol"));
		AppsFlyerLib.getInstance().sendDeepLinkData(this);
        // gmApp and gmdialog are created here, before ButtonBind, because the click handlers and
        // the onStop and onDestroy methods use these fields directly.
        gmApp=new GMApp(mContext,GMKey,"www","1");
        gmdialog=new GMDialog(mContext);
        InitData();
        ButtonBind();
    }

    private void InitData()
    {

        // The first two entries come from a format string and each later entry appends its own
        // \r\n; the whole report, followed by the config printout, becomes a single log entry.
        String ReLog = String.format("PackName=%s\r\nKeyHash=%s",mContext.getPackageName(), Comm.PrintKeyHash(mContext));
        GMUsersManage userManage=new GMUsersManage(mContext);
        ReLog+="UserKey="+userManage.getLoginUserKey()+"\r\n";
        GMData gmData=new GMData(mContext);
        ReLog+="giftcode="+gmData.get("giftcode")+"\r\n";
        String promoCode =gmData.get("promoCode");
        ReLog+="promoCode="+promoCode +"\r\n";
        ReLog+="ADID="+ Comm.getAdID(mContext)+"\r\n";
        AddLog("初始化",ReLog+GMStatic.getGMConfig().printConfig());
    }

    private void AddLog(String Title, String ReLog) {
        // The text box is looked up on every call, so AddLog works only after setContentView in
        // onCreate; the full text is rewritten each time.
        EditText et=findViewById(Res.Id(mContext, "Content"));
        // The new entry goes to the end of the existing text, under its title. With "A" shown,
        // AddLog("T","B") gives "A\nT\nB".
        String OldLog=et.getText().toString()+"\n"+Title+"\n"+ReLog;
        et.setText(OldLog);
    }

    private void ButtonBind(){

        // Each listener calls into the gmApp instance created in onCreate.
        findViewById(Res.Id(mContext, "GMLogin")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gmApp.GMLogin("","");
            }
        });
        findViewById(Res.Id(mContext, "GMPay")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a purchase with fixed sample product, server, role and order values;
                // success and error are reported to the GMPayResult callback passed here.
                gmApp.GMPay("elf_gp_lornevio60","1","1095","勇敢的血风",31,"orderid=xxxxxx", new GMInterface.GMPayResult(){
                    @Override
                    public void OnError(String error) {

                    }
                    @Override
                    public void OnSuccess(Object result) {
                        String Uid=result.toString();
                    }
                },0,0L,0);
            }
        });
        findViewById(Res.Id(mContext, "GMShare")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gmApp.GMWebSite("298", "1095", "勇敢的血风", 20);
            }
        });
        findViewById(Res.Id(mContext, "btnLineShare")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh GMLine is built for each click and shares a fixed text message.
                new GMLine(mContext).Share("I share a url: http://www.sample-share.example");
            }
        });

        findViewById(Res.Id(mContext, "test2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(Res.Id(mContext, "btnGMAnaysis")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three 2-second pauses run on a thread of their own, not the main thread.
                // The events are sent in the order InGame, LevelUp, Complete_Teaching, ExitApp.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The GMAnalysis object is created on the background thread with the
                            // activity as its context.
                            GMAnalysis gmAnalysis=new GMAnalysis(mContext);

                            gmAnalysis.InGame("2888","99999","中文角色名",50);
                            Thread.sleep(2000);
                            gmAnalysis.LevelUp("2888","99999","中文角色名",51);
                            Thread.sleep(2000);
                            gmAnalysis.Complete_Teaching("2888","99999","中文角色名",51);
                            Thread.sleep(2000);
                            gmAnalysis.ExitApp("2888","99999","中文角色名",51);
                        } catch (InterruptedException e) {
                            // An interrupt during any of the pauses skips every event after it, so
                            // only part of the sequence may be sent.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Each Facebook action creates a new GMFBInit and stores it in gmfb, so onActivityResult
     * forwards results to the callback manager of the most recent one.
     */
    public void FBOnClick_Event(View view){
        gmfb=new GMFBInit(mContext);
        gmfb.Share("1", new GMFBInit.FBResult() {
            @Override
            public void OnSuccess(Object result) {

            }

            @Override
            public void OnError(String error) {

            }
        });
    }
    public void FBInvite_Event(View view){
        gmfb=new GMFBInit(mContext);
        gmfb.Invite("10002");
    }
    public void FBGetFriends_Event(View view){
        GetFBFriends();
    }
    /**
     * Logs the raw friends text before parsing it, so the text appears in the box even when
     * parsing fails.
     */
    private void GetFBFriends() {
        gmfb=new GMFBInit(mContext);
        gmfb.getFriends(new GMFBInit.FBResult() {
            @Override
            public void OnSuccess( Object FriendsList) {
                try {
                    AddLog("讀取FB好友",FriendsList.toString());
                    // The text is parsed as a JSON array whose elements carry id and name;
                    // non-array text or a missing key throws JSONException, which stops the loop
                    // and prints the trace.
                    JSONArray friends = new JSONArray(FriendsList.toString());
                    for (int i = 0; i < friends.length(); i++) {// 數量
                        JSONObject friend = friends.optJSONObject(i);
                        String UID=friend.getString("id");
                        String Name=friend.getString("name");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void OnError(String error) {
                Log.e("GetFBFriends",error);
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // On a successful login, UserId and UserSign are read only when present, then the
            // privacy notice is shown and guest status is checked, in that order.
            case GMApp.GMLOGIN_RequestCode://登錄回調
                if(resultCode==RESULT_OK)
                {
                    Bundle responseBundle = data.getExtras();
                    if(responseBundle.get("UserId")!=null)
                    {
                        String UserID = responseBundle.get("UserId").toString();
                    }
                    if(responseBundle.get("UserSign")!=null)
                    {
                        String UserSignId = responseBundle.get("UserSign").toString();
                    }
                    gmApp.GMShowPrivacy();
                    gmApp.CheckGuest();
                }
                break;
            // Request code 1000000 carries a vendor payment result; getString falls back to "1",
            // so a missing OrderSN or ChannelOrderSN shows as 1 in both the log and the dialog.
            case 1000000:
                Log.i("Control","GMLog_ 接受Vendor Pay回调，resultCode=" + resultCode);
                if (resultCode == RESULT_OK)
                {
                    Bundle extras = data.getExtras();
                    Log.i("Control","GMLog_ 收到回调:" + extras.getString("OrderSN","1")+"|"+extras.getString("ChannelOrderSN","1"));
                    gmdialog.Task("收到回调:" + extras.getString("OrderSN","1")+"|"+extras.getString("ChannelOrderSN","1"));
                }
                break;
        }


        // This runs after the switch for every request code, including ones already handled above;
        // handleActivityResult returns true when the static billing helper consumed the result.
        if(GMApp.mIabHelper!=null)
        {
            // Pass on the activity result to the helper for handling
            if (!GMApp.mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.i("GooglePlay支付","进行回调");
            } else {
                Log.i("GooglePlay支付","onActivityResult结果已被IABUtil处理.");
            }
        }
        if(gmfb!=null)
        {
            // Forwarded for every request code whenever a Facebook action has run since the
            // activity started.
            gmfb.FBCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissed in onDestroy as well as onStop, so the dialog is closed whether or not the
        // activity stopped first.
        gmdialog.dismiss();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // Closing the dialog here means it never stays open while the activity is off screen.
        gmdialog.dismiss();
    }

}
