/*
 * Runs LaunchActivity end to end against a local GameServer, reached by pointing the JDK HTTP and
 * HTTPS proxy properties at it. The server serves the game from stubs/game or from a generated
 * newer version, and records requests, error reports and points. The tests cover the version
 * check, permission and network failures, whole-zip updates, per-file hot updates, clearing the
 * cache mid-download, retries after failed downloads, the service button and double-back exit.
 * CompressUpdate and DefConfig keep static state across tests, so setUp resets it. tearDown
 * releases any held download, stops downloading, clears the proxy properties and stops the server.
 */
package com.jh.starcasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.jh.starcasino.DownLoad.SiteFileFetch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the game-server stand-in's TLS is the JDK's own
public class LaunchActivityTest {

    /**
     * First game version served; its version.json is compared with the installed copy after an
     * update.
     */
    private static final File GAME = new File("stubs/game");
    /**
     * Both storage permissions; granted before each test and denied in one step of the
     * version-check test.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Message expected in network-failure tip dialogs and at the end of the matching error report.
     */
    private final String netErr = app.getString(R.string.language1002);
    private GameServer server;
    /**
     * Passed to the server to hold a download part-way; tearDown counts it down so nothing stays
     * blocked when a test fails before releasing it.
     */
    private CountDownLatch hold = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(PERMS);
        // These statics survive between tests in the same JVM; the private counters are zeroed by
        // reflection, with an Integer for int fields and a Long otherwise.
        CompressUpdate.downOK = false;
        DefConfig.USELocalResourcePlay = false;
        for (String name : new String[]{"LowNetworkType", "lspead", "lastsize", "csize", "Maxsize"}) {
            Field f = CompressUpdate.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == int.class ? (Object) 0 : (Object) 0L);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Released before StopDownLoad so a download held by the server can finish and stop.
        hold.countDown();
        CompressUpdate.StopDownLoad();
        // Proxy properties are JVM-wide; leaving them would route later tests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        if (server != null) server.stop();
    }

    @Test
    public void versionCheckJoinsOnBuiltInResourcesOrEndsInTips() throws Exception {
        // Served with update flag 0 and hot flag 1: the launch goes straight to the game on
        // built-in resources after one version check.
        serve(GAME, 0, 1);
        launch();
        game();
        assertTrue(DefConfig.USELocalResourcePlay);
        assertEquals(1, count("/checkVersion.php"));
        // The single version check went over TLS.
        assertEquals(1, server.secure().stream().filter(r -> r.endsWith("/checkVersion.php")).count());

        // A failing version check gives a tip dialog; its negative button finishes the launcher.
        // One error is reported, and this is the second check overall.
        server.setVersionFailStatus(500);
        LaunchActivity a = launch();
        press(dialog(R.string.language1008, netErr), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        reported(1, netErr);
        assertEquals(2, count("/checkVersion.php"));

        // With permissions denied the launcher asks for them; a denied result gives a tip whose
        // positive button finishes it, with no new check.
        shadowOf(app).denyPermissions(PERMS);
        LaunchActivity b = launch();
        assertNotNull(shadowOf(b).getLastRequestedPermission());
        b.onRequestPermissionsResult(1, PERMS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        press(dialog(R.string.language1008, app.getString(R.string.language1004)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());

        // granted in the dialog, which pauses and resumes the launcher as leaving for another screen does: one check
        server.setVersionFailStatus(0);
        // Built by hand instead of launch() so the controller can pause and resume the same
        // activity.
        ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Drops starts from this launch's setup so game() sees only the one that follows the
        // grant.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(PERMS);
        c.get().onRequestPermissionsResult(1, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        game();
        // Gives any extra version check time to happen before asserting the count is 3, not 4.
        Thread.sleep(300);
        GameScreen.idle();
        assertEquals(3, count("/checkVersion.php"));

        shadowOf(app).grantPermissions(PERMS);
        // With no active network the tip shows without contacting the server: errors grow by one
        // from the earlier total n, and checks stay at 3.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int n = server.errors().size();
        launch();
        dialog(R.string.language1008, netErr);
        reported(n + 1, netErr);
        assertEquals(3, count("/checkVersion.php"));
    }

    @Test
    public void wholeUpdateShowsProgressUnzipsAndOpensGameOrEndsInTipsOnSizeMismatch() throws Exception {
        // Update flag 1 and hot flag 0 with no local game: the whole zip is downloaded, and the
        // hold pauses it mid-transfer.
        serve(GAME, 1, 0);
        server.setHold(hold);
        LaunchActivity a = launch();
        GameScreen.waitFor(() -> a.Bar_Percentage.getVisibility() == View.VISIBLE);
        // Idling lets the progress timer run while the download is paused, so the bar sits
        // strictly between 0 and 100. Its text matches as "p%", and the speed text shows B/s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int p = a.Bar_Percentage.getProgress();
        assertTrue(p > 0 && p < 100);
        assertEquals(p + "%", a.Updatetext.getText().toString());
        assertTrue(a.Updatetext2.getText().toString().contains("B/s"));
        hold.countDown();
        // After release the zip is unpacked, the bar reaches 100, and the game opens with the
        // preload path extra.
        assertEquals(DefConfig.preloadPath(), game().getStringExtra("preloadPath"));
        assertEquals(100, a.Bar_Percentage.getProgress());
        assertEquals(read(new File(GAME, "version.json")), read(new File(gameDir(), "version.json")));
        assertTrue(new File(gameDir(), "resource/assets/logo.a1b2c3d4.png").exists());
        GameScreen.waitFor(() -> server.points().stream().anyMatch(x -> x.endsWith("\"type\":2}")));

        // a local version.json that is empty or no JSON counts as no local game
        for (String broken : new String[]{"", "{"}) {
            // Each broken local version.json forces another whole download: two more zip requests
            // per launch, and the served version.json is restored.
            put(gameDir(), "version.json", broken);
            long n = count("/res/game101.zip");
            launch();
            game();
            assertEquals(n + 2, count("/res/game101.zip"));
            assertEquals(read(new File(GAME, "version.json")), read(new File(gameDir(), "version.json")));
        }

        // newVersion is 1.0.2, so the zip requested becomes game102.zip.
        server.setGameDir(newVersion());
        server.setHold(hold = new CountDownLatch(1));
        LaunchActivity b = launch();
        GameScreen.waitFor(() -> b.Bar_Percentage.getVisibility() == View.VISIBLE);
        // Appending 64 KiB to the partial zip while it is held makes the finished file larger than
        // expected, which ends in the size-mismatch tip.
        try (FileOutputStream out = new FileOutputStream(new File(DefConfig.preloadDownLoadZIPPath, DefConfig.H5DownLoadName), true)) {
            out.write(new byte[65536]);
        }
        hold.countDown();
        dialog(R.string.language1008, DefConfig.DownLoadErr + "2");
        reported(1, DefConfig.DownLoadErr + "2");
        // Two zip requests and no per-file /cdn/ requests: a failed whole download does not fall
        // back to hot update, and the game is not opened.
        assertEquals(2, count("/res/game102.zip"));
        assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("/cdn/")));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Retrying downloads afresh, adding two more zip requests, and opens the game.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        game();
        assertEquals(4, count("/res/game102.zip"));
    }

    @Test
    public void hotUpdateFetchesChangedFilesDeletesStaleOnesAndSkipsWhenNotNewer() throws Exception {
        // First launch installs version 1.0.1 by zip; switching the server to newVersion then
        // exercises the per-file hot update.
        serve(GAME, 1, 1);
        launch();
        game();
        GameScreen.waitFor(() -> !server.points().isEmpty());
        File v2 = newVersion();
        server.setGameDir(v2);
        LaunchActivity a = launch();
        game();
        File g = gameDir();
        // Only the changed logo is fetched; the logo absent from the new version is deleted, and
        // the unchanged script is kept without a request.
        assertTrue(new File(g, "resource/assets/logo.e5f6a7b8.png").exists());
        assertFalse(new File(g, "resource/assets/logo.a1b2c3d4.png").exists());
        assertTrue(new File(g, "js/main_a1b2c3d4.js").exists());
        assertEquals(read(new File(v2, "version.json")), read(new File(g, "version.json")));
        assertEquals(2, count("/cdn/game102/resource/assets/logo.e5f6a7b8.png"));
        assertEquals(0, count("/cdn/game102/js/main_a1b2c3d4.js"));
        // A hot update requests no zip at all.
        assertEquals(0, count("/res/game102.zip"));
        assertTrue(a.Updatetext2.getText().toString().endsWith("(1/5)"));
        // After clearing ErrMsg, eight idle seconds must pass with no error recorded from the
        // finished update.
        DefConfig.ErrMsg = "";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("", DefConfig.ErrMsg);

        // Same version, then an older one: each launch makes exactly one request, the version
        // check, and opens the game.
        for (File dir : new File[]{v2, GAME}) {
            server.setGameDir(dir);
            int n = server.requests().size();
            launch();
            game();
            assertEquals(n + 1, server.requests().size());
            assertTrue(server.requests().get(n).endsWith("/checkVersion.php"));
        }
    }

    @Test
    public void clearCacheDuringUpdateStopsItDeletesGameAndChecksAgain() throws Exception {
        // Installs version 1.0.1, then holds the 1.0.2 hot update mid-download.
        serve(GAME, 1, 1);
        launch();
        game();
        server.setGameDir(newVersion());
        server.setHold(hold);
        LaunchActivity a = launch();
        GameScreen.waitFor(() -> a.Bar_Percentage.getVisibility() == View.VISIBLE);
        // Kept before clearing, since stopping the update may replace
        // CompressUpdate.DownloadFetch, and the thread is joined later.
        SiteFileFetch fetch = CompressUpdate.DownloadFetch;
        // Makes the re-check after clearing fail, so the test ends in the network tip rather than
        // a new update.
        server.setVersionFailStatus(500);
        a.findViewById(R.id.button4).performClick();
        press(dialog(R.string.language1005, app.getString(R.string.language1011)), DialogInterface.BUTTON_POSITIVE);
        // Clearing deletes the installed game while the download is still held; the third version
        // check then fails.
        assertFalse(new File(DefConfig.preloadPath()).exists());
        dialog(R.string.language1008, netErr);
        reported(1, netErr);
        assertEquals(3, count("/checkVersion.php"));
        hold.countDown();
        // Once the held fetch thread ends, it must leave no queued progress or error messages,
        // must not open the game, and must not recreate the game directory.
        fetch.join();
        assertFalse(CompressUpdate.HANDLER_DownLoad_RES.hasMessages(0) || a.HANDLER_error.hasMessages(0));
        GameScreen.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(DefConfig.preloadPath()).exists());
    }

    @Test
    public void failedOrBrokenDownloadEndsInTipsAndRetryDownloadsAfresh() throws Exception {
        serve(GAME, 1, 1);
        // A failing zip download ends in the network tip with one reported error.
        server.setDownloadFailStatus(500);
        launch();
        AlertDialog d = dialog(R.string.language1008, netErr);
        reported(1, netErr);
        server.setDownloadFailStatus(0);
        // Bytes that begin with the ZIP local-file signature but are not a valid archive fail
        // during unpacking and give the same tip on retry.
        server.setZipBytes(("PK\3\4" + " broken".repeat(5)).getBytes(StandardCharsets.ISO_8859_1));
        press(d, DialogInterface.BUTTON_POSITIVE);
        d = dialog(R.string.language1008, netErr);
        server.setZipBytes(null);
        long n = count("/res/game101.zip");
        // With the real zip restored, a retry downloads afresh (two more zip requests) and
        // installs the game.
        press(d, DialogInterface.BUTTON_POSITIVE);
        game();
        assertEquals(n + 2, count("/res/game101.zip"));
        assertTrue(new File(gameDir(), "index.html").exists());
        GameScreen.waitFor(() -> !server.points().isEmpty());
    }

    @Test
    public void serviceButtonOpensBrowserAndBackTwiceWithinOneAndHalfSecondsLeaves() throws Exception {
        // No server is started here; tearDown skips stopping it.
        LaunchActivity a = start();
        a.findViewById(R.id.button5).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse(DefConfig.KFUrlPath), i.getData());

        // The first back press shows the exit toast and records the press time in mExitTime.
        back(a);
        assertEquals(app.getString(R.string.language1012), ShadowToast.getTextOfLatestToast());
        Field t = LaunchActivity.class.getDeclaredField("mExitTime");
        t.setAccessible(true);
        // Moving the recorded press 1600 ms back puts the next press outside the 1.5 s window, so
        // it only shows a second toast.
        t.setLong(a, t.getLong(a) - 1600);
        back(a);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // A third press, within the window of the second, exits.
        assertTrue(GameScreen.exited(() -> back(a)));
        assertTrue(a.isFinishing());
    }

    /**
     * The HTTP and HTTPS proxies both point at the port returned by start(), so every request the
     * app makes reaches the server.
     */
    private void serve(File dir, int update, int hot) throws Exception {
        server = new GameServer(dir, update, hot);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    /**
     * Also checks that the package's launcher intent resolves to LaunchActivity.
     */
    private LaunchActivity start() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(LaunchActivity.class, i).setup().get();
    }

    private LaunchActivity launch() {
        LaunchActivity a = start();
        // Half a second of main-looper time lets the launcher's posted work begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return a;
    }

    private Intent game() throws InterruptedException {
        // Waits for a started activity, consumes it and checks it is WebViewActivity.
        GameScreen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private AlertDialog dialog(int title, String message) throws InterruptedException {
        // Waits until the latest alert dialog exists and is showing before checking its title and
        // message.
        GameScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(title), shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        GameScreen.idle();
    }

    private void reported(int n, String message) throws InterruptedException {
        // Waits for at least n reports, then requires exactly n, with the newest ending in the
        // message.
        GameScreen.waitFor(() -> server.errors().size() >= n);
        assertEquals(n, server.errors().size());
        assertTrue(server.errors().get(n - 1).endsWith(":" + message + "\"}"));
    }

    private long count(String path) {
        // Matches by suffix, so the host or prefix in front of the path does not matter.
        return server.requests().stream().filter(r -> r.endsWith(path)).count();
    }

    private static void back(LaunchActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private File gameDir() {
        // Where an installed game lives under the app's files directory.
        return new File(app.getFilesDir(), "com.jh.starcasino/publish/http/egret/game");
    }

    /**
     * Copies three unchanged files from GAME, sets version 1.0.2 and adds a renamed logo; the old
     * logo is left out, so a hot update must delete it.
     */
    private File newVersion() throws IOException {
        File v = tmp.newFolder();
        for (String f : new String[]{"index.html", "js/main_a1b2c3d4.js", "resource/default.res.json"}) {
            put(v, f, read(new File(GAME, f)));
        }
        put(v, "version.json", "{\"version\":\"1.0.2\"}");
        put(v, "resource/assets/logo.e5f6a7b8.png", "new logo bytes");
        return v;
    }

    private static void put(File dir, String path, String text) throws IOException {
        File f = new File(dir, path);
        // Creates missing parent directories so nested paths such as resource/assets can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
