// The start: runs the server stand-in, launches the manifest's launcher activity under
// Robolectric with the configuration URL pointing at the stand-in, follows the app from screen to
// screen until it settles and prints what that screen shows. Run it with the README's command.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melrevia.mobile.android.befrank.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final long SETTLE_MILLIS = 5000;

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        StandInServer server = StandInServer.start();
        System.out.println("Stand-in servers: " + server.httpUrl("/") + " and " + server.issuer());

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + screen.getClass().getName());
        for (Intent next = nextScreen(); next != null; next = nextScreen()) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("  -> " + type.getName());
        }

        System.out.println("Settled on " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
        print(screen.getWindow().getDecorView());
    }

    /** The activity the app starts next, or null when nothing starts within SETTLE_MILLIS. */
    private static Intent nextScreen() throws InterruptedException {
        long deadline = System.currentTimeMillis() + SETTLE_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [button] " : "  [text]   ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
