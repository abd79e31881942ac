/*
 * Part of the stand-in server (not the real service): the small in-memory wallet its answers are
 * computed from. Each area of the server keeps its data here.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Users, their sessions and their money; every method is synchronized on the wallet. */
public class Wallet {

    /** One wallet user. */
    public static class User {
        public String uid;
        public String displayName;
        public String bduss;
        public String token;
        public String phone;
        public String trueName;
        public String payPassword;
        /** Available balance in fen. */
        public long balance;
        /** Frozen balance in fen. */
        public long frozen;
    }

    /** Users by uid. */
    public final Map<String, User> users = new LinkedHashMap<String, User>();

    public Wallet() {
        User u = new User();
        u.uid = "10001";
        u.displayName = "wallet_user";
        u.phone = "13800000000";
        u.trueName = "张三";
        u.payPassword = "123456";
        u.balance = 100000;
        users.put(u.uid, u);
    }

    /** The default user of a new wallet. */
    public synchronized User defaultUser() {
        return users.values().iterator().next();
    }

    /** Signs a user in: a new BDUSS session and bfb token. */
    public synchronized User login(String uid) {
        User u = users.get(uid);
        if (u == null) {
            return null;
        }
        u.bduss = "BDUSS" + Long.toHexString(System.nanoTime());
        u.token = "TOKEN" + Long.toHexString(System.nanoTime());
        return u;
    }

