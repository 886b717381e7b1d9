/*
 * Robolectric tests that boot the game through Harness against a local PlatformServer and check
 * what the SDK exchanges with it: the versioned config held by GMConfig, per-event data fetched
 * and cached by GMEvent, and the analytics hits and third-party events sent by GMAPI, GMAnalysis
 * and GMAppsflyer. Each test first sets up the server, optionally with config overrides, then
 * boots, then publishes files or calls SDK methods. The SDK answers on other threads, so results
 * are polled with Harness.waitFor. The static helpers boot, account and hits are public so other
 * tests can reuse the same setup.
 */
package com.lornevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.jrgame.fr.Harness;
import com.lornevio.base.Comm;
import com.lornevio.base.GMSqliteBase;
import com.nirvana.unity.NirvanaPlayerActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import platform.PlatformServer;

/** Jobs 20, 21 and 23: the config and events the platform serves, the analytics it receives. */
@RunWith(RobolectricTestRunner.class)
public class PlatformDataTest {

    /**
     * Runs after every test, even one that failed midway, so the next test starts from a reset
     * Harness.
     */
    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** The game activity once the whole config is stored and its channel agent has asked for login. */
    public static NirvanaPlayerActivity boot() throws Exception {
        NirvanaPlayerActivity game = Harness.boot();
        // Consuming the next started activity is the point at which, per the contract above, the
        // config is stored and the login request has been made.
        Harness.nextStarted();
        return game;
    }

    /** Saves player01, user key K1, as the current account. */
    public static void account(Context context) {
        ContentValues account = new ContentValues();
        account.put("UserName", "player01");
        account.put("UserKey", "K1");
        // The analytics test relies on this account, since every hit it checks carries UserKey K1.
        new GMUsersManage(context).Save(account);
    }

