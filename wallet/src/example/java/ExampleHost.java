import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.plugins.pluginproxy.BaseWalletProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.WalletServer;

/**
 * The example host app, run under Robolectric: starts the stand-in server, points DebugConfig at
 * it, starts the wallet as a host would (initWallet, startWallet) and prints which screen opened
 * and what it shows. Run: mvn -pl wallet test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        WalletServer server = WalletServer.start(0);
        try {
            // DebugConfig's hosts read this setting: every request goes to the stand-in.
            System.setProperty("wallet.host", server.url());
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Stand-in server: " + server.url()
                    + " (wallet host " + DebugConfig.getInstance(app).getWalletHttpsHost() + ")");

            // The host's part.
            BaiduWallet.getInstance().initWallet(app);
            boolean started = BaiduWallet.getInstance().startWallet(app);
            System.out.println("startWallet: " + started);

            // The system's part, which Robolectric only records: start what the wallet started.
            Activity screen = follow(shadowOf(app).getNextStartedActivity());
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            System.out.println("Screen opened: " + describe(screen));
            System.out.println("It shows:");
            print(screen.getWindow().getDecorView());
            System.out.println("Requests the wallet sent: " + server.requests());
        } finally {
            System.clearProperty("wallet.host");
            server.stop();
        }
    }

    /** Starts the activity of the intent, and the one it starts in turn (launcher → proxy). */
    private static Activity follow(Intent intent) throws Exception {
        Activity a = null;
        while (intent != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            a = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Started: " + cls.getSimpleName() + " " + intent.getExtras());
            intent = a instanceof BaseWalletProxyActivity ? null : shadowOf(a).getNextStartedActivity();
        }
        return a;
    }

    private static String describe(Activity a) throws Exception {
        if (a instanceof BaseWalletProxyActivity) {
            java.lang.reflect.Field f = BaseWalletProxyActivity.class.getDeclaredField("pluginActivity");
            f.setAccessible(true);
            Object hosted = f.get(a);
            return a.getClass().getSimpleName() + " hosting " + (hosted == null ? "nothing" : hosted.getClass().getName());
        }
        return a.getClass().getName();
    }

    /** Prints the visible texts of the screen, one per line. */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
