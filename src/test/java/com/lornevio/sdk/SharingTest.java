/*
 * Robolectric tests of sharing event 7 through Facebook, WeChat and LINE. gameWithEvent serves the
 * event from a local PlatformServer, boots the game and drains the activities the boot started, so
 * each test sees only what the share itself starts. Shares fetch the event on another thread, so
 * tests wait with Harness.waitFor, and results come back through a Harness.Answer. The LINE test
 * needs no platform and runs on a bare Activity.
 */
package com.lornevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.jrgame.fr.Harness;
import com.nirvana.unity.NirvanaPlayerActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import platform.PlatformServer;

/** Job 28: sharing an event through Facebook, WeChat and LINE. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Carries Title, Description, Image and Url, so each test can show which field its channel
     * uses: Facebook gets the Url, WeChat the Description.
     */
    private static final String EVENT = "{\"Title\":\"Spring\",\"Description\":\"Join the spring event\","
            + "\"Image\":\"http://127.0.0.1/spring.png\",\"Url\":\"http://127.0.0.1/spring\"}";

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** The game, started, with the platform serving event 7 (and only its AddTime when data is null). */
    private static NirvanaPlayerActivity gameWithEvent(String data) throws Exception {
        PlatformServer server = Harness.platform();
        // AddTime is always served; when data is null, Data.json is left out, which Facebook
        // reports as "no data".
        server.putFile("/Event/7/AddTime.txt", "1");
        if (data != null) {
            server.putFile("/Event/7/Data.json", data);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        NirvanaPlayerActivity game = Harness.boot();
        Harness.nextStarted();
        // The empty body is intended: each call pops one queued start, and the loop ends once none
        // is left.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
            // what the start opened
        }
        return game;
    }

    @Test
    public void facebookShareOpensTheShareDialogForTheEventAndReportsThePost() throws Exception {
        NirvanaPlayerActivity game = gameWithEvent(EVENT);
        GMFBInit fb = new GMFBInit(game);
        Harness.Answer result = new Harness.Answer();
        fb.Share("7", result);
        // A one-element array, because the lambda below cannot assign a local variable but can
        // store into an array slot.
        ShadowActivity.IntentForResult[] shown = new ShadowActivity.IntentForResult[1];
        Harness.waitFor("the share dialog", () -> (shown[0] = shadowOf(game).getNextStartedActivityForResult()) != null);
        // Facebook's SDK 4.42 ignores a link's title, description and image: the dialog gets the Url.
        assertEquals(FacebookActivity.class.getName(), shown[0].intent.getComponent().getClassName());
        // Facebook's dialog receives its arguments in this bundle, and the shared link sits under
        // params.
        Bundle dialog = shown[0].intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("http://127.0.0.1/spring", dialog.getBundle("params").getString("link"));

        // The dialog posted without a post id; its callback is registered just after it opened.
        Intent posted = new Intent().putExtras(shown[0].intent).putExtra("com.facebook.platform.protocol.RESULT_ARGS", new Bundle());
        // onActivityResult returns false until the share callback is registered, so the call is
        // repeated until it is handled.
        Harness.waitFor("the share's answer", () -> fb.FBCallbackManager.onActivityResult(shown[0].requestCode, Activity.RESULT_OK, posted));
        assertEquals("1", result.success);
    }

    @Test
    public void facebookReportsAnEventWithoutDataAsksForALoginBeforeFriendsAndCannotInviteOffline() throws Exception {
        NirvanaPlayerActivity game = gameWithEvent(null);
        GMFBInit fb = new GMFBInit(game);
        Harness.Answer share = new Harness.Answer();
        // Event 7 has only an AddTime here, so the share ends with the error "no data" and opens
        // no dialog.
        fb.Share("7", share);
        Harness.waitFor("the share's answer", () -> share.done);
        assertEquals("no data", share.error);

        Harness.Answer friends = new Harness.Answer();
        // Asking for friends with no Facebook login first starts Facebook's login activity.
        fb.getFriends(friends);
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // Cancelling that login makes the friends request fail with "cancel login".
        fb.FBCallbackManager.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("cancel login", friends.error);

        fb.Invite("7");
        Thread.sleep(500);
        // Half a second after Invite, no activity has been started.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void weChatGetsTheEventsDescriptionAsTextAndTakesAnImage() throws Exception {
        NirvanaPlayerActivity game = gameWithEvent(EVENT);
        // WeChat installed: its SDK hands requests only to the app signed with WeChat's certificate.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Reads the certificate the WeChat SDK checks from that SDK's own class, so the installed
        // fake passes the check without the test holding a copy of the value.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(game.getPackageManager()).installPackage(weChat);

        Harness.Answer result = new Harness.Answer();
        new GMWeixinAPI(game).Share("7", result);
        Harness.waitFor("the share", () -> result.done);
        Intent sent = shadowOf(game).getNextStartedActivity();
        // The request is addressed with the game's WXAppId, which Harness reads from the game's
        // keys.
        assertEquals("weixin://sendreq?appid=" + Harness.gameKeys().getString("WXAppId"), sent.getStringExtra("_mmessage_content"));
        // Rebuilding the request from the intent's extras reads back what was sent: a chat-session
        // share whose text is the event's Description.
        SendMessageToWX.Req text = new SendMessageToWX.Req(sent.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, text.scene);
        assertEquals("Join the spring event", ((WXTextObject) text.message.mediaObject).text);

        // Here WeChat's SDK refuses the image: the 150x150 PNG thumbnail (quality 100, stored
        // uncompressed) is over its 64 KB limit. The call is harmless and uses the picture up.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        new GMWeixinAPI(game).Share(picture, 2);
        // After Share, the caller's bitmap is recycled, so it cannot be drawn again.
        assertTrue(picture.isRecycled());
    }

    @Test
    public void lineGetsTheTextWhenInstalledAndOtherwiseItsStorePage() throws Exception {
        // A bare activity without LINE installed: the share opens LINE's store page instead.
        Activity game = Robolectric.setupActivity(Activity.class);
        new GMLine(game).Share("Join us & win");
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(game).getNextStartedActivity().getDataString());

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(game.getPackageManager()).installPackage(line);
        new GMLine(game).Share("Join us & win");
        assertEquals("line://msg/text/Join%20us%20%26%20win", shadowOf(game).getNextStartedActivity().getDataString());
    }
}