    /** The analytics hits that have the first field, each as its fields joined by spaces. */
    public static List<String> hits(PlatformServer server, String... fields) {
        // fields[0] both selects the hits and leads each line, so a later field a hit lacks prints
        // as "null" (StringJoiner writes null that way). For example, hits(server, "Action") on a
        // hit {Action=ExitApp} gives "ExitApp". fields must not be empty, or fields[0] throws.
        return server.hits().stream().filter(hit -> hit.containsKey(fields[0]))
                .map(hit -> Arrays.stream(fields).map(hit::get).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    @Test
    public void configFollowsTheServersVersionAndItsGettersHaveDefaults() throws Exception {
        // PaymentMode is served empty, so getPaymentMode falls back to its default; the three
        // getters are read together as one string, "2 1 1".
        PlatformServer server = Harness.platform("PaymentMode", "");
        boot();
        GMConfig config = GMStatic.getGMConfig();
        assertEquals("2 1 1", config.getPaymentMode() + " " + config.getOpenRegister() + " " + config.getOpenGuest());
        // Each printed entry ends in \r\n, so including it makes the match cover the whole
        // APIDomain value and not just its prefix.
        assertTrue(config.printConfig().contains("APIDomain=" + server.baseUrl() + "\r\n"));
        assertEquals("3", config.getConfig().get("SystemId"));

        // A stored default config is replaced once the server answers, even with the same version.
        config.setDefaultConfig();
        // Version 1 is published with PaymentMode 0. The check must still store it, because the
        // stored config is only a default, and the wait below ends only once isDefaultConfig turns
        // false.
        server.publishConfig("1001", "googleplay", "1", Map.of("PaymentMode", "0"));
        config.CheckVersion();
        Harness.waitFor("the server's config", () -> !config.isDefaultConfig());
        assertEquals(server.baseUrl() + " 0", config.get("APIDomain") + " " + config.getPaymentMode());

        // Marker is a key only version 4 carries, so waiting for it shows exactly when this config
        // replaced the previous one.
        server.publishConfig("1001", "googleplay", "4", Map.of("PaymentMode", "1", "Marker", "4"));
        config.CheckVersion();
        Harness.waitFor("version 4", () -> config.get("Marker").equals("4"));
        assertEquals("4 1", config.get("Version") + " " + config.getPaymentMode());

        // A version whose config cannot be had is not stored, so the next check asks again.
        server.putFile("/Android/Version/1001/googleplay.txt", "5");
        config.CheckVersion();
        Harness.waitFor("the version 5 config request", () -> server.requests().contains("GET /Android/Config/1001/googleplay_5.json"));
        // After the request is seen, the pause gives the failed fetch time to finish, so Version
        // still being 4 shows nothing was stored.
        Thread.sleep(300);
        assertEquals("4", config.get("Version"));
    }

    @Test
    public void eventsAreStoredOnceAndDownloadedAgainOnlyWhenTheirAddTimeChanges() throws Exception {
        PlatformServer server = Harness.platform();
        NirvanaPlayerActivity game = boot();
        // AddTime 100 with no stored copy: the first request downloads Data.json.
        server.putFile("/Event/7/AddTime.txt", "100");
        server.putFile("/Event/7/Data.json", "{\"Url\":\"a\"}");
        assertEquals("{\"Url\":\"a\"}", event(game, "7"));
        // A changed AddTime (200) makes GMEvent download the data again, so the new Url b is
        // returned.
        server.putFile("/Event/7/AddTime.txt", "200");
        server.putFile("/Event/7/Data.json", "{\"Url\":\"b\"}");
        assertEquals("{\"Url\":\"b\"}", event(game, "7"));
        // New data under the same AddTime is not fetched; the stored b is returned.
        server.putFile("/Event/7/Data.json", "{\"Url\":\"c\"}");
        assertEquals("{\"Url\":\"b\"}", event(game, "7"));
        server.putFile("/Event/7/AddTime.txt", "300");
        // AddTime changes but the data is empty, so the stored b is kept rather than overwritten.
        server.putFile("/Event/7/Data.json", "");
        assertEquals("{\"Url\":\"b\"}", event(game, "7"));
        // Only one row exists for event 7 after three downloads, so each download replaces the
        // stored row instead of adding one.
        assertEquals(1, new GMSqliteBase(game, Comm.getSqliteDB(game), "Event", null).Count("EventId=7"));

        assertNull(event(game, "8")); // no AddTime: no data

        // Two events asked of one instance each reach their own listener.
        server.putFile("/Event/9/AddTime.txt", "100");
        server.putFile("/Event/9/Data.json", "{\"Url\":\"9\"}");
        // A single GMEvent instance serves both requests below, so its listeners must not
        // overwrite each other.
        GMEvent events = new GMEvent(game);
        CompletableFuture<String> seven = new CompletableFuture<>(), nine = new CompletableFuture<>();
        events.getEvent("7", seven::complete);
        events.getEvent("9", nine::complete);
        Harness.waitFor("both events", () -> seven.isDone() && nine.isDone());
        assertEquals("{\"Url\":\"b\"} {\"Url\":\"9\"}", seven.get() + " " + nine.get());
    }

    /**
     * Uses a fresh GMEvent per call and blocks until the listener has run; the value is whatever
     * the listener received, null for an event without AddTime.
     */
    private static String event(Context context, String id) throws Exception {
        CompletableFuture<String> data = new CompletableFuture<>();
        new GMEvent(context).getEvent(id, data::complete);
        Harness.waitFor("event " + id, data::isDone);
        return data.get();
    }

    @Test
    public void analyticsKeepTheRoleAndSendTheirHitsAndEvents() throws Exception {
        PlatformServer server = Harness.platform();
        NirvanaPlayerActivity game = boot();
        account(game);
        // Debug logging of Facebook app events makes the SDK write them to the log, where
        // ShadowLog captures the tutorial event checked below.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Sends the "registered" hit that the AdAction check below finds, with the boot's bundle
        // id, version and SystemId.
        new GMAPI(game).Analysis_AdWords("registered");
        GMAnalysis analysis = new GMAnalysis(game);
        analysis.InGame("z2", "r9", "Hero", 20);
        analysis.LevelUp("z3", "r9", "Hero", 21);
        analysis.OpenGMMainActivity();
        // The second OpenGMMainActivity sends no hit: the expected list holds exactly one, and it
        // carries the role from the last LevelUp (z3 r9 Hero 21).
        analysis.OpenGMMainActivity();
        analysis.Complete_Teaching("z3", "r9", "Hero", 22);
        analysis.ExitApp("z4", "r8", "Hero", 23);
        // ExitApp is the last call made, so once its hit arrives the list comparison below can
        // run; that comparison also requires the hits in call order.
        Harness.waitFor("the ExitApp hit", () -> hits(server, "Action").contains("ExitApp"));
        assertTrue(hits(server, "AdAction", "AdBundleId", "appversion", "SystemId", "AdRdid").contains("registered com.jrgame.fr 1.0 3 null"));
        assertEquals(List.of("InGame z2 r9 Hero 20 K1 1001 3 en null", "LevelUp z3 r9 Hero 21 K1 1001 3 en null",
                "OpenGMMainActivity z3 r9 Hero 21 K1 1001 3 en null", "Complete_Teaching z3 r9 Hero 22 K1 1001 3 en null",
                "ExitApp z4 r8 Hero 23 K1 1001 3 en null"),
                hits(server, "Action", "ServerId", "RoleId", "RoleName", "RoleLv", "UserKey", "GameId", "SystemId", "Lang", "AdsId"));
        // Complete_Teaching reaches Facebook as the fb_mobile_tutorial_completion event.
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
                .anyMatch(log -> log.msg.contains("\"fb_mobile_tutorial_completion\"")));
        // The role from the last call (ExitApp: z4, r8, level 23) is kept in GMStatic and stored
        // for player01, with the level as the string "23".
        assertEquals("z4 r8 23", GMStatic.getServerId() + " " + GMStatic.getRoleId() + " " + GMStatic.getRoleLevel());
        assertEquals(Map.of("ServerId", "z4", "RoleId", "r8", "RoleName", "Hero", "RoleLevel", "23"), new GMUsersManage(game).getRoleInfo("player01"));

        // AppsFlyer's debug log records each event it sends, which appsflyerSent searches.
        AppsFlyerLib.getInstance().setDebugLog(true);
        GMAppsflyer appsflyer = new GMAppsflyer(game);
        appsflyer.LevelUp_Event("10001", 21);
        appsflyer.Login_Event("10001");
        appsflyer.Register_Event("10001");
        appsflyer.GMPay_Callback_Event("6.99", "USD", "z4", "10001");
        String user = "\"af_customer_user_id\":\"10001\"";
        appsflyerSent("af_level_achieved", "\"af_level\":21", user);
        appsflyerSent("af_login", user);
        appsflyerSent("af_complete_registration", user);
        // The purchase call passes no content type, yet category_a is sent, so GMAppsflyer
        // supplies that value itself.
        appsflyerSent("af_purchase", "\"af_revenue\":\"6.99\"", "\"af_currency\":\"USD\"", "\"af_content_id\":\"z4\"", "\"af_content_type\":\"category_a\"");
    }

    /** Waits for AppsFlyer's debug record of the event it sends, with the given values. */
    private static void appsflyerSent(String event, String... values) {
        // The logged JSON has escaped quotes, so backslashes are removed before matching. Only
        // lines starting "data: " count, and each must name the event and contain every expected
        // value.
        Harness.waitFor("AppsFlyer's " + event, () -> ShadowLog.getLogs().stream().map(log -> log.msg.replace("\\", ""))
                .anyMatch(msg -> msg.startsWith("data: ") && msg.contains("\"eventName\":\"" + event + "\"")
                        && Arrays.stream(values).allMatch(msg::contains)));
    }
}
