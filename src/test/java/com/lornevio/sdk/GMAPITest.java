/*
 * Sends GMAPI's requests to the platform server started by Harness.platform() and checks both what
 * the server recorded and what the SDK kept locally. The login tests call the static GMAPI.Login
 * with a login screen opened from the booted game, then wait for that screen to finish or for a
 * toast. The other tests use a GMAPI instance with a Harness.Answer, whose await() returns the
 * success or error that the callback received. The signature test replaces PayKey in GMData, so
 * the request reaches the server signed with a key the server does not accept.
 */
package com.lornevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.jrgame.fr.Harness;
import com.lornevio.base.GMData;
import com.lornevio.sdk.ac.GMLoginActivity;
import com.lornevio.sdk.module.GMDialog;
import com.nirvana.unity.NirvanaPlayerActivity;

import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/** GMAPI against the platform stand-in: signed requests, the platform's answers. */
@RunWith(RobolectricTestRunner.class)
public class GMAPITest {

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    private GMLoginActivity loginScreen(NirvanaPlayerActivity game) throws Exception {
        // The login screen is opened with the game activity as the intent's context.
        return Harness.open(new Intent(game, GMLoginActivity.class));
    }

    @Test
    public void signedLoginIsAcceptedAndSavesTheAccount() throws Exception {
        PlatformServer server = Harness.platform();
        int userId = server.addAccount("player01", "secret01");
        GMLoginActivity screen = loginScreen(Harness.boot());

        GMAPI.Login("player01", "secret01", screen, new GMDialog(screen), false);
        // Waiting on isFinishing covers the round trip to the server, because the screen closes
        // only after the platform accepts the login.
        Harness.waitFor("the login", screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(String.valueOf(userId), shadowOf(screen).getResultIntent().getStringExtra("UserId"));
        // The saved login is read from local storage, not from the server: the account is kept
        // under its name with RegType 1003.
        Map<String, String> saved = new GMUsersManage(screen).getCurrentLogin("");
        assertEquals("player01", saved.get("UserName"));
        assertEquals("1003", saved.get("RegType"));
        assertTrue(server.requests().contains("POST /API/SDKUser.ashx?Action=Login"));
    }

    @Test
    public void wrongPasswordIsRefusedWithThePlatformsMessageAndClearsTheSavedPassword() throws Exception {
        PlatformServer server = Harness.platform();
        server.addAccount("player01", "secret01");
        GMLoginActivity screen = loginScreen(Harness.boot());
        // An account saved in advance with an old password, so that the refusal can be shown to
        // blank the saved password.
        ContentValues account = new ContentValues();
        account.put("UserName", "player01");
        account.put("Password", "oldsecret");
        account.put("RegType", 1003);
        new GMUsersManage(screen).Save(account);

        GMAPI.Login("player01", "oldsecret", screen, new GMDialog(screen), true);
        // The toast shows the platform's refusal message as it was received.
        Harness.waitFor("the refusal", () -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("", new GMUsersManage(screen).getCurrentLogin("").get("Password"));
        assertTrue(!screen.isFinishing());
        // The screen stays open and sets no result, so the game hears nothing of the failed login.
        assertNull(shadowOf(screen).getResultIntent());
    }

    @Test
    public void facebookLoginAfterFacebooksAnswerFindsOrCreatesTheBoundAccount() throws Exception {
        Harness.platform();
        NirvanaPlayerActivity game = Harness.boot();
        JSONObject[] logins = new JSONObject[2];
        // The same Facebook id is sent twice: the first call creates an account (IsNewUserTypeid
        // 1) and the second finds it (-1), with the same UserId both times.
        for (int i = 0; i < 2; i++) {
            Harness.Answer answer = new Harness.Answer();
            new GMAPI(game).GMFBLogin("fb-1", "a@example.com", "tfb-1", answer);
            logins[i] = new JSONObject(answer.await().success.toString());
        }
        assertEquals(1, logins[0].getInt("IsNewUserTypeid"));
        assertEquals(-1, logins[1].getInt("IsNewUserTypeid"));
        assertEquals(logins[0].getInt("UserId"), logins[1].getInt("UserId"));
    }

    @Test
    public void requestWithABadSignatureIsRefused() throws Exception {
        Harness.platform();
        NirvanaPlayerActivity game = Harness.boot();
        // Overwriting the stored key makes the request carry a signature the server cannot match.
        new GMData(game).set("PayKey", "not-the-game-key");

        Harness.Answer answer = new Harness.Answer();
        new GMAPI(game).GMUserStatus("any", answer);

        assertEquals("sign error", answer.await().error);
    }
}
