/*
 * Tests SOCKS5 bytestream file transfers between account tia and contact tom, who plays the other
 * party by hand. Tom answers stream initiation offers, exchanges streamhost queries and connects
 * to the proxy himself over plain Java sockets. The setup creates the emulator's c file-system
 * root, registers tia, adds tom to her roster, brings tom online and signs the phone in, then
 * records tia's full JID and the first root. Both transfer tests compare the received bytes with
 * data(n). The last test drives Socks5Connection against a local fake proxy.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import org.junit.BeforeClass;
import org.junit.Test;

/** J12: files both ways through the server's SOCKS5 proxy, and Socks5Connection's answers to bad replies. */
public class FileTransferTest {
  static final String PROXY = "proxy.chat.messaging.example";
  static final String BS = "http://jabber.org/protocol/bytestreams";
  static Peer tom;
  static String tia;
  static String root;

  @BeforeClass public static void boot() throws Exception {
    new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/c").mkdirs();
    Phone.boot();
    Phone.server("register", "tia", "secret");
    Phone.server("roster", "tia", "tom", "Tom", "Friends");
    tom = new Peer("tom", "secret");
    tom.send("<presence/>");
    Phone.login("tia", "secret", "Auto");
    // The resource is built from the client's name and Talk.getVersion(), so this full JID matches
    // the one the proxy address hash needs.
    tia = "tia@chat.messaging.example/talkiojava_full_" + Talk.getVersion();
    root = "/" + FileSystemRegistry.listRoots().nextElement();
  }

