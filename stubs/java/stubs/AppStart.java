// The start: plays the host's part (Android under Robolectric, a user who grants storage) for the app against the
// game-server stand-in, and prints what each screen shows. Run with: mvn -q test -Dtest=AppStart
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the game-server stand-in's TLS is the JDK's own
public class AppStart {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(new File("stubs/game"), 1, 1);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        Application app = RuntimeEnvironment.getApplication();
        // a device's MediaPlayer reports a call in the wrong state to its error listener instead of failing
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = launch(intent);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int ms = 0; ms < 60000 && quiet < 1500; ms += 50) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            quiet += 50;
            while (!looper.isIdle()) {
                looper.runOneTask();
                step(app);
            }
            step(app);
        }
        System.out.println("Ends on " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("Error reports received: " + server.errors());
        System.out.println("Buried points received: " + server.points());
        server.stop();
    }

    private Activity activity;
    private String shown = "";
    private long quiet;
    private Object answered;

    /** What the host and its user do once the app has run a step: answer a permission request, start an activity, show the screen. */
    private void step(Application app) throws Exception {
        Object request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            System.out.println("[user] grants " + String.join(", ", asked));
            shadowOf(app).grantPermissions(asked);
            // Every requested permission is granted at once, and the result array of zeros reads
            // as PERMISSION_GRANTED for each one, whereas on an Android device the user sees a
            // dialog and may deny.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            activity = launch(next);
        } else if (next != null && next.getAction() != null && !next.getAction().endsWith("REQUEST_PERMISSIONS")) {
            System.out.println("[host] opens " + next);
        }
        String now = screen(activity);
        if (!now.equals(shown)) {
            System.out.println(now);
            shown = now;
            quiet = 0;
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[host] starts " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("--- " + activity.getClass().getSimpleName() + " shows:");
        views(activity.getWindow().getDecorView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n  dialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        return out.toString();
    }

    private static void views(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            out.append("\n  progress: ").append(((ProgressBar) view).getProgress()).append("%");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
