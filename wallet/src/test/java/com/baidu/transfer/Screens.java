package com.baidu.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.baidu.wallet.core.plugins.pluginfake.PluginFakeActivity;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.plugins.pluginproxy.BaseWalletProxyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Plays the system for screen starts Robolectric only records: opens the next started activity,
 * following WalletPluginActivity to the proxy it starts, and hands results back.
 */
public final class Screens {

    /** One opened screen: the intent the caller started and the activity that shows it. */
    public static final class Opened {
        public final Intent started;
        public final Activity activity;
        /** Drives the activity's lifecycle (e.g. pause().resume() when a screen above closes). */
        public final ActivityController<? extends Activity> controller;

        Opened(Intent started, ActivityController<? extends Activity> controller) {
            this.started = started;
            this.controller = controller;
            this.activity = controller.get();
        }

        /** The screen hosted by the proxy (null when the activity is no proxy). */
        @SuppressWarnings("unchecked")
        public <T extends PluginFakeActivity> T hosted() {
            return (T) Screens.hosted(activity);
        }
    }

    private Screens() {
    }

    /** The next started activity, or null when nothing was started. */
    public static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Waits (up to 10 s, letting the main looper's clock run) for the next started activity and
     * opens it; a WalletPluginActivity is followed to its proxy.
     */
    public static Opened openNext() {
        long deadline = System.currentTimeMillis() + 10000;
        Intent intent = nextStarted();
        while (intent == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no activity was started");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            intent = nextStarted();
        }
        return open(intent);
    }

    /** Creates and shows the activity the intent names; WalletPluginActivity leads to its proxy. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Opened open(Intent intent) {
        Class cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (c.get() instanceof WalletPluginActivity) {
            Intent proxy = nextStarted();
            if (proxy == null) {
                throw new AssertionError("WalletPluginActivity started no proxy");
            }
            return new Opened(intent, open(proxy).controller);
        }
        return new Opened(intent, c);
    }

    /**
     * Hands the result the opened screen finished with back to the proxy that started it for a
     * result (the request code travels in the launcher intent).
     */
    public static void returnResult(Opened child, Activity caller) {
        int requestCode = child.started.getIntExtra("start activity request id ", -1);
        int code = shadowOf(child.activity).getResultCode();
        Intent data = shadowOf(child.activity).getResultIntent();
        shadowOf(caller).callOnActivityResult(requestCode, code, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen a proxy hosts. */
    public static PluginFakeActivity hosted(Activity proxy) {
        if (!(proxy instanceof BaseWalletProxyActivity)) {
            return null;
        }
        try {
            Field f = BaseWalletProxyActivity.class.getDeclaredField("pluginActivity");
            f.setAccessible(true);
            return (PluginFakeActivity) f.get(proxy);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