  static byte[] data(int n) {
    byte[] b = new byte[n];
    // The pattern follows the position and is truncated to a byte: byte 0 is 3, byte 1 is 10, and
    // byte 40 is 283, which becomes 27.
    for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 3);
    return b;
  }

  static String attr(String xml, String name) {
    // Takes the first name='value' or name="value" in xml; the assertion fails with the xml as its
    // message when there is none.
    Matcher m = Pattern.compile(name + "=['\"]([^'\"]*)").matcher(xml);
    assertTrue(xml, m.find());
    return m.group(1);
  }

  /** Connects to the proxy the way both parties do, with the SHA-1 of sid, initiator and target as address. */
  static Socket socks(String host, String port, String sid, String from, String to) throws Exception {
    Socket s = new Socket(host, Integer.parseInt(port));
    OutputStream out = s.getOutputStream();
    InputStream in = s.getInputStream();
    // Greeting: version 5, one method offered, method 0 (no authentication); the two-byte method
    // choice is read but not checked.
    out.write(new byte[] {5, 1, 0});
    in.read(new byte[2]);
    StringBuilder hash = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-1").digest((sid + from + to).getBytes("UTF-8"))) hash.append(String.format("%02x", b));
    // Connect request: version 5, command 1, reserved 0, then address type 3 (domain name) of
    // length 40 holding the hex hash, then two zero port bytes, 5 + 40 + 2 = 47 bytes. The reply
    // must also be 47 bytes, read in full.
    byte[] request = new byte[47];
    request[0] = 5; request[1] = 1; request[3] = 3; request[4] = 40;
    System.arraycopy(hash.toString().getBytes("UTF-8"), 0, request, 5, 40);
    out.write(request);
    assertEquals(47, in.readNBytes(new byte[47], 0, 47));
    return s;
  }

  @Test public void fileSentToAContactArrivesWhole() throws Exception {
    FileConnection file = (FileConnection) Connector.open("file://" + root + "send.txt");
    if (!file.exists()) file.create();
    OutputStream w = file.openOutputStream();
    w.write(data(5000));
    w.close();
    file.close();
    // Tom must be the selected contact before the menu action, which the cast below shows opens a
    // FileBrowserForm.
    Talk.contactList.select(Talk.contactList.getContactIndex("tom@chat.messaging.example"), true);
    ProfileTest.menu(8);
    final FileBrowserForm browser = (FileBrowserForm) Phone.current();
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return browser.indexOfKey(root) >= 0; } }, 5000);
    browser.setFocus(browser.indexOfKey(root));
    Phone.key(-5);
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return browser.indexOfKey(root + "send.txt") >= 0; } }, 5000);
    browser.setFocus(browser.indexOfKey(root + "send.txt"));
    Phone.key(-6);
    String offer = tom.take("</iq>");
    // The stream id sits on the si element, while the iq id for the reply is taken from the last
    // iq in the captured text.
    String sid = attr(offer.substring(offer.indexOf("<si ")), "id");
    tom.send("<iq type='result' to='" + tia + "' id='" + attr(offer.substring(offer.lastIndexOf("<iq ")), "id") + "'><si xmlns='http://jabber.org/protocol/si'>"
        + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='submit'><field var='stream-method'><value>" + BS
        + "</value></field></x></feature></si></iq>");
    String hosts = tom.take("</iq>");
    // Tom joins the proxy as target, hashing sid with tia as initiator and himself as target,
    // before he tells tia which streamhost he used. The phone must then write all 5000 bytes into
    // that socket.
    Socket s = socks(attr(hosts, "host"), attr(hosts, "port"), sid, tia, tom.jid);
    tom.send("<iq type='result' to='" + tia + "' id='" + attr(hosts.substring(hosts.lastIndexOf("<iq ")), "id") + "'><query xmlns='" + BS + "'><streamhost-used jid='" + PROXY + "'/></query></iq>");
    byte[] got = s.getInputStream().readNBytes(5000);
    assertArrayEquals(data(5000), got);
    s.close();
  }

  @Test public void offeredFileIsWrittenIntoTheChosenFolder() throws Exception {
    tom.send("<iq type='set' id='off1' to='" + tia + "'><si xmlns='http://jabber.org/protocol/si' id='S2' profile='http://jabber.org/protocol/si/profile/file-transfer'>"
        + "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='got.txt' size='3000'><desc>for you</desc></file>"
        + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='form'><field var='stream-method' type='list-single'>"
        + "<option><value>" + BS + "</value></option></field></x></feature></si></iq>");
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() instanceof FileSendForm; } }, 10000);
    FileSendForm form = (FileSendForm) Phone.current();
    ((TextInputField) form.content.getItem(3)).setString(root);
    Phone.key(-7);
    String accepted = tom.take("</si></iq>");
    assertTrue(accepted.contains("id='off1'") && accepted.contains("type='result'"));
    // Tom is the initiator this time: he asks the proxy for its address and offers it to tia as
    // the only streamhost.
    tom.send("<iq type='get' id='px' to='" + PROXY + "'><query xmlns='" + BS + "'/></iq>");
    String host = tom.take("</iq>");
    tom.send("<iq type='set' id='bs2' to='" + tia + "'><query xmlns='" + BS + "' sid='S2'><streamhost jid='" + PROXY + "' host='" + attr(host, "host")
        + "' port='" + attr(host, "port") + "'/></query></iq>");
    assertTrue(tom.take("</iq>").contains("streamhost-used"));
    // Initiator and target are swapped against the sending test, so the hash order is reversed.
    // Activation after both parties have joined lets the 3000 bytes through.
    Socket s = socks(attr(host, "host"), attr(host, "port"), "S2", tom.jid, tia);
    tom.send("<iq type='set' id='act2' to='" + PROXY + "'><query xmlns='" + BS + "' sid='S2'><activate>" + tia + "</activate></query></iq>");
    tom.take("id='act2'");
    s.getOutputStream().write(data(3000));
    s.close();
    final FileConnection file = (FileConnection) Connector.open("file://" + root + "got.txt");
    // Waits until the file exists at its full 3000 bytes before the contents are compared.
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception { return file.exists() && file.fileSize() == 3000; } }, 10000);
    assertArrayEquals(data(3000), file.openInputStream().readNBytes(3000));
  }

  @Test public void socksRefusalAndWrongAddressTypeAreReported() throws Exception {
    // Fake proxy with a backlog of two that serves two connections in turn. The first refuses
    // every method with 0xFF. The second accepts, reads the 47-byte request and answers with
    // address type 1 (IPv4) instead of the domain type.
    final ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
    new Thread() {
      public void run() {
        try {
          Socket a = server.accept();
          a.getInputStream().readNBytes(3);
          a.getOutputStream().write(new byte[] {5, (byte) 0xFF});
          Socket b = server.accept();
          b.getInputStream().readNBytes(3);
          b.getOutputStream().write(new byte[] {5, 0});
          b.getInputStream().readNBytes(47);
          b.getOutputStream().write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
        } catch (Exception e) {
        }
      }
    }.start();
    String port = "" + server.getLocalPort();
    // The refusal must give -2, and the unexpected address type must give -3.
    assertEquals(-2, new Socks5Connection().connect("127.0.0.1", port, "s", "a", "b"));
    assertEquals(-3, new Socks5Connection().connect("127.0.0.1", port, "s", "a", "b"));
    server.close();
  }
}
