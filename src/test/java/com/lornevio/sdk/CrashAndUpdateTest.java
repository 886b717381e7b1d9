/*
 * Covers the crash log and its upload, the FTP client used on its own, and the forced-update
 * check. The crash tests boot the game against the platform server, whose config decides whether
 * the log at Harness.CRASH_LOG is uploaded over FTP or deleted. The main looper is then moved
 * forward a few seconds so that the delayed checks run. The FTP tests call FTP directly after
 * pointing the config's GMFTP entry either at the platform's FTP port or at a local socket that
 * refuses every login, and they compare the sequence of status constants that each call reports.
 * The forced-update tests install a SecurityManager that refuses System.exit, so the check can be
 * observed without ending the JVM.
 */
package com.lornevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.jrgame.fr.Harness;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import platform.PlatformServer;

/** Job 24 (crash log, its FTP upload, FTP download and delete) and job 25 (forced update). */
@RunWith(RobolectricTestRunner.class)
public class CrashAndUpdateTest {
    private static final File LOG = new File(Harness.CRASH_LOG);

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** Refuses System.exit, keeping its status; allows everything else. */
    static final class NoExit extends SecurityManager {
        /**
         * Null until checkExit runs; volatile so that a status set on any thread is visible to the
         * test thread that reads it.
         */
        volatile Integer status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing is what stops the exit: the caller gets a SecurityException instead of the
            // JVM ending.
            throw new SecurityException("exit refused");
        }
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward, running every task posted with a delay of up to
        // that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the game (up to its login request) once the platform's config holds the key. */
    private static void start(String key) throws Exception {
        Harness.boot();
        Harness.nextStarted();
        // The config arrives after the boot, so the test waits until the key has a value before
        // relying on it.
        Harness.waitFor("the config's " + key, () -> !GMStatic.getGMConfig().get(key).isEmpty());
    }

    private static void crashLogged() throws Exception {
        LOG.getParentFile().mkdirs();
        Files.writeString(LOG.toPath(), "crash");
    }

    @Test
    public void uncaughtExceptionIsLoggedHandedOnAndUploadedAtTheNextStart() throws Exception {
        PlatformServer server = Harness.platform();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installs a handler that records each exception it receives. Seeing "boom" arrive here
        // proves the crash handler installed at start passes the exception on to the handler that
        // was there before it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            start("GMFTP");
            // Runs the start's delayed work before the crash happens, so that work cannot see the
            // log this crash writes.
            idle(8);
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            crash.start();
            // join ensures the crashing thread has finished running its handler, so the log and
            // the recorded exception both exist before they are read.
            crash.join();
            assertEquals("boom", handedOn.get(0).getMessage());
            String log = Files.readString(LOG.toPath());
            assertTrue(log, log.contains("Thread=worker") && log.contains("IllegalStateException: boom"));

            // The second start finds the log and, once its delayed work runs, uploads the log
            // under Android/ on the FTP server and removes the local copy.
            start("GMFTP");
            idle(8);
            File[] uploaded = new File[1];
            Harness.waitFor("the upload", () -> !LOG.exists()
                    && (uploaded[0] = new File(server.ftpRoot(), "Android").listFiles()[0]) != null);
            // The pattern expects game id 1001, the literal US, fourteen digits and _0.log; the
            // content must then match the local log exactly.
            assertTrue(uploaded[0].getName(), uploaded[0].getName().matches("1001_US_\\d{14}_0\\.log"));
            assertEquals(log, Files.readString(uploaded[0].toPath()));
        } finally {
            // Restored in finally, so a failure does not leave the recording handler in place for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void crashLogIsDeletedUnsentWhenTheConfigSaysSo() throws Exception {
        // With GMCrashLogStatus 0 the delayed check deletes the log, and the empty FTP root shows
        // that nothing was sent.
        PlatformServer server = Harness.platform("GMCrashLogStatus", "0");
        start("GMCrashLogStatus");
        // The log is written after the start, so only the delayed check can find it.
        crashLogged();
        idle(8);
        assertFalse(LOG.exists());
        assertEquals(0, server.ftpRoot().list().length);
    }

    private static void ftpAt(int port) {
        // FTP reads its host and port from the config, and the config needs a context even though
        // the game is not booted here.
        GMStatic.mContext = RuntimeEnvironment.getApplication();
        GMStatic.getGMConfig().set("GMFTP", "{\"HostName\":\"127.0.0.1\",\"Port\":" + port + "}");
    }

