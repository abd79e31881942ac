/*
 * Part of the stand-in server (not the real service): the scan-code paths. Opening the service
 * (with the pay password), issuing pay codes for a funding source, the result query of a code
 * and paying a merchant's order with the password. A test plays the merchant with
 * Wallet.merchantPay(code, goods, fen, needsPassword).
 */
package stubs.server;

import java.util.List;

/** Answers of the scan-code area. */
final class ScanCodePaths {
    private ScanCodePaths() {
    }

    static void register(final WalletServer s) {
        s.on("/_u/o2o/b2c/open", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    if (!Wallet.pwdMatches(u, r.param("mobile_pwd"), r.param("seed"))) {
                        throw new WalletServer.Failure(100015, "支付密码错误");
                    }
                    if (!s.wallet.scanCodeOpened.contains(u.uid)) {
                        s.wallet.scanCodeOpened.add(u.uid);
                    }
                    return WalletServer.map();
                }
            }
        });

        s.on("/o2o/0/b2c/0/create_code/0", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    if (!s.wallet.scanCodeOpened.contains(u.uid)) {
                        throw new WalletServer.Failure(65233, "未开通付款码");
                    }
                    List<Wallet.Card> cards = s.wallet.cardsOf(u);
                    String payType = r.param("pay_type");
                    String cardNo = r.param("card_no");
                    if (!"2".equals(payType) || cardNo == null || cardNo.length() == 0) {
                        payType = "1";
                        cardNo = "";
                    }
                    Wallet.PayCode code = s.wallet.issuePayCode(u, payType, cardNo);
                    Object[] easypay = new Object[cards.size()];
                    for (int i = 0; i < easypay.length; i++) {
                        Wallet.Card card = cards.get(i);
                        String tail = card.cardNo.substring(Math.max(0, card.cardNo.length() - 4));
                        easypay[i] = WalletServer.map("card_no", card.cardNo, "pay_type", "2",
                                "display_name", card.bankName + (card.cardType == 1 ? "信用卡(" : "储蓄卡(") + tail + ")",
                                "enabled", card.state, "selected", card.cardNo.equals(cardNo) ? "1" : "0");
                    }
                    return WalletServer.map("pay_code", code.code, "pay_type", payType, "more_card", "1",
                            "pay", WalletServer.map(
                                    "balance", WalletServer.map("display_name", "余额(" + HomePaths.yuan(u.balance) + "元)",
                                            "enabled", u.balance > 0 ? "1" : "0", "selected", "1".equals(payType) ? "1" : "0"),
                                    "easypay", easypay));
                }
            }
        });

        s.on("/o2o/0/b2c/0/query_trans_by_paycode/0", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                synchronized (s.wallet) {
                    Wallet.PayCode c = s.wallet.payCodes.get(r.param("pay_code"));
                    if (c == null || c.status == 0) {
                        return WalletServer.map("trans_status", 0);
                    }
                    if (c.status == 65222) {
                        return WalletServer.map("trans_status", 65222, "trans_info", WalletServer.map(
                                "sp_no", c.spNo, "order_no", c.orderNo, "pay_code", c.code,
                                "goods_name", c.goodsName, "pay_amount", String.valueOf(c.amount),
                                "total_amount", String.valueOf(c.total)));
                    }
                    return WalletServer.map("trans_status", c.status,
                            "trans_info", WalletServer.map("goods_name", c.goodsName, "notify", "支付成功",
                                    "score_tip", "", "paytype_desc", payTypeDesc(c)),
                            "pay_result", payResult(c));
                }
            }
        });

        s.on("/_u/o2o/b2c/pay", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    Wallet.PayCode c = s.wallet.payCodes.get(r.param("pay_code"));
                    if (c == null || !u.uid.equals(c.uid) || c.status != 65222
                            || !String.valueOf(c.orderNo).equals(r.param("order_no"))) {
                        throw new WalletServer.Failure(65240, "订单不存在");
                    }
                    if (!Wallet.pwdMatches(u, r.param("mobile_pwd"), r.param("seed"))) {
                        throw new WalletServer.Failure(100015, "支付密码错误");
                    }
                    if (!"2".equals(c.payType) && c.amount > u.balance) {
                        throw new WalletServer.Failure(65241, "余额不足");
                    }
                    s.wallet.completePayCode(c);
                    return WalletServer.map("pay_type", "1", "notify", "支付成功", "score_tip", "",
                            "paytype_desc", payTypeDesc(c), "pay_result", payResult(c));
                }
            }
        });

        s.on("/content/mywallet/o2o/b2c/help.html", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return WalletServer.Raw.html("<html><body><h1>付款码帮助</h1></body></html>");
            }
        });
        s.on("/content/mywallet/o2o/b2c/rules.html", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return WalletServer.Raw.html("<html><body><h1>付款码服务协议</h1></body></html>");
            }
        });
    }

    private static String payTypeDesc(Wallet.PayCode c) {
        return "2".equals(c.payType) ? "银行卡支付" : "余额支付";
    }

    private static Object payResult(Wallet.PayCode c) {
        String paid = HomePaths.yuan(c.amount);
        return WalletServer.map("cash_amount", paid, "total_amount", HomePaths.yuan(c.total),
                "discount_amount", HomePaths.yuan(c.total - c.amount), "coupon_msg", "", "coupon_find_prompt", "",
                "pay_detail_info", "", "paytype_info", new Object[] {new Object[] {payTypeDesc(c), paid}});
    }
}
