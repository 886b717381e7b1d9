/*
 * One test that starts the local platform server once for the class, then walks the real start-up
 * path and prints each screen reached with its saved PNG. The final reset clears static SDK state
 * so later test classes start from defaults.
 */
package com.jrgame.fr;

import android.app.Activity;
import android.content.Intent;

import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.ac.GMMainActivity;
import com.nirvana.unity.NirvanaPlayerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the platform stand-in, then the app as Android starts it (Application, then the
 * launcher from the manifest), the launcher's tap, the game initialising the channel agent and
 * asking for login. Prints each screen reached and saves it under target/screens/.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @BeforeClass
    public static void platform() throws Exception {
        // Only the base URL is used; the server object is not stored.
        System.out.println("Platform stand-in on " + Harness.platform().baseUrl());
    }

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Harness.open(launch);
        show(launcher, "1-launcher");
        // Tapping the view with id perl is what starts the game activity that openNext expects
        // next.
        launcher.findViewById(R.id.perl).performClick();
        System.out.println("Tapped the launcher screen");

        NirvanaPlayerActivity game = Harness.openNext(NirvanaPlayerActivity.class);
        show(game, "2-game");
        // agent is read right after the activity opens and shows the last event the channel agent
        // recorded.
        System.out.println("Channel agent event: " + NirvanaPlayerActivity.agent.lastEvent + " " + NirvanaPlayerActivity.agent.lastEventData);
        // The config counts as loaded once the API domain points to the local server at 127.0.0.1.
        Harness.waitFor("the config", () -> GMStatic.getGMConfig().getAPIDomain().startsWith("http://127.0.0.1"));

        // Opens the login request the game started; the assertion fails unless it is
        // GMMainActivity.
        GMMainActivity choice = Harness.openNext(GMMainActivity.class);
        show(choice, "3-login-choice");
        System.out.println("Config from the platform:");
        System.out.print(GMStatic.getGMConfig().printConfig());
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("Screen " + Harness.screen(activity) + " -> " + Harness.png(activity, name));
    }

    @AfterClass
    public static void done() throws Exception {
        Harness.reset();
    }
}
