/*
 * Drives the app through one launch as Android would, then through a second launch, and checks
 * each stage against the platform server that Harness.platform() returns. The application object
 * is checked first: its database, the Facebook SDK, the first-launch flag and the monitor service.
 * Next comes the launcher activity, opened from the package's launch intent, and then the game
 * activity that Harness.openNext() collects once the launcher finishes. The stages depend on their
 * order: the login request appears only after the config has been fetched. The second launch is
 * expected to finish at once because the first launch has already written its marker.
 */
package com.jrgame.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.lornevio.base.GMData;
import com.lornevio.sdk.GMAnalysis;
import com.lornevio.sdk.GMAppListener;
import com.lornevio.sdk.GMApplication;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.ac.GMMainActivity;
import com.lorvaren.MainAgent;
import com.nirvana.unity.NirvanaPlayerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

/** Jobs 1 to 3: the app as Android starts it, from the manifest's application and launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        // JUnit's @After runs this after every test, including one that stops on a failed
        // assertion.
        Harness.reset();
    }

    @Test
    public void appStartsFromTheManifestThroughTheLauncherToTheLoginRequest() throws Exception {
        PlatformServer server = Harness.platform();
        Application app = RuntimeEnvironment.getApplication();
        // 1 App start: the Application made its tables, set up Facebook, flagged the first launch
        // (no AnalysisURL is known yet, so nothing was sent) and started the monitor service.
        // The manifest names GMApplication; the tests run it as TestGMApplication (no Play services).
        assertTrue(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8)
                .contains("android:name=\"com.lornevio.sdk.GMApplication\""));
        assertTrue(app instanceof GMApplication);
        assertTrue(app.getDatabasePath(app.getPackageName() + "Lornevio_Data").exists());
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("1", new GMData(app).get("GMAnalysis_InApp"));
        boolean monitor = false;
        // Drains every service start the application recorded, because the monitor service need
        // not be the first one. Any started service whose component class is GMAppListener sets
        // the flag.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            monitor |= service.getComponent() != null && service.getComponent().getClassName().equals(GMAppListener.class.getName());
        }
        assertTrue(monitor);

        // 2 Launcher: the first launch writes its marker and waits for a tap.
        Activity launcher = Harness.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(new File(app.getFilesDir(), "permissionstf.txt").exists());
        // Nothing has been started yet, because the first launch stays on its own screen until the
        // button is tapped.
        assertNull(shadowOf(app).getNextStartedActivity());
        launcher.findViewById(R.id.perl).performClick();
        assertTrue(launcher.isFinishing());

        // 3 Channel init: settings stored, config fetched from the platform, activation analytics,
        // initialized event, login asked for (the login choice screen, request 1000).
        NirvanaPlayerActivity game = Harness.openNext(NirvanaPlayerActivity.class);
        assertTrue(NirvanaPlayerActivity.agent instanceof MainAgent);
        assertEquals("initialized", NirvanaPlayerActivity.agent.lastEvent);
        assertEquals("1001", GMStatic.getGameId());
        assertEquals("googleplay", GMStatic.getPackageType());
        assertEquals(server.baseUrl(), GMStatic.getConfigURL());
        // The config comes back from the server later, so the test polls until the config's API
        // domain equals the server's address instead of checking at once.
        Harness.waitFor("the config", () -> GMStatic.getGMConfig().getAPIDomain().equals(server.baseUrl()));
        assertEquals("3", GMStatic.getGMConfig().getVersion());
        Harness.openNext(GMMainActivity.class);
        // The login choice screen is started for a result by the game activity, so request code
        // 1000 is read from the game's shadow and not from the application's.
        assertEquals(1000, shadowOf(game).getNextStartedActivityForResult().requestCode);

        // A later launch goes straight on; with the config known, channel init reports the
        // activation, and the first-launch analytics are not sent again.
        Activity again = Harness.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(again.isFinishing());
        Harness.openNext(NirvanaPlayerActivity.class);
        // Calls the first-launch analytics directly on a later launch; the loop below shows that
        // no hit with Action InApp reached the server.
        new GMAnalysis(app).InApp();
        Harness.waitFor("the activation hit", () -> server.hits().stream().anyMatch(hit -> "activation".equals(hit.get("AdAction"))));
        // peekNextStartedActivity leaves the start in the queue, so waiting for it does not
        // consume it.
        Harness.waitFor("the second login request", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Checks every hit the server recorded across both launches: none is the InApp analytics,
        // and each carries SystemId 3.
        for (Map<String, String> sent : server.hits()) {
            assertFalse("InApp".equals(sent.get("Action")));
            assertTrue(sent.get("SystemId").equals("3"));
        }
    }
}
