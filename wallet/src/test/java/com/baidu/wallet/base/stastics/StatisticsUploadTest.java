/*
 * Records pages, events and crashes through PayStatisticsUtil and CrashHandler, then triggers
 * LogSender. It inspects what reached the StandIn server at /mobile_stat, or what stayed in
 * DataCore and the crash cache file. setUp prepares what an upload needs: active Wi-Fi, mounted
 * external storage, a HostActivity that switches statistics on, a zero last send time and the
 * exception flag on. Recording and sending happen off the test thread, so each step polls with
 * waitFor. buffered reads the pending normal log, and uploaded searches every received payload for
 * all the given substrings.
 */
package com.baidu.wallet.base.stastics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import com.baidu.wallet.core.utils.Md5Utils;
import com.baidu.wallet.testing.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.server.WalletServer;

/** Pages, events and crashes the screens record are uploaded, signed, to /mobile_stat. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The Robolectric application for the current test; setUp points CrashHandler's context at it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A host screen that turns the statistics on in its onCreate, as setOn requires. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PayStatisticsUtil.initMTJForOnce(this);
            StatService.setOn(this, StatService.EXCEPTION_LOG);
        }
    }

    @Before
    public void setUp() {
        // Uploads are sent on Wi-Fi only and at most once per session timeout.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Setting up the host screen runs its onCreate, which is where statistics are switched on
        // for the whole test.
        Robolectric.buildActivity(HostActivity.class).setup();
        // The crash handler keeps the first application of the process; each test has its own.
        ReflectionHelpers.setField(CrashHandler.getInstance(), "context", app);
        // A last send time of 0 puts the previous send far in the past, so the next onSend is not
        // held back by the session timeout.
        BasicStoreTools.getInstance().setLastSendTime(app, 0);
        BasicStoreTools.getInstance().setExceptionTurn(app, true);
    }

    @Test
    public void pagesEventsAndCrashAreUploadedSigned() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        PayStatisticsUtil.onPageStart(page, "TrafficFragment");
        // The short pause makes the page's end time differ from its start time.
        Thread.sleep(30);
        PayStatisticsUtil.onPageEnd(page, "TrafficFragment");
        PayStatisticsUtil.onEvent(page, "clickCharge", "traffic");
        // Sending before both entries are buffered could produce an upload without them.
        waitFor(() -> buffered().contains("TrafficFragment") && buffered().contains("clickCharge"));

        // Starts the upload of the normal log directly.
        LogSender.getInstance().onSend(app, "normal_log");
        waitFor(() -> uploaded("TrafficFragment", "clickCharge"));
        WalletServer.Request r = standIn.server.lastRequest("/mobile_stat");
        String payload = r.param("payload");
        // The signature is the MD5 of the Base64 payload text followed by a fixed salt string, so
        // the test recomputes it from the payload it received.
        assertEquals(Md5Utils.toMD5(payload + "SIGN_SALT_PLACEHOLDER"), r.param("sign"));
        // The payload is Base64 of UTF-8 JSON; the first page view of the first session must name
        // the page recorded above.
        JSONObject json = new JSONObject(new String(Base64.decode(payload, Base64.DEFAULT), "UTF-8"));
        assertEquals("juhecashdesk", json.getString("head_product_id"));
        assertEquals("TrafficFragment", json.getJSONArray("session").getJSONObject(0)
                .getJSONArray("dim_sess_pv").getJSONObject(0).getString("dim_page_name"));
        // A taken upload empties the buffers and records the send time.
        waitFor(() -> DataCore.getInstance().isNormalLogEmpty()
                && BasicStoreTools.getInstance().getLastSendTime(app) != 0);

        // A wallet crash is written to the crash cache and uploaded.
        BasicStoreTools.getInstance().setLastSendTime(app, 0);
        try {
            // Called directly on the test thread, the handler must write the crash to the cache
            // file on external storage. The last send time was reset just above so that an upload
            // can follow.
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (RuntimeException expected) {
            // the handler rethrows
        }
        // Fixed directory and file names under external storage, with the package name in between;
        // the later tests read and write the same file name through AdUtil.
        File cache = new File(Environment.getExternalStorageDirectory(), "c82c403505338808201aad86f8194734/"
                + app.getPackageName() + "/baf6dbd265b64019b20884be93e10560.json");
        assertTrue(cache.exists());
        waitFor(() -> uploaded("dim_excep_cont", "boom"));
    }

    @Test
    public void uploadIsSkippedWhenPayloadEqualsLastOne() throws Exception {
        // Recorded against the application context, with no activity involved.
        PayStatisticsUtil.onEvent(app, "sameEvent", "x");
        waitFor(() -> buffered().contains("sameEvent"));
        // The current buffered payload, minus its device header fields, is saved as the last sent
        // data. The test thus expects the duplicate comparison to ignore those fields.
        JSONObject last = DataCore.getInstance().getSendData(app, "normal_log");
        for (String key : new String[] {"head_mac", "head_cuid", "head_ua", "head_operator", "head_linked_way"}) {
            last.remove(key);
        }
        BasicStoreTools.getInstance().setLastData(app, last.toString());
        // Number of uploads before sending; it must be unchanged at the end.
        int before = standIn.server.wallet.statUploads.size();

        LogSender.getInstance().onSend(app, "normal_log");
        // The duplicate is dropped as if sent, without an upload.
        waitFor(() -> DataCore.getInstance().isNormalLogEmpty());
        // An extra pause, so that a late upload would still be counted before the equality check.
        Thread.sleep(200);
        assertEquals(before, standIn.server.wallet.statUploads.size());
    }

    @Test
    public void aCrashWithALongNonAsciiMessageIsSaved() {
        // No upload yet, so the record stays in the crash cache.
        BasicStoreTools.getInstance().setLastSendTime(app, System.currentTimeMillis());
        // 500 repeats of a four-character CJK string give 2000 characters; at three UTF-8 bytes
        // each, that is about 6000 bytes.
        StringBuilder message = new StringBuilder();
        while (message.length() < 2000) {
            message.append("余额不足");
        }
        IllegalStateException crash = new IllegalStateException(message.toString());
        // A single frame keeps the stack short, so only the message is long.
        crash.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.baidu.paysdk.PayController", "doPay", "PayController.java", 1)});
        try {
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
        } catch (RuntimeException expected) {
            // the handler rethrows
        }
        // The crash cache file, read back by name, must still contain the non-ASCII message text.
        assertTrue(AdUtil.readExt(app, "baf6dbd265b64019b20884be93e10560.json").contains("余额不足"));
    }

    @Test
    public void aLongCrashLeftInTheCacheIsLoadedAgain() throws Exception {
        // One record, as the crash handler writes it: the stack cut to 5120 bytes.
        StringBuilder stack = new StringBuilder("java.lang.IllegalStateException: reloaded\n");
        // Lines are appended until the text reaches at least 5120 characters, then cut to exactly
        // 5120; the text is all ASCII, so that is also 5120 bytes.
        while (stack.length() < 5120) {
            stack.append("\tat com.baidu.home.WalletHomeActivity.onClick(WalletHomeActivity.java:1)\n");
        }
        JSONObject crash = new JSONObject().put("dim_excep_time", System.currentTimeMillis())
                .put("dim_excep_cont", stack.substring(0, 5120));
        // Writes a one-record JSON array straight into the crash cache file, bypassing the crash
        // handler.
        AdUtil.write(true, app, "baf6dbd265b64019b20884be93e10560.json",
                new JSONArray().put(crash).toString(), false);

        // Reloading must bring the stored record back into the crash_log data that getSendData
        // returns.
        DataCore.getInstance().loadExceptionData(app);
        assertTrue(String.valueOf(DataCore.getInstance().getSendData(app, "crash_log")).contains("reloaded"));
    }

    private String buffered() {
        return String.valueOf(DataCore.getInstance().getSendData(app, "normal_log"));
    }

    /**
     * Returns true as soon as one received payload contains every part. It holds the server
     * wallet's lock while walking the statUploads list.
     */
    private boolean uploaded(String... parts) {
        synchronized (standIn.server.wallet) {
            for (String json : standIn.server.wallet.statUploads) {
                boolean all = true;
                for (String p : parts) {
                    all &= json.contains(p);
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every poll in this class shares one 10-second limit.
     */
    private static void waitFor(BooleanSupplier condition) {
        StandIn.idleUntil(condition, 10000);
    }
}
