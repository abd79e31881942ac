/*
 * Tests the scan-code pay plugin end to end against the StandIn server. setUp logs a user in, and
 * start() runs doWalletScanCode up to the plugin's first screen. Each test marks the user as
 * opened or not, drives that screen, and checks the codes the server issued in wallet.payCodes,
 * the requests it received and the user's balance. The code image on screen is decoded with ZXing
 * readers, so tests compare the shown code with the issued one instead of reading view text. The
 * screen queries for a result on a 5-second delay, and nextQuery advances the main looper's clock
 * to run it.
 */
package com.baidu.scancode;

import static com.baidu.wallet.testing.FeatureHost.app;
import static com.baidu.wallet.testing.FeatureHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.scancode.datamodel.BankInfoAdapter;
import com.baidu.scancode.zxing.CodeEncoder;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.server.Wallet;

/** Scan-code pay: opening the service, the pay code, the merchant's payment, a new card. */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {

    /**
     * Path of the request that issues a pay code; its parameters show which funding source and
     * which previous code a refresh used.
     */
    private static final String CREATE = "/o2o/0/b2c/0/create_code/0";

    @Rule
    public StandIn standIn = new StandIn();

    private Wallet wallet;

    private Wallet.User user;

    @Before
    public void setUp() {
        FeatureHost host = FeatureHost.install(standIn.server);
        wallet = standIn.server.wallet;
        // Every test starts logged in; whether scan-code pay is opened is set per test through
        // scanCodeOpened.
        user = host.login();
    }

    private static View view(Activity a, String id) {
        return a.findViewById(ResUtils.id(a, id));
    }

    private static void resetDoubleClick() {
        // Sets CheckUtils' private static last-click time back to 0, so its double-click guard
        // does not swallow the next tap; a missing field fails the test as an AssertionError.
        try {
            java.lang.reflect.Field f = CheckUtils.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            f.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** doWalletScanCode up to the screen the plugin opens (show code or open service). */
    private Activity start() {
        BaiduWallet.getInstance().doWalletScanCode(app());
        FeatureHost.nextScreen();
        return FeatureHost.nextScreen();
    }

    /** The code the server issued last. */
    private String lastCode() {
        // Walks every issued code and keeps the one met last; returns null when no code has been
        // issued.
        String last = null;
        for (String code : wallet.payCodes.keySet()) {
            last = code;
        }
        return last;
    }

    private static Bitmap bitmap(Activity a, String id) {
        // Assumes the ImageView holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) view(a, id)).getDrawable()).getBitmap();
    }

    private static LuminanceSource luminance(Bitmap b) {
        // Copies the pixels row by row, with a stride equal to the width, into the int array
        // RGBLuminanceSource reads; a 300 by 300 code needs 90000 entries.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
    }

    private static String readQr(Bitmap b) throws Exception {
        // HybridBinarizer turns luminance into black and white before decoding; an unreadable
        // image makes decode throw rather than return.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(luminance(b)))).getText();
    }

    private static String readBar(Bitmap b) throws Exception {
        return new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(luminance(b)))).getText();
    }

    /** Whether the screen's QR code reads as this code. */
    private static boolean shows(Activity show, String code) {
        try {
            // Any failure counts as not shown, including no image yet or a null code, where equals
            // throws. This lets idleUntil keep polling instead of failing.
            return code.equals(readQr(bitmap(show, "qr_code_image")));
        } catch (Exception e) {
            return false;
        }
    }

    /** Lets the screen's 5 s result query run. */
    private static void nextQuery() {
        // Advances the main looper's clock by 5 seconds, running whatever the screen posted for
        // that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void openingTheServiceNeedsAgreementAndPassword() throws Exception {
        final Activity open = start();
        CheckBox agree = (CheckBox) view(open, "ebpay_protocol");
        View next = view(open, "next_btn");
        // The next button follows the agreement box: it is enabled only while the box is checked.
        agree.setChecked(false);
        assertFalse(next.isEnabled());
        agree.setChecked(true);
        assertTrue(next.isEnabled());

        next.performClick();
        // Once the password confirms opening, the server records the user as opened and the
        // show-code screen follows.
        FeatureHost.typePwd(open, user.payPassword);
        final Activity show = FeatureHost.nextScreen();
        assertTrue(wallet.scanCodeOpened.contains(user.uid));
        // The resume's refresh asks for a new code at once: the screen shows the one issued last.
        StandIn.idleUntil(() -> shows(show, lastCode()), 5000);
    }

    @Test
    public void openedUserSeesCodeAndSourcesAndPaysAtOnce() throws Exception {
        wallet.scanCodeOpened.add(user.uid);
        // With one card bound, the source list offers it at row 1, which is picked below.
        wallet.addCard(user, "6225880000001234", "招商银行", "CMB", 2, user.trueName, "110101199001011234", user.phone);
        final Activity show = start();
        StandIn.idleUntil(() -> shows(show, lastCode()), 5000);
        String first = lastCode();
        assertTrue(texts(show).contains("余额"));

        // Picking the card fetches a new code for it.
        view(show, "bd_wallet_bank_card_triggle").performClick();
        ListView sources = (ListView) view(show, "bd_wallet_bank_info_listview");
        sources.performItemClick(null, 1, 1);
        StandIn.idleUntil(() -> !first.equals(lastCode()) && shows(show, lastCode()), 5000);
        // Picking the card asks with pay_type 2 and passes the replaced code as current_pay_code.
        assertEquals("2", standIn.server.lastRequest(CREATE).param("pay_type"));
        assertEquals(first, standIn.server.lastRequest(CREATE).param("current_pay_code"));
        assertTrue(texts(view(show, "bd_bank_info")).contains("1234"));

        // Nothing happened yet; then the merchant charges the code and the result page opens.
        nextQuery();
        // With no charge made yet, the query starts no screen.
        assertNull(FeatureHost.peek());
        // The amount of 1200 hundredths shows as 12.00. With false, the charge completes without a
        // password screen, unlike the true used in the next test.
        wallet.merchantPay(lastCode(), "咖啡", 1200, false);
        nextQuery();
        Activity result = FeatureHost.nextScreen();
        assertTrue(result instanceof PayResultActivity);
        assertTrue(texts(result).contains("12.00"));
        // Unlike the password case below, the balance does not move here.
        assertEquals(100000, user.balance);
    }

    @Test
    public void paymentNeedingPasswordIsPaidOnThePasswordScreen() {
        wallet.scanCodeOpened.add(user.uid);
        final Activity show = start();
        // The code shown at start is looked up, so its status and order number can be checked
        // after paying.
        Wallet.PayCode code = wallet.payCodes.get(lastCode());
        // With true, the charge waits for the password, so the next query opens the password
        // screen showing the item name and 25.00.
        wallet.merchantPay(code.code, "午餐", 2500, true);
        nextQuery();
        final Activity pwd = FeatureHost.nextScreen();
        assertTrue(texts(pwd).contains("午餐"));
        assertTrue(texts(pwd).contains("25.00"));

        ((EditText) view(pwd, "pwd_input")).setText(user.payPassword);
        FeatureHost.idle();
        // The pay tap follows earlier guarded taps closely, so the double-click time is reset
        // first.
        resetDoubleClick();
        view(pwd, "pay_layout").performClick();
        Activity result = FeatureHost.nextScreen();
        assertTrue(result instanceof PayResultActivity);
        assertEquals(65215, code.status);
        // The 2500 comes out of the balance: 100000 becomes 97500.
        assertEquals(100000 - 2500, user.balance);
        assertEquals(code.orderNo, standIn.server.lastRequest("/_u/o2o/b2c/pay").param("order_no"));
    }

    @Test
    public void addingACardFromTheSourceListRefreshesTheCode() {
        wallet.scanCodeOpened.add(user.uid);
        final Activity show = start();
        // The code count is noted here, so the wait below can tell that a fresh code was issued
        // after binding.
        final int before = wallet.payCodes.size();
        view(show, "bd_wallet_bank_card_triggle").performClick();
        ListView sources = (ListView) view(show, "bd_wallet_bank_info_listview");
        // The last row is the "add card" footer.
        sources.getAdapter().getView(sources.getAdapter().getCount() - 1, null, sources).performClick();
        // Adding a card asks for the pay password before the bind flow starts.
        FeatureHost.typePwd(show, user.payPassword);

        FeatureHost.bindDebitCard(wallet, user, "6222020200000000014");

        // After binding, a fresh code arrives and the new card is among the sources.
        StandIn.idleUntil(() -> wallet.cardsOf(user).size() == 1 && wallet.payCodes.size() > before
                && shows(show, lastCode()) && sourceNames(show).contains("0014"), 10000);
    }

    /** The names in the funding source list. */
    private static String sourceNames(Activity show) {
        ListView sources = (ListView) view(show, "bd_wallet_bank_info_listview");
        // The list's adapter is a HeaderViewListAdapter around the BankInfoAdapter; reading the
        // wrapped one leaves the footer out.
        BankInfoAdapter adapter = (BankInfoAdapter) ((HeaderViewListAdapter) sources.getAdapter()).getWrappedAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each display name goes on its own line, so a contains check for 0014 finds the new
            // card's name.
            sb.append(adapter.getBankInfo(i).display_name).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void queryStatusesDecideWhatTheScreenDoes() {
        wallet.scanCodeOpened.add(user.uid);
        final Activity show = start();
        final String code = lastCode();
        // Replaces the result query's answer so the screen can be tested on a chosen status.
        standIn.server.on("/o2o/0/b2c/0/query_trans_by_paycode/0", new stubs.server.WalletServer.Handler() {
            @Override
            public Object answer(stubs.server.WalletServer.Request r) {
                return stubs.server.WalletServer.map("trans_status", 20220, "trans_err_msg", "请更换银行卡");
            }
        });
        nextQuery();
        // This status brings up a dialog carrying the server's message.
        StandIn.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains("请更换银行卡"), 5000);
        // Any other status is told once per code and opens nothing.
        standIn.server.on("/o2o/0/b2c/0/query_trans_by_paycode/0", new stubs.server.WalletServer.Handler() {
            @Override
            public Object answer(stubs.server.WalletServer.Request r) {
                // This other status only toasts the server's message.
                return stubs.server.WalletServer.map("trans_status", 65299, "trans_err_msg", "交易失败");
            }
        });
        nextQuery();
        StandIn.idleUntil(() -> "交易失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000);
        // Neither status starts a screen.
        assertNull(FeatureHost.peek());
        // The queries name the code issued at start, which is the one on screen.
        assertEquals(code, standIn.server.lastRequest("/o2o/0/b2c/0/query_trans_by_paycode/0").param("pay_code"));
    }

    @Test
    public void codeEncoderBitmapsDecodeBackToTheCode() throws Exception {
        String code = "281234567890123456";
        // A 300 by 300 QR image reads back as the same 18-digit string.
        assertEquals(code, readQr(CodeEncoder.getInstance().createQrCode(code, 300, 300, "4")));
        Bitmap bar = CodeEncoder.getInstance().createBarcode(app(), code, 600, 120, false);
        // A 600 by 120 Code 128 barcode also reads back unchanged.
        assertEquals(code, readBar(bar));
        Bitmap turned = CodeEncoder.getInstance().rotate(bar, 90);
        // Rotating by 90 degrees swaps the sides, so the 600-wide barcode becomes 600 high.
        assertEquals(bar.getWidth(), turned.getHeight());
        // An empty string and a null bitmap both give null instead of throwing.
        assertNull(CodeEncoder.getInstance().createQrCode("", 300, 300, "0"));
        assertNull(CodeEncoder.getInstance().rotate(null, 90));
    }
}
