/*
 * Part of the stand-in server (not the real service): the login paths.
 */
package stubs.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Answers of the login area: the login page of the account SDK stand-in (/sapi/login) and of the
 * wallet's own web login (/login), the form's answer (/login/submit) and the page a finished login
 * lands on (/sapi/done).
 */
final class LoginPaths {
    private LoginPaths() {
    }

    static void register(final WalletServer s) {
        WalletServer.Handler page = new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                String u = r.param("u") == null ? "" : r.param("u");
                return WalletServer.Raw.html("<html><head><title>Login</title></head><body>"
                        + "<form method=\"post\" action=\"/login/submit\">"
                        + "<input type=\"hidden\" name=\"u\" value=\"" + attr(u) + "\"/>"
                        + "<input name=\"username\" placeholder=\"user name or phone\"/>"
                        + "<input name=\"password\" type=\"password\"/>"
                        + "<button type=\"submit\">Log in</button></form></body></html>");
            }
        };
        s.on("/sapi/login", page);
        s.on("/login", page);
        s.on("/reg", page);

        // A known user (uid, display name or phone) with a non-empty password is signed in: the
        // answer sets the BDUSS cookie and redirects to "u" carrying bduss, uid and displayname;
        // otherwise it redirects there with errno and errmsg.
        s.on("/login/submit", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                String name = r.param("username");
                String pwd = r.param("password");
                Wallet.User found = null;
                synchronized (s.wallet) {
                    for (Wallet.User u : s.wallet.users.values()) {
                        if (name != null && (name.equals(u.uid) || name.equals(u.displayName) || name.equals(u.phone))) {
                            found = u;
                        }
                    }
                }
                String back = r.param("u") == null || r.param("u").length() == 0 ? "/sapi/done" : r.param("u");
                String sep = back.indexOf('?') < 0 ? "?" : "&";
                WalletServer.Raw raw = new WalletServer.Raw(302, "text/plain", new byte[0]);
                if (found == null || pwd == null || pwd.length() == 0) {
                    raw.headers.put("Location", back + sep + "errno=4&errmsg=" + enc("wrong user name or password"));
                    return raw;
                }
                Wallet.User u = s.wallet.login(found.uid);
                raw.headers.put("Set-Cookie", "BDUSS=" + u.bduss + "; Path=/");
                raw.headers.put("Location", back + sep + "bduss=" + enc(u.bduss) + "&uid=" + enc(u.uid)
                        + "&displayname=" + enc(u.displayName));
                return raw;
            }
        });

        s.on("/sapi/done", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return WalletServer.Raw.html("<html><body>" + (r.param("bduss") != null ? "Logged in" : "Login failed")
                        + "</body></html>");
            }
        });
    }

    private static String attr(String v) {
        return v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String enc(String v) {
        try {
            return URLEncoder.encode(v, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
