// Stand-in for the maker's HTTP-binding connection manager (http://http-bind.example/httpb), which cannot
// be had; stock BOSH modules do not speak its dialect. Run: java stubs/HttpBind.java [address [xmpp-port]]
// (JDK 17, JDK classes only; default 127.0.0.3:80 -> XMPP c2s at 127.0.0.1:5222). What it does:
// - session request (<body> without sid): opens a TCP stream to the XMPP server, answers <body sid=..> with
//   the server's stream:features children inside <xn0:features> (mechanisms for the client);
// - later <body rid sid>payload</body>: forwards the payload, answers with the server's stanzas of the
//   session's single queue, waiting up to `wait` s (then an empty body). A new request of the session
//   releases the one held before (BOSH hold=1), so the client's two slots never block each other;
// - after SASL <success/> it restarts the XMPP stream itself (the client sends no restart);
// - type='terminate' forwards its payload and closes the stream; an unknown sid gets HTTP 404.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class HttpBind {
    static final String NS = "xmlns='http://jabber.org/protocol/httpbind'";
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int xmppPort = 5222;

    public static void main(String[] args) throws Exception {
        String addr = args.length > 0 ? args[0] : "127.0.0.3";
        if (args.length > 1) xmppPort = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(addr, 80), 50);
        server.createContext("/httpb", HttpBind::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            sessions.values().forEach(Session::close);
            server.stop(0);
            log("stopped");
        }));
        log("listening on http://" + addr + ":80/httpb, XMPP server 127.0.0.1:" + xmppPort);
        while (true) { // drop sessions the client left without terminate
            Thread.sleep(5000);
            for (Session s : sessions.values()) s.expire();
        }
    }

    static synchronized void log(String s) {
        System.out.println(new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
    }

    static Map<String, String> attrs(String tag) {
        Map<String, String> m = new HashMap<>();
        Matcher x = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")").matcher(tag);
        while (x.find()) m.put(x.group(1), x.group(2) != null ? x.group(2) : x.group(3));
        return m;
    }

    /** End (exclusive) of the tag starting at i, stepping over quoted values; -1 if incomplete. */
    static int tagEnd(CharSequence s, int i) {
        char q = 0;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (q != 0) { if (c == q) q = 0; }
            else if (c == '\'' || c == '"') q = c;
            else if (c == '>') return i + 1;
        }
        return -1;
    }

    static int indexOf(CharSequence s, String what, int from) {
        int i = s.toString().indexOf(what, from);
        return i < 0 ? -1 : i + what.length();
    }

    /** End (exclusive) of the top-level unit starting at '<' at i (element, PI, comment or tag); -1 if incomplete. */
    static int unitEnd(CharSequence s, int i) {
        String t = s.subSequence(i, Math.min(s.length(), i + 16)).toString();
        if (t.startsWith("<?")) return indexOf(s, "?>", i);
        if (t.startsWith("<!--")) return indexOf(s, "-->", i);
        if (t.startsWith("<stream:stream") || t.startsWith("</")) return tagEnd(s, i);
        int depth = 0;
        while (i < s.length()) {
            if (s.charAt(i) != '<') { i++; continue; }
            String u = s.subSequence(i, Math.min(s.length(), i + 9)).toString();
            int e;
            if (u.startsWith("<![CDATA[")) e = indexOf(s, "]]>", i);
            else if (u.startsWith("<!--")) e = indexOf(s, "-->", i);
            else {
                if (u.length() < 2) return -1;
                e = tagEnd(s, i);
                if (e < 0) return -1;
                if (u.charAt(1) == '/') depth--;
                else if (s.charAt(e - 2) != '/') depth++;
                if (depth == 0) return e;
            }
            if (e < 0) return -1;
            i = e;
        }
        return -1;
    }

    static String name(String element) {
        Matcher m = Pattern.compile("^</?([^\\s/>]+)").matcher(element);
        return m.find() ? m.group(1) : "?";
    }

    static String summary(List<String> stanzas) {
        StringBuilder b = new StringBuilder();
        for (String s : stanzas) b.append('<').append(name(s)).append('>');
        return b.length() == 0 ? "-" : b.toString();
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) { log(ex.getRequestMethod() + " refused"); reply(ex, 405, "POST only"); return; }
            String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int start = req.indexOf("<body"), end = start < 0 ? -1 : tagEnd(req, start);
            if (end < 0) { log("POST bad request: " + req); reply(ex, 400, "no body element"); return; }
            String tag = req.substring(start, end);
            Map<String, String> a = attrs(tag);
            String payload = "";
            int close = req.lastIndexOf("</body>");
            if (!tag.endsWith("/>") && close >= end) payload = req.substring(end, close);
            String sid = a.get("sid");
            if (sid == null) { newSession(ex, a); return; }
            Session s = sessions.get(sid);
            if (s == null || (s.serverClosed && s.queueEmpty())) {
                sessions.remove(sid);
                log("POST sid=" + sid + " rid=" + a.get("rid") + " unknown session -> 404");
                reply(ex, 404, "<body type='terminate' condition='item-not-found' " + NS + "/>");
                return;
            }
            if (!payload.isEmpty()) s.send(payload);
            if ("terminate".equals(a.get("type"))) {
                s.close();
                log("POST sid=" + sid + " rid=" + a.get("rid") + " terminate in=" + payload.length());
                reply(ex, 200, "<body type='terminate' " + NS + "/>");
                return;
            }
            List<String> out = s.await();
            // The rid is only logged and never checked against earlier ones. A XEP-0124 connection
            // manager checks each rid against its request window and ends the session on one
            // outside it.
            log("POST sid=" + sid + " rid=" + a.get("rid") + " in=" + payload.length() + " out=" + summary(out));
            StringBuilder b = new StringBuilder("<body ").append(NS).append(" xmlns:stream='http://etherx.jabber.org/streams'");
            if (s.serverClosed && s.queueEmpty()) b.append(" type='terminate'");
            if (out.isEmpty()) b.append("/>");
            else { b.append('>'); out.forEach(b::append); b.append("</body>"); }
            reply(ex, 200, b.toString());
        } catch (Exception e) {
            log("error: " + e);
            try { reply(ex, 500, "<body type='terminate' condition='internal-server-error' " + NS + "/>"); } catch (Exception ignored) { }
        }
    }

    static void newSession(HttpExchange ex, Map<String, String> a) throws IOException {
        String to = a.getOrDefault("to", "chat.messaging.example");
        int wait = 10;
        try { wait = Math.max(1, Math.min(60, Integer.parseInt(a.get("wait")))); } catch (Exception ignored) { }
        String sid = String.format("%016x", random.nextLong());
        Session s = new Session(sid, to, wait);
        String features = null;
        try {
            s.open();
            features = s.awaitFeatures();
        } catch (IOException e) {
            log("session: cannot reach the XMPP server: " + e);
        }
        if (features == null) {
            s.close();
            log("POST session to=" + to + " route=" + a.get("route") + " -> remote-connection-failed");
            reply(ex, 200, "<body type='terminate' condition='remote-connection-failed' " + NS + "/>");
            return;
        }
        sessions.put(sid, s);
        log("POST session to=" + to + " route=" + a.get("route") + " rid=" + a.get("rid") + " -> sid=" + sid);
        reply(ex, 200, "<body sid='" + sid + "' wait='" + wait + "' inactivity='60' requests='2' hold='1' ver='1.6' from='"
            + to + "' " + NS + "><xn0:features xmlns:xn0='http://etherx.jabber.org/streams'>" + features
            + "</xn0:features></body>");
    }

    static final class Session {
        final String sid, to;
        final int wait;
        final Deque<String> queue = new ArrayDeque<>();
        Socket socket;
        OutputStream out;
        String features;          // children of the first stream:features
        boolean swallowFeatures;  // the next stream:features follows our own restart
        volatile boolean serverClosed, closed;
        long holder, lastActivity = System.currentTimeMillis();
        int waiting;

        Session(String sid, String to, int wait) { this.sid = sid; this.to = to; this.wait = wait; }

        void open() throws IOException {
            socket = new Socket();
            socket.connect(new InetSocketAddress("127.0.0.1", xmppPort), 5000);
            out = socket.getOutputStream();
            header();
            Thread t = new Thread(this::readLoop, "xmpp-" + sid);
            t.setDaemon(true);
            t.start();
        }

        void header() throws IOException {
            send("<?xml version='1.0'?><stream:stream to='" + to + "' version='1.0' xml:lang='en' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams'>");
        }

        synchronized void send(String text) throws IOException {
            lastActivity = System.currentTimeMillis();
            if (closed || serverClosed || out == null) return;
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        synchronized String awaitFeatures() throws IOException {
            long end = System.currentTimeMillis() + 10000;
            while (features == null && !serverClosed && System.currentTimeMillis() < end) {
                try { wait(200); } catch (InterruptedException e) { break; }
            }
            return features;
        }

        /** Waits for server stanzas; a later request of this session releases this one. */
        synchronized List<String> await() {
            long me = ++holder, end = System.currentTimeMillis() + wait * 1000L;
            notifyAll();
            waiting++;
            try {
                long left;
                while (queue.isEmpty() && !closed && !serverClosed && holder == me
                    && (left = end - System.currentTimeMillis()) > 0) {
                    try { wait(left); } catch (InterruptedException e) { break; }
                }
            } finally { waiting--; }
            List<String> got = new ArrayList<>(queue);
            queue.clear();
            lastActivity = System.currentTimeMillis();
            return got;
        }

        synchronized boolean queueEmpty() { return queue.isEmpty(); }

        synchronized void deliver(String stanza) { queue.add(stanza); notifyAll(); }

        void readLoop() {
            StringBuilder buf = new StringBuilder();
            char[] chunk = new char[8192];
            try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.append(chunk, 0, n);
                    int i = 0;
                    while (true) {
                        while (i < buf.length() && buf.charAt(i) != '<') i++; // whitespace keepalives
                        if (i >= buf.length()) break;
                        int e = unitEnd(buf, i);
                        if (e < 0) break;
                        unit(buf.substring(i, e));
                        i = e;
                    }
                    buf.delete(0, i);
                }
            } catch (IOException e) {
                if (!closed) log("sid=" + sid + " server stream: " + e);
            }
            synchronized (this) { serverClosed = true; notifyAll(); }
            try { socket.close(); } catch (IOException ignored) { }
        }

        void unit(String u) throws IOException {
            if (u.startsWith("<?") || u.startsWith("<!--") || u.startsWith("<stream:stream")) return;
            if (u.startsWith("</")) { log("sid=" + sid + " server closed the stream"); return; }
            String name = name(u);
            if (name.equals("stream:features")) {
                synchronized (this) {
                    if (features == null) {
                        int s = tagEnd(u, 0), e = u.lastIndexOf("</");
                        features = u.endsWith("/>") && e < s ? "" : u.substring(s, e);
                        notifyAll();
                        return;
                    }
                    if (swallowFeatures) { swallowFeatures = false; return; }
                }
            }
            if (name.equals("success")) { // restart the stream before the client can send its bind
                synchronized (this) { swallowFeatures = true; }
                header();
            }
            deliver(u);
        }

        void expire() {
            boolean idle;
            synchronized (this) { idle = waiting == 0 && System.currentTimeMillis() - lastActivity > (60 + wait) * 1000L; }
            if (idle) { log("sid=" + sid + " expired"); close(); }
        }

        void close() {
            sessions.remove(sid);
            try { send("</stream:stream>"); } catch (IOException ignored) { }
            synchronized (this) { closed = true; notifyAll(); }
            try { if (socket != null) socket.close(); } catch (IOException ignored) { }
        }
    }
}
