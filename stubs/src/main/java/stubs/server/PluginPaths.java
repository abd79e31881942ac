/*
 * Part of the stand-in server (not the real service): the plugin paths. It serves the plugin
 * config (PluginQueryBean, DebugConfig.getWalletPluginHost() = /plugin/config) and the plugin
 * files of the two plugins shipped outside the program. A served file is plain filler bytes that
 * say what they stand for, not a real plugin package.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Answers of the plugin area. */
final class PluginPaths {
    private PluginPaths() {
    }

    /** Size of each served stand-in plugin file (several progress steps of the download). */
    static final int FILE_SIZE = 256 * 1024;

    static void register(final WalletServer s) {
        add(s, "com.baidu.fastpay", "Phone charge");
        add(s, "com.baidu.bankdetection", "Bank card check");

        // The plugin list: {"plugin":{"data":[{key,name,version,url,info,update,size,icon_url}]}}.
        s.on("/plugin/config", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                String base = "http://" + r.header("Host");
                List<Object> data = new ArrayList<Object>();
                synchronized (s.wallet) {
                    for (Wallet.PluginInfo p : s.wallet.plugins.values()) {
                        data.add(WalletServer.map("key", p.key, "name", p.name, "version", p.version,
                                "url", base + "/plugin/files/" + p.key + ".apk", "info", p.info,
                                "update", p.update, "size", p.size, "icon_url", ""));
                    }
                }
                return WalletServer.map("plugin", WalletServer.map("data", data));
            }
        });
    }

    private static void add(final WalletServer s, final String key, String name) {
        Wallet.PluginInfo p = new Wallet.PluginInfo();
        p.key = key;
        p.name = name;
        p.version = "1.0";
        p.info = "Stand-in plugin " + key + "&" + name;
        p.update = "2";
        p.size = "0.25";
        p.file = filler(key);
        s.wallet.plugins.put(key, p);

        s.on("/plugin/files/" + key + ".apk", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                byte[] file;
                synchronized (s.wallet) {
                    Wallet.PluginInfo info = s.wallet.plugins.get(key);
                    file = info == null ? null : info.file;
                }
                if (file == null) {
                    return new WalletServer.Raw(404, "text/plain",
                            ("no plugin file: " + key).getBytes(StandardCharsets.UTF_8));
                }
                return new WalletServer.Raw(200, "application/vnd.android.package-archive", file);
            }
        });
    }

    private static byte[] filler(String key) {
        byte[] line = ("stand-in plugin file for " + key + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] file = new byte[FILE_SIZE];
        for (int i = 0; i < file.length; i++) {
            file[i] = line[i % line.length];
        }
        return file;
    }
}
