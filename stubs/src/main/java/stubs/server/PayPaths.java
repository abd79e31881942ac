/*
 * Part of the stand-in server (not the real service): the pay paths.
 */
package stubs.server;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Answers of the pay area (the beans of com.baidu.paysdk.beans): the cashier of an order
 * (/_u/paysdk/user_info), its price after discounts and the chosen balance (calc_payment), the
 * payments by balance, card and credit checked against the pay password and the balance
 * (balance_pay, card_pay, credit_pay, check_password), SMS codes (card_check, sms_verify), the
 * card-number lookup (card_info), card binding (bind_card, complete_card) and the pay password
 * (set_password, check_pc_password).
 *
 * <p>Order format accepted by BaiduPay.doPay (PayRequest.setOrderInfo): a query string, or a URL
 * whose query part is one, with the keys
 * <ul>
 * <li>sp_no, order_no (required, the order number must be unique), goods_name, total_amount (fen);
 * <li>optional sp_name (merchant name shown), discount_amount (fen of one activity, selected by
 * default), coupon_amount (fen of one coupon, not selected by default);
 * <li>for doRemotePay: user_id and user_account_name of the account that placed the order.
 * </ul>
 * Example: {@code sp_no=9000100001&order_no=A123&goods_name=Book&total_amount=1000}. Values are
 * URL-encoded. A balance charge passes "" with kargs pay_from=pay_from_balance_charge and
 * pay_amount (yuan); it is paid by card and adds the amount to the balance. When an order is paid
 * the server calls Wallet.orderPaid(order_no) (areas register their hook there) and keeps the
 * number in Wallet.paidOrders; an order paid twice is refused (100070).
 *
 * <p>Passwords arrive as pay_password = md5(md5(pwd) + seed) with the seed encrypted
 * (Wallet.pwdMatches); three wrong ones in a row lock the password (100018), a wrong one answers
 * 100015. SMS codes are six random digits kept in Wallet.smsCodes (the last one sent per user).
 *
 * <p>The user's points (Wallet.bonusTotal(u, "points")) pay one fen each, as
 * PayRequest.countPayAmount prices them: a pay's score_amount lowers what the balance or the card
 * pays, and is taken off the user's points.
 */
final class PayPaths {

    /** Card number prefixes: prefix, bank name, bank code, card type (1 credit, 2 debit). */
    private static final String[][] BINS = {
        {"622202", "工商银行", "ICBC", "2"},
        {"621700", "建设银行", "CCB", "2"},
        {"622588", "招商银行", "CMB", "2"},
        {"622848", "农业银行", "ABC", "2"},
        {"436742", "建设银行", "CCB", "1"},
        {"518710", "招商银行", "CMB", "1"},
    };

    /** Banks whose cards have several signing channels (the user picks one). */
    private static final String MULTI_CHANNEL_BANK = "ABC";

    private static final Random RANDOM = new Random();

    private PayPaths() {
    }

    /** The order of a request: from order_info, else from the single parameters. */
    static final class Order {
        String spNo = "";
        String orderNo = "";
        String goodsName = "";
        String spName = "";
        String payFrom = "";
        long total;
        long activity;
        long coupon;
        boolean activitySelected = true;
        boolean couponSelected;

        boolean isBalanceCharge() {
            return "pay_from_balance_charge".equals(payFrom);
        }

        /** Fen to pay after the selected discounts. */
        long price() {
            long p = total - (activitySelected ? activity : 0) - (couponSelected ? coupon : 0);
            return Math.max(p, 0);
        }

        long discount() {
            return total - price();
        }
    }