    /** The user whose session the request carries (BDUSS cookie, or token), or null. */
    public synchronized User user(WalletServer.Request r) {
        String bduss = r.cookie("BDUSS");
        String token = r.cookie("token");
        for (User u : users.values()) {
            if (u.bduss != null && u.bduss.equals(bduss) || u.token != null && u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    /** The signed-in user of the request, or the 5003 failure (not logged in). */
    public User requireUser(WalletServer.Request r) throws WalletServer.Failure {
        User u = user(r);
        if (u == null) {
            throw new WalletServer.Failure(5003, "please log in");
        }
        return u;
    }

    // ---- plugins (PluginPaths): the plugin config and the plugin files ----

    /** One plugin's config as /plugin/config answers it (PluginData's fields) and its file. */
    public static class PluginInfo {
        public String key;
        public String name;
        public String version;
        public String info;
        /** "0" no update, "2" forced, other values optional. */
        public String update;
        /** Size in megabytes, as shown. */
        public String size;
        /** The file served at /plugin/files/&lt;key&gt;.apk; null answers 404. */
        public byte[] file;
    }

    /** The plugins shipped outside the program, by key (filled by PluginPaths). */
    public final Map<String, PluginInfo> plugins = new LinkedHashMap<String, PluginInfo>();

    // ---- features A (HomePaths, BalancePaths, PersonalPaths, ScanCodePaths): records, coupons,
    // cashback and points, scan-code pay codes ----

    /** One entry of a user's transaction records (TransRecord's fields as the server keeps them). */
    public static class Record {
        public String uid;
        public String orderNo;
        /** TransRecord biz_type: 5 phone bill, 6 data plan, 9 / 10 transfer sent, 11 transfer
         *  received; this server also uses 1 payment, 2 balance charge, 3 withdrawal. */
        public int bizType;
        /** 1 to pay, 2 processing, 3 done, 5 closed, 9 waiting to be received. */
        public int state;
        public String goodsName;
        /** Fen; negative when money goes out. */
        public long amount;
        /** True when it moved the balance (listed in the balance history too). */
        public boolean balance;
        public long time = System.currentTimeMillis();
        /** Order string BaiduPay.doPay gets for an unpaid record ("" = none). */
        public String payUrl = "";
        /** Received transfers: "0" SMS step, "1" direct; card and phone of the receiver. */
        public String receivedFlag;
        public String recvCardNum;
        public String recvMobile;
        /** Sent transfers: the payee's name, and bank for a card. */
        public String recvName;
        public String recvBankName;
    }

    /** All users' records, oldest first. */
    public final List<Record> records = new ArrayList<Record>();

    /** Adds a record for the user, with a fresh order number. */
    public synchronized Record addRecord(User u, int bizType, int state, String goodsName, long amount,
            boolean balance) {
        Record r = new Record();
        r.uid = u.uid;
        r.orderNo = "ORD" + (System.currentTimeMillis() % 100000000L) + records.size();
        r.bizType = bizType;
        r.state = state;
        r.goodsName = goodsName;
        r.amount = amount;
        r.balance = balance;
        records.add(r);
        return r;
    }

    /** The user's records newest first; with balanceOnly only those that moved the balance. */
    public synchronized List<Record> recordsOf(User u, boolean balanceOnly) {
        List<Record> list = new ArrayList<Record>();
        for (int i = records.size() - 1; i >= 0; i--) {
            Record r = records.get(i);
            if (r.uid.equals(u.uid) && (!balanceOnly || r.balance)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The user's record with this order number, or null. */
    public synchronized Record record(User u, String orderNo) {
        for (Record r : records) {
            if (r.uid.equals(u.uid) && r.orderNo.equals(orderNo)) {
                return r;
            }
        }
        return null;
    }

    /**
     * A balance charge paid through the pay flow (pay_from_balance_charge; PayPaths calls it once
     * the pay succeeded): adds fen to the balance and records it.
     */
    public synchronized Record balanceCharged(User u, long fen) {
        u.balance += fen;
        return addRecord(u, 2, 3, "余额充值", fen, true);
    }

    /** Usable coupons per uid (none when absent). */
    public final Map<String, Integer> coupons = new LinkedHashMap<String, Integer>();

    /** One cashback or points entry. */
    public static class Bonus {
        public String uid;
        /** "cashback" (amount in fen) or "points". */
        public String kind;
        public String remark;
        public long amount;
        /** 1 spent, 2 earned. */
        public int behav;
        public long time = System.currentTimeMillis();
    }

    /** All cashback and points entries, oldest first. */
    public final List<Bonus> bonuses = new ArrayList<Bonus>();

    /** Adds a cashback or points entry. */
    public synchronized Bonus addBonus(User u, String kind, String remark, long amount, int behav) {
        Bonus b = new Bonus();
        b.uid = u.uid;
        b.kind = kind;
        b.remark = remark;
        b.amount = amount;
        b.behav = behav;
        bonuses.add(b);
        return b;
    }

    /** The user's entries of a kind, newest first. */
    public synchronized List<Bonus> bonusesOf(User u, String kind) {
        List<Bonus> list = new ArrayList<Bonus>();
        for (int i = bonuses.size() - 1; i >= 0; i--) {
            Bonus b = bonuses.get(i);
            if (b.uid.equals(u.uid) && b.kind.equals(kind)) {
                list.add(b);
            }
        }
        return list;
    }

    /** Earned minus spent of the user's entries of a kind. */
    public synchronized long bonusTotal(User u, String kind) {
        long total = 0;
        for (Bonus b : bonusesOf(u, kind)) {
            total += b.behav == 1 ? -b.amount : b.amount;
        }
        return total;
    }

    /** Uids of the users who opened scan-code pay. */
    public final List<String> scanCodeOpened = new ArrayList<String>();

    /** One issued pay code and what the merchant did with it. */
    public static class PayCode {
        public String code;
        public String uid;
        /** "1" balance, "2" card. */
        public String payType;
        public String cardNo;
        /** 0 nothing yet, 65222 waiting for the password, 65215 paid. */
        public int status;
        public String spNo;
        public String orderNo;
        public String goodsName;
        /** Fen to pay, and the price before discount. */
        public long amount;
        public long total;
    }

    /** Issued pay codes by code. */
    public final Map<String, PayCode> payCodes = new LinkedHashMap<String, PayCode>();

    /** Issues a fresh 18-digit pay code for the user and funding source. */
    public synchronized PayCode issuePayCode(User u, String payType, String cardNo) {
        PayCode c = new PayCode();
        c.code = "28" + String.format("%016d", (System.nanoTime() & 0xffffffffffffL) % 10000000000000000L);
        c.uid = u.uid;
        c.payType = payType;
        c.cardNo = cardNo;
        payCodes.put(c.code, c);
        return c;
    }

    /**
     * Plays the merchant: charges fen to the pay code. Without a password the payment is made at
     * once (balance taken when the code pays from the balance); otherwise it waits for the user's
     * password (ScanCodePaths /_u/o2o/b2c/pay). Null for an unknown code.
     */
    public synchronized PayCode merchantPay(String code, String goodsName, long fen, boolean needsPassword) {
        PayCode c = payCodes.get(code);
        if (c == null) {
            return null;
        }
        c.spNo = "SP1000";
        c.orderNo = "B2C" + System.nanoTime();
        c.goodsName = goodsName;
        c.amount = fen;
        c.total = fen;
        c.status = 65222;
        if (!needsPassword) {
            completePayCode(c);
        }
        return c;
    }

    /**
     * Whether a password sent as PasswordController.handlePwd(pwd, seed) (md5(md5(pwd) + seed),
     * hex) with the seed encrypted is the user's pay password.
     */
    public static boolean pwdMatches(User u, String hashed, String encryptedSeed) {
        if (u == null || hashed == null || encryptedSeed == null || u.payPassword == null) {
            return false;
        }
        String seed = Crypto.decrypt(encryptedSeed);
        return hashed.equalsIgnoreCase(md5(md5(u.payPassword) + seed));
    }

    private static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5")
                    .digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Marks the code's pending payment paid: takes the money and records it. */
    public synchronized void completePayCode(PayCode c) {
        User u = users.get(c.uid);
        boolean fromBalance = !"2".equals(c.payType);
        if (fromBalance) {
            u.balance -= c.amount;
        }
        addRecord(u, 1, 3, c.goodsName, -c.amount, fromBalance);
        c.status = 65215;
    }

    // ---- transfer (TransferPaths): recent payees, transfer orders, and the hook that runs when
    // an order is paid ----

    /** A recent payee of a user: a bank card (type "1") or a wallet account (type "10"). */
    public static class Payee {
        public String uid;
        public String account;
        public String type;
        public String bankCode;
        public String bankName;
        public String name;
    }

    /** Recent payees of all users, oldest first. */
    public final List<Payee> payees = new ArrayList<Payee>();

    /** Work to run once an order is paid, by order number (TransferPaths registers it). */
    public final Map<String, Runnable> paidHooks = new LinkedHashMap<String, Runnable>();

    /**
     * Called by the pay paths when the order with this number is paid: runs the order's hook once
     * (a transfer then moves the money to the payee). Unknown numbers are ignored.
     */
    public void orderPaid(String orderNo) {
        Runnable hook;
        synchronized (this) {
            hook = paidHooks.remove(orderNo);
        }
        if (hook != null) {
            hook.run();
        }
    }

    // ---- statistics and A/B test (StatPaths): the uploads taken and the experiment served ----

    /** The JSON texts of the accepted /mobile_stat uploads, oldest first. */
    public final List<String> statUploads = new ArrayList<String>();

    /** The experiment /mobile_abtest serves: its number and the auto-fill switch ("1" on). */
    public String abExpNo = "exp_2001";
    public String abAutoFillPhone = "0";

    // ---- traffic (TrafficPaths): data packs topped up once their order is paid ----

    /** Topped-up packs as "phone:denomination", oldest first. */
    public final List<String> trafficCharges = new ArrayList<String>();

    /** NFC bus cards (NfcPaths): each card's balance in fen, by tag id. */
    public final Map<String, Long> busCards = new LinkedHashMap<String, Long>();

    // ---- pay (PayPaths): bound cards, credit, SMS codes, wrong-password counts, paid orders ----

    /** One bound bank card. */
    public static class Card {
        public String uid;
        public String cardNo;
        public String bankName;
        public String bankCode;
        /** 1 credit, 2 debit. */
        public int cardType;
        public String trueName;
        public String idNo;
        public String mobile;
        /** Credit cards: MMYY and CVV2. */
        public String validDate;
        public String cvv;
        /** "1" usable, "0" disabled. */
        public String state = "1";
        /** True when a payment with this card needs an SMS code. */
        public boolean needSms;
    }

    /** All users' bound cards, oldest first. */
    public final List<Card> cards = new ArrayList<Card>();

    /** Available credit (fen) of the users who have the credit product, by uid. */
    public final Map<String, Long> credits = new LinkedHashMap<String, Long>();

    /** The pay type the cashier proposes first ("credit_pay" or none), by uid. */
    public final Map<String, String> defaultPayTypes = new LinkedHashMap<String, String>();

    /** The last SMS code sent to each user, by uid. */
    public final Map<String, String> smsCodes = new LinkedHashMap<String, String>();

    /** Wrong pay passwords in a row, by uid (3 lock the password: 100018). */
    public final Map<String, Integer> wrongPwd = new LinkedHashMap<String, Integer>();

    /** Order numbers paid through the cashier, oldest first. */
    public final List<String> paidOrders = new ArrayList<String>();

    /** The user's bound cards, oldest first. */
    public synchronized List<Card> cardsOf(User u) {
        List<Card> list = new ArrayList<Card>();
        for (Card c : cards) {
            if (c.uid.equals(u.uid)) {
                list.add(c);
            }
        }
        return list;
    }

    /** Binds a card to the user. */
    public synchronized Card addCard(User u, String cardNo, String bankName, String bankCode, int cardType,
            String trueName, String idNo, String mobile) {
        Card c = new Card();
        c.uid = u.uid;
        c.cardNo = cardNo;
        c.bankName = bankName;
        c.bankCode = bankCode;
        c.cardType = cardType;
        c.trueName = trueName;
        c.idNo = idNo;
        c.mobile = mobile;
        cards.add(c);
        return c;
    }

    /** The token put in the envelope of an answer to this request. */
    public String tokenFor(WalletServer.Request r) {
        User u = user(r);
        return u == null ? null : u.token;
    }
}
