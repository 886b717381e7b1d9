/*
 * Boots the game against the local platform server and drives the channel agent the way the game
 * does: initialisation, payment, logout and exit, and role reports. The checks read the agent's
 * lastEvent and the analytics hits the server logged. ROLE is role JSON left open at its end, so
 * each test can close it with a brace or add pay fields, and it sets the level through %d. A
 * separate test runs the monitor service on Robolectric's main looper and counts its log lines as
 * ticks.
 */
package com.lorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.jrgame.fr.Harness;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMAppListener;
import com.lornevio.sdk.GMConfig;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.PlatformDataTest;
import com.lornevio.sdk.ac.GMGooglePayActivity;
import com.nirvana.android.ActivityManager;
import com.nirvana.channel.ChannelAgent;
import com.nirvana.channel.ConfigHelper;
import com.nirvana.unity.NirvanaPlayerActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import platform.PlatformServer;

/** Jobs 3 (beyond StartTest), 5, 7 and 32: the channel agent as the game drives it, and the monitor service. */
@RunWith(RobolectricTestRunner.class)
public class MainAgentTest {
    /**
     * Left without a closing brace: callers append "}" or extra pay fields before closing it. %d
     * fills RoleLevel.
     */
    private static final String ROLE = "{\"Diamond\":\"5\",\"RoleID\":\"r9\",\"RoleLevel\":\"%d\",\"RoleName\":\"Hero\",\"ZoneID\":\"z2\","
            + "\"ZoneName\":\"Zone\",\"GuildName\":\"g\",\"VIP\":\"1\",\"CreateTime\":\"1\",\"UserID\":\"10001\"";

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /**
     * Boots through PlatformDataTest and returns the agent that the game activity created during
     * its onCreate.
     */
    private static ChannelAgent boot() throws Exception {
        PlatformDataTest.boot();
        return NirvanaPlayerActivity.agent;
    }

    @Test
    public void initializeTurnsOnDebugKeepsTheMoneyTableAndDefaultsThePackageType() throws Exception {
        PlatformServer server = Harness.platform();
        // Cleared first, so the assertion after boot shows that initialising switched debug on.
        MainAgent.is_debug = false;
        ChannelAgent agent = boot();
        assertTrue(MainAgent.is_debug);
        assertEquals("initialized true", agent.lastEvent + " " + agent.lastEventData);
        // An amount of 6.0 with the subject gem leads to the item code com.jrgame.fr.gem60,
        // checked two lines down.
        agent.pay(String.format(ROLE, 3) + ",\"ProductName\":\"p\",\"ProductDesc\":\"d\",\"Ratio\":\"1\"}", "o1", "gem", 6.0);
        assertEquals(GMGooglePayActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        assertEquals("com.jrgame.fr.gem60", GMStatic.getItemCode());

        // With no package type the SDK asks for the googleplay config.
        server.publishConfig("1001", "googleplay", "4", Map.of("Marker", "1"));
        // The empty third argument is the package type. The Marker override published just above
        // is what proves the googleplay config, not the default one, was loaded.
        new GMApp(ActivityManager.getActivity(), ConfigHelper.getConfig("GMkeys"), "", "1");
        assertEquals("googleplay", GMStatic.getPackageType());
        // The config loads asynchronously, so this polls until Marker reads 1.
        Harness.waitFor("the googleplay config", () -> GMStatic.getGMConfig().get("Marker").equals("1"));
    }

    @Test
    public void withoutAnAnswerForTheConfigVersionTheDefaultConfigIsLoaded() throws Exception {
        // Only the server is started, with no game or config published, so its requests for config
        // files get 404 answers.
        PlatformServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Harness.open(new Intent(app, NirvanaPlayerActivity.class));
        GMConfig config = new GMConfig(app);
        // The wait ends once PaymentModeRule is non-empty, which here only the default config
        // supplies.
        Harness.waitFor("the default config", () -> !config.get("PaymentModeRule").isEmpty());
        assertTrue(config.isDefaultConfig());
        assertEquals("http://api.vendor.example", config.get("APIDomain"));
        Harness.nextStarted();
    }

    @Test
    public void logoutAndExitSendTheirEvents() throws Exception {
        Harness.platform();
        ChannelAgent agent = boot();
        // Each call replaces lastEvent, so each check runs right after its own call.
        agent.logout("");
        assertEquals("logout", agent.lastEvent);
        agent.onExit();
        assertEquals("exit", agent.lastEvent);
    }

    @Test
    public void roleReportsSendInGameAndLevelUpAndKeepTheRole() throws Exception {
        PlatformServer server = Harness.platform();
        ChannelAgent agent = boot();
        PlatformDataTest.account(RuntimeEnvironment.getApplication());
        // Facebook's app-event debug logging lets the final assertion find the level event in
        // ShadowLog.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        // Of the three reports that follow, only the level-20 login report yields an InGame hit,
        // as the single-item list below requires.
        agent.reportCreateRole(String.format(ROLE, 1) + "}");
        agent.reportLoginRole(String.format(ROLE, 1).replace("GuildName", "Guild") + "}");
        agent.reportLoginRole(String.format(ROLE, 20) + "}");
        Harness.waitFor("the InGame hit", () -> !sent(server).isEmpty());
        // Each hit is reduced to its Action, ServerId, RoleId, RoleName, RoleLv and UserKey
        // values, so K1 is the user key the hit carried.
        assertEquals(List.of("InGame z2 r9 Hero 20 K1"), sent(server));
        assertEquals("r9", GMStatic.getRoleId());
        // The locally kept role level follows the latest login report: 20, not 1.
        assertEquals("20", new GMUsersManage(RuntimeEnvironment.getApplication()).getRoleInfo("player01").get("RoleLevel"));

        agent.reportLevelUp(String.format(ROLE, 21) + "}");
        // The LevelUp hit arrives after the InGame one, so this waits for a second entry and reads
        // index 1.
        Harness.waitFor("the LevelUp hit", () -> sent(server).size() == 2);
        assertEquals("LevelUp z2 r9 Hero 21 K1", sent(server).get(1));
        // The level-up also logs a Facebook fb_mobile_level_achieved event whose _valueToSum is
        // the new level, 21.
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
                .anyMatch(log -> log.msg.contains("\"fb_mobile_level_achieved\"") && log.msg.contains("\"_valueToSum\":21")));
    }

    /**
     * Gives one string per analytics hit, built from these fields in this order, which the
     * assertions above compare.
     */
    private static List<String> sent(PlatformServer server) {
        return PlatformDataTest.hits(server, "Action", "ServerId", "RoleId", "RoleName", "RoleLv", "UserKey");
    }

    @Test
    public void monitorServiceTicksEvery500MillisecondsUntilDestroyed() {
        // create() alone starts the ticking, yet no tick has run until the main looper is
        // advanced.
        ServiceController<GMAppListener> monitor = Robolectric.buildService(GMAppListener.class).create();
        assertEquals(0, ticks());
        // 500 ms of idle time gives the first tick. A further 1000 ms gives two more, for 3 in
        // all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, ticks());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks());
        monitor.destroy();
        // After destroy the count stays at 3 however long the looper idles, so destroying the
        // service stops the ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks());
    }

    private static long ticks() {
        // A tick is any log line tagged Service whose message contains 次数.
        return ShadowLog.getLogsForTag("Service").stream().filter(log -> log.msg.contains("次数")).count();
    }
}
