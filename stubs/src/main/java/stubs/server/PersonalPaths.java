/*
 * Part of the stand-in server (not the real service): the personal paths. Pages of the user's
 * transaction records, closing an unpaid order or transfer, the SMS code and the confirmation of
 * receiving a transfer, and the number of transfers waiting to be received, all from the records
 * of the in-memory wallet.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/** Answers of the personal area. */
final class PersonalPaths {
    private PersonalPaths() {
    }

    private static final Random RANDOM = new Random();

    static void register(final WalletServer s) {
        s.on("/_u/wireless/trans_list", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    List<Wallet.Record> all = s.wallet.recordsOf(u, false);
                    List<Object> page = new ArrayList<Object>();
                    int from = (int) BalancePaths.parseLong(r.param("pn")) * BalancePaths.PAGE;
                    for (int i = from; i >= 0 && i < all.size() && i < from + BalancePaths.PAGE; i++) {
                        page.add(record(all.get(i), u));
                    }
                    return WalletServer.map("total_count", all.size(), "trans_info", page);
                }
            }
        });

        s.on("/_u/wireless/close_trans", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                return close(s, r, false);
            }
        });
        s.on("/_u/wireless/transfer/close", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                return close(s, r, true);
            }
        });

        s.on("/_u/wireless/transfer/recv_sms", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    waiting(s, r);
                    // A fresh code (never "000000", the code of a receipt without SMS), kept as
                    // the user's last code.
                    s.wallet.smsCodes.put(s.wallet.requireUser(r).uid,
                            String.valueOf(100000 + RANDOM.nextInt(900000)));
                    return WalletServer.map("sms_type", "0", "sms_length", "6");
                }
            }
        });

        s.on("/_u/wireless/transfer/recv_confirm", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.Record rec = waiting(s, r);
                    if ("0".equals(rec.receivedFlag)) {
                        PayPaths.checkSms(s.wallet, s.wallet.requireUser(r), r);
                    }
                    rec.state = 3;
                    return WalletServer.map();
                }
            }
        });

        s.on("/_u/wireless/transfer/waiting_count", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.requireUser(r);
                    return WalletServer.map("count", String.valueOf(HomePaths.waitingCount(s.wallet, u)));
                }
            }
        });
    }

    /** The received transfer (biz 11, state 9) named by idt, or a failure. */
    private static Wallet.Record waiting(WalletServer s, WalletServer.Request r) throws WalletServer.Failure {
        Wallet.User u = s.wallet.requireUser(r);
        Wallet.Record rec = s.wallet.record(u, r.param("idt"));
        if (rec == null || rec.bizType != 11 || rec.state != 9) {
            throw new WalletServer.Failure(5300, "该笔转账不能收款");
        }
        return rec;
    }

    /** Closes an unpaid order (transfer: biz 10 only). */
    private static Object close(WalletServer s, WalletServer.Request r, boolean transfer) throws WalletServer.Failure {
        synchronized (s.wallet) {
            Wallet.User u = s.wallet.requireUser(r);
            Wallet.Record rec = s.wallet.record(u, r.param("order_no"));
            if (rec == null || rec.state != 1 || transfer != (rec.bizType == 10)) {
                throw new WalletServer.Failure(5200, "订单不能关闭");
            }
            rec.state = 5;
            return WalletServer.map();
        }
    }

    /** One record in TransRecord's form. */
    private static Object record(Wallet.Record rec, Wallet.User u) {
        String amount = (rec.amount > 0 ? "+" : "") + HomePaths.yuan(rec.amount);
        String time = HomePaths.time(rec.time);
        return WalletServer.map(
                "state", rec.state, "state_name", stateName(rec), "biz_type", rec.bizType,
                "sp_url", "", "goods_name", rec.goodsName, "goods_amount", amount,
                "mCreateTime", new SimpleDateFormat("MM-dd HH:mm").format(new Date(rec.time)),
                "goods_desc", rec.goodsName, "goods_url", "", "sp_name", "百度钱包",
                "trans_type_name", typeName(rec.bizType), "create_time", time, "trans_di", rec.orderNo,
                "pay_info", rec.balance ? "余额" : "银行卡", "order_no", rec.orderNo,
                "service_tel", "95055", "pay_url", rec.payUrl, "off_msg", "",
                "save_amount", "0", "fee_amount", "0.00", "expected_time", rec.state == 2 ? "预计2小时内到账" : "",
                "remark_k", "", "remark_v", "", "mobile_number", u.phone, "recv_name", PayPaths.first(rec.recvName, ""),
                "recv_bank_name", PayPaths.first(rec.recvBankName, ""), "recv_card_num", rec.recvCardNum,
                "payee_recv_type", "", "received_flag", rec.receivedFlag, "recv_mobile", rec.recvMobile,
                "pay_time", time, "end_time", rec.state == 3 ? time : "");
    }

    private static String stateName(Wallet.Record rec) {
        switch (rec.state) {
            case 1:
                return "待支付";
            case 3:
                return "交易成功";
            case 5:
                return "已关闭";
            case 9:
                return rec.bizType == 11 ? "待收款" : "处理中";
            default:
                return "处理中";
        }
    }

    private static String typeName(int bizType) {
        switch (bizType) {
            case 2:
                return "余额充值";
            case 3:
                return "余额提现";
            case 5:
                return "话费充值";
            case 6:
                return "流量充值";
            case 9:
            case 10:
                return "转账";
            case 11:
                return "收款";
            default:
                return "消费";
        }
    }
}
