/*
 * Robolectric tests of the account screens — login choice, account login, saved accounts, welcome,
 * account web pages, privacy, guest upgrade tip and the WeChat answer — each reached the way a
 * user or page reaches it. Tests set up PlatformServer, boot through Harness, open screens with
 * Harness.open or openNext, and press buttons with tap or Harness.click. started follows the
 * activities a screen launches, and Harness.returnResult hands a finished screen's result back to
 * the one that opened it. Accounts are written straight to storage with saveAccount, and page
 * script calls go through js on their own thread. tearDown restores the default Locale, which the
 * privacy test changes.
 */
package com.lornevio.sdk.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jrgame.fr.Harness;
import com.jrgame.fr.wxapi.WXEntryActivity;
import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.GMSqliteBase;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.GMWeixinAPI;
import com.lornevio.sdk.module.CommomDialog;
import com.lornevio.sdk.module.GMDialog;
import com.lorvaren.ChannelLoginTest;
import com.lorvaren.MainAgent;
import com.nirvana.unity.NirvanaPlayerActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/** Jobs 8 to 14 and 33: the account screens, run from where their users start them. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Captured when the test instance is created, before any test changes it, so tearDown can put
     * it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        // The privacy test sets a Chinese locale; without restoring it, later tests would get
        // translated texts and their English label and toast checks would fail.
        Locale.setDefault(locale);
        Harness.reset();
    }

    /** Clicks the first view with a click handler whose text or description contains the label. */
    public static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Text matching is a case-insensitive substring search over the whole window, so a label
        // such as "Log in" can match several views.
        activity.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Drops matches without a click handler, such as a caption sharing the label, so the click
        // lands on a control; the first one left in tree order is pressed.
        found.removeIf(view -> !view.hasOnClickListeners());
        assertFalse(label + " is missing", found.isEmpty());
        found.get(0).performClick();
    }

    /** The next activity started, with its request code. */
    private static IntentForResult started(String type) {
        // Waits until a start is queued, then asserts the class and returns the request code with
        // the intent.
        Harness.nextStarted();
        IntentForResult next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
        assertEquals(type, next.intent.getComponent().getClassName());
        return next;
    }

    private static void toast(String text) {
        // Toasts appear asynchronously, so the latest toast's text is polled until it equals the
        // expected text.
        Harness.waitFor("the message " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity screen, String name, String password) {
        ((EditText) screen.findViewById(Harness.id("txtUserName"))).setText(name);
        ((EditText) screen.findViewById(Harness.id("txtPwd"))).setText(password);
    }

    private static Map<String, String> saveAccount(String name, int regType) throws Exception {
        Thread.sleep(2); // a later login time
        ContentValues account = new ContentValues();
        // The id is the name's hash masked to 16 bits, 0 to 65535, so a given name always gets the
        // same id.
        account.put("UserId", name.hashCode() & 0xffff);
        account.put("UserSign", "sign-" + name);
        account.put("UserKey", "key-" + name);
        account.put("UserName", name);
        account.put("Password", "pw-" + name);
        account.put("RegType", regType);
        GMUsersManage users = new GMUsersManage(RuntimeEnvironment.getApplication());
        users.Save(account);
        // An empty condition returns the current login, which after Save is the account just
        // written.
        return users.getCurrentLogin("");
    }

    /** Calls the page bridge as a page's script does: by name, on the bridge's own thread. */
    private static void js(Activity page, String method, Object... args) throws Exception {
        // "Android" is the name the page's script uses to reach the bridge.
        Object bridge = shadowOf((WebView) page.findViewById(Harness.id("webView"))).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            // Only methods marked @JavascriptInterface count, since a page's script can reach only
            // those.
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, args));
                new Thread(call, "JavaBridge").start();
                // The bridge method runs on a separate thread named JavaBridge, and get blocks
                // until it returns; a failure inside it surfaces here as an ExecutionException.
                call.get();
                Harness.waitFor("the bridge", () -> true);
                return;
            }
        }
        // Reached only when no open method has that name.
        fail(method + " is not open to the page");
    }

    private static String resultExtra(Activity screen, String key) {
        // Checks RESULT_OK first, so a cancelled screen fails the test here rather than returning
        // a null extra.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getStringExtra(key);
    }

    // ---- 8 Login choice screen

    @Test
    public void registerOnTheChoiceScreenLogsInWithTheNewAccount() throws Exception {
        PlatformServer server = Harness.platform();
        Harness.boot();
        GMMainActivity choice = Harness.openNext(GMMainActivity.class);
        // With the default config, the WeChat button has no click handler.
        assertFalse(choice.findViewById(Harness.id("btnWechat")).hasOnClickListeners());
        Harness.click(choice, "btnRegister");
        IntentForResult reg = started(GMUserActivity.class.getName());
        // The registration page is started for a result with request code 1001.
        assertEquals(1001, reg.requestCode);
        GMUserActivity page = Harness.open(reg.intent);
        // The page's own web form never runs here, so the account it would register is added to
        // the server directly.
        int userId = server.addAccount("newplayer", "secret01"); // what the page registered
        js(page, "RegSuccess", "newplayer", "secret01");
        assertEquals("newplayer secret01", resultExtra(page, "UserName") + " " + resultExtra(page, "Password"));
        // Registering also sends the "registered" AdAction hit.
        Harness.waitFor("the registered hit", () -> server.hits().stream().anyMatch(h -> "registered".equals(h.get("AdAction"))));
        Harness.returnResult(choice, page);
        Harness.waitFor("the login", choice::isFinishing);
        // The choice screen logs in with the returned name and password, then finishes with the
        // server's user id.
        assertEquals(String.valueOf(userId), resultExtra(choice, "UserId"));
        // The new account is stored with RegType 1003.
        assertEquals("1003", new GMUsersManage(choice).getCurrentLogin("UserName='newplayer'").get("RegType"));
    }

    @Test
    public void choiceScreenButtonsFollowTheConfigAndTheOutsideApps() throws Exception {
        // Registration and guest play are turned off and WeChat is turned on.
        PlatformServer server = Harness.platform("OpenRegister", "0", "OpenGuest", "0", "isOpenWechat", "1");
        Harness.boot();
        GMMainActivity choice = Harness.openNext(GMMainActivity.class);
        // Turned-off buttons show the login_register1 and login_guest1 drawables.
        assertEquals(res("login_register1"), shadowOf(choice.findViewById(Harness.id("btnRegister")).getBackground()).getCreatedFromResId());
        assertEquals(res("login_guest1"), shadowOf(choice.findViewById(Harness.id("btnGuest")).getBackground()).getCreatedFromResId());
        // Pressing the turned-off buttons starts nothing and sends no guest login request.
        Harness.click(choice, "btnRegister");
        Harness.click(choice, "btnGuest");
        Harness.waitFor("any work", () -> true);
        assertNull(shadowOf(choice).getNextStartedActivity());
        assertFalse(server.requests().toString().contains("GuestLogin"));

        Harness.click(choice, "btnWechat");
        // WeChat is on in the config, but with the app missing the button only shows a message.
        toast("WeChat is not installed");

        tap(choice, "Facebook");
        IntentForResult facebook = started("com.facebook.FacebookActivity");
        // Cancelling Facebook's login activity shows "Login cancelled".
        shadowOf(choice).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        toast("Login cancelled");

        tap(choice, "Account");
        GMLoginActivity login = Harness.open(started(GMLoginActivity.class.getName()).intent);
        // With registration off, the account login screen hides its own register button.
        assertEquals(View.GONE, login.findViewById(Harness.id("btnRegister")).getVisibility());
    }

    /**
     * Looks up a drawable's resource id by name, to compare with the id a button's background was
     * created from.
     */
    private static int res(String drawable) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(drawable, "drawable", app.getPackageName());
    }

    @Test
    public void wechatButtonIsDeadForAListedVersion() throws Exception {
        // WeChat is on, but the Android entry in undisplayWechatVersion leaves the button with no
        // click handler.
        Harness.platform("isOpenWechat", "1", "undisplayWechatVersion", "ios-3,Android-1");
        Harness.boot();
        GMMainActivity choice = Harness.openNext(GMMainActivity.class);
        assertFalse(choice.findViewById(Harness.id("btnWechat")).hasOnClickListeners());
    }

    // ---- 9 Account login screen, 10 Saved accounts

    @Test
    public void accountLoginFromTheChoiceScreenPrefillsTheLastAccountAndLogsIn() throws Exception {
        PlatformServer server = Harness.platform();
        int userId = server.addAccount("player01", "pw-player01");
        Harness.boot();
        saveAccount("player01", 1003);
        // The guest is saved after player01, yet the name field below shows player01, so the
        // prefill passes over the RegType 1001 row.
        saveAccount("guest0001", 1001);
        GMMainActivity choice = Harness.openNext(GMMainActivity.class);
        tap(choice, "Account");
        IntentForResult next = started(GMLoginActivity.class.getName());
        // The account login screen is started with request code 1000.
        assertEquals(1000, next.requestCode);
        GMLoginActivity login = Harness.open(next.intent);
        assertEquals("player01", ((TextView) login.findViewById(Harness.id("txtUserName"))).getText().toString());
        tap(login, "Log in");
        Harness.waitFor("the login", login::isFinishing);
        // The login's result reaches the choice screen, which finishes with the same user id, and
        // that id is now the current login.
        Harness.returnResult(choice, login);
        assertTrue(choice.isFinishing());
        assertEquals(String.valueOf(userId), resultExtra(choice, "UserId"));
        assertEquals(String.valueOf(userId), new GMUsersManage(choice).getCurrentLogin("").get("UserId"));
    }

    @Test
    public void loginScreenChecksInputAndTellsWhyALoginFails() throws Exception {
        PlatformServer server = Harness.platform();
        server.addAccount("player01", "secret01");
        NirvanaPlayerActivity game = Harness.boot();
        GMLoginActivity login = Harness.open(new Intent(game, GMLoginActivity.class));
        // A name that is too short and a password containing a space get the same message.
        for (String[] bad : new String[][]{{"short", "secret01"}, {"player01", "sec ret01"}}) {
            ShadowToast.reset();
            type(login, bad[0], bad[1]);
            tap(login, "Log in");
            toast("User name and password must be 6 to 32 characters without spaces");
        }
        type(login, "gmtest789632145", "789632145"); // the console only when the platform turns Debug on
        tap(login, "Log in");
        toast("Wrong user name or password");
        // Turning Debug on makes the same test account open the console instead of failing.
        GMStatic.getGMConfig().set("Debug", "1");
        type(login, "gmtest789632145", "789632145");
        tap(login, "Log in");
        started(GMControlActivity.class.getName());
        // The next failure shows the same message as before, so the old toast is cleared;
        // otherwise the wait would pass at once.
        ShadowToast.reset();
        type(login, "player01", "wrongpass");
        tap(login, "Log in");
        toast("Wrong user name or password");
        // Both links open the account web page, with Action FindPW or Reg.
        tap(login, "Forgot password");
        IntentForResult page = started(GMUserActivity.class.getName());
        assertEquals("FindPW", page.intent.getStringExtra("Action"));
        tap(login, "Register");
        assertEquals("Reg", started(GMUserActivity.class.getName()).intent.getStringExtra("Action"));
        // With no active network, a valid login shows a network error and the screen stays open.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, "player01", "secret01");
        tap(login, "Log in");
        toast("Network error, please try again");
        assertFalse(login.isFinishing());
        tap(login, "Close");
        // Close ends the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void savedAccountTappedInTheListIsLoggedIn() throws Exception {
        PlatformServer server = Harness.platform();
        int userId = server.addAccount("player01", "pw-player01");
        NirvanaPlayerActivity game = Harness.boot();
        saveAccount("player01", 1003);
        saveAccount("player02", 1003);
        GMLoginActivity login = Harness.open(new Intent(game, GMLoginActivity.class));
        tap(login, "Saved accounts");
        IntentForResult next = started(GMUserListActivity.class.getName());
        // The saved-accounts list is started with request code 1003.
        assertEquals(1003, next.requestCode);
        GMUserListActivity list = Harness.open(next.intent);
        // Rows run newest first: player02 was saved last and is row 0, so row 1 is player01, and
        // its stored password comes back.
        list.findViewById(Harness.id("username1")).performClick();
        assertEquals("pw-player01", resultExtra(list, "Password"));
        // Returning the picked account to the login screen logs it in.
        Harness.returnResult(login, list);
        Harness.waitFor("the login", login::isFinishing);
        assertEquals(String.valueOf(userId), resultExtra(login, "UserId"));
    }

    @Test
    public void savedAccountsShowTheTenNewestAndDeleteRedrawsTheList() throws Exception {
        Harness.platform();
        NirvanaPlayerActivity game = Harness.boot();
        // Saves account0 to account10, eleven named accounts, followed by one guest.
        for (int i = 0; i < 11; i++) {
            saveAccount("account" + i, 1003);
        }
        saveAccount("guest0001", 1001);
        GMUserListActivity list = Harness.open(new Intent(game, GMUserListActivity.class));
        for (int i = 0; i < 10; i++) {
            // Only the ten newest named accounts are listed, account10 down to account1; account0
            // and the guest are left out.
            assertEquals("account" + (10 - i), ((TextView) list.findViewById(Harness.id("username" + i))).getText().toString());
            assertEquals(View.VISIBLE, list.findViewById(Harness.id("f" + i)).getVisibility());
        }
        // Each click on row 0's button deletes the top row: first account10, then account9.
        list.findViewById(Harness.id("btn0")).performClick();
        list.findViewById(Harness.id("btn0")).performClick();
        // Nine stored named accounts remain, 11 minus 2, so the list starts at account8 and its
        // tenth row is hidden.
        assertEquals(9, new GMUsersManage(list).GetUserList(1003, 20).size());
        assertEquals("account8", ((TextView) list.findViewById(Harness.id("username0"))).getText().toString());
        assertEquals(View.INVISIBLE, list.findViewById(Harness.id("f9")).getVisibility());
        tap(list, "Close");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }

    // ---- 11 Welcome screen

    @Test
    public void welcomeScreenCountsDownAgainAfterSwitchOrManageAndReturnsTheLogin() throws Exception {
        Harness.platform();
        NirvanaPlayerActivity game = Harness.boot();
        GMWecomeActivity empty = Harness.open(new Intent(game, GMWecomeActivity.class));
        // With no stored login, Continue leaves the screen open.
        tap(empty, "Continue"); // no login to return yet
        assertFalse(empty.isFinishing());
        Map<String, String> user = saveAccount("player01", 1003);
        GMWecomeActivity welcome = Harness.open(new Intent(game, GMWecomeActivity.class));
        // The screen text is read as bracketed views; the greeting's comma is a full-width comma.
        assertTrue(Harness.screen(welcome).contains("[Welcome，player01] [player01] [Account]"));
        tap(welcome, "Switch account");
        // Switching accounts opens the choice screen with request code 1000.
        assertEquals(1000, started(GMMainActivity.class.getName()).requestCode);
        tap(welcome, "Manage account");
        IntentForResult manage = started(GMUserActivity.class.getName());
        assertEquals("Main", manage.intent.getStringExtra("Action"));
        GMUserActivity page = Harness.open(manage.intent);
        // Backing out of the management page and returning its result restarts the countdown,
        // which must end the screen within 3 to 7 seconds.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        long back = System.currentTimeMillis();
        Harness.returnResult(welcome, page);
        Harness.waitFor("the countdown", welcome::isFinishing);
        long seconds = (System.currentTimeMillis() - back) / 1000;
        assertTrue(seconds + " s", seconds >= 3 && seconds <= 7);
        // The finished welcome screen hands back the stored login's sign and id.
        assertEquals(user.get("UserSign"), resultExtra(welcome, "UserSign"));
        assertEquals(user.get("UserId"), resultExtra(welcome, "UserId"));
    }

    // ---- 12 Account web pages

    @Test
    public void accountPagesLoadTheirUrlKeepTheirOwnLinksAndGoBackWithResultZero() throws Exception {
        Harness.platform();
        NirvanaPlayerActivity game = Harness.boot();
        saveAccount("player01", 1003);
        // The local test address the account pages are loaded from.
        String domain = "http://127.0.0.1:18480/APPUser/";
        // Each pair is an Action and the page path it loads; an unknown Action such as Other loads
        // Main.
        String[][] pages = {{"ChangePW", "ChangePW"}, {"FindPW", "findpw"}, {"Reg", "reg"}, {"upgradeUser", "upgradeUser"}, {"Other", "Main"}};
        GMUserActivity page = null;
        for (String[] action : pages) {
            page = Harness.open(new Intent(game, GMUserActivity.class).putExtra("Action", action[0]));
            String url = shadowOf((WebView) page.findViewById(Harness.id("webView"))).getLastLoadedUrl();
            // TypeId is the saved account's RegType 1003 and UserKey its key; the URL ends in a
            // _t= value that varies, so only its start is compared.
            assertTrue(url, url.startsWith(domain + action[1] + "?&TypeId=1003&GameId=1001&SystemId=3&AdsId=0"
                    + "&UserKey=key-player01&Lang=en&ChannelId=1&isHeader=0&_t="));
        }
        WebView web = page.findViewById(Harness.id("webView"));
        // A link on the account pages' own path stays in the WebView: the override returns true
        // and loads it there.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://127.0.0.1/APPUser/info"));
        assertEquals("https://127.0.0.1/APPUser/info", shadowOf(web).getLastLoadedUrl());
        // A link to another host is handed to the system as an ACTION_VIEW intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/help");
        Intent view = Harness.nextStarted();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/help", view.getAction() + " " + view.getDataString());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back ends the page with result 0.
        assertEquals(0, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageBridgeOpensScreensAndAppsAndClosesThePage() throws Exception {
        Harness.platform();
        NirvanaPlayerActivity game = Harness.boot();
        GMUserActivity page = Harness.open(new Intent(game, GMUserActivity.class).putExtra("Action", "Main"));
        for (Class<?> screen : new Class<?>[]{GMMainActivity.class, GMLoginActivity.class, GMWecomeActivity.class, GMPayActivity.class}) {
            // Bridge names drop GM and Activity from the class name: GMMainActivity becomes
            // OpenMain and GMWecomeActivity OpenWecome; each starts its screen with request code
            // 1000.
            js(page, "Open" + screen.getSimpleName().replaceAll("GM|Activity", ""));
            assertEquals(1000, started(screen.getName()).requestCode);
        }
        assertTrue(page.isFinishing());
        // GiveGift ends the page with RESULT_OK and the gift id under Action.
        js(page, "GiveGift", "gift7");
        assertEquals("gift7", resultExtra(page, "Action"));
        // CloseUserManage then sets the result to 0.
        js(page, "CloseUserManage");
        assertEquals(0, shadowOf(page).getResultCode());
        js(page, "GiveGift", "gift7");
        // CloseOpenView also sets 0, even right after GiveGift set a result.
        js(page, "CloseOpenView");
        assertEquals(0, shadowOf(page).getResultCode());
        // ClosePay returns the order number under OrderSN.
        js(page, "ClosePay", 0, "GM5");
        assertEquals("GM5", resultExtra(page, "OrderSN"));
        js(page, "OpenTest");
        started(GMControlActivity.class.getName());

        js(page, "OpenBrowser", "http://example.com/a"); // no stock browser: the default one
        Intent browser = Harness.nextStarted();
        assertEquals("null http://example.com/a", browser.getComponent() + " " + browser.getDataString());
        // Comm.OpenBrowser takes the same route as the bridge: with no stock browser, the intent
        // has no component.
        Comm.OpenBrowser(page, "http://example.com/c");
        assertNull(Harness.nextStarted().getComponent());
        ComponentName stock = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        ResolveInfo stockBrowser = new ResolveInfo();
        stockBrowser.activityInfo = new ActivityInfo();
        // Makes the stock browser resolvable for a browser intent, after which OpenBrowser targets
        // it directly.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(browser).setComponent(stock), stockBrowser);
        js(page, "OpenBrowser", "http://example.com/a");
        assertEquals(stock, Harness.nextStarted().getComponent());
        js(page, "OpenDefaultBrowser", "http://example.com/b");
        assertEquals("http://example.com/b", Harness.nextStarted().getDataString());
        js(page, "OpenFBPage", "http://fb.example/p");
        assertEquals("http://fb.example/p", Harness.nextStarted().getDataString());
        install("com.facebook.katana");
        js(page, "OpenFBPage", "http://fb.example/p");
        assertEquals("fb://facewebmodal/f?href=http%3A%2F%2Ffb.example%2Fp", Harness.nextStarted().getDataString());
        install("com.example.other");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        // OpenApp starts the launcher activity that resolves for the named package.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(launcher, info);
        js(page, "OpenApp", "com.example.other");
        assertEquals("com.example.other.Main", Harness.nextStarted().getComponent().getClassName());
    }

    /**
     * Installs a package with the given name and signatures in the shadow package manager.
     */
    private static PackageInfo install(String name, Signature... signatures) {
        PackageInfo app = new PackageInfo();
        app.packageName = name;
        app.signatures = signatures;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        return app;
    }

    // ---- 13 Privacy

    @Test
    public void privacyTextFollowsTheCountryAndAgreeNeedsTheTick() throws Exception {
        // The language is always zh and only the country changes: MY falls back to the simplified
        // text, FR to the English one.
        String[][] countries = {{"CN", "隐私政策"}, {"TW", "隱私權政策（台灣）"}, {"HK", "私隱政策（香港）"}, {"MY", "隐私政策"}, {"FR", "Privacy Policy"}};
        PrivacyActivity privacy = null;
        for (String[] country : countries) {
            Locale.setDefault(new Locale("zh", country[0]));
            // A new activity per locale, since the text is chosen when the screen is created.
            privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
            String text = ((TextView) privacy.findViewById(Harness.id("txtPrivacy"))).getText().toString();
            assertTrue(country[0] + ": " + text, text.startsWith(country[1] + "\n"));
        }
        // Agree does nothing until the checkbox is ticked.
        tap(privacy, "Agree");
        assertFalse(privacy.isFinishing());
        privacy.findViewById(Harness.id("cbAgree")).performClick();
        tap(privacy, "Agree");
        assertTrue(privacy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
    }

    // ---- 14 Guest upgrade tip

    /** Moves a stored time the given number of days into the past. */
    public static void backdate(String table, String column, String where, String value, int days) {
        Context app = RuntimeEnvironment.getApplication();
        ContentValues old = new ContentValues();
        // The day count is multiplied in long arithmetic; with int the product would overflow
        // after 24 days. For example, 3 days is 259,200,000 ms before now, stored as a string.
        old.put(column, String.valueOf(System.currentTimeMillis() - days * 24 * 3600_000L));
        // where holds a single ? placeholder, which value fills.
        new GMSqliteBase(app, Comm.getSqliteDB(app), table, null).Update(where, value, old);
    }

    private static long tips() {
        // Counts every CommomDialog shown since the test began, so the number only grows.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof CommomDialog).count();
    }

    @Test
    public void guestTipAfterTwoDaysOpensTheUpgradePageWhichLogsInTheUpgradedAccount() throws Exception {
        PlatformServer server = Harness.platform();
        int userId = server.addAccount("upgraded01", "secret01");
        NirvanaPlayerActivity game = Harness.boot();
        // Returns the channel's guest login to the game, which makes the current login a guest.
        Harness.returnResult(game, ChannelLoginTest.guestLogin(game));
        Harness.nextStarted(); // the privacy screen
        Field agentsApp = MainAgent.class.getDeclaredField("gmApp");
        agentsApp.setAccessible(true);
        // Reads the game agent's private gmApp field, whose CheckGuest decides whether the tip is
        // shown.
        GMApp gmApp = (GMApp) agentsApp.get(NirvanaPlayerActivity.agent);
        String guestId = new GMUsersManage(game).getCurrentLogin("").get("UserId");

        gmApp.CheckGuest(); // a fresh guest login gets no tip
        assertEquals(0, tips());
        // Moving guest logins three days back makes the guest eligible, and the first check shows
        // a tip.
        backdate("Users", "LoginTime", "RegType=?", "1001", 3);
        gmApp.CheckGuest();
        gmApp.CheckGuest(); // the tip was just shown
        assertEquals(1, tips());
        // Backdating the stored tip time by three days lets the tip show again.
        backdate("GMData", "GMValue", "GMKey=?", "GuestUpTipTime_" + guestId, 3);
        gmApp.CheckGuest();
        assertEquals(2, tips());
        CommomDialog tip = (CommomDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are playing as a guest. Upgrade to a full account to keep your progress.",
                ((TextView) tip.findViewById(Harness.id("content"))).getText().toString());
        // Showing the tip writes its time, within the last minute.
        assertTrue(Long.parseLong(new GMData(game).get("GuestUpTipTime_" + guestId)) > System.currentTimeMillis() - 60_000);

        // The tip's submit button opens the upgrade page.
        tip.findViewById(Harness.id("submit")).performClick();
        IntentForResult upgrade = started(GMUserActivity.class.getName());
        assertEquals("upgradeUser", upgrade.intent.getStringExtra("Action"));
        GMUserActivity page = Harness.open(upgrade.intent);
        // The page reports the upgraded account, which is logged in; the game's agent then
        // receives the server's user id as uid.
        js(page, "UpgradeUserSuccess", "upgraded01", "secret01");
        Harness.waitFor("the login", page::isFinishing);
        Harness.returnResult(game, page);
        assertTrue(NirvanaPlayerActivity.agent.lastEventData.contains("\"uid\":\"" + userId + "\""));
        gmApp.CheckGuest(); // no longer a guest
        assertEquals(2, tips());
    }

    // ---- 33 WeChat answer

    /** The certificate the WeChat SDK expects of an installed WeChat app, read from that SDK. */
    private static Signature wechatCertificate() throws Exception {
        // Reads the certificate the WeChat SDK checks from that SDK's own class, so the fake
        // installed app passes its check.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        return new Signature((String) certificate.get(null));
    }

    /** WeChat answers the login request: its callback activity hands the response on. */
    private static void wechatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // A WXEntryActivity is created and handed the response directly, as WeChat's callback
        // would; it must finish afterwards.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void wechatAnswerLogsInAndTheChoiceScreenReturnsTheLogin() throws Exception {
        Harness.platform("isOpenWechat", "1");
        Harness.boot();
        install("com.tencent.mm", wechatCertificate());
        GMMainActivity choice = Harness.openNext(GMMainActivity.class);
        // While waiting for WeChat the status is 1; a cancelled or denied answer sets it to 0 and,
        // a second later, the choice screen is still open.
        for (int refused : new int[]{BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED}) {
            Harness.click(choice, "btnWechat");
            assertEquals(1, GMWeixinAPI.Wechat_Callback_Status);
            wechatAnswers(refused, null);
            assertEquals(0, GMWeixinAPI.Wechat_Callback_Status);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(choice.isFinishing());
        }
        Harness.click(choice, "btnWechat");
        // An empty code is refused by the platform, and the status becomes 3.
        wechatAnswers(BaseResp.ErrCode.ERR_OK, ""); // the platform refuses an empty code
        Harness.waitFor("the refused login", () -> GMWeixinAPI.Wechat_Callback_Status == 3);
        GMDialog spinner = new GMDialog(choice);
        spinner.LoadShow("wait");
        spinner.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Showing and dismissing a GMDialog leaves the latest dialog hidden once the main looper
        // has run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Harness.click(choice, "btnWechat");
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "wxcode01");
        // A real code gets the platform's login and status 5; a second later the choice screen has
        // finished.
        Harness.waitFor("the platform's login", () -> GMWeixinAPI.Wechat_Callback_Status == 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(choice.isFinishing());
        Map<String, String> user = new GMUsersManage(choice).getCurrentLogin("");
        // The stored WeChat account is named WC followed by its user id and has RegType 1007; the
        // choice screen returns the same id.
        assertEquals("WC" + user.get("UserId") + " 1007", user.get("UserName") + " " + user.get("RegType"));
        assertEquals(user.get("UserId"), resultExtra(choice, "UserId"));
    }
}
