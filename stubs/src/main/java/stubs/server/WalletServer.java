/*
 * Stand-in for the wallet's backend server (not the real service): a plain local HTTP server on
 * 127.0.0.1 (JDK HttpServer) that answers the paths the program's beans call, in the answer
 * envelope {"ret", "msg", "content", "token"}, computing each answer from the request and a small
 * in-memory wallet (see Wallet). It signs nobody in and charges nothing real.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** The stand-in server: start(port), url(), stop(); each area registers its paths with on(). */
public class WalletServer {

    /** Computes the content of an answer (Map, List, String, Number, Boolean, null or a Raw). */
    public interface Handler {
        Object answer(Request request) throws Failure;
    }

    /** An error answer: ret != 0 with a message and an optional content. */
    public static class Failure extends Exception {
        public final int ret;
        public final Object content;

        public Failure(int ret, String msg) {
            this(ret, msg, null);
        }

        public Failure(int ret, String msg, Object content) {
            super(msg);
            this.ret = ret;
            this.content = content;
        }
    }

    /** An answer sent as is, outside the envelope (pages, files, HTTP errors). */
    public static class Raw {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Raw html(String html) {
            return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request as received: method, path, the query and form parameters, headers. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }

        /** A parameter the client protected with SafePay.encryptProxy, in plain text. */
        public String decrypted(String name) {
            String v = params.get(name);
            return v == null || v.length() == 0 ? v : Crypto.decrypt(v);
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        /** The value of one cookie of the request, or null. */
        public String cookie(String name) {
            String all = header("Cookie");
            if (all == null) {
                return null;
            }
            for (String part : all.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim();
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private final HttpServer server;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    /** The in-memory wallet every answer is computed from. */
    public final Wallet wallet = new Wallet();

    private WalletServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        Paths.registerAll(this);
    }

    /** Starts a server on 127.0.0.1 at the given port (0: any free port). */
    public static WalletServer start(int port) throws IOException {
        WalletServer s = new WalletServer(port);
        s.server.start();
        return s;
    }

    /** Runs the stand-in on its own: java stubs.server.WalletServer [port]. */
    public static void main(String[] args) throws IOException {
        WalletServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Wallet stand-in server at " + s.url());
    }

    /** Base URL, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers the handler of one path (exact match, no query); a path ending in / also answers its files. */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /** The last request received on a path, or null. */
    public Request lastRequest(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            headers.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        String charset = charsetOf(headers);
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), charset, params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), charset, params);
        }
        Request request = new Request(exchange.getRequestMethod(), path, params, headers, body);
        requests.add(request);

        Handler handler = handlers.get(path);
        if (handler == null && path.endsWith("/")) {
            handler = handlers.get(path.substring(0, path.length() - 1));
        }
        if (handler == null) {
            handler = handlers.get(path.substring(0, path.lastIndexOf('/') + 1));
        }
        Object result;
        if (handler == null) {
            result = new Raw(404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            try {
                Object content = handler.answer(request);
                result = content instanceof Raw ? content : envelope(0, "", content, wallet.tokenFor(request));
            } catch (Failure f) {
                result = envelope(f.ret, f.getMessage(), f.content, wallet.tokenFor(request));
            } catch (RuntimeException e) {
                result = new Raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
        Raw raw = result instanceof Raw ? (Raw) result
                : new Raw(200, "application/json; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", raw.contentType);
        for (Map.Entry<String, String> e : raw.headers.entrySet()) {
            exchange.getResponseHeaders().add(e.getKey(), e.getValue());
        }
        exchange.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(raw.body);
        out.close();
    }

    private static String envelope(int ret, String msg, Object content, String token) {
        Map<String, Object> env = new LinkedHashMap<String, Object>();
        env.put("ret", ret);
        env.put("msg", msg == null ? "" : msg);
        if (content != null) {
            env.put("content", content);
        }
        if (token != null) {
            env.put("token", token);
        }
        return Json.write(env);
    }

    private static String charsetOf(Map<String, String> headers) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase("Content-Type")) {
                int i = e.getValue().toLowerCase().indexOf("charset=");
                if (i >= 0) {
                    return e.getValue().substring(i + 8).trim();
                }
            }
        }
        return "utf-8";
    }

    private static void parseForm(String form, String charset, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A small JSON writer for the answers: Map, List, arrays of Object, String, Number, Boolean, null. */
    public static final class Json {
        private Json() {
        }

        public static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        @SuppressWarnings("rawtypes")
        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                Iterator it = ((Map) v).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    string(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    if (it.hasNext()) {
                        sb.append(',');
                    }
                }
                sb.append('}');
            } else if (v instanceof List || v instanceof Object[]) {
                List list = v instanceof List ? (List) v : java.util.Arrays.asList((Object[]) v);
                sb.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    write(sb, list.get(i));
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                string(sb, v.toString());
            }
        }

        private static void string(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }

    /** Builds a Map from key, value pairs: map("a", 1, "b", "x"). */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }
}
