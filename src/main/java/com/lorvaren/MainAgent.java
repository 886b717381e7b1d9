/*
 * Connects the game's channel layer to the GMApp and GMAnalysis SDK. onCreate builds both SDK
 * objects from ConfigHelper values. initialize reads the debug flag and the payid product table,
 * then reports success. Later calls run login, payment and role reports through these objects.
 * Login is asynchronous: login only opens the SDK screen, and onActivityResult turns its result
 * into a JSON login event. Every method that touches gmApp or gmAnalysis needs onCreate to have
 * run first, and pay needs initialize to have filled payid.
 */
package com.lorvaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornevio.sdk.GMAnalysis;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMInterface;
import com.nirvana.android.ActivityManager;
import com.nirvana.channel.ChannelAgent;
import com.nirvana.channel.ConfigHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAgent extends ChannelAgent{
    /**
     * JSON object text read from the moneyfid config in initialize. pay looks up the SDK product
     * id in it by the string form of the amount. The field is static, so every instance shares it.
     */
    private static String payid = "";
    private GMApp gmApp = null;
    private GMAnalysis gmAnalysis = null;
    /**
     * Set to true when channel_sdk_debug is exactly "true" and never set back to false. It decides
     * whether logs writes anything.
     */
    public static Boolean is_debug =false;
    @Override
    public String getAgentID() {
        return "";
    }

    @Override
    public String getChannelID() {
        return ConfigHelper.getChannelID();
    }

    @Override
    public String getInitUrl() {
        return ConfigHelper.getChannelInitUrl();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The three SDK settings come from the config keys GMkeys, GMPackageType and GMChanneld.
        // Both SDK objects receive whatever activity ActivityManager holds at this point.
        String gamekey =  ConfigHelper.getConfig("GMkeys");
        String country =  ConfigHelper.getConfig("GMPackageType");
        String app_channel =  ConfigHelper.getConfig("GMChanneld");
        gmApp = new GMApp(ActivityManager.getActivity(), gamekey,country,app_channel);
        gmAnalysis = new GMAnalysis(ActivityManager.getActivity());
    }

    @Override
    public void initialize() {
        // The config value must be non-null, because equals is called on it. Any value other than
        // "true" leaves the flag unchanged.
        if (ConfigHelper.getConfig("channel_sdk_debug").equals("true")){
            is_debug = true;
        }
        payid = ConfigHelper.getConfig("moneyfid").toString();
        // Success is reported without any SDK call here, since the SDK objects were already built
        // in onCreate.
        triggerInitializedEvent(true);
    }

    @Override
    public void login(String extra) {
        // The login call is posted to the UI thread after a 200 ms Timer delay. The result arrives
        // in onActivityResult with GMApp.GMLOGIN_RequestCode, not here.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                timer.cancel(); // 只执行一次，结束Timer线程
                // A TimerTask runs on the Timer's own background thread, so the SDK login call is
                // handed over to the UI thread.
                ActivityManager.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gmApp.GMLogin("","");

                    }
                });
            }
        }, 200);

    }

    @Override
    public void logout(String extra) {
        // Logout only raises the channel event; nothing is sent to the SDK.
        triggerLogoutEvent();
    }

    @Override
    public void pay(String userInfo, String orderId, String subject, double amount) {
        logs("pay_userInfo : "+userInfo);
        try {
            // userInfo must be a JSON object holding every key read below. RoleLevel, VIP and
            // Ratio must be decimal integer strings. A missing key ends in the JSONException
            // catch, while a non-numeric value throws NumberFormatException, which this catch does
            // not handle.
            JSONObject json = new JSONObject(userInfo);
            String RoleID = json.getString("RoleID");
            int RoleLevel = Integer.parseInt(json.getString("RoleLevel"));
            String RoleName = json.getString("RoleName");
            String ZoneID = json.getString("ZoneID");
            String ZoneName = json.getString("ZoneName");
            String GuildName = json.getString("GuildName");
            int VIP = Integer.parseInt(json.getString("VIP"));
            String ProductName = json.getString("ProductName");
            String ProductDesc = json.getString("ProductDesc");
            int Ratio  = Integer.parseInt(json.getString("Ratio"));
            String ExtraData = json.getString("UserID");

            // The product id is looked up under the Java string form of the double: an amount of
            // 6.0 becomes the key "6.0", so the moneyfid table must use keys written that way. A
            // missing key throws JSONException in the log line, before GMPay is reached.
            JSONObject json_payid = new JSONObject(payid);
            Log.d("TAG", "money: "+amount+json_payid.getString(""+amount)+json_payid.toString());
            gmApp.GMPay(json_payid.getString(""+amount), ZoneID,RoleID,RoleName,RoleLevel,orderId,new GMInterface.GMPayResult() {
                @Override
                public void OnError(String s) {

                }

                @Override
                public void OnSuccess(Object o) {

                String ret = o.toString();
                }
            }, VIP,0L,0);



        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    @Override
    public void onExit() {
        triggerExitEvent();
    }

    @Override
    public void reportEnterZone(String userInfo) {
    }

    @Override
    public void reportCreateRole(String userInfo) {
        // Type 1 reaches an empty switch case, so creating a role sends nothing to GMAnalysis.
        submitExtraData(1, userInfo);
    }

    @Override
    public void reportLoginRole(String userInfo) {
        submitExtraData(2, userInfo);
    }

    @Override
    public void reportLevelUp(String userInfo) {
        submitExtraData(3, userInfo);
    }

    public void submitExtraData(int type, String userInfo) {
        logs("type : " + type + " userInfo : " + userInfo);
        try {
            // Every field is read before the switch, so a missing key stops every report type
            // through the JSONException catch. RoleLevel is read with getInt here, while Diamond
            // and VIP go through parseInt and must be integer strings.
            JSONObject json = new JSONObject(userInfo);
            int money = Integer.parseInt(json.getString("Diamond"));
            String RoleID = json.getString("RoleID");
            int role_level = json.getInt("RoleLevel");
            String RoleName = json.getString("RoleName");
            String ZoneID = json.getString("ZoneID");
            String ZoneName = json.getString("ZoneName");
            String GuildName = json.getString("GuildName");
            int VIP = Integer.parseInt(json.getString("VIP"));
            String CreateTime = json.getString("CreateTime");
            String ExtraData = json.getString("UserID");

            // The codes come from the report methods above: 2 sends InGame, 3 sends LevelUp, and 1
            // or any other value sends nothing.
            switch (type) {

                case 1:
                    break;
                case 2:
                     gmAnalysis.InGame(ZoneID,RoleID,RoleName,role_level);
                    break;
                case 3:
                     gmAnalysis.LevelUp(ZoneID,RoleID,RoleName,role_level);
                    break;
                default:
                    break;

            }




        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void logs(String msg){
        // Messages go out at error level under the tag twsdk, and only after initialize has set
        // is_debug.
        if (is_debug){
            Log.e("twsdk",msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GMApp.GMLOGIN_RequestCode with RESULT_OK carries the login extras. A missing extra becomes an
        // empty string, and "uin" is filled with the nickname.
        if(requestCode == GMApp.GMLOGIN_RequestCode && resultCode == Activity.RESULT_OK){
            ActivityManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The privacy screen is requested on every successful login result, before the
                    // extras are read.
                    gmApp.GMShowPrivacy();
                }
            });
            // data and its extras must be non-null here, because both are dereferenced without a
            // check.
            Bundle bundle = data.getExtras();
            String uid =  bundle.get("UserId") == null ? "" : bundle.get("UserId").toString();
            String token =  bundle.get("UserSign") == null ? "" : bundle.get("UserSign").toString();
            String name =  bundle.get("NickName") == null ? "" : bundle.get("NickName").toString();

            try {
                JSONObject json = new JSONObject();
                json.put("uid",uid);
                json.put("uin",name);
                json.put("token",token);
                triggerLoginEvent(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Every activity result, including the login one, is also passed to the billing helper
        // when GMApp holds one. A false return means the helper did not consume that result.
        if (GMApp.mIabHelper != null) {
            // 交给 Google 支付处理回调
            if (!GMApp.mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                // 未被IABUtil处理的回调
                Log.i("GooglePlay支付","进行回调");
            } else {
                Log.i("GooglePlay支付","onActivityResult结果已被IABUtil处理.");
            }
        }


    }
}
