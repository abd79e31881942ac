/*
 * Part of the stand-in server (not the real service): the NFC bus card top-up path.
 */
package stubs.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The bus card top-up order (/ebbp/nfc/buscard/order): for a card (its tag id, cardNo) and an
 * amount in fen, the order string BaiduPay.doPay pays and the card's balance once it is paid.
 * Paying the order adds the amount to the card's balance in Wallet.busCards (a new card has 0).
 */
final class NfcPaths {

    private NfcPaths() {
    }

    static void register(final WalletServer s) {
        s.on("/ebbp/nfc/buscard/order", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                final Wallet w = s.wallet;
                w.requireUser(r);
                final String card = r.param("cardNo");
                final long fen = PayPaths.fen(r.param("amount"));
                if (card == null || card.length() == 0 || fen <= 0) {
                    throw new WalletServer.Failure(19040, "请输入正确的充值金额");
                }
                long balance;
                String orderNo = "NFC" + System.nanoTime();
                synchronized (w) {
                    Long old = w.busCards.get(card);
                    balance = (old == null ? 0 : old) + fen;
                    w.paidHooks.put(orderNo, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (w) {
                                Long now = w.busCards.get(card);
                                w.busCards.put(card, (now == null ? 0 : now) + fen);
                            }
                        }
                    });
                }
                String orderString = "sp_no=" + TrafficPaths.SP_NO + "&order_no=" + orderNo
                        + "&goods_name=" + URLEncoder.encode("公交卡充值 " + card, StandardCharsets.UTF_8)
                        + "&total_amount=" + fen;
                return WalletServer.map("cashierUrl", orderString, "balance", String.valueOf(balance));
            }
        });
    }
}
