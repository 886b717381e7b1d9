/*
 * Drives the developer console under Robolectric from seeded state to its result handling. The
 * test saves a guest account, writes stored data and config, and sets a package signature, then
 * opens GMControlActivity. It checks the startup log, then what each button starts or sends to the
 * platform server, and how onActivityResult routes each result. Harness supplies the server, view
 * ids, clicks and waits. next() reads the started activities one by one, so its calls must follow
 * the clicks in the same order.
 */
package com.lornevio.sdk.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.facebook.FacebookActivity;
import com.jrgame.fr.Harness;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMConfig;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.PlatformDataTest;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/** Job 29: the developer console. Its built-in key points outside this machine; the test run sends such HTTP to the stand-in (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class GMControlActivityTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test so that whatever Harness set up does not carry over into the next
        // test.
        Harness.reset();
    }

    /**
     * Calls Harness.nextStarted() first, then takes the console's next started-for-result entry;
     * each call consumes one entry.
     */
    private static IntentForResult next(Activity console) {
        Harness.nextStarted();
        return shadowOf(console).getNextStartedActivityForResult();
    }

    @Test
    public void consoleLogsItsStartAndItsButtonsAndResultsReachTheirCalls() throws Exception {
        PlatformServer server = Harness.platform();
        Application app = RuntimeEnvironment.getApplication();
        // Guest account with UserId 10001 and key K1; the log later must show UserKey=K1, and
        // GuestUpTipTime_10001 below is keyed on the same id.
        ContentValues guest = new ContentValues();
        guest.put("UserName", "guest01");
        guest.put("UserId", 10001);
        guest.put("UserKey", "K1");
        guest.put("RegType", 1001);
        new GMUsersManage(app).Save(guest);
        GMData data = new GMData(app);
        data.set("giftcode", "G7");
        data.set("promoCode", "P8");
        data.set("GuestUpTipTime_10001", "1");
        GMConfig config = new GMConfig(app);
        config.set("isOpenWechat", "0");

        // Signature("0102") holds the hex bytes {1, 2}. The next line builds the expected hash the
        // same way: the SHA digest of those two bytes, Base64 with DEFAULT flags. That output ends
        // in a newline, which is why the expected log text runs KeyHash straight into UserKey.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0102")};
        String keyHash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(new byte[]{1, 2}), Base64.DEFAULT);

        GMControlActivity console = Harness.open(new Intent(app, GMControlActivity.class));
        String log = ((TextView) console.findViewById(Harness.id("Content"))).getText().toString();
        // Only fragments are matched, so other log lines may vary; ADID is expected with an empty
        // value.
        for (String part : new String[]{"初始化\n", "PackName=com.jrgame.fr\r\nKeyHash=" + keyHash + "UserKey=K1\r\n", "giftcode=G7\r\n",
                "promoCode=P8\r\n", "ADID=\r\n", "isOpenWechat=0\r\n"}) {
            assertTrue(part + " in " + log, log.contains(part));
        }
        // Waits until the console has filled PaymentModeRule in config, so later clicks see its
        // default config.
        Harness.waitFor("the console's default config", () -> !config.get("PaymentModeRule").isEmpty());

        Harness.click(console, "GMLogin");
        IntentForResult login = next(console);
        assertEquals(GMMainActivity.class.getName() + " 1000", login.intent.getComponent().getClassName() + " " + login.requestCode);
        Harness.click(console, "GMPay");
        IntentForResult pay = next(console);
        assertEquals(GMGooglePayActivity.class.getName() + " 1002", pay.intent.getComponent().getClassName() + " " + pay.requestCode);
        Harness.click(console, "GMShare");
        IntentForResult site = next(console);
        assertEquals(1006, site.requestCode);
        assertTrue(site.intent.getStringExtra("URL").contains("ServerId=298&RoleId=1095&"));
        Harness.click(console, "btnLineShare");
        assertEquals("market://details?id=jp.naver.line.android", next(console).intent.getDataString());
        // btnGMAnaysis must return within one second; its platform hits arrive later and are
        // awaited below, with ExitApp as the last one.
        long clicked = System.currentTimeMillis();
        Harness.click(console, "btnGMAnaysis");
        assertTrue("the main thread was held", System.currentTimeMillis() - clicked < 1000);
        Harness.waitFor("the ExitApp hit", () -> PlatformDataTest.hits(server, "Action").contains("ExitApp"));
        // Each hit is reduced to its Action, ServerId and RoleLv in arrival order: four actions on
        // server 2888, level 50 for the first and 51 for the rest.
        assertEquals(List.of("InGame 2888 50", "LevelUp 2888 51", "Complete_Teaching 2888 51", "ExitApp 2888 51"),
                PlatformDataTest.hits(server, "Action", "ServerId", "RoleLv"));

        List<Integer> billing = new ArrayList<>();
        // Swaps the shared billing helper for one that records each request code and returns
        // false, so the console still handles every result itself; the final list proves that all
        // three results were offered to it.
        GMApp.mIabHelper = new IabHelper(console, "") {
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent result) {
                billing.add(requestCode);
                return false;
            }
        };
        // A login result for request 1000 with UserId 10001 must start PrivacyActivity with
        // request 1007 and show a dialog with the guestuptip text.
        console.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("UserId", "10001").putExtra("UserSign", "S"));
        IntentForResult privacy = next(console);
        assertEquals(PrivacyActivity.class.getName() + " 1007", privacy.intent.getComponent().getClassName() + " " + privacy.requestCode);
        assertEquals(Res.getString(app, "guestuptip"), ((TextView) ShadowDialog.getLatestDialog().findViewById(Harness.id("content"))).getText());

        // Request 1000000 carries order GM5; the console must report it in a toast ending in
        // GM5|1.
        console.onActivityResult(1000000, Activity.RESULT_OK, new Intent().putExtra("OrderSN", "GM5"));
        Harness.waitFor("the vendor pay notice", () -> "收到回调:GM5|1".equals(ShadowToast.getTextOfLatestToast()));

        // The button clicked here is the last child of the column that holds the Content log; it
        // must start FacebookActivity.
        ViewGroup column = (ViewGroup) console.findViewById(Harness.id("Content")).getParent();
        column.getChildAt(column.getChildCount() - 1).performClick();
        IntentForResult facebook = next(console);
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        // A cancelled result with a null intent must be logged as "cancel login" under the
        // GetFBFriends tag.
        console.onActivityResult(facebook.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("cancel login", ShadowLog.getLogsForTag("GetFBFriends").get(0).msg);
        assertEquals(List.of(1000, 1000000, facebook.requestCode), billing);
    }
}
