/*
 * Part of the stand-in server (not the real service): the transfer paths.
 */
package stubs.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers of the transfer area: recent payees, the account and bank card configs, the bank of a
 * card number, and the transfer orders, which become pay orders (order strings BaiduPay.doPay
 * pays, see PayRequest.setOrderInfo). A paid transfer (Wallet.orderPaid) moves the money to the
 * payee and is kept in the records and the recent payees.
 */
final class TransferPaths {
    /** Seller number of the transfer orders. */
    static final String SP_NO = "SP_TRANSFER";
    /** The user's limits in fen: per transfer and per day. */
    static final long SINGLE_LIMIT = 150000;
    static final long DAY_LIMIT = 300000;
    /** A wallet user without a real name (payee type "1" without name) and one with. */
    static final String UNNAMED_UID = "20001";
    static final String UNNAMED_PHONE = "13900000001";
    static final String NAMED_UID = "20002";
    static final String NAMED_PHONE = "13900000002";

    private TransferPaths() {
    }

    static void register(final WalletServer s) {
        final Wallet w = s.wallet;
        seed(w);

        s.on("/_u/transfer/history", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                List<Object> list = new ArrayList<Object>();
                synchronized (w) {
                    for (int i = w.payees.size() - 1; i >= 0; i--) {
                        Wallet.Payee p = w.payees.get(i);
                        if (p.uid.equals(u.uid)) {
                            list.add(payeeMap(p));
                        }
                    }
                }
                return WalletServer.map("payee", list);
            }
        });

        // The payee behind a phone or e-mail: "1" a wallet user (true name when known), "3" an
        // account without wallet.
        s.on("/_u/transfer/account_config", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                String account = r.decrypted("account");
                if (account == null || account.length() == 0) {
                    throw new WalletServer.Failure(16001, "请输入收款账户");
                }
                Wallet.User payee = userByPhone(w, account);
                Map<String, Object> info;
                if (payee != null) {
                    info = WalletServer.map("payee_recv_type", "1",
                            "payee_true_name", payee.trueName == null ? null : Crypto.encrypt(payee.trueName),
                            "payee_username", Crypto.encrypt(payee.displayName));
                } else {
                    info = WalletServer.map("payee_recv_type", "3", "payee_username", Crypto.encrypt(account));
                }
                return WalletServer.map("payee_info", info, "user_quota", userQuota(w, u), "quota_info", quotaInfo());
            }
        });

        s.on("/_u/transfer/bankcard_config", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                List<Object> cards = new ArrayList<Object>();
                synchronized (w) {
                    for (Wallet.Payee p : w.payees) {
                        if (p.uid.equals(u.uid) && "1".equals(p.type)) {
                            cards.add(payeeMap(p));
                        }
                    }
                }
                List<Object> detail = new ArrayList<Object>();
                detail.add(WalletServer.map("fee", "免费"));
                return WalletServer.map("payee", cards,
                        "fee", WalletServer.map("quick", WalletServer.map("key", "quick", "desc", "2小时内到账",
                                "fee_detail", detail)),
                        "user_quota", userQuota(w, u), "quota_info", quotaInfo());
            }
        });

        s.on("/_u/transfer/identify_bank", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                String card = r.decrypted("card_no");
                String[] bank = bankOf(card);
                if (bank == null) {
                    throw new WalletServer.Failure(16002, "无法识别该卡所属银行");
                }
                return WalletServer.map("card_info", WalletServer.map("bank_name", bank[0], "bank_code", bank[1]));
            }
        });

        s.on("/_u/transfer/account_order", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                String account = r.decrypted("payee_account");
                if (account == null || account.length() == 0) {
                    throw new WalletServer.Failure(16001, "请输入收款账户");
                }
                long fen = checkAmount(w, u, r.param("amount"));
                Wallet.User payee = userByPhone(w, account);
                String name = payee != null && payee.trueName != null ? payee.trueName : r.param("payee_name");
                return WalletServer.map("jump_url", order(w, u, account, "10", null, null, name, payee, fen));
            }
        });

        s.on("/_u/transfer/bankcard_order", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                Wallet.User u = w.requireUser(r);
                String card = r.decrypted("card_no");
                String name = r.param("payee_name");
                if (card == null || card.length() < 12 || name == null || name.length() == 0) {
                    throw new WalletServer.Failure(16003, "收款信息不完整");
                }
                long fen = checkAmount(w, u, r.param("amount"));
                String code = r.param("bank_code");
                String[] bank = bankOf(card);
                String bankName = bank != null && (code == null || code.length() == 0 || bank[1].equals(code)) ? bank[0] : null;
                if (bank != null && (code == null || code.length() == 0)) {
                    code = bank[1];
                }
                return WalletServer.map("jump_url", order(w, u, card, "1", code, bankName, name, null, fen));
            }
        });
    }

    /** Two payee users (with and without a real name) and two recent payees of the default user. */
    private static void seed(Wallet w) {
        synchronized (w) {
            addUser(w, UNNAMED_UID, "no_name_user", UNNAMED_PHONE, null);
            addUser(w, NAMED_UID, "wang_wu", NAMED_PHONE, "王五");
            String uid = w.defaultUser().uid;
            w.payees.add(payee(uid, "6222020200112233445", "1", "ICBC", "工商银行", "李四"));
            w.payees.add(payee(uid, UNNAMED_PHONE, "10", null, null, null));
        }
    }

    private static void addUser(Wallet w, String uid, String displayName, String phone, String trueName) {
        if (!w.users.containsKey(uid)) {
            Wallet.User u = new Wallet.User();
            u.uid = uid;
            u.displayName = displayName;
            u.phone = phone;
            u.trueName = trueName;
            w.users.put(uid, u);
        }
    }

    private static Wallet.Payee payee(String uid, String account, String type, String bankCode, String bankName,
            String name) {
        Wallet.Payee p = new Wallet.Payee();
        p.uid = uid;
        p.account = account;
        p.type = type;
        p.bankCode = bankCode;
        p.bankName = bankName;
        p.name = name;
        return p;
    }

    private static Map<String, Object> payeeMap(Wallet.Payee p) {
        return WalletServer.map("recv_card_num", p.account, "recv_type", p.type, "recv_bank_code", p.bankCode,
                "recv_bank_name", p.bankName, "recv_name", p.name, "id_tpl", "1");
    }

    /** The user's limits: per transfer, and what is left of the day's limit. */
    private static Map<String, Object> userQuota(Wallet w, Wallet.User u) {
        return WalletServer.map("single_limit", String.valueOf(SINGLE_LIMIT),
                "quota", String.valueOf(Math.max(0, DAY_LIMIT - transferredToday(w, u))));
    }

    private static List<Object> quotaInfo() {
        List<Object> list = new ArrayList<Object>();
        list.add(WalletServer.map("user_desc", "实名个人用户", "single_limit", "150000", "quota", "300000"));
        list.add(WalletServer.map("user_desc", "普通个人用户", "single_limit", "50000", "quota", "100000"));
        return list;
    }

    private static Wallet.User userByPhone(Wallet w, String account) {
        synchronized (w) {
            for (Wallet.User u : w.users.values()) {
                if (account.equals(u.phone)) {
                    return u;
                }
            }
        }
        return null;
    }

    /** Name and code of the bank that issued a card, by its first digits; null when unknown. */
    static String[] bankOf(String card) {
        if (card == null || card.length() < 6) {
            return null;
        }
        if (card.startsWith("6222") || card.startsWith("6212")) {
            return new String[] {"工商银行", "ICBC"};
        }
        if (card.startsWith("6227") || card.startsWith("6217")) {
            return new String[] {"建设银行", "CCB"};
        }
        if (card.startsWith("6228")) {
            return new String[] {"农业银行", "ABC"};
        }
        if (card.startsWith("6225") || card.startsWith("6214")) {
            return new String[] {"招商银行", "CMB"};
        }
        return null;
    }

    /** The amount in fen, refused when not positive or over the single or the day's limit. */
    private static long checkAmount(Wallet w, Wallet.User u, String amount) throws WalletServer.Failure {
        long fen;
        try {
            fen = Long.parseLong(amount);
        } catch (NumberFormatException e) {
            throw new WalletServer.Failure(16004, "转账金额有误");
        }
        if (fen <= 0) {
            throw new WalletServer.Failure(16004, "转账金额有误");
        }
        if (fen > SINGLE_LIMIT) {
            throw new WalletServer.Failure(16005, "超出单笔限额");
        }
        if (transferredToday(w, u) + fen > DAY_LIMIT) {
            throw new WalletServer.Failure(16006, "超出当日限额");
        }
        return fen;
    }

    /** Fen the user transferred today (paid transfers). */
    private static long transferredToday(Wallet w, Wallet.User u) {
        long today = 0;
        long dayStart = System.currentTimeMillis() - System.currentTimeMillis() % (24L * 3600 * 1000);
        synchronized (w) {
            for (Wallet.Record rec : w.records) {
                if (rec.uid.equals(u.uid) && (rec.bizType == 9 || rec.bizType == 10) && rec.state == 3
                        && rec.time >= dayStart) {
                    today += -rec.amount;
                }
            }
        }
        return today;
    }

    /**
     * Records the transfer as an unpaid order (biz type 9 to a card, 10 to an account) and returns
     * its order string. Once paid: the record is done, a wallet payee receives the money (biz type
     * 11) and the payee becomes a recent payee.
     */
    private static String order(final Wallet w, final Wallet.User u, final String account, final String type,
            final String bankCode, final String bankName, final String name, final Wallet.User payee, final long fen) {
        final Wallet.Record rec = w.addRecord(u, "1".equals(type) ? 9 : 10, 1,
                "转账给" + (name == null || name.length() == 0 ? account : name), -fen, false);
        rec.recvName = name;
        rec.recvBankName = bankName;
        String orderString = "sp_no=" + SP_NO + "&order_no=" + rec.orderNo + "&goods_name=" + enc(rec.goodsName)
                + "&total_amount=" + fen;
        rec.payUrl = orderString;
        synchronized (w) {
            w.paidHooks.put(rec.orderNo, new Runnable() {
                @Override
                public void run() {
                    synchronized (w) {
                        rec.state = 3;
                        rec.payUrl = "";
                        if (payee != null) {
                            payee.balance += fen;
                            w.addRecord(payee, 11, 3, "来自" + u.displayName + "的转账", fen, true);
                        }
                        for (int i = w.payees.size() - 1; i >= 0; i--) {
                            Wallet.Payee p = w.payees.get(i);
                            if (p.uid.equals(u.uid) && p.account.equals(account)) {
                                w.payees.remove(i);
                            }
                        }
                        w.payees.add(payee(u.uid, account, type, bankCode, bankName, name));
                    }
                }
            });
        }
        return orderString;
    }

    private static String enc(String v) {
        try {
            return URLEncoder.encode(v, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
