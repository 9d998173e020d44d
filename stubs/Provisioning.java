// Stand-in for the maker's account provisioning service (http://aps.provisioning.example/dll/app), which
// cannot be had. Run: java -Dtalk.server=stubs/server.sh stubs/Provisioning.java [address] (JDK 17, JDK
// classes only; default 127.0.0.2:80). Parameters come in the query separated by ';'. It answers:
//   proc=start     new SessionID with a freshly drawn 5-digit answer; XML with CreateAccountURL/SecurityPNGURL
//   proc=captcha   PNG (120x40) of the session's answer, digits drawn as strokes (no fonts needed)
//   proc=accCreate checks SecurityID against the answer (used up either way), then registers
//                  UsernameString (part before '@') with Password on chat.messaging.example via server.sh
// The answer is also written to the log (stdout) so automated tests can read it.
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Runs a small HTTP server on port 80 that answers GET requests to /dll/app, splitting the query
 * on ';' into a map whose keys ignore case. A start request draws a random session ID and a
 * five-digit answer, stores them in the shared answers map and returns XML that points to the
 * image URL. A captcha request for a known session draws that answer as a PNG of stroked digits
 * from GLYPHS, with random offsets, tilt and noise lines. An accCreate request removes the
 * session's answer before checking it, so each answer allows one attempt; it then lowercases the
 * user name up to any '@', checks the name and password, and runs the external register command,
 * whose exit code and output choose the reply. Each connection gets its own thread and is closed
 * after one request, and the outcomes are logged with a timestamp.
 */
