/*
 * Drives payments end to end. The game's channel agent starts a payment of 6.0 for a role, the SDK
 * chooses a pay screen according to the payment mode, and the screens, the web pay page or the
 * token app report the result back to the game. Each test logs player01 in through login() and
 * then calls pay(), which also wraps GMApp.gmPayResult so that the test's Answer sees every result
 * the game's agent receives. The platform server records every request, order and balance, and the
 * assertions check those. page() calls the pay page's JavaScript bridge on a separate thread.
 * Toasts, starts and requests are polled for because much of the work finishes later.
 */
package com.lornevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.jrgame.fr.Harness;
import com.lornevio.base.Comm;
import com.lornevio.base.GMSqliteBase;
import com.lornevio.sdk.ac.GMGooglePayActivity;
import com.lornevio.sdk.ac.GMLoginActivity;
import com.lornevio.sdk.ac.GMOpenViewActivity;
import com.lornevio.sdk.ac.GMPayActivity;
import com.lornevio.sdk.module.GMDialog;
import com.nirvana.unity.NirvanaPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/** Payments (jobs 6, 15 to 19, 31): from the game's pay call, the pay screens and the pay page, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * The item the 6.0 payment resolves to, and the token app's package; the token app's activity
     * is that package name followed by ".Pay".
     */
    static final String GEM = "com.jrgame.fr.gem60", TOKEN = "com.token.app";
    /**
     * The game's role and product fields. ZoneID s3, RoleID r7, RoleName Hero and RoleLevel 12
     * come back from GMStatic as the server id, role id, name and level, and renaming VIP makes a
     * payment go nowhere.
     */
    static final String ROLE = "{\"RoleID\":\"r7\",\"RoleLevel\":\"12\",\"RoleName\":\"Hero\",\"ZoneID\":\"s3\",\"ZoneName\":\"Z\","
            + "\"GuildName\":\"g\",\"VIP\":\"2\",\"ProductName\":\"Gems\",\"ProductDesc\":\"d\",\"Ratio\":\"10\",\"UserID\":\"u\"}";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Answer per test; a test that expects a second result sets done back to false before
     * reusing it.
     */
    final Harness.Answer result = new Harness.Answer();
    PlatformServer server;
    NirvanaPlayerActivity game;
    int userId;

    @After
    public void tearDown() throws Exception {
        // Skipped when login() never ran, since without a booted game there is nothing to drain.
        if (game != null) { // the platform answers in order: after this one, no earlier answer can reach the next test
            Harness.Answer last = new Harness.Answer();
            new GMAPI(app).getBalance(last);
            last.await();
        }
        Harness.reset();
    }

    /** Starts the game with these config values and logs player01 in; the stand-in knows the 6.0 item. */
    void login(String... config) throws Exception {
        server = Harness.platform(config);
        userId = server.addAccount("player01", "secret01");
        // The server knows this item at 6.99 USD; the payment of 6.0 finds it, while 7.0 finds
        // nothing.
        server.addItem(GEM, "6.99", "USD");
        game = Harness.boot();
        Harness.nextStarted(); // the login screen the game asked for
        GMLoginActivity login = Harness.open(new Intent(game, GMLoginActivity.class));
        GMAPI.Login("player01", "secret01", login, new GMDialog(login), false);
        Harness.waitFor("the login", login::isFinishing);
    }

    /** The game pays 6.0 through its channel agent; what the SDK answers it is recorded too. */
    void pay() {
        NirvanaPlayerActivity.agent.pay(ROLE, "cp-1", "Gems", 6.0);
        // The agent's callback is kept and called first, so the game still receives every result
        // before the test's Answer does. The wrapper replaces the callback only after agent.pay
        // returns, so only results delivered later reach the Answer.
        GMInterface.GMPayResult agents = GMApp.gmPayResult;
        GMApp.gmPayResult = new GMInterface.GMPayResult() {
            public void OnSuccess(Object r) { agents.OnSuccess(r); result.OnSuccess(r); }
            public void OnError(String r) { agents.OnError(r); result.OnError(r); }
        };
    }

    static void press(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their visible text and clicks the first match, so a label has to be
        // unique on its screen.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Calls the pay page's bridge as the page does: the object registered as "Android", on the bridge's thread. */
    static void page(GMPayActivity web, Consumer<GMPayActivity> call) throws Exception {
        // The bridge is the object the WebView registered under "Android", which is the pay
        // activity itself.
        GMPayActivity bridge = (GMPayActivity) shadowOf((WebView) web.findViewById(Harness.id("webView"))).getJavascriptInterface("Android");
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.setDaemon(true);
        thread.start();
        CountDownLatch done = new CountDownLatch(1);
        // Android calls a page's JavaScript interface off the main thread, so the call runs on its
        // own looper thread named JavaBridge while the test blocks on the latch until it returns.
        new Handler(thread.getLooper()).post(() -> { call.accept(bridge); done.countDown(); });
        done.await();
    }

    void toast(String text) {
        // String.valueOf turns a missing toast into "null", so startsWith never throws; matching
        // on the prefix also accepts longer messages.
        Harness.waitFor(text, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    void sent(String action) {
        Harness.waitFor(action, () -> server.requests().contains("POST /v2/SDKPayAPI.ashx?Action=" + action));
    }

    boolean sends(String action) {
        return server.requests().contains("POST /v2/SDKPayAPI.ashx?Action=" + action);
    }

    /** Logs in with the token app configured and the given PaymentMode. */
    void loginWithTokenApp(String paymentMode) throws Exception {
        login("PaymentMode", paymentMode, "TokenAppPackage", TOKEN, "TokenAppView", TOKEN + ".Pay",
                "TokenAppDownloadUrl", "http://127.0.0.1:18480/download/token.apk");
    }

    /** The token app's start for a result, if the screens have started it since the last look. */
    static ShadowActivity.IntentForResult tokenAppStarted(Activity screen) {
        ShadowActivity.IntentForResult next, found = null;
        // Drains every start-for-result recorded since the last look and keeps the last one aimed
        // at the token app's Pay activity; every other start is discarded.
        while ((next = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            found = new ComponentName(TOKEN, TOKEN + ".Pay").equals(next.intent.getComponent()) ? next : found;
        }
        return found;
    }

    static ShadowActivity.IntentForResult awaitTokenApp(Activity screen) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Harness.waitFor("the token app", () -> (started[0] = tokenAppStarted(screen)) != null);
        return started[0];
    }

    void installTokenApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = TOKEN;
        // Adds the token app's package to the shadow package manager, so that a lookup of TOKEN
        // finds it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void channelPayFindsTheItemByAmountAndPaysForTheRole() throws Exception {
        login();
        pay();
        assertEquals(GMGooglePayActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        // The 6.0 payment resolved to GEM, and the role fields were copied into GMStatic together
        // with the game's extra cp-1.
        assertEquals(GEM, GMStatic.getItemCode());
        assertEquals("s3 r7 Hero 12 cp-1", GMStatic.getServerId() + " " + GMStatic.getRoleId() + " " + GMStatic.getRoleName()
                + " " + GMStatic.getRoleLevel() + " " + GMStatic.getExtra());
        // The role is also saved locally for the user player01.
        assertEquals("r7", new GMUsersManage(game).getRoleInfo("player01").get("RoleId"));
        assertTrue(server.requests().contains("POST /v2/GetPaymentMode.ashx"));

        // An amount missing from the money table, or a missing field, pays nothing.
        NirvanaPlayerActivity.agent.pay(ROLE, "cp-2", "Gems", 7.0);
        NirvanaPlayerActivity.agent.pay(ROLE.replace("VIP", "Vip"), "cp-3", "Gems", 6.0);
        // GMStatic still holds cp-1, so neither later call got as far as the first one did.
        assertEquals("cp-1", GMStatic.getExtra());
    }

    @Test
    public void paymentModeComesFromThePlatformRuleOrElseTheConfig() throws Exception {
        login("PaymentMode", "0");
        pay(); // the rule answers 99: the configured web pay
        assertEquals(GMPayActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        // Once the server's rule is changed, the same payment opens the Google Play screen instead
        // of the web pay page.
        server.setPaymentMode(0, 2);
        pay();
        assertEquals(GMGooglePayActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        GMStatic.setPackageType("onestore"); // other packages do not ask the platform
        pay();
        assertEquals(GMPayActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        // Only the two googleplay payments asked the server for the mode; the onestore payment did
        // not.
        assertEquals(2, server.requests().stream().filter(r -> r.contains("GetPaymentMode")).count());
    }

    @Test
    public void webPayLoadsThePayPageAndReportsWhatItPaid() throws Exception {
        login("PaymentMode", "0");
        pay();
        GMPayActivity web = Harness.openNext(GMPayActivity.class);
        String url = shadowOf((WebView) web.findViewById(Harness.id("webView"))).getLastLoadedUrl();
        // The page URL begins with the server's APPRecharge path and the logged-in user's key,
        // then carries the role fields, the item and the extra.
        assertTrue(url, url.startsWith(server.baseUrl() + "/APPRecharge?&UserKey=" + new GMUsersManage(web).getLoginUserKey()));
        assertTrue(url, url.contains("&ServerId=s3&RoleId=r7&RoleName=Hero&RoleLevel=12&ItemCode=" + GEM + "&Extra=cp-1&"));

        page(web, bridge -> bridge.OpenGooglePlay("com.jrgame.fr.gem300")); // unpaid; isSelectPackage 0 keeps the game's item
        toast("Purchase failed");
        // Order GM1 is still created on the server, for the game's item and not for gem300.
        assertEquals(GEM, server.order("GM1").get("ItemCode"));
        assertFalse(sends("PayCallback"));

        // ClosePay with status 0 and an order number reports that number to the game as a success,
        // sends PaymentResult to the server and closes the page.
        page(web, bridge -> bridge.ClosePay(0, "GM5"));
        assertEquals("GM5", result.await().success);
        sent("PaymentResult");
        assertTrue(web.isFinishing());
    }

    @Test
    public void payPageOpensLinksPaysByGooglePlayAndReportsFailure() throws Exception {
        login("PaymentMode", "0", "isSelectPackage", "1");
        server.addItem("com.jrgame.fr.gem300", "29.99", "USD");
        pay();
        GMPayActivity web = Harness.openNext(GMPayActivity.class);
        WebView view = web.findViewById(Harness.id("webView"));
        page(web, bridge -> bridge.OpenView(server.baseUrl() + "/help"));
        Intent opened = Harness.nextStarted();
        assertEquals(GMOpenViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/help", opened.getStringExtra("URL"));
        // A URL with a non-web scheme is not loaded in the page; it is started as an intent that
        // carries the same URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wappay/x");
        assertEquals("weixin://wappay/x", Harness.nextStarted().getDataString());

        // Makes the next purchase succeed; without this call, purchases end unpaid, as in the
        // tests above.
        IabHelper.payNextPurchase(); // the page's own item, since isSelectPackage is 1
        page(web, bridge -> bridge.OpenGooglePlay("com.jrgame.fr.gem300"));
        assertEquals("GM1", result.await().success);
        assertEquals("com.jrgame.fr.gem300 paid", server.order("GM1").get("ItemCode") + " " + server.order("GM1").get("Status"));

        GMPayActivity again = Harness.open(new Intent(game, GMPayActivity.class));
        // Resetting done lets the same Answer take a second result.
        result.done = false;
        page(again, bridge -> bridge.ClosePay(1, ""));
        // ClosePay with status 1 reports the error "fail" to the game and closes the page.
        assertEquals("fail", result.await().error);
        assertTrue(again.isFinishing());
    }

    @Test
    public void googlePlayAtOnceBuysTheItemAndConfirmsItWithThePlatform() throws Exception {
        login();
        server.setPaymentMode(0, 1);
        IabHelper.payNextPurchase();
        pay();
        // With the server's rule set to pay at once, the purchase goes through without a pay
        // screen and the game gets order GM1.
        assertEquals("GM1", result.await().success);
        toast("Payment successful");
        Map<String, String> order = server.order("GM1");
        // The server's order ends up paid, with PayTypeId 30, a Google Play order number starting
        // "GPA." and the purchase JSON whose developerPayload is GM1.
        assertEquals("paid 30 " + GEM, order.get("Status") + " " + order.get("PayTypeId") + " " + order.get("ItemCode"));
        assertTrue(order.get("ChannelOrderSN").startsWith("GPA."));
        assertTrue(order.get("OriginalJson").contains("\"developerPayload\":\"GM1\""));
        sent("PaymentResult"); // answered with the amount and currency for AppsFlyer's purchase event
    }

    @Test
    public void unpaidOrUnverifiedPurchaseIsNotReportedToThePlatform() throws Exception {
        login();
        pay();
        GMGooglePayActivity screen = Harness.openNext(GMGooglePayActivity.class);
        press(screen, "Google Play");
        toast("Purchase failed");
        // Reflection reaches the screen's private purchase listener, to feed it a successful
        // result together with a purchase built here in the test. The SDK rejects that purchase
        // with a toast, leaves the order created, sends no PayCallback and gives the game no
        // result.
        Field listener = GMGooglePayActivity.class.getDeclaredField("mPurchaseFinishedListener");
        listener.setAccessible(true);
        ((IabHelper.OnIabPurchaseFinishedListener) listener.get(screen))
                .onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase("GPA.7", GEM, "GM0"));
        toast("Purchase could not be verified");
        assertEquals("created", server.order("GM1").get("Status"));
        assertFalse(sends("PayCallback"));
        assertFalse(result.done);
    }

    @Test
    public void tokenAppPaysTheOrderItIsStartedWith() throws Exception {
        loginWithTokenApp("0");
        installTokenApp();
        pay();
        GMPayActivity web = Harness.openNext(GMPayActivity.class);
        page(web, bridge -> bridge.OpenTokeAppPay(""));
        ShadowActivity.IntentForResult token = awaitTokenApp(web);
        // An empty argument still opens the token app with the current order GM1, the game's item
        // and request code 100000, and the server records PayTypeId 40 for the order.
        assertEquals("GM1 " + GEM + " 100000", token.intent.getStringExtra("OrderSN") + " " + token.intent.getStringExtra("ItemCode") + " " + token.requestCode);
        assertEquals("40", server.order("GM1").get("PayTypeId"));

        // The token app's OK result, carrying its own order number T-9, makes the order paid on
        // the server.
        shadowOf(web).receiveResult(token.intent, Activity.RESULT_OK, new Intent().putExtra("OrderSN", "GM1").putExtra("ChannelOrderSN", "T-9"));
        assertEquals("GM1", result.await().success);
        assertEquals("paid T-9", server.order("GM1").get("Status") + " " + server.order("GM1").get("ChannelOrderSN"));
    }

    @Test
    public void missingTokenAppIsDownloadedAndPaysOnceInstalled() throws Exception {
        loginWithTokenApp("3"); // the pay screen's Google Play button uses the token app
        // 20000 zero bytes are served at the download address given in the config.
        server.putFile("/download/token.apk", new byte[20000]);
        pay();
        GMGooglePayActivity screen = Harness.openNext(GMGooglePayActivity.class);
        press(screen, "Google Play");
        // Confirming the dialog starts the download; when it is done, an install intent for the
        // APK file is started and the progress dialog reads 100.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = Harness.nextStarted();
        toast("The token app is needed");
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(20000, new File(install.getData().getPath()).length());
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

        // Five seconds with the app still missing start nothing; once the app is installed, the
        // next check starts the token app for order GM1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, tokenAppStarted(screen));
        installTokenApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // checked each second
        Intent token = tokenAppStarted(screen).intent;
        assertEquals("GM1", token.getStringExtra("OrderSN"));
        // This result carries no OrderSN, unlike the one in the web page test, and the order still
        // ends up paid.
        shadowOf(screen).receiveResult(token, Activity.RESULT_OK, new Intent().putExtra("ChannelOrderSN", "T-1"));
        assertEquals("GM1", result.await().success);
        assertEquals("paid", server.order("GM1").get("Status"));
    }

    @Test
    public void payScreenShowsTheBalanceCopiesTheIdAndPaysFromTheBalance() throws Exception {
        login();
        // The screen shows 15, the balance of 10 plus the pending 5; after the payment from the
        // balance, the server holds 8.
        server.setBalance(userId, 10);
        server.addPending(userId, 5);
        pay();
        GMGooglePayActivity screen = Harness.openNext(GMGooglePayActivity.class);
        TextView cash = screen.findViewById(Harness.id("text_cash"));
        Harness.waitFor("the balance", () -> cash.getText().toString().equals("15"));
        assertEquals("" + userId, ((TextView) screen.findViewById(Harness.id("text_UserId"))).getText().toString());
        press(screen, "Copy ID");
        // The copied text is the user id prefixed with "ID:".
        assertEquals("ID:" + userId, ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText());
        toast("Copied");

        press(screen, "Pay with balance");
        assertEquals("GM1", result.await().success);
        toast("Payment successful");
        assertEquals(8, server.balance(userId));
        sent("PaymentResult");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void payScreenFailsWhenTheBalanceIsShortOrItIsClosed() throws Exception {
        login();
        // A balance of 6 does not cover the payment, so the game gets the error "fail" and the
        // screen closes.
        server.setBalance(userId, 6);
        pay();
        GMGooglePayActivity screen = Harness.openNext(GMGooglePayActivity.class);
        press(screen, "Pay with balance");
        assertEquals("fail", result.await().error);
        toast("Balance not enough");
        assertTrue(screen.isFinishing());

        result.done = false;
        // A fresh pay screen opened directly; its Close button also reports "fail" to the game.
        GMGooglePayActivity closed = Harness.open(new Intent(game, GMGooglePayActivity.class));
        press(closed, "Close");
        assertEquals("fail", result.await().error);
        assertTrue(closed.isFinishing());
    }

    @Test
    public void orderRecordsKeepWhatThePlatformHasNotConfirmed() throws Exception {
        login();
        server.setPaymentMode(0, 1);
        pay(); // unpaid: GM1 created only
        toast("Purchase failed");
        IabHelper.payNextPurchase();
        pay(); // GM2 paid and confirmed
        result.await();
        Harness.Answer refused = new Harness.Answer();
        // A callback for order GM9, which the server never created, is refused, and the SDK keeps
        // the callback's content locally in the GMOrderMend table.
        new GMAPI(game).GMPay_Callback(GMAPI.GMPayTypeId.CT_Google手機支付, "GM9", "GPA.9", "{}", refused);
        assertEquals("Unknown order", refused.await().error);
        ArrayList<Map<String, String>> mend = new GMSqliteBase(app, Comm.getSqliteDB(app), "GMOrderMend", new ContentValues())
                .getList("OrderSN,Content", null, null, null);
        assertEquals(1, mend.size());
        assertEquals("GM9", mend.get(0).get("OrderSN"));
        assertTrue(mend.get(0).get("Content").contains("GPA.9"));
        // One local record per order number with its status; after the next start, only GM9, the
        // order the server refused, is expected to remain.
        assertEquals("[GM1=0, GM2=3, GM9=1]", records());

        Harness.open(new Intent(app, NirvanaPlayerActivity.class)); // the next start of the game clears the settled ones
        Harness.nextStarted(); // and asks for login again
        Harness.waitFor("the cleared records", () -> records().equals("[GM9=1]"));
    }

    String records() {
        ArrayList<String> rows = new ArrayList<>();
        // Rows of GMGPListener's table ordered by ID, each written as OrderSN=Status, so the whole
        // list can be compared as a single string.
        for (Map<String, String> row : new GMGPListener(app).getDB().getList("OrderSN,Status", null, "ID", null)) {
            rows.add(row.get("OrderSN") + "=" + row.get("Status"));
        }
        return rows.toString();
    }
}
