/*
 * Part of the stand-in server (not the real service): the balance paths. Withdrawal quota and
 * application (which takes from the user's balance), the balance history, the cashback records
 * and the points log, all from the in-memory wallet.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Answers of the balance area. */
final class BalancePaths {
    private BalancePaths() {
    }

    /** Daily withdrawal limit of every user, in fen. */
    static final long DAILY_QUOTA = 200000;

    /** Records per page of the lists. */
    static final int PAGE = 10;

    static void register(final WalletServer s) {
        s.on("/_u/wireless/withdraw_quota", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    return WalletServer.map(
                            "user_quota", WalletServer.map("user_desc", "普通个人用户",
                                    "quota", String.valueOf(quotaLeft(s.wallet, u))),
                            "quota_info", HomePaths.list(
                                    WalletServer.map("user_desc", "普通个人用户", "quota", "200000"),
                                    WalletServer.map("user_desc", "实名个人用户", "quota", "500000")),
                            "prompt_switch", "0", "offline_switch", "0", "banner_switch", "0",
                            "estimated_msg", "预计2小时内到账");
                }
            }
        });

        s.on("/_u/wireless/balance/withdraw_application", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    if (!Wallet.pwdMatches(u, r.param("pay_password"), r.param("seed"))) {
                        throw new WalletServer.Failure(100015, "支付密码错误");
                    }
                    long fen = parseLong(r.param("amount"));
                    if (fen <= 0) {
                        throw new WalletServer.Failure(5100, "提现金额有误");
                    }
                    if (fen > u.balance) {
                        throw new WalletServer.Failure(5101, "余额不足");
                    }
                    if (fen > quotaLeft(s.wallet, u)) {
                        throw new WalletServer.Failure(5102, "超出今日提现额度");
                    }
                    u.balance -= fen;
                    String card = r.decrypted("bank_card_num");
                    String tail = card == null || card.length() < 4 ? "" : card.substring(card.length() - 4);
                    s.wallet.addRecord(u, 3, 2, "提现到银行卡" + tail, -fen, true);
                    return WalletServer.map("estimated_msg", "预计2小时内到账");
                }
            }
        });

        s.on("/_u/wireless/account_list", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    List<Wallet.Record> all = s.wallet.recordsOf(u, true);
                    List<Object> page = new ArrayList<Object>();
                    int from = (int) parseLong(r.param("pn")) * PAGE;
                    for (int i = from; i >= 0 && i < all.size() && i < from + PAGE; i++) {
                        Wallet.Record rec = all.get(i);
                        page.add(WalletServer.map("amount", (rec.amount > 0 ? "+" : "") + HomePaths.yuan(rec.amount),
                                "remark", rec.goodsName, "annotation_url", "",
                                "mCreateTime", HomePaths.time(rec.time)));
                    }
                    return WalletServer.map("total_count", all.size(), "account_info", page);
                }
            }
        });

        s.on("/_u/wap/cashback_query", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    List<Wallet.Bonus> all = s.wallet.bonusesOf(u, "cashback");
                    List<Object> page = new ArrayList<Object>();
                    int from = (int) parseLong(r.param("pn")) * PAGE;
                    for (int i = from; i >= 0 && i < all.size() && i < from + PAGE; i++) {
                        Wallet.Bonus b = all.get(i);
                        page.add(WalletServer.map("remark", b.remark,
                                "date", new SimpleDateFormat("MM-dd HH:mm").format(new Date(b.time)),
                                "amount", HomePaths.yuan(b.amount), "behav", b.behav, "type_name", "返现",
                                "banner_url", ""));
                    }
                    return WalletServer.map("total_amount", HomePaths.yuan(s.wallet.bonusTotal(u, "cashback")),
                            "total_count", all.size(), "detail", page);
                }
            }
        });

        s.on("/_u/wireless/core_info", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    List<Wallet.Bonus> all = s.wallet.bonusesOf(u, "points");
                    int from = (int) parseLong(r.param("index"));
                    int num = (int) parseLong(r.param("num"));
                    List<Object> log = new ArrayList<Object>();
                    for (int i = from; i >= 0 && i < all.size() && i < from + num; i++) {
                        Wallet.Bonus b = all.get(i);
                        log.add(WalletServer.map("desc", b.remark,
                                "score", (b.behav == 1 ? "-" : "+") + b.amount, "time", HomePaths.time(b.time)));
                    }
                    return WalletServer.map("total_score", String.valueOf(s.wallet.bonusTotal(u, "points")),
                            "total_count", all.size(), "log", log);
                }
            }
        });
    }

    /** What the user may still withdraw today, in fen. */
    static long quotaLeft(Wallet w, Wallet.User u) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long today = 0;
        for (Wallet.Record rec : w.recordsOf(u, true)) {
            if (rec.bizType == 3 && rec.time >= c.getTimeInMillis()) {
                today -= rec.amount;
            }
        }
        return Math.max(0, DAILY_QUOTA - today);
    }

    static long parseLong(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
