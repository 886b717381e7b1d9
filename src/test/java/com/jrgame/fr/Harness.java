/*
 * Test helpers that run the app under Robolectric. platform starts a local platform server loaded
 * with the game's keys and config, and boot walks from the manifest launcher into the game
 * activity. The other helpers open activities, wait on the main looper, read and capture screens,
 * and clear static SDK state between test classes. waitFor ties them together: it idles the paused
 * main looper so that results posted by GMAPI's worker run, then polls a condition.
 */
package com.jrgame.fr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornevio.base.Res;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMConfig;
import com.lornevio.sdk.GMFBInit;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMWeixinAPI;
import com.nirvana.unity.NirvanaPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

/** Runs the app under Robolectric as Android would, against the platform stand-in. */
public class Harness {
    /**
     * Matches CrashHandler's LogPath plus LogName, so reset can delete the log the app wrote.
     */
    public static final String CRASH_LOG = "/sdcard/gmsdk/GMSdk_LogCrash.log";

    /** The SDK keys of the channel settings the app ships (GMkeys, Base64 JSON). */
    public static JSONObject gameKeys() throws Exception {
        // The path is relative, so tests must run with the module directory as the working
        // directory.
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/channel_config.properties")) {
            settings.load(in);
        }
        return new JSONObject(new String(Base64.getDecoder().decode(settings.getProperty("GMkeys")), StandardCharsets.UTF_8));
    }

    /** The stand-in, serving this game's default config (version "3") plus the given overrides. */
    public static PlatformServer platform(String... overrides) throws Exception {
        // The game is registered with the same GameId and PayKey the app reads, and its config is
        // then published for the googleplay channel.
        PlatformServer server = PlatformServer.start();
        JSONObject keys = gameKeys();
        server.addGame(keys.getString("GameId"), keys.getString("PayKey"));
        Map<String, String> values = new HashMap<>();
        // Overrides come in name-value pairs; for example, platform("A", "1", "B", "2") gives
        // {A=1, B=2}, and a repeated name replaces the earlier value.
        for (int i = 0; i < overrides.length; i += 2) {
            values.put(overrides[i], overrides[i + 1]);
        }
        server.publishConfig(keys.getString("GameId"), "googleplay", "3", values);
        return server;
    }

    /** Records what a platform call, a Facebook share or a WeChat share answered. */
    public static class Answer implements GMAPI.APIResult, GMFBInit.FBResult, GMWeixinAPI.WXResult {
        /**
         * The fields are volatile so that a value written by another thread is visible to await.
         */
        public volatile Object success;
        public volatile String error;
        /**
         * done is written after the value, so once await sees it, success or error is already set.
         */
        public volatile boolean done;

        @Override
        public void OnSuccess(Object result) {
            success = result;
            done = true;
        }

        @Override
        public void OnError(String Msg) {
            error = Msg;
            done = true;
        }

        public Answer await() {
            waitFor("the platform's answer", () -> done);
            return this;
        }
    }

    /** Runs main-thread work until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is checked only after the condition fails, so a condition that is already
        // true returns at once. Each round then sleeps 20 ms so the worker thread can make
        // progress.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Running the queued main-looper tasks is what delivers GMAPI answers posted by its
            // worker to the callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started; its intent is kept so a result can be returned. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // The array carries the intent out of the lambda. getNextStartedActivity removes the
        // intent from the queue, so each call returns a different start.
        waitFor("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the intent must be explicit.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, in that order.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T openNext(Class<T> expected) throws ClassNotFoundException {
        Intent intent = nextStarted();
        assertTrue("expected " + expected.getSimpleName() + " but got " + intent.getComponent(),
                intent.getComponent().getClassName().equals(expected.getName()));
        return open(intent);
    }

    /** What Android does when a child started for a result finishes: hands its result to the parent. */
    public static void returnResult(Activity parent, Activity child) {
        // The child's own starting intent matches the pending request, and it is delivered with
        // the result code and data the child set before finishing.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Starts the app from its manifest (launcher, tap, game activity) and waits for the config and the login request. */
    public static NirvanaPlayerActivity boot() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = open(launch);
        launcher.findViewById(R.id.perl).performClick();
        NirvanaPlayerActivity game = openNext(NirvanaPlayerActivity.class);
        // A non-empty PaymentModeRule is taken as the sign that the platform config has been
        // stored in GMConfig.
        waitFor("the whole config", () -> !GMStatic.getGMConfig().get("PaymentModeRule").isEmpty());
        // peek leaves the login activity in the queue, so the test can open it with openNext.
        waitFor("the login request", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return game;
    }

    public static int id(String name) {
        return Res.Id(RuntimeEnvironment.getApplication(), name);
    }

    public static void click(Activity activity, String id) {
        View view = activity.findViewById(id(id));
        assertTrue(id + " is missing", view != null);
        view.performClick();
    }

    /** The activity's name and the texts it shows. */
    public static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName() + ":");
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /**
     * A hidden or gone view is skipped together with all its children. Each non-empty TextView
     * adds ' [text]'; for example, a title and one button give 'X: [Title] [OK]'.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Saves what the activity shows as target/screens/name.png. */
    public static File png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view that has not been laid out has zero size, so at least 1x1 pixels are used to keep
        // createBitmap from failing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens the first time it is needed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Clears the SDK's process-wide state, which outlives Robolectric's per-test application. */
    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{GMStatic.class, GMConfig.class, GMApp.class, GMWeixinAPI.class, Res.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only mutable static fields are cleared; TableName and Fields are kept even when
                // they are not final.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                        || field.getName().equals("TableName") || field.getName().equals("Fields")) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> kind = field.getType();
                // Each field gets its type's default value, except String, which gets the empty
                // string.
                field.set(null, kind == String.class ? "" : kind == int.class ? 0 : kind == long.class ? 0L
                        : kind == boolean.class ? false : null);
            }
        }
        // The sweep has just set these to false and 0. They are set back to true and 1 so the next
        // test starts with first login pending and with OpenRegister and OpenGuest at 1.
        GMStatic.isFirstLogin = true;
        for (String name : new String[]{"OpenRegister", "OpenGuest"}) {
            Field field = GMConfig.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, 1);
        }
        new File(CRASH_LOG).delete();
        // File.delete removes only an empty directory, so these calls leave any other files in
        // place.
        new File(CRASH_LOG).getParentFile().delete();
        new File(CRASH_LOG).getParentFile().getParentFile().delete(); // /sdcard, when the tests made it
    }
}
