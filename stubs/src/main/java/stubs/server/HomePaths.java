/*
 * Part of the stand-in server (not the real service): the home paths. The home configuration
 * (/wireless/0/config, for VipConfigBean, NewConfigBean and HomeConfigBean) is a fixed set of
 * sections plus the user's figures computed from the in-memory wallet; /wireless/0/check_new/0/
 * tells the time of the newest record. The pages the home links to are plain pages, and every
 * image under /home/img/ is one small solid square (a PNG made at start).
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Answers of the home area, and the user figures the other feature-A paths share. */
final class HomePaths {
    private HomePaths() {
    }

    /** Fingerprint of every section this server sends. */
    static final String FINGERPRINT = "s1";

    static void register(final WalletServer s) {
        s.on("/wireless/0/config", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                synchronized (s.wallet) {
                    return config(s, r);
                }
            }
        });
        s.on("/wireless/0/check_new/0", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                synchronized (s.wallet) {
                    Wallet.User u = s.wallet.user(r);
                    String latest = "";
                    if (u != null) {
                        List<Wallet.Record> list = s.wallet.recordsOf(u, false);
                        if (!list.isEmpty()) {
                            latest = String.valueOf(list.get(0).time / 1000);
                        }
                    }
                    return WalletServer.map("lastest_time", latest);
                }
            }
        });
        String[][] pages = {{"help", "帮助", "常见问题请联系客服 95055。"}, {"event", "钱包活动", "本期活动即将上线。"},
            {"safe", "安全保障", "您的资金由钱包全程保障。"}, {"merchant", "商户优惠", "附近商户优惠即将上线。"}};
        for (final String[] p : pages) {
            s.on("/home/" + p[0] + ".html", new WalletServer.Handler() {
                @Override
                public Object answer(WalletServer.Request r) {
                    return WalletServer.Raw.html("<html><head><title>" + p[1] + "</title></head><body>" + p[2]
                            + "</body></html>");
                }
            });
        }
        final byte[] png = square(48, 0xffcfd8dc);
        s.on("/home/img/", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return new WalletServer.Raw(200, "image/png", png);
            }
        });
    }

    /** A PNG of size x size pixels in one colour (ARGB). */
    private static byte[] square(int size, int argb) {
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, argb);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The sections named by the request's cate[...] parameters, and the user. */
    private static Object config(WalletServer s, WalletServer.Request r) {
        Wallet.User u = s.wallet.user(r);
        String host = "http://" + r.header("Host");
        Map<String, Object> answer = WalletServer.map("android_prefix", host + "/home/img/");
        if (r.param("cate[banner3]") != null) {
            section(answer, r, "banner3", groups(
                    group("paycode_banner", 0, item(1, "钱包活动", "1", host + "/home/event.html", "", "banner1.png")),
                    group("service_banner", 2, item(1, "安全保障", "1", host + "/home/safe.html", "", "banner2.png"))));
            section(answer, r, "paycode3", groups(group("付款", 0,
                    item(1, "付款码", "3", "512", "paycode.png", ""),
                    item(2, "转账", "3", "2", "transfer.png", ""))));
            section(answer, r, "assets3", groups(group("资产", 0, assetItems("32", "4", "64", "16"))));
            section(answer, r, "sdk_life3", lifeGroups(host));
            if (u != null) {
                answer.put("title_info3", WalletServer.map("fingerprint", FINGERPRINT, "data", list(
                        WalletServer.map("type", "3", "link_addr", "8", "user_name", u.displayName,
                                "user_title", "钱包会员", "user_level", "V1", "bkImage", "",
                                "user_name_color", "16777215", "user_title_color", "16777215",
                                "user_level_color", "16766720", "safe_title", "账户安全"))));
            }
        } else if (r.param("cate[banner]") != null) {
            section(answer, r, "banner", groups(
                    group("banner", 0, item(1, "钱包活动", "1", host + "/home/event.html", "", "banner1.png"))));
            section(answer, r, "paycode", groups(group("付款", 0,
                    item(1, "付款码", "3", "512", "paycode.png", ""))));
            section(answer, r, "assets", groups(group("资产", 0, assetItems("32", "4", "8192", "64", "16"))));
            section(answer, r, "sdk_life", lifeGroups(host));
        } else {
            section(answer, r, "configorder", list(
                    WalletServer.map("name", "mywallet", "order", 1),
                    WalletServer.map("name", "recommend", "order", 2)));
            section(answer, r, "topbanner", list(
                    item(1, "钱包活动", "1", host + "/home/event.html", "", "banner1.png")));
            section(answer, r, "bottombanner", list(
                    item(1, "安全保障", "1", host + "/home/safe.html", "", "banner2.png")));
            section(answer, r, "mywallet", list(assetItems("32", "4", "16")));
            section(answer, r, "recommend", list(
                    item(1, "付款码", "3", "512", "paycode.png", ""),
                    item(2, "百赚分", "3", "256", "points.png", "")));
        }
        answer.put("user", user(s.wallet, u));
        return answer;
    }

    /** The figures of the user block (is_login "0" without a login). */
    private static Object user(Wallet w, Wallet.User u) {
        if (u == null) {
            return WalletServer.map("is_login", "0");
        }
        int coupons = w.coupons.containsKey(u.uid) ? w.coupons.get(u.uid).intValue() : 0;
        int records = w.recordsOf(u, false).size();
        long cashback = w.bonusTotal(u, "cashback");
        List<Wallet.Bonus> cashbacks = w.bonusesOf(u, "cashback");
        return WalletServer.map(
                "is_login", "1",
                "login_name", u.displayName,
                "balance", WalletServer.map("can_amount", String.valueOf(u.balance),
                        "can_amount3", yuan(u.balance), "recv_create_time", recvCreateTime(w, u)),
                "score", WalletServer.map("score_num", String.valueOf(w.bonusTotal(u, "points"))),
                "alive", WalletServer.map("days", "12", "unit", "天"),
                "bind_card_num", w.cardsOf(u).size(),
                "coupon", WalletServer.map("coupon_count", String.valueOf(coupons),
                        "coupon_count3", coupons + "张", "coupon_time", coupons > 0 ? "1433124000" : ""),
                "transation", WalletServer.map("transation_count", String.valueOf(records),
                        "transation_count3", records + "笔",
                        "receivebale_count", String.valueOf(waitingCount(w, u))),
                "cashback", WalletServer.map("total_amount", yuan(cashback),
                        "cashback_time", cashbacks.isEmpty() ? "" : time(cashbacks.get(0).time),
                        "cashback_desc", "已返;" + yuan(cashback) + ";元"));
    }

    /** Received transfers still waiting for the user. */
    static int waitingCount(Wallet w, Wallet.User u) {
        int n = 0;
        for (Wallet.Record rec : w.recordsOf(u, false)) {
            if (rec.bizType == 11 && rec.state == 9) {
                n++;
            }
        }
        return n;
    }

    /** Time of the newest money that came into the balance, "" when none. */
    static String recvCreateTime(Wallet w, Wallet.User u) {
        for (Wallet.Record rec : w.recordsOf(u, true)) {
            if (rec.amount > 0 && rec.state == 3) {
                return time(rec.time);
            }
        }
        return "";
    }

    /** Fen as yuan text with two decimals ("12345" → "123.45"). */
    static String yuan(long fen) {
        String sign = fen < 0 ? "-" : "";
        long abs = Math.abs(fen);
        return sign + (abs / 100) + "." + String.format("%02d", abs % 100);
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** A section in the group form; data null when the client already holds this fingerprint. */
    private static void section(Map<String, Object> answer, WalletServer.Request r, String name, Object data) {
        boolean same = FINGERPRINT.equals(r.param("cate[" + name + "]"));
        answer.put(name, WalletServer.map("fingerprint", FINGERPRINT, "data", same ? null : data));
    }

    private static Object lifeGroups(String host) {
        return groups(
                group("生活服务", 0,
                        item(1, "手机充值", "3", "1", "fastpay.png", ""),
                        item(2, "流量充值", "3", "4096", "traffic.png", ""),
                        item(3, "百赚分", "3", "256", "points.png", "")),
                group("钱包服务", 1,
                        item(1, "返现", "3", "8192", "cashback.png", ""),
                        item(2, "安全中心", "3", "8", "safe.png", ""),
                        item(3, "帮助", "1", host + "/home/help.html", "help.png", ""),
                        item(4, "商户优惠", "2", host + "/home/merchant.html", "merchant.png", "")));
    }

    private static Object[] assetItems(String... links) {
        Object[] items = new Object[links.length];
        for (int i = 0; i < links.length; i++) {
            items[i] = item(i + 1, assetName(links[i]), "3", links[i], "asset" + links[i] + ".png", "");
        }
        return items;
    }

    private static String assetName(String link) {
        if ("32".equals(link)) {
            return "余额";
        } else if ("4".equals(link)) {
            return "银行卡";
        } else if ("64".equals(link)) {
            return "优惠券";
        } else if ("16".equals(link)) {
            return "交易记录";
        }
        return "返现";
    }

    private static Map<String, Object> item(int index, String name, String type, String link, String logo,
            String pic) {
        return WalletServer.map("index", index, "name", name, "type", type, "link_addr", link, "logo", logo,
                "pic_addr", pic, "has_corner", "0", "corner_addr", "");
    }

    private static Map<String, Object> group(String name, int pos, Object... items) {
        return WalletServer.map("group_name", name, "group_pos", pos, "list", list(items));
    }

    private static List<Object> groups(Object... groups) {
        return list(groups);
    }

    static List<Object> list(Object... values) {
        List<Object> l = new ArrayList<Object>();
        for (Object v : values) {
            if (v instanceof Object[]) {
                for (Object o : (Object[]) v) {
                    l.add(o);
                }
            } else {
                l.add(v);
            }
        }
        return l;
    }
}
