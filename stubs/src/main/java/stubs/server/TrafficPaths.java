/*
 * Part of the stand-in server (not the real service): the traffic paths.
 */
package stubs.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers of the traffic area: the data packs offered for the signed-in user's number
 * (/ebbp/nologin/order/lightApply/form) or a typed number (/ebbp/nologin/ajax/query/checkUserAccount),
 * per operator, and the top-up order (/ebbp/order/lightApply), whose order string BaiduPay.doPay
 * pays. Numbers of no known operator answer 19030.
 */
final class TrafficPaths {
    static final String SP_NO = "9000100005";
    static final String PROVINCE = "北京";

    /** Packs per operator: id, denomination, price in fen, period. */
    private static final String[][] MOBILE = {
        {"m10", "10M", "300", "30天"}, {"m30", "30M", "500", "30天"}, {"m100", "100M", "1000", "30天"},
        {"m300", "300M", "2000", "30天"}, {"m500", "500M", "3000", "30天"}};
    private static final String[][] UNICOM = {
        {"u20", "20M", "300", "30天"}, {"u50", "50M", "600", "30天"}, {"u100", "100M", "1000", "30天"},
        {"u200", "200M", "1500", "30天"}, {"u500", "500M", "3000", "30天"}};
    private static final String[][] TELECOM = {
        {"t10", "10M", "200", "30天"}, {"t30", "30M", "500", "30天"}, {"t100", "100M", "1000", "30天"},
        {"t500", "500M", "3000", "30天"}, {"t1g", "1G", "5000", "30天"}};

    private TrafficPaths() {
    }

    static void register(final WalletServer s) {
        // Without a number: the signed-in user's number and its packs, or no number and no list.
        s.on("/ebbp/nologin/order/lightApply/form", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                Wallet.User u = s.wallet.user(r);
                if (u == null || u.phone == null || provider(u.phone) == null) {
                    return WalletServer.map("mobile", "", "showMsg", "", "defaultDmt", "100M");
                }
                return faces(u.phone, u.phone);
            }
        });

        s.on("/ebbp/nologin/ajax/query/checkUserAccount", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                String phone = r.decrypted("accountNo");
                if (phone == null || provider(phone) == null) {
                    throw new WalletServer.Failure(19030, "暂不支持该号码充值");
                }
                return faces(phone, "");
            }
        });

        // Creates the order as an unpaid data-plan record (biz type 6); paying it marks the record
        // done and tops up the pack.
        s.on("/ebbp/order/lightApply", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) throws WalletServer.Failure {
                final Wallet w = s.wallet;
                Wallet.User u = w.requireUser(r);
                final String phone = r.decrypted("accountNo");
                String provider = phone == null ? null : provider(phone);
                if (provider == null) {
                    throw new WalletServer.Failure(19030, "暂不支持该号码充值");
                }
                String[] pack = null;
                for (String[] p : packs(provider)) {
                    if (p[0].equals(r.param("denominationId"))) {
                        pack = p;
                    }
                }
                if (pack == null) {
                    throw new WalletServer.Failure(19031, "该流量包已下架");
                }
                final String denomination = pack[1];
                long fen = Long.parseLong(pack[2]);
                final Wallet.Record rec = w.addRecord(u, 6, 1, "流量充值" + denomination + " " + phone, -fen, false);
                String orderString = "sp_no=" + SP_NO + "&order_no=" + rec.orderNo + "&goods_name="
                        + enc(rec.goodsName) + "&total_amount=" + fen;
                synchronized (w) {
                    rec.payUrl = orderString;
                    w.paidHooks.put(rec.orderNo, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (w) {
                                rec.state = 3;
                                rec.payUrl = "";
                                w.trafficCharges.add(phone + ":" + denomination);
                            }
                        }
                    });
                }
                return WalletServer.map("cashierUrl", orderString);
            }
        });
    }

    /** The operator of a mobile number by its first three digits, or null when none is known. */
    static String provider(String phone) {
        if (!phone.matches("1\\d{10}")) {
            return null;
        }
        String p = phone.substring(0, 3);
        if ("134 135 136 137 138 139 147 150 151 152 157 158 159 178 182 183 184 187 188 198".contains(p)) {
            return "移动";
        }
        if ("130 131 132 145 155 156 166 175 176 185 186".contains(p)) {
            return "联通";
        }
        if ("133 149 153 173 177 180 181 189 199".contains(p)) {
            return "电信";
        }
        return null;
    }

    private static String[][] packs(String provider) {
        return "移动".equals(provider) ? MOBILE : "联通".equals(provider) ? UNICOM : TELECOM;
    }

    /** The face answer for a number; mobile is the signed-in user's number or "". */
    private static Map<String, Object> faces(String phone, String mobile) {
        String provider = provider(phone);
        List<Object> list = new ArrayList<Object>();
        for (String[] p : packs(provider)) {
            list.add(WalletServer.map("id", p[0], "modelId", "model_" + p[0], "denomination", p[1],
                    "actualPrice", p[2], "usePeriod", p[3], "useProvince", "全国"));
        }
        return WalletServer.map("mobile", mobile, "province", PROVINCE, "provider", provider,
                "showMsg", "", "defaultDmt", "100M", "faceList", list);
    }

    private static String enc(String v) {
        try {
            return URLEncoder.encode(v, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
