/*
 * Runs the game's login through the SDK's login screens against the local platform server and
 * checks the login event the game receives. guestLogin fixes the device's ANDROID_ID so the guest
 * name is predictable, taps the guest button and waits until the choice screen finishes; the tests
 * then hand that screen's result back to the game, which raises the event. Each test also checks
 * which screen, if any, is started after the login.
 */
package com.lorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.jrgame.fr.Harness;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.ac.AccountScreensTest;
import com.lornevio.sdk.ac.GMMainActivity;
import com.lornevio.sdk.ac.GMWecomeActivity;
import com.lornevio.sdk.ac.PrivacyActivity;
import com.nirvana.unity.NirvanaPlayerActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

/** Job 4: the game's login call, through the SDK's screens, back to the game's login event. */
@RunWith(RobolectricTestRunner.class)
public class ChannelLoginTest {

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** The login choice screen the game's login opened, finished by a guest login. */
    public static GMMainActivity guestLogin(NirvanaPlayerActivity game) throws Exception {
        // The guest identity comes from ANDROID_ID, so fixing it gives the user name a1b2c3d4e5f6,
        // which the first test checks.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        GMMainActivity choice = Harness.openNext(GMMainActivity.class);
        Harness.click(choice, "btnGuest");
        // The guest login completes in the background, so this polls until the choice screen is
        // finishing instead of checking at once.
        Harness.waitFor("the guest login", choice::isFinishing);
        return choice;
    }

    /**
     * The event's uid and token must equal the stored user's UserId and UserSign, and uin must be
     * empty.
     */
    private static void assertLoginEvent(Map<String, String> user) throws Exception {
        assertEquals("login", NirvanaPlayerActivity.agent.lastEvent);
        JSONObject event = new JSONObject(NirvanaPlayerActivity.agent.lastEventData);
        assertEquals(user.get("UserId"), event.getString("uid"));
        assertEquals(user.get("UserSign"), event.getString("token"));
        assertEquals("", event.getString("uin"));
    }

    @Test
    public void firstLoginShowsThePrivacyScreenAndALaterOneTheWelcomeScreen() throws Exception {
        Harness.platform();
        NirvanaPlayerActivity game = Harness.boot();
        GMMainActivity choice = guestLogin(game);
        Map<String, String> user = new GMUsersManage(game).getCurrentLogin("");
        // Name and RegType are joined into one string so that a single assertion checks both
        // values.
        assertEquals("a1b2c3d4e5f6 1001", user.get("UserName") + " " + user.get("RegType")); // the device's guest
        Harness.returnResult(game, choice);
        // On the first login the privacy screen is started after the result reaches the game.
        assertEquals(PrivacyActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        assertLoginEvent(user);

        // Clearing lastEvent makes the second assertLoginEvent prove that a new login event was
        // raised.
        NirvanaPlayerActivity.agent.lastEvent = "";
        NirvanaPlayerActivity.agent.login("");
        GMWecomeActivity welcome = Harness.openNext(GMWecomeActivity.class);
        AccountScreensTest.tap(welcome, "Continue");
        Harness.returnResult(game, welcome);
        assertLoginEvent(user);
        // A later login through the welcome screen starts nothing afterwards, unlike the first
        // one.
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
    }

    @Test
    public void savedLoginThatIsUnconfirmedOrTooOldLeadsToTheChoiceScreen() throws Exception {
        // With isShowPrivacy set to 0, nothing is started after this login, as asserted two lines
        // down.
        PlatformServer server = Harness.platform("isShowPrivacy", "0");
        NirvanaPlayerActivity game = Harness.boot();
        Harness.returnResult(game, guestLogin(game));
        assertEquals("login", NirvanaPlayerActivity.agent.lastEvent);
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());

        Harness.platform("isShowPrivacy", "0"); // the platform no longer knows the login
        NirvanaPlayerActivity.agent.login("");
        Harness.openNext(GMMainActivity.class);

        // The saved guest login is moved back 8 days, which is past the timeout, so the choice
        // screen opens again.
        AccountScreensTest.backdate("Users", "LoginTime", "RegType=?", "1001", 8); // LoginTimeout is 7 days
        // The request log is cleared first, so the last assertion shows that an expired login is
        // never checked with UserStatus.
        server.requests().clear();
        NirvanaPlayerActivity.agent.login("");
        Harness.openNext(GMMainActivity.class);
        assertFalse(server.requests().toString().contains("UserStatus"));
    }
}