public class Provisioning {
    static final String BASE = "http://aps.provisioning.example/dll/app";
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    // Digit glyphs as polylines on a 5x7 grid, "xy" points separated by spaces, lines by '|'.
    static final String[] GLYPHS = {
        "01 10 30 41 45 36 16 05 01", "11 20 26|16 36", "01 10 30 41 42 06 46",
        "01 10 30 41 42 33 13|33 44 45 36 16 05", "36 30 04 44", "40 00 03 33 44 45 36 06",
        "41 30 10 01 05 16 36 45 44 33 03", "00 40 16", "13 02 01 10 30 41 42 33 13 04 05 16 36 45 44 33",
        "05 16 36 45 41 30 10 01 02 13 43"};

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String addr = args.length > 0 ? args[0] : "127.0.0.2";
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(addr, 80), 50);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { server.close(); } catch (IOException ignored) { }
            log("stopped");
        }));
        log("listening on http://" + addr + ":80/dll/app");
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                new Thread(() -> serve(c)).start();
            } catch (IOException e) {
                if (!server.isClosed()) log("accept: " + e);
            }
        }
    }

    static synchronized void log(String s) {
        System.out.println(new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.length() == 0 ? null : b.toString();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') b.write(' ');
            else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static void serve(Socket c) {
        try (c) {
            c.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String line = readLine(in);
            if (line == null) return;
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) { }
            int sp = line.indexOf(' '), hv = line.lastIndexOf(" HTTP/");
            String target = sp < 0 ? "" : line.substring(sp + 1, hv > sp ? hv : line.length()).trim();
            if (target.startsWith("http://")) target = target.substring(target.indexOf('/', 7) < 0 ? target.length() : target.indexOf('/', 7));
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (q >= 0) for (String kv : target.substring(q + 1).split(";")) {
                int e = kv.indexOf('=');
                if (e > 0) p.put(kv.substring(0, e), decode(kv.substring(e + 1)));
            }
            OutputStream out = c.getOutputStream();
            String proc = p.getOrDefault("proc", "");
            if (!path.equals("/dll/app") || !line.startsWith("GET ")) {
                log(line.substring(0, Math.max(0, sp)) + " " + path + " -> 404");
                send(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            } else if (proc.equals("start")) {
                String sid = String.format("%016X", random.nextLong());
                StringBuilder answer = new StringBuilder();
                for (int i = 0; i < 5; i++) answer.append(random.nextInt(10));
                answers.put(sid, answer.toString());
                log("GET start -> SessionID=" + sid + " answer=" + answer);
                xml(out, "<top><init_response><registry><string><CreateAccountURL>" + BASE + "?class=DLL</CreateAccountURL>"
                    + "<SecurityPNGURL>" + BASE + "?class=DLL;proc=captcha;SessionID=" + sid + ";</SecurityPNGURL>"
                    + "</string></registry></init_response></top>");
            } else if (proc.equals("captcha")) {
                String sid = p.getOrDefault("SessionID", ""), answer = answers.get(sid);
                if (answer == null) {
                    log("GET captcha SessionID=" + sid + " -> 404 unknown session");
                    send(out, 404, "text/plain", "unknown session\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    byte[] png = captcha(answer);
                    log("GET captcha SessionID=" + sid + " -> png " + png.length + " bytes");
                    send(out, 200, "image/png", png);
                }
            } else if (proc.equals("accCreate")) {
                String result = create(p);
                xml(out, result == null ? "<top><account_create_response><Success>1</Success></account_create_response></top>"
                    : "<top><account_create_response><Failure>" + result + "</Failure></account_create_response></top>");
            } else {
                log("GET proc=" + proc + " -> bad request");
                xml(out, "<top><account_create_response><Failure>Bad request</Failure></account_create_response></top>");
            }
        } catch (Exception e) {
            log("error: " + e);
        }
    }

    /** Returns null on success, else the failure text shown to the user. */
    static String create(Map<String, String> p) throws Exception {
        String sid = p.getOrDefault("SessionID", ""), given = p.getOrDefault("SecurityID", "").trim();
        String answer = answers.remove(sid);
        String user = p.getOrDefault("UsernameString", ""), password = p.getOrDefault("Password", "");
        if (user.indexOf('@') >= 0) user = user.substring(0, user.indexOf('@'));
        user = user.toLowerCase(Locale.ROOT);
        String what;
        if (answer == null || !answer.equalsIgnoreCase(given)) what = "Wrong security code, please try again";
        else if (!user.matches("[a-z0-9._-]{1,64}")) what = "Bad request: invalid user name";
        else if (password.isEmpty()) what = "Bad request: empty password";
        else {
            Process pr = new ProcessBuilder(System.getProperty("talk.server", "stubs/server.sh"), "register", user, password)
                .redirectErrorStream(true).start();
            String output = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int rc = pr.waitFor();
            if (rc == 0) what = null;
            else if (output.contains("already registered")) what = "This user name is already taken";
            else what = "Account creation failed, please try again later";
            if (rc != 0) log("  register " + user + ": rc=" + rc + " " + output.replace('\n', ' '));
        }
        log("GET accCreate SessionID=" + sid + " SecurityID=" + given + " user=" + user + " -> "
            + (what == null ? "created " + user + "@chat.messaging.example" : what));
        return what;
    }

    static byte[] captcha(String answer) throws IOException {
        int w = 120, h = 40;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setStroke(new BasicStroke(1f));
        for (int i = 0; i < 4; i++) { // light noise lines
            g.setColor(new Color(150 + random.nextInt(60), 150 + random.nextInt(60), 150 + random.nextInt(60)));
            g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h));
        }
        g.setStroke(new BasicStroke(3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int k = 0; k < answer.length(); k++) {
            AffineTransform t = new AffineTransform();
            t.translate(8 + k * 21 + random.nextInt(3), 4 + random.nextInt(4));
            t.rotate((random.nextDouble() - 0.5) * 0.25, 8, 14);
            g.setColor(new Color(random.nextInt(60), random.nextInt(60), 40 + random.nextInt(80)));
            for (String poly : GLYPHS[answer.charAt(k) - '0'].split("\\|")) {
                Path2D path = new Path2D.Double();
                String[] pts = poly.split(" ");
                for (int i = 0; i < pts.length; i++) {
                    double x = (pts[i].charAt(0) - '0') * 4.5, y = (pts[i].charAt(1) - '0') * 4.8;
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                g.draw(t.createTransformedShape(path));
            }
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void xml(OutputStream out, String body) throws IOException {
        send(out, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
            + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