    @Test
    public void ftpReportsARefusedLoginAndGoesNoFurther() throws Exception {
        List<String> steps = new ArrayList<>();
        // Port 0 lets the system pick a free port, and a backlog of 5 lets both FTP calls queue.
        // Closing the socket at the end of the try makes accept throw, which ends the server
        // thread.
        try (ServerSocket refusing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> { // greets, then refuses every command
                while (true) {
                    try (Socket client = refusing.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                        OutputStream out = client.getOutputStream();
                        out.write("220 ready\r\n".getBytes(StandardCharsets.US_ASCII));
                        while (in.readLine() != null) {
                            // Every line after the greeting, the login commands included, is
                            // answered with 530, so the login fails.
                            out.write("530 Not logged in\r\n".getBytes(StandardCharsets.US_ASCII));
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // A daemon thread, so that a blocked accept cannot keep the JVM running.
            server.setDaemon(true);
            server.start();
            ftpAt(refusing.getLocalPort());
            new FTP().downloadSingleFile("/a.log", local.getRoot() + "/", "a.log", (step, size, file) -> steps.add(step));
            new FTP().uploadSingleFile(local.newFile("b.log"), "/Android", "b.log", (step, size, file) -> steps.add(step));
        }
        // Each call reports only the connection failure and stops there; neither a download nor an
        // upload status follows.
        assertEquals(List.of(FTP.FTP_CONNECT_FAIL, FTP.FTP_CONNECT_FAIL), steps);
    }

    @Test
    public void ftpResumesAShorterLocalFileUploadsABatchAndDeletesOnTheServer() throws Exception {
        PlatformServer server = Harness.platform();
        ftpAt(PlatformServer.FTP_PORT);
        File remote = new File(server.ftpRoot(), "Android/old.log");
        remote.getParentFile().mkdirs();
        Files.writeString(remote.toPath(), "0123456789");
        File saved = local.newFile("old.log");
        // The local copy holds the first 4 of the remote file's 10 bytes, so the download has to
        // resume at offset 4 and append "456789" to reach "0123456789".
        Files.writeString(saved.toPath(), "0123");
        List<String> steps = new ArrayList<>();

        new FTP().downloadSingleFile("/Android/old.log", local.getRoot() + "/", "old.log", (step, size, file) -> steps.add(step));
        assertEquals("0123456789", Files.readString(saved.toPath()));
        new FTP().deleteSingleFile("/Android/old.log", steps::add);
        assertFalse(remote.exists());
        // Deleting the same path a second time connects, reports FTP_FILE_NOTEXISTS and stops;
        // this time no disconnect status follows.
        new FTP().deleteSingleFile("/Android/old.log", steps::add);
        assertEquals(List.of(FTP.FTP_CONNECT_SUCCESSS, FTP.FTP_DOWN_SUCCESS, FTP.FTP_DISCONNECT_SUCCESS,
                FTP.FTP_CONNECT_SUCCESSS, FTP.FTP_DELETEFILE_SUCCESS, FTP.FTP_DISCONNECT_SUCCESS,
                FTP.FTP_CONNECT_SUCCESSS, FTP.FTP_FILE_NOTEXISTS), steps);

        File a = local.newFile("a.log"), b = local.newFile("b.log");
        Files.writeString(a.toPath(), "A");
        Files.writeString(b.toPath(), "B");
        // The batch upload takes a LinkedList of files and stores each one under /Batch with its
        // local name, as the reads below show.
        new FTP().uploadMultiFile(new LinkedList<>(List.of(a, b)), "/Batch", "", (step, size, file) -> { });
        assertEquals("A B", Files.readString(new File(server.ftpRoot(), "Batch/a.log").toPath()) + " "
                + Files.readString(new File(server.ftpRoot(), "Batch/b.log").toPath()));

        steps.clear(); // a folder is listed but not sent
        // After connecting, the download reports FTP_DOWN_FAIL because /Batch is a folder, and no
        // disconnect status follows.
        new FTP().downloadSingleFile("/Batch", local.getRoot() + "/", "batch.log", (step, size, file) -> steps.add(step));
        assertEquals(List.of(FTP.FTP_CONNECT_SUCCESSS, FTP.FTP_DOWN_FAIL), steps);
    }

    /** Starts the game with a forced update down to the given version and runs the check 3 s later. */
    private static NoExit forcedUpdateCheck(int miniTargetVersion) throws Exception {
        // GMCrashLogStatus 0 keeps the crash check from uploading anything. With this client, an
        // UpdateMiniTargetVersion of 1 forces the update and 0 does not.
        Harness.platform("GMCrashLogStatus", "0", "ForcedUpdateInfo", "{\"isUpdateClient\":1,\"UpdateMiniTargetVersion\":"
                + miniTargetVersion + ",\"UpdateClientUrl\":\"http://127.0.0.1/new.apk\"}");
        start("ForcedUpdateInfo");
        // A crash log written before the check lets the forced-update test show that the log
        // survives the end of the process.
        crashLogged();
        NoExit noExit = new NoExit();
        SecurityManager previous = System.getSecurityManager();
        // The manager is installed only around the three-second idle, when the check runs, and is
        // removed in finally so that exits elsewhere behave normally.
        System.setSecurityManager(noExit);
        try {
            idle(3);
        } finally {
            System.setSecurityManager(previous);
        }
        return noExit;
    }

    @Test
    public void forcedUpdateOpensTheDownloadPageEndsTheProcessAndKeepsTheCrashLog() throws Exception {
        NoExit noExit = forcedUpdateCheck(1);
        Intent browser = Harness.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/new.apk", browser.getDataString());
        // Robolectric records the kill instead of ending the process, and the refused
        // System.exit(1) leaves its status in noExit.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(Integer.valueOf(1), noExit.status);
        // Even with GMCrashLogStatus 0, which otherwise deletes the log, the log is still there
        // after the delayed check's time has passed.
        idle(8);
        assertTrue(LOG.exists());
    }

    @Test
    public void aNewerClientIsNotForcedToUpdate() throws Exception {
        NoExit noExit = forcedUpdateCheck(0);
        // With a minimum version of 0, nothing is started, the process is not killed and
        // System.exit is never called.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(noExit.status);
    }
}
