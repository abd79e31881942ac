package com.baidu.wallet.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.api.IWalletListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.ResUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.Wallet;
import stubs.server.WalletServer;

/**
 * Plays the host app for the feature tests: the login bridge BaiduWallet is given (a login signs
 * the stand-in server's default user in), the pages it is asked to open, and a way to start the
 * activity the code started last (Robolectric records started activities without running them).
 */
public class FeatureHost implements IWalletListener {

    private final WalletServer server;

    /** The session the host holds; null when logged out. */
    public String bduss;

    /** Pages BaiduWallet.startPage asked the host to open. */
    public final List<String> pages = new ArrayList<String>();

    /** Error codes passed to handlerWalletError. */
    public final List<Integer> errors = new ArrayList<Integer>();

    private FeatureHost(WalletServer server) {
        this.server = server;
    }

    /**
     * Installs a new host as BaiduWallet's listener, logged out; the proxy's navigation fallback
     * is turned on (checkActivities).
     */
    public static FeatureHost install(WalletServer server) {
        FeatureHost host = new FeatureHost(server);
        shadowOf(app()).checkActivities(true);
        AccountManager.getInstance(app()).logout();
        BaiduWallet.getInstance().initWallet(host, app());
        return host;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the server's default user in and keeps the session as the host's. */
    public Wallet.User login() {
        Wallet.User u = server.wallet.login(server.wallet.defaultUser().uid);
        bduss = u.bduss;
        AccountManager.getInstance(app()).saveBdussOrToken(AccountManager.LOGIN_TYPE_BDUSS, bduss);
        return u;
    }

    /**
     * Starts (create, start, resume, visible) the activity the code started last and returns it;
     * fails when nothing was started.
     */
    public static Activity next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the code started an activity and starts it; a WalletPluginActivity (the plugin
     * launcher, also the proxy's fallback route) is followed to the screen it opens.
     */
    public static Activity nextScreen() {
        while (true) {
            StandIn.idleUntil(() -> peek() != null, 5000);
            Activity a = next();
            if (!(a instanceof WalletPluginActivity)) {
                idle();
                return a;
            }
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the six digits into the pay-password dialog shown last (PasswordController's
     * dialog, input "pwd_input").
     */
    public static void typePwd(final Context ctx, String pwd) {
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(ResUtils.id(ctx, "pwd_input")) != null, 5000);
        TextView input = (TextView) ShadowDialog.getLatestDialog().findViewById(ResUtils.id(ctx, "pwd_input"));
        input.setText(pwd);
        idle();
    }

    /**
     * Goes through the bind flow once its first screen was started: card number, holder
     * details (name, ID, phone of the debit card) and the SMS code the server sent.
     */
    public static void bindDebitCard(final Wallet wallet, final Wallet.User user, String cardNo) {
        Activity cardNoPage = nextScreen();
        ((TextView) cardNoPage.findViewById(ResUtils.id(cardNoPage, "ebpay_card_no_id"))).setText(cardNo);
        clickPast(cardNoPage, "next_btn");
        Activity detail = nextScreen();
        fill(detail, "ebpay_true_name_id", user.trueName);
        fill(detail, "id_card", "110101199001011234");
        fill(detail, "ebpay_mobile_phone_id", user.phone);
        clickPast(detail, "next_btn");
        Activity sms = nextScreen();
        StandIn.idleUntil(() -> wallet.smsCodes.containsKey(user.uid), 5000);
        ((TextView) sms.findViewById(ResUtils.id(sms, "ebpay_message_vcode_id"))).setText(wallet.smsCodes.get(user.uid));
        clickPast(sms, "ebpay_next_btn");
    }

    private static void fill(Activity a, String id, String text) {
        View v = a.findViewById(ResUtils.id(a, id));
        if (v != null && v.isShown()) {
            ((TextView) v).setText(text);
        }
    }

    /** Clicks the view past the screens' double-click guard (CheckUtils). */
    public static void clickPast(Activity a, String id) {
        try {
            java.lang.reflect.Field f = CheckUtils.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            f.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        a.findViewById(ResUtils.id(a, id)).performClick();
    }

    /** The intent the code started last, without starting it (null when none). */
    public static Intent peek() {
        return shadowOf(app()).peekNextStartedActivity();
    }

    /** Forgets every started activity not yet taken. */
    public static void clearStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // drop
        }
    }

    /** Every text shown by the TextViews under root (visible ones only), one per line. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    /** The texts of the activity's whole window. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Clicks the first visible view showing exactly this text (or the nearest clickable view
     * around it); fails when no view shows it.
     */
    public static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The first visible TextView under root showing exactly this text, or null. */
    public static TextView find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    @Override
    public boolean isLogin() {
        return bduss != null;
    }

    @Override
    public String getLoginToken() {
        return bduss == null ? "" : bduss;
    }

    @Override
    public int getLoginType() {
        return AccountManager.LOGIN_TYPE_BDUSS;
    }

    @Override
    public Map getLoginData() {
        return null;
    }

    /** Signs in at the server only: the wallet's code keeps the session it is handed. */
    @Override
    public void login(ILoginBackListener listener) {
        bduss = server.wallet.login(server.wallet.defaultUser().uid).bduss;
        listener.onSuccess(AccountManager.LOGIN_TYPE_BDUSS, bduss);
    }

    @Override
    public void startPage(String url) {
        pages.add(url);
    }

    @Override
    public void handlerWalletError(int errorCode) {
        errors.add(errorCode);
    }

    @Override
    public void onLoginChanaged(Context context, Map data) {
    }
}
