/*
 * Holds SDK-wide static state: a Context, lazily created GMData, GMConfig and GMAppsflyer helpers,
 * request code constants, and cached game, channel, server and role values. Each getter returns
 * its cached field and reads GMData when the field is null or empty, and each setter updates the
 * field and also writes the value to GMData. mContext must be set before a helper is first
 * requested, and getGMData must have run before any getter or setter that uses gmdata directly.
 */
package com.lornevio.sdk;

import android.content.Context;

import com.lornevio.base.GMData;

public class GMStatic {
    /**
     * The lazy getters below pass this Context to the helpers they create, so it must be assigned
     * first.
     */
    public static Context mContext;
    /**
     * 渠道ID
     */
    private static String ChannelId ="";

    /**
     * 游戏ID
     */
    private static String GameId ="";

    /**
     * 配置文件的URL路径
     */
    private static String ConfigURL ="";

    /**
     * 包类型
     */
    private static String PackageType="";

    /**
     * Reads GMData on every call without caching, and relies on gmdata having been created by
     * getGMData.
     */
    public static String getPayKey(){
        return gmdata.get("PayKey");
    }

    /**
     * Public, so it can also be assigned directly; getGMAppsflyer creates one only while it is
     * null.
     */
    public static GMAppsflyer gmAppsflyer;

    /**
     * GMData
     */
    private static GMData gmdata;

    /**
     * The only place gmdata is created; later calls return the same object.
     */
    public static GMData getGMData() {
        if (gmdata == null) {
            gmdata = new GMData(mContext);
        }
        return gmdata;
    }



    /**
     * GMConfig
     */
    private static GMConfig gmConfig;

    public static GMConfig getGMConfig() {
        if (gmConfig == null) {
            gmConfig = new GMConfig(mContext);
        }
        return gmConfig;
    }



    public static GMAppsflyer getGMAppsflyer() {
        if (gmAppsflyer == null) {
            gmAppsflyer = new GMAppsflyer(mContext);
        }
        return gmAppsflyer;
    }


    public static final int GMLOGIN_RequestCode = 1000;
    public static final int GMRegister_RequestCode = 1001;
    public static final int GMPAY_RequestCode = 1002;
    public static final int GMUSERLIST__RequestCode = 1003;      //用户列表界面
    public static final int GMGoogplay_RequestCode =1004;        //商务界面
    public static final int GMActivity_RequestCode =1006;        //游戏公告界面
    public static final int GMPrivacy_RequestCode=1007;            //隐私文档界面
    public static final int WechatPay_RequestCode = 1008;        //微信打开离线支付界面
    public static final int Channel_RequestCode = 1009;


    public static final int Orther_RequestCode =10000;
    public static final int GMUSER_RequestCode =10005;


    public static String getGameId() {
        // Null or empty counts as not cached, so until a value is set this getter asks GMData on
        // every call.
        if (GameId == null || GameId.equals("") || GameId.length() == 0) {
            GameId = gmdata.get("GameId");
        }
        return GameId;
    }

    public static void setGameId(String gameId) {
        GameId = gameId;
        gmdata.set("GameId", gameId);
    }

    public static String getChannelId() {
        if (ChannelId == null || ChannelId.equals("") || ChannelId.length() == 0) {
            ChannelId = gmdata.get("ChannelId");
        }
        return ChannelId;
    }

    public static void setChannelId(String channelId) {
        ChannelId = channelId;
        gmdata.set("ChannelId", channelId);
    }

    public static String getConfigURL() {
        if (ConfigURL == null || ConfigURL.equals("") || ConfigURL.length() == 0) {
            ConfigURL = gmdata.get("ConfigURL");
        }
        return ConfigURL;
    }

    public static void setConfigURL(String configURL) {
        ConfigURL = configURL;
        gmdata.set("ConfigURL", configURL);
    }

    public static String getPackageType() {
        if (PackageType == null || PackageType.equals("") || PackageType.length() == 0) {
            PackageType = gmdata.get("PackageType");
        }
        return PackageType;
    }

    public static void setPackageType(String packageType) {
        PackageType = packageType;
        gmdata.set("PackageType", packageType);
    }

    private static String ServerId = "";

    public static String getServerId() {
        if (ServerId == null || ServerId.equals("") || ServerId.length()<=0) {
            ServerId = gmdata.get("ServerId");
        }
        return ServerId;
    }

    public static void setServerId(String serverId) {
        ServerId = serverId;
        gmdata.set("ServerId", serverId);
    }

    private static String Extra = "";

    public static String getExtra() {
        if (Extra == null || Extra.equals("") || Extra.length()<=0) {
            Extra = gmdata.get("Extra");
        }
        return Extra;
    }

    public static void setExtra(String extra) {
        Extra = extra;
        gmdata.set("Extra", extra);
    }

    /**
     * Unlike most of the string fields, ItemCode and RoleName start as null rather than "", and
     * their getters treat both the same way.
     */
    private static String ItemCode;

    public static String getItemCode() {
        if (ItemCode == null || ItemCode.equals("") || ItemCode.length()<=0) {
            ItemCode = gmdata.get("ItemCode");
        }
        return ItemCode;
    }

    public static void setItemCode(String itemCode) {
        ItemCode = itemCode;
        gmdata.set("ItemCode", itemCode);
    }

    private static String RoleId = "";

    public static String getRoleId() {
        if (RoleId == null || RoleId.equals("") || RoleId.length()<=0) {
            RoleId = gmdata.get("RoleId");
        }
        return RoleId;
    }

    public static void setRoleId(String roleId) {
        RoleId = roleId;
        gmdata.set("RoleId", roleId);
    }

    private static String RoleName;

    public static String getRoleName() {
        if (RoleName == null || RoleName.equals("") || RoleName.length()<=0) {
            RoleName = gmdata.get("RoleName");
        }
        return RoleName;
    }

    public static void setRoleName(String roleName) {
        RoleName = roleName;
        gmdata.set("RoleName", roleName);
    }

    private static int RoleLevel;

    public static int getRoleLevel() {
        // A value of 0 means not cached, so a stored level of 0 is read again on each call;
        // Integer.valueOf throws NumberFormatException if the stored text is not an integer, for
        // example null or "".
        if (RoleLevel == 0) {
            RoleLevel = Integer.valueOf(gmdata.get("RoleLevel"));
        }
        return RoleLevel;
    }

    public static void setRoleLevel(int roleLevel) {
        RoleLevel = roleLevel;
        // Stored as text, so level 12 is written as "12" and parsed back by getRoleLevel.
        gmdata.set("RoleLevel", String.valueOf(roleLevel));
    }


    private static String WXAppId="";
    public static String getWXAppId() {
            if (WXAppId == null || WXAppId.equals("") ||WXAppId.length()<=0) {
                WXAppId = gmdata.get("WXAppId");
            }
            return WXAppId;
    }

    public static void setWXAppId(String appId){
            WXAppId=appId;
            gmdata.set("WXAppId",appId);
    }



    /**
     * Public mutable flag that starts as true.
     */
    public static boolean isFirstLogin = true;

}
