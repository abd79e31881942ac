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
        u.trueName = "Zhang San";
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

    /** The token put in the envelope of an answer to this request. */
    public String tokenFor(WalletServer.Request r) {
        User u = user(r);
        return u == null ? null : u.token;
    }
}
