/*
 * Registers the user through the server script, then opens a raw XMPP stream to the local server
 * on port 5222 and takes it through PLAIN SASL, a stream restart, resource binding and session
 * setup before the constructor returns. A daemon thread appends everything the server sends to one
 * shared buffer. take polls that buffer and cuts off all text up to the awaited marker, so callers
 * must wait for replies in the order the server sends them.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;

/** Test helper: a second user on a plain XMPP socket (PLAIN login), to talk to the program. */
final class Peer {
  final String jid;
  private final Socket socket;
  private final OutputStream out;
  /**
   * StringBuffer locks itself on each append from the reader thread, and take locks the same
   * object, so its find, copy and delete run as one step.
   */
  private final StringBuffer received = new StringBuffer();

  Peer(String user, String password) throws Exception {
    Phone.server("register", user, password);
    socket = new Socket("127.0.0.1", 5222);
    out = socket.getOutputStream();
    final InputStream in = socket.getInputStream();
    Thread reader = new Thread() {
      public void run() {
        byte[] b = new byte[8192];
        try {
          // The loop ends when read gives 0 or -1 at the end of the stream. Any exception ends the
          // thread quietly, and a later take then times out.
          for (int n; (n = in.read(b)) > 0;) received.append(new String(b, 0, n, "UTF-8"));
        } catch (Exception e) {
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
    String header = "<stream:stream to='chat.messaging.example' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
    send(header);
    take("</stream:features>");
    // The SASL PLAIN message is an empty authorisation id, then NUL, user, NUL and password, all
    // encoded in Base64.
    send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
        + Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes("UTF-8")) + "</auth>");
    take("<success");
    // After SASL succeeds, XMPP needs a new stream header, so the same header is sent again and
    // new features are awaited.
    send(header);
    take("</stream:features>");
    send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
    take("</iq>");
    // Built from the requested resource "peer", not read from the bind reply.
    jid = user + "@chat.messaging.example/peer";
    send("<iq type='set' id='s'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
    take("id='s'");
  }

  void send(String xml) throws Exception {
    out.write(xml.getBytes("UTF-8"));
    out.flush();
  }

  /** Waits until the text has arrived; gives what arrived up to its end and forgets that part. */
  String take(String text) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (received.indexOf(text) < 0) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no " + text + " in " + received);
      Thread.sleep(50);
    }
    synchronized (received) {
      int at = received.indexOf(text) + text.length();
      int close = received.indexOf(">", at);
      // The cut goes on to the next '>' unless the marker already ends with one. For example,
      // take("<success") on "<success xmlns='x'/><iq" returns "<success xmlns='x'/>" and leaves
      // "<iq".
      at = (close < 0 || text.endsWith(">")) ? at : close + 1;
      String part = received.substring(0, at);
      received.delete(0, at);
      return part;
    }
  }

  void close() throws Exception {
    send("</stream:stream>");
    socket.close();
  }
}