    static Order order(WalletServer.Request r) {
        Order o = new Order();
        Map<String, String> q = parseQuery(r.param("order_info"));
        o.spNo = first(q.get("sp_no"), r.param("sp_no"));
        o.orderNo = first(q.get("order_no"), r.param("order_no"));
        o.goodsName = first(q.get("goods_name"), "");
        o.spName = first(q.get("sp_name"), "示例商户");
        o.payFrom = first(r.param("pay_from"), "");
        o.total = fen(first(q.get("total_amount"), r.param("total_amount")));
        o.activity = fen(q.get("discount_amount"));
        o.coupon = fen(q.get("coupon_amount"));
        String a = r.param("activity_selected");
        if (a != null && a.length() > 0 && o.activity > 0) {
            o.activitySelected = a.startsWith("1");
        }
        String c = r.param("coupon_selected");
        if (c != null && c.length() > 0 && o.coupon > 0) {
            o.couponSelected = c.startsWith("1");
        }
        return o;
    }

    static void register(final WalletServer s) {
        final Wallet w = s.wallet;

        s.on("/_u/paysdk/user_info", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                Order o = order(r);
                if (o.orderNo.length() > 0 && w.paidOrders.contains(o.orderNo)) {
                    throw new WalletServer.Failure(100070, "订单已支付");
                }
                return cashier(w, u, o);
            }
        });

        s.on("/_u/paysdk/calc_payment", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                Order o = order(r);
                Map<String, Object> calc = composite(o);
                long price = o.price();
                long balance = o.isBalanceCharge() ? 0 : Math.min(u.balance, price);
                long easy = "1".equals(r.param("balance_selected")) ? price - balance : price;
                long score = o.isBalanceCharge() ? 0 : Math.min(w.bonusTotal(u, "points"), easy);
                easy -= "1".equals(r.param("score_selected")) ? score : 0;
                calc.put("balance_trans_amount", String.valueOf(balance));
                calc.put("balance_select_desc", balance > 0 ? "" : "余额不足");
                calc.put("score_trans_amount", String.valueOf(score));
                calc.put("score_trans_fen", String.valueOf(score));
                calc.put("score_select_desc", score > 0 ? "" : "暂无积分");
                calc.put("easypay_amount", String.valueOf(easy));
                calc.put("easypay_select_desc", "");
                calc.put("amount_before_channel", String.valueOf(easy));
                return calc;
            }
        });

        s.on("/_u/paysdk/check_password", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                checkPwd(w, w.requireUser(r), r);
                return WalletServer.map();
            }
        });

        s.on("/_u/paysdk/balance_pay", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                Order o = payable(w, r);
                checkPwd(w, u, r);
                long price = o.price();
                long score = points(w, u, r, o);
                synchronized (w) {
                    if (o.isBalanceCharge() || u.balance < price - score) {
                        throw new WalletServer.Failure(100020, "余额不足");
                    }
                    u.balance -= price - score;
                }
                return paid(w, u, o, price, price > score, "余额支付", price - score, score);
            }
        });

        s.on("/_u/paysdk/credit_pay", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                Order o = payable(w, r);
                checkPwd(w, u, r);
                long price = o.price();
                synchronized (w) {
                    Long credit = w.credits.get(u.uid);
                    if (credit == null || credit < price) {
                        throw new WalletServer.Failure(100021, "信用额度不足", WalletServer.map("need_other_pay_method", "1"));
                    }
                    w.credits.put(u.uid, credit - price);
                }
                return paid(w, u, o, price, false, "信用支付", price, 0);
            }
        });

        s.on("/_u/paysdk/card_pay", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                Order o = payable(w, r);
                String mode = first(r.param("pay_mode"), "new_card");
                String cardNo = r.decrypted("card_no");
                Wallet.Card card;
                if ("new_card".equals(mode)) {
                    checkSms(w, u, r);
                    card = findCard(w, u, cardNo);
                    if (card == null) {
                        card = bindCard(w, u, r);
                    } else {
                        update(card, r);
                    }
                } else {
                    card = findCard(w, u, cardNo);
                    if (card == null) {
                        throw new WalletServer.Failure(100060, "银行卡不存在");
                    }
                    if ("sms".equals(mode)) {
                        checkSms(w, u, r);
                        if (notEmpty(r.param("pay_password"))) {
                            checkPwd(w, u, r);
                        }
                    } else {
                        try {
                            checkPwd(w, u, r);
                        } catch (WalletServer.Failure f) {
                            // A wrong password may be replaced by a code sent to the card's phone.
                            if (f.ret == 100015 && notEmpty(card.mobile)) {
                                throw new WalletServer.Failure(f.ret, f.getMessage(),
                                        WalletServer.map("use_vcode_to_pay", "1"));
                            }
                            throw f;
                        }
                    }
                }
                if (!"1".equals(card.state)) {
                    throw new WalletServer.Failure(100061, "该卡暂不可用", WalletServer.map("need_other_pay_method", "1"));
                }
                long price = o.price();
                long score = points(w, u, r, o);
                long fromBalance = o.isBalanceCharge() ? 0 : Math.min(fen(r.param("balance_amount")), price - score);
                synchronized (w) {
                    if (fromBalance > u.balance) {
                        throw new WalletServer.Failure(100020, "余额不足");
                    }
                    u.balance -= fromBalance;
                }
                return paid(w, u, o, price, fromBalance > 0, card.bankName + "银行卡支付", price - fromBalance - score,
                        score);
            }
        });

        s.on("/_u/paysdk/card_info", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                w.requireUser(r);
                String no = first(r.decrypted("card_no"), r.decrypted("bound_card_no"));
                String[] bin = lookup(no);
                if ("2".equals(r.param("request_flag"))) {
                    List<Object> channels = new ArrayList<Object>();
                    if (MULTI_CHANNEL_BANK.equals(bin[2])) {
                        channels.add(WalletServer.map("channel_no", "ABC01", "sub_bank_code", "ABC_BJ",
                                "bank_name", bin[1] + "(北京)"));
                        channels.add(WalletServer.map("channel_no", "ABC02", "sub_bank_code", "ABC_SH",
                                "bank_name", bin[1] + "(上海)"));
                    }
                    return WalletServer.map("card_info", cardInfo(bin, 0), "channel_list", channels);
                }
                if (MULTI_CHANNEL_BANK.equals(bin[2]) && !notEmpty(r.param("channel_no"))) {
                    throw new WalletServer.Failure(100010, "请选择该卡的签约渠道");
                }
                boolean credit = "1".equals(bin[3]);
                String need = "1";
                Map<String, Object> required = WalletServer.map("valid_code", credit ? need : "0",
                        "valid_date", credit ? need : "0", "certificate_code", need, "true_name", need,
                        "mobile", need);
                List<Object> protocols = new ArrayList<Object>();
                protocols.add(WalletServer.map("title", "《快捷支付服务协议》", "url", s.url() + "/content/protocol.html"));
                return WalletServer.map("card_info", cardInfo(bin, order(r).price()),
                        "channel_info", WalletServer.map("channel_no", first(r.param("channel_no"), "CH_" + bin[2]),
                                "card_item_required", required),
                        "protocol_info", WalletServer.map("prefix", "同意", "separator", "、", "last_separator", "和",
                                "list", protocols));
            }
        });

        s.on("/_u/paysdk/card_check", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                String phone;
                if ("6".equals(r.param("bind_from"))) {
                    Wallet.Card card = findCard(w, u, r.decrypted("card_no"));
                    if (card == null) {
                        throw new WalletServer.Failure(100060, "银行卡不存在");
                    }
                    phone = card.mobile;
                } else {
                    String[] bin = lookup(r.decrypted("card_no"));
                    phone = r.decrypted("mobile");
                    if (!notEmpty(r.param("true_name"))) {
                        throw new WalletServer.Failure(100031, "请填写持卡人姓名");
                    }
                    String id = r.decrypted("identity_code");
                    if (id == null || !(id.length() == 15 || id.length() == 18)) {
                        throw new WalletServer.Failure(100032, "证件号码有误");
                    }
                    if (phone == null || !phone.matches("1\\d{10}")) {
                        throw new WalletServer.Failure(100033, "手机号码有误");
                    }
                    if ("1".equals(bin[3])) {
                        String date = r.decrypted("valid_date");
                        String cvv = r.decrypted("cvv2");
                        if (date == null || !date.matches("\\d{4}") || cvv == null || !cvv.matches("\\d{3}")) {
                            throw new WalletServer.Failure(100034, "有效期或安全码有误");
                        }
                    }
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                synchronized (w) {
                    w.smsCodes.put(u.uid, code);
                }
                return WalletServer.map("channel_no", first(r.param("channel_no"), ""), "send_sms_by_bfb", "1",
                        "sms_pattern", "", "sms_length", "6", "sms_type", "0",
                        "send_sms_phone", mask(phone));
            }
        });

        s.on("/_u/paysdk/sms_verify", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                checkSms(w, w.requireUser(r), r);
                return WalletServer.map();
            }
        });

        s.on("/_u/paysdk/bind_card", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                checkSms(w, u, r);
                if (findCard(w, u, r.decrypted("card_no")) != null) {
                    throw new WalletServer.Failure(100041, "该卡已绑定");
                }
                bindCard(w, u, r);
                return WalletServer.map();
            }
        });

        s.on("/_u/paysdk/complete_card", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                checkSms(w, u, r);
                Wallet.Card card = findCard(w, u, r.decrypted("card_no"));
                if (card == null) {
                    throw new WalletServer.Failure(100060, "银行卡不存在");
                }
                update(card, r);
                return WalletServer.map();
            }
        });

        s.on("/_u/paysdk/set_password", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                String pwd = r.decrypted("new_pay_password");
                if (pwd == null || !pwd.matches("\\d{6}")) {
                    throw new WalletServer.Failure(100045, "密码须为6位数字");
                }
                if (notEmpty(r.param("pc_pass"))) {
                    if (!r.decrypted("pc_pass").equals(u.payPassword)
                            || !sessionKey(u).equals(r.param("session_key"))) {
                        throw new WalletServer.Failure(100048, "PC支付密码校验失败");
                    }
                } else if ("3".equals(r.param("bind_from"))) {
                    checkSms(w, u, r);
                    if (findCard(w, u, r.decrypted("card_no")) == null) {
                        throw new WalletServer.Failure(100060, "请使用已绑定的银行卡");
                    }
                }
                synchronized (w) {
                    u.payPassword = pwd;
                    w.wrongPwd.remove(u.uid);
                }
                return WalletServer.map();
            }
        });

        s.on("/_u/paysdk/check_pc_password", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                String pc = r.decrypted("pc_password");
                if (pc == null || !pc.equals(u.payPassword)) {
                    throw new WalletServer.Failure(100015, "支付密码错误");
                }
                return WalletServer.map("session_key", sessionKey(u));
            }
        });

        s.on("/_u/paysdk/score_tip", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                w.requireUser(r);
                return WalletServer.map("score_tip", "");
            }
        });

        // Pages of the web screens: the coupon manager (WalletLauncher.openCouponWebView) and the
        // quick-pay protocol linked from the bind screens.
        s.on("/content/mywallet/h5/sdk_page/sdk_quan_manager.html", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                Wallet.User u = w.user(r);
                Integer n = u == null ? null : w.coupons.get(u.uid);
                return WalletServer.Raw.html("<html><head><title>我的优惠券</title></head><body>"
                        + (u == null ? "请先登录" : "可用优惠券 " + (n == null ? 0 : n) + " 张") + "</body></html>");
            }
        });
        s.on("/content/protocol.html", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return WalletServer.Raw.html("<html><head><title>快捷支付服务协议</title></head>"
                        + "<body>快捷支付服务协议</body></html>");
            }
        });

        s.on("/_u/paysdk/pay_query", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                w.requireUser(r);
                boolean paid;
                synchronized (w) {
                    paid = w.paidOrders.contains(first(r.param("order_no"), ""));
                }
                return WalletServer.map("trans_state", paid ? "0" : "1");
            }
        });
    }

    /** The cashier content of an order (or the plain user info when there is no order). */
    static Map<String, Object> cashier(Wallet w, Wallet.User u, Order o) {
        List<Object> cards = new ArrayList<Object>();
        String idNo = "";
        for (Wallet.Card c : w.cardsOf(u)) {
            if (idNo.length() == 0 && c.idNo != null) {
                idNo = c.idNo;
            }
            cards.add(WalletServer.map("account_no", Crypto.encrypt(c.cardNo), "account_bank_code", c.bankCode,
                    "bank_code", c.bankCode, "bank_name", c.bankName, "bank_url", "", "bank_card_msg",
                    "1".equals(c.state) ? "" : "该卡暂不可用", "card_state", c.state, "card_type", c.cardType,
                    "true_name", enc(c.trueName), "certificate_code", enc(c.idNo), "mobile", enc(c.mobile),
                    "valid_date", enc(c.validDate), "verify_code", enc(c.cvv),
                    "pay_need_sms_code", c.needSms ? "1" : "0"));
        }
        long price = o.price();
        Map<String, Object> pay = WalletServer.map(
                "easypay", WalletServer.map("bind_card_arr", cards, "amount", String.valueOf(o.total),
                        "buyer_user_id", u.uid, "service", o.isBalanceCharge() ? "charge" : "direct_pay"),
                "balance", WalletServer.map("enable", o.isBalanceCharge() ? "0" : "1",
                        "tip", u.balance >= price ? "" : "余额不足"),
                "default_pay_type", first(w.defaultPayTypes.get(u.uid), ""), "cashback_desc", "",
                "inside_trans_order", "", "is_transfer", "0");
        if (o.activity > 0 || o.coupon > 0) {
            pay.put("composite", composite(o));
        }
        Long credit = w.credits.get(u.uid);
        if (credit != null) {
            boolean usable = credit >= price && !o.isBalanceCharge();
            pay.put("credit", WalletServer.map("enable", usable ? "1" : "0", "display_name", "信用支付",
                    "disable_tips", usable ? "" : "信用额度不足", "available_credit", String.valueOf(credit)));
        }
        Map<String, Object> user = WalletServer.map("uid", u.uid, "login_name", u.displayName,
                "display_name", u.displayName, "true_name", enc(u.trueName), "certificate_code", enc(idNo),
                "has_mobile_pwd", u.payPassword != null ? "1" : "0", "need_pay_pwd", "1",
                "passfree_msg", "", "passfree_selected", "0", "recv_info", "", "total_back_content", "",
                "money_url", "",
                "account", WalletServer.map("can_amount", String.valueOf(u.balance), "can_amount3",
                        HomePaths.yuan(u.balance), "virtual_amount", String.valueOf(u.frozen), "available_withdraw_amount",
                        String.valueOf(u.balance), "recv_create_time", HomePaths.recvCreateTime(w, u)),
                "score", WalletServer.map("score_num", String.valueOf(o.isBalanceCharge() ? 0 : w.bonusTotal(u, "points"))));
        return WalletServer.map("pay", pay, "user", user, "misc", WalletServer.map("nopass_msg", ""),
                "sp", WalletServer.map("sp_name", o.spName, "seller_user_id", "S" + o.spNo),
                "add_bank_card_enabled", cards.size() < 5 ? "1" : "0");
    }

    /** The order's discounts with the current selection and the price after them. */
    static Map<String, Object> composite(Order o) {
        List<Object> activities = new ArrayList<Object>();
        if (o.activity > 0) {
            activities.add(WalletServer.map("id", "act1", "description", "立减优惠", "discount_amount",
                    String.valueOf(o.activity), "select_state_desc", "", "enable", "1", "selected",
                    o.activitySelected ? "1" : "0"));
        }
        List<Object> coupons = new ArrayList<Object>();
        if (o.coupon > 0) {
            coupons.add(WalletServer.map("id", "cpn1", "description", "代金券", "discount_amount",
                    String.valueOf(o.coupon), "select_state_desc", "", "enable", "1", "selected",
                    o.couponSelected ? "1" : "0", "expire_time", "2099-12-31"));
        }
        return WalletServer.map("activity_list", activities, "coupon_list", coupons,
                "easypay_amount", String.valueOf(o.price()), "amount_before_channel", String.valueOf(o.price()));
    }

    /** The order of a pay request, refused when it was paid already. */
    static Order payable(Wallet w, WalletServer.Request r) throws WalletServer.Failure {
        Order o = order(r);
        synchronized (w) {
            if (o.orderNo.length() > 0 && w.paidOrders.contains(o.orderNo)) {
                throw new WalletServer.Failure(100070, "订单已支付");
            }
        }
        return o;
    }

    /** The points a pay request uses (score_amount): at most the user's points and the price. */
    static long points(Wallet w, Wallet.User u, WalletServer.Request r, Order o) {
        return o.isBalanceCharge() ? 0 : Math.max(0, Math.min(fen(r.param("score_amount")),
                Math.min(w.bonusTotal(u, "points"), o.price())));
    }

    /**
     * Marks the order paid (hooks, record, balance charge), takes the points used off the user and
     * answers the pay result: payType paid cash, the points score, the balance the rest.
     */
    static Map<String, Object> paid(Wallet w, Wallet.User u, Order o, long price, boolean balanceMoved,
            String payType, long cash, long score) {
        if (score > 0) {
            w.addBonus(u, "points", "支付抵扣", score, 1);
        }
        if (o.orderNo.length() > 0) {
            synchronized (w) {
                w.paidOrders.add(o.orderNo);
            }
            w.orderPaid(o.orderNo);
        }
        if (o.isBalanceCharge()) {
            w.balanceCharged(u, price);
        } else if (o.orderNo.length() == 0 || w.record(u, o.orderNo) == null) {
            Wallet.Record rec = w.addRecord(u, 1, 3, o.goodsName, score - price, balanceMoved);
            if (o.orderNo.length() > 0) {
                rec.orderNo = o.orderNo;
            }
        } else {
            // An order of the user's records (features A, transfers) is now paid, maybe by the balance.
            Wallet.Record rec = w.record(u, o.orderNo);
            rec.balance |= balanceMoved;
            if (rec.state == 1) {
                rec.state = 3;
            }
        }
        List<Object> rows = new ArrayList<Object>();
        rows.add(new String[] {payType, HomePaths.yuan(cash)});
        if (cash + score != price) {
            rows.add(new String[] {"余额支付", HomePaths.yuan(price - cash - score)});
        }
        if (score > 0) {
            rows.add(new String[] {"积分抵扣", HomePaths.yuan(score)});
        }
        long discount = o.discount();
        return WalletServer.map("notify", "order_no=" + o.orderNo + "&pay_result=1&total_amount=" + price,
                "paytype_desc", payType, "coupon_msg", "", "coupon_find_prompt", "",
                "total_amount", HomePaths.yuan(o.total), "cash_amount", HomePaths.yuan(price - score),
                "discount_amount", discount > 0 ? HomePaths.yuan(discount) : "", "pay_detail_info", "",
                "paytype_info", rows,
                "business", WalletServer.map("expected_time", "pay_from_zhuanzhang".equals(o.payFrom) ? "2小时内" : "",
                        "stream_recharge_msg", ""));
    }

    /** Checks pay_password + seed: 100015 wrong, 100018 locked after three wrong in a row. */
    static void checkPwd(Wallet w, Wallet.User u, WalletServer.Request r) throws WalletServer.Failure {
        synchronized (w) {
            Integer wrong = w.wrongPwd.get(u.uid);
            int n = wrong == null ? 0 : wrong;
            if (n >= 3) {
                throw new WalletServer.Failure(100018, "支付密码已锁定，请找回密码");
            }
            if (Wallet.pwdMatches(u, r.param("pay_password"), r.param("seed"))) {
                w.wrongPwd.remove(u.uid);
                return;
            }
            w.wrongPwd.put(u.uid, n + 1);
            if (n + 1 >= 3) {
                throw new WalletServer.Failure(100018, "支付密码已锁定，请找回密码");
            }
            throw new WalletServer.Failure(100015, "支付密码错误，还可以输入" + (3 - n - 1) + "次");
        }
    }

    /** Checks sms_code against the last code sent to the user. */
    static void checkSms(Wallet w, Wallet.User u, WalletServer.Request r) throws WalletServer.Failure {
        String code;
        synchronized (w) {
            code = w.smsCodes.get(u.uid);
        }
        if (code == null || !code.equals(r.param("sms_code"))) {
            throw new WalletServer.Failure(15101, "短信验证码错误");
        }
    }

    /** The bank row of a card number; 100026 for a malformed number, 100040 for an unknown bank. */
    static String[] lookup(String no) throws WalletServer.Failure {
        if (no == null || !no.matches("\\d{12,19}") || !luhn(no)) {
            throw new WalletServer.Failure(100026, "银行卡号有误，请核对后重新输入");
        }
        // Only the six prefixes in BINS are known here, so any other well-formed card number that
        // passes the Luhn check is refused with 100040. A real card service recognizes the cards
        // of many more banks.
        for (String[] bin : BINS) {
            if (no.startsWith(bin[0])) {
                return new String[] {no, bin[1], bin[2], bin[3]};
            }
        }
        throw new WalletServer.Failure(100040, "暂不支持该银行卡");
    }

    static boolean luhn(String no) {
        int sum = 0;
        boolean dbl = false;
        for (int i = no.length() - 1; i >= 0; i--) {
            int d = no.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    static Map<String, Object> cardInfo(String[] bin, long price) {
        boolean credit = "1".equals(bin[3]);
        return WalletServer.map("card_type", credit ? 1 : 2, "bank_name", bin[1],
                "desc", bin[1] + (credit ? "信用卡" : "储蓄卡"), "easypay_amount", String.valueOf(price),
                "activity_id", "", "amount_before_channel", String.valueOf(price), "bank_no", bin[2]);
    }

    /** Binds the card of a bind request (card_no, true_name, identity_code, mobile...). */
    static Wallet.Card bindCard(Wallet w, Wallet.User u, WalletServer.Request r) throws WalletServer.Failure {
        String[] bin = lookup(r.decrypted("card_no"));
        Wallet.Card card = w.addCard(u, bin[0], bin[1], bin[2], Integer.parseInt(bin[3]), r.param("true_name"),
                r.decrypted("identity_code"), r.decrypted("mobile"));
        card.validDate = r.decrypted("valid_date");
        card.cvv = r.decrypted("cvv2");
        return card;
    }

    /** Takes the non-empty card items of a request into a bound card. */
    static void update(Wallet.Card card, WalletServer.Request r) {
        if (notEmpty(r.param("true_name"))) {
            card.trueName = r.param("true_name");
        }
        if (notEmpty(r.param("identity_code"))) {
            card.idNo = r.decrypted("identity_code");
        }
        if (notEmpty(r.param("mobile"))) {
            card.mobile = r.decrypted("mobile");
        }
        if (notEmpty(r.param("valid_date"))) {
            card.validDate = r.decrypted("valid_date");
        }
        if (notEmpty(r.param("cvv2"))) {
            card.cvv = r.decrypted("cvv2");
        }
    }

    static Wallet.Card findCard(Wallet w, Wallet.User u, String cardNo) {
        if (cardNo == null) {
            return null;
        }
        for (Wallet.Card c : w.cardsOf(u)) {
            if (cardNo.equals(c.cardNo)) {
                return c;
            }
        }
        return null;
    }

    static String sessionKey(Wallet.User u) {
        return "SK" + u.uid;
    }

    static String mask(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    static String enc(String v) {
        return v == null || v.length() == 0 ? "" : Crypto.encrypt(v);
    }

    static Map<String, String> parseQuery(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s == null || s.length() == 0) {
            return map;
        }
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(q + 1);
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    static long fen(String v) {
        if (v == null || v.length() == 0) {
            return 0;
        }
        try {
            return new java.math.BigDecimal(v.trim()).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String first(String a, String b) {
        return a != null && a.length() > 0 ? a : (b == null ? "" : b);
    }

    static boolean notEmpty(String v) {
        return v != null && v.length() > 0;
    }
}
