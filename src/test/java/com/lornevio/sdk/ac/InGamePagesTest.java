/*
 * Checks how GMApp opens in-game web pages and the in-app browser's menu. start() boots the game
 * activity through PlatformDataTest, drops what the boot started, logs a player in, and reads the
 * private gmApp field of NirvanaPlayerActivity.agent. Each test then calls GMApp methods and reads
 * the started intent through next(). One test opens GMOpenViewActivity with that intent and drives
 * the GMWebView menu.
 */
package com.lornevio.sdk.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jrgame.fr.Harness;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.PlatformDataTest;
import com.lornevio.sdk.module.GMWebView;
import com.lorvaren.MainAgent;
import com.nirvana.unity.NirvanaPlayerActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import platform.PlatformServer;

/** Job 22: the in-game web pages the game opens through the SDK, and the in-app browser's menu. */
@RunWith(RobolectricTestRunner.class)
public class InGamePagesTest {
    /**
     * Local platform server address, so the URLs built here and the ones the SDK fills in can be
     * compared as plain strings.
     */
    private static final String BASE = "http://127.0.0.1:" + PlatformServer.HTTP_PORT;
    private PlatformServer server;
    private NirvanaPlayerActivity game;

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** The game's GMApp, with a player logged in. */
    private GMApp start(String... config) throws Exception {
        // Optional key/value pairs set platform config values, such as GMWebSiteURL.
        server = Harness.platform(config);
        game = PlatformDataTest.boot();
        // Discards the activity the boot started, so next() returns only what the test's own calls
        // start.
        shadowOf(game).getNextStartedActivityForResult();
        PlatformDataTest.account(game);
        // gmApp is private to MainAgent, so it is read by reflection from the static agent.
        Field gmApp = MainAgent.class.getDeclaredField("gmApp");
        gmApp.setAccessible(true);
        return (GMApp) gmApp.get(NirvanaPlayerActivity.agent);
    }

    private IntentForResult next() {
        Harness.nextStarted();
        return shadowOf(game).getNextStartedActivityForResult();
    }

    @Test
    public void webSiteOpensTheInAppBrowserWithItsPlaceholdersFilledAndItsMenuWorks() throws Exception {
        // Every bracketed placeholder must be filled: GameId 1001, SystemId 3, Channel 1, UserKey
        // K1, the given server, role name and level, Lang en, and an empty Sign.
        start("GMWebSiteURL", BASE + "/ingame/?GameId=[GameId]&SystemId=[SystemId]&Channel=[ChannelId]&UserKey=[UserKey]"
                + "&ServerId=[ServerId]&RoleName=[RoleName]&RoleLevel=[RoleLevel]&Lang=[Lang]&Sign=[Sign]").GMWebSite("298", "r9", "Hero", 20);
        IntentForResult opened = next();
        assertEquals(1006, opened.requestCode);
        String url = BASE + "/ingame/?GameId=1001&SystemId=3&Channel=1&UserKey=K1&ServerId=298&RoleName=Hero&RoleLevel=20&Lang=en&Sign=";
        assertEquals(url, opened.intent.getStringExtra("URL"));

        GMOpenViewActivity page = Harness.open(opened.intent);
        GMWebView web = page.findViewById(Harness.id("webView"));
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        // The menu is the first child of the web view's second child. Children 0 to 4 go back, go
        // forward, reload, share (hidden until setButtonShare) and close the page.
        ViewGroup menu = (ViewGroup) ((ViewGroup) web.getChildAt(1)).getChildAt(0);
        shadow.pushEntryToHistory("a");
        shadow.pushEntryToHistory("b");
        menu.getChildAt(0).performClick();
        assertEquals("javascript:apppay.pageTransfer(-1) 1", shadow.getLastLoadedUrl() + " " + shadow.getGoBackInvocations());
        menu.getChildAt(1).performClick();
        assertEquals("javascript:apppay.pageTransfer(1) 1", shadow.getLastLoadedUrl() + " " + shadow.getGoForwardInvocations());
        menu.getChildAt(2).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(View.GONE, menu.getChildAt(3).getVisibility());
        web.setButtonShare(true);
        assertEquals(View.VISIBLE, menu.getChildAt(3).getVisibility());

        // The menu starts aligned to the bottom; setMenuTop(true) must set the top rule and clear
        // the bottom rule to 0.
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) menu.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, place.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        web.setMenuTop(true);
        place = (RelativeLayout.LayoutParams) menu.getLayoutParams();
        assertEquals(RelativeLayout.TRUE + " 0", place.getRule(RelativeLayout.ALIGN_PARENT_TOP) + " " + place.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // Alpha 128 is 0x80, so #336699 at that alpha must equal #80336699.
        web.setMenuBackgroundColor("#336699");
        web.setMenuBackgroundAlpha(128);
        assertEquals(Color.parseColor("#80336699"), ((ColorDrawable) menu.getBackground()).getColor());
        menu.getChildAt(4).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void eventPagesWebViewAndUserManageOpenTheirScreens() throws Exception {
        GMApp gmApp = start();
        // Event 5 needs both AddTime.txt and Data.json. In its URL, ServerId becomes 298, RoleName
        // Hero, UserKey K1, GameId 1001 and Version 3. Gift takes G9 from the map, and the unknown
        // Nope becomes empty.
        server.putFile("/Event/5/AddTime.txt", "1");
        server.putFile("/Event/5/Data.json", "{\"Url\":\"" + BASE + "/e?S=[ServerId]&N=[RoleName]&K=[UserKey]&G=[GameId]&V=[Version]&X=[Gift]&Z=[Nope]\"}");
        gmApp.GMActivity("5", "298", "Hero", Map.of("Gift", "G9"));
        IntentForResult opened = next();
        assertEquals(GMOpenViewActivity.class.getName() + " 10000", opened.intent.getComponent().getClassName() + " " + opened.requestCode);
        assertEquals(BASE + "/e?S=298&N=Hero&K=K1&G=1001&V=3&X=G9&Z=", opened.intent.getStringExtra("URL"));

        // Event 6 has AddTime.txt but no Data.json, so the SDK shows the "have not data" toast
        // instead of opening a page.
        server.putFile("/Event/6/AddTime.txt", "1");
        gmApp.GMActivity("6", "298", "Hero", null);
        Harness.waitFor("the notice", () -> "have not data".equals(ShadowToast.getTextOfLatestToast()));

        // OpenWebView passes the URL through unchanged with request 10000; OpenUserManage starts
        // GMUserActivity with the same request code and Action Main.
        gmApp.OpenWebView(BASE + "/news");
        opened = next();
        assertEquals(GMOpenViewActivity.class.getName() + " 10000 " + BASE + "/news", opened.intent.getComponent().getClassName()
                + " " + opened.requestCode + " " + opened.intent.getStringExtra("URL"));
        gmApp.OpenUserManage();
        opened = next();
        assertEquals(GMUserActivity.class.getName() + " 10000 Main", opened.intent.getComponent().getClassName()
                + " " + opened.requestCode + " " + opened.intent.getStringExtra("Action"));
    }
}
