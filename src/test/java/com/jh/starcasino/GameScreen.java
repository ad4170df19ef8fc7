package com.jh.starcasino;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The game screen as the launcher opens it, with the game's part played through the Egret stand-in. */
class GameScreen {

    final ActivityController<WebViewActivity> controller;
    final WebViewActivity activity;
    final EgretNativeAndroid egret;
    /** MediaPlayers made since, in order; the first is the screen's music. */
    final List<MediaPlayer> players = new ArrayList<>();

    /**
     * The create listener is set before the screen is built, so the screen's own music is the
     * first player recorded.
     */
    GameScreen() throws Exception {
        // a device's MediaPlayer reports a call in the wrong state to its error listener instead of failing
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        // Set as LaunchActivity would leave it; any other value sends the screen back to the
        // launcher.
        App.APP_STATUS = 1;
        // setup() takes the screen through create, start and resume.
        controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("preloadPath", DefConfig.preloadPath())).setup();
        activity = controller.get();
        // nativeAndroid is a private static field, so it is read by reflection.
        Field field = WebViewActivity.class.getDeclaredField("nativeAndroid");
        field.setAccessible(true);
        egret = (EgretNativeAndroid) field.get(null);
    }

    /** The game calls the native interface name, and the main looper runs what is due. */
    void call(String name, String message) {
        egret.gameCall(name, message);
        idle();
    }

    /** The app's last answer to the game under name, or null. */
    String answer(String name) {
        // Searched from the end, so the newest answer wins.
        for (int i = egret.answers.size() - 1; i >= 0; i--) {
            if (egret.answers.get(i)[0].equals(name)) {
                return egret.answers.get(i)[1];
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 tries of 10 ms each, about 10 seconds before it fails.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            // Runs what other threads have posted to the main looper.
            idle();
        }
        throw new AssertionError("timed out");
    }

    /** Runs r and tells whether it called System.exit(0), which is stopped before the JVM ends. */
    static boolean exited(Runnable r) {
        SecurityManager old = System.getSecurityManager();
        // Allows every permission except exit, so only System.exit is stopped. The old manager is
        // put back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            return false;
        } catch (SecurityException e) {
            // Any other exit status, or any other SecurityException from r, fails here.
            assertEquals("exit 0", e.getMessage());
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }
}
