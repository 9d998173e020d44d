/*
 * Runs an HTTP-binding XMPP session over two independent request slots, 0 and 1, each with its own
 * lock, connection, buffered input and parser. open posts the session-creation body on slot 0,
 * keeps the returned sid and records the offered auth mechanisms. After that, send wraps each
 * stanza in a body carrying the next rid, and readResponse on the same slot parses the reply.
 * Every post opens a new HttpConnection on its slot and closes the previous one. Sent and received
 * byte counters can be read and reset, and close tears down both slots.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpBindConnection {

    /**
     * Index 0 and 1 are separate channels, so one slot can wait on a reply while the other sends.
     */
    private HttpConnection[] connections = new HttpConnection[2];
    /**
     * Starts as a random 10-digit value in open and is pre-incremented before every later request.
     */
    private long rid;
    private String sid;
    private SegmentReader[] parsers = new SegmentReader[2];
    private BufferedInput[] inputs = new BufferedInput[2];

    private Vector mechanisms = new Vector();
    private int bytesSent;
    /**
     * Built with new Integer so each slot has its own monitor object, letting both slots work at
     * the same time.
     */
    private Integer[] locks = new Integer[2];
    /**
     * Volatile because close may run on another thread while readResponse polls, and the poll loop
     * checks this flag.
     */
    private volatile boolean closed = false;

    private static String url;

    public HttpBindConnection() {
        locks[0] = new Integer(1);
        locks[1] = new Integer(1);
        url = "http://http-bind.example/httpb";
    }

    /**
     * Returns 0 on success, -1 on a non-body reply or any other failure, -3 on a SecurityException
     * and -4 on an IOException.
     */
    public final int open(String xmppDomain, String hostname, String port) {
        closed = false;
        // close drops both arrays, so a reopened connection starts with fresh ones
        parsers = new SegmentReader[2];
        inputs = new BufferedInput[2];
        try {
            rid = Utils.randomDigits(10);
            // The request asks for hold 1 and a wait of 500/50 = 10, and it routes to the given
            // host and port.
            post("<body to='" + xmppDomain + "' hold='1' wait='" + (500/50) +
                "' rid='" + rid + "' xml:lang='en' route='xmpp:" + hostname +
                ":" + port + "' version='1.0' xmlns='http://jabber.org/prot" +
                "ocol/httpbind'/>", 0);

            XmlElement resp;

            if (!(resp = readResponse(0)).getName().equals("body")) {
                return -1;
            }

            sid = resp.getAttribute("sid");

            // This name check decides between the mechanisms listed in the reply and the
            // DIGEST-MD5 fallback.
            if (resp.getChild("xn0:features").getName().equals("xn0:features")) {
                XmlElement mechs =resp.getChild("xn0:features").getChild("mechanisms");
                for (XmlElement mech=null; (mech=mechs.nextChild()) != null;) {
                    mechanisms.addElement(mech.getText());
                }
            }
            else {
                // Fall back to digest-md5
                mechanisms.addElement("DIGEST-MD5");
            }

            return 0;
        } catch (SecurityException ex) {
            Utils.logError (ex, "FastXmppHttpConnection::open::1");
            return -3;
        } catch (IOException ex) {
            Utils.logError (ex, "FastXmppHttpConnection::open::2");
            return -4;
        }
        catch (Throwable ex) {
            Utils.logError (ex, "FastXmppHttpConnection::open::3");
            return -1;
        }
    }

    /**
     * Errors are swallowed, so shutdown goes on even when the server cannot be reached.
     */
    public final void terminate(int connectionId) {
        try {
            post("<body rid='" + (++rid) + "' sid='" + sid + "' type='termin" +
                "ate' xmlns='http://jabber.org/protocol/httpbind'><presence " +
                "type='unavailable' xmlns='jabber:client'/></body>", connectionId);
            // The request goes out when its reply is asked for
            connections[connectionId].getResponseCode();
        }
        catch (Throwable e) {
        }
    }

    public final void close() {
        if (closed) return;
        // The flag is set before the locks are taken, so a readResponse loop that holds a lock
        // exits and releases it.
        closed = true;
        synchronized (locks[0]) {
            if (inputs != null && inputs[0] != null) inputs[0].close();
            try {if (connections[0] != null) connections[0].close();} catch (Throwable e) {}
            connections[0] = null;
            parsers[0] = null;
            inputs[0] = null;
        }
        synchronized (locks[1]) {
            if (inputs != null && inputs[1] != null) inputs[1].close();
            try {if (connections[1] != null) connections[1].close();} catch (Throwable e) {}
            connections[1] = null;
            parsers[1] = null;
            inputs[1] = null;
        }
        // Later reads go through the null checks in countAvailable and resetCounters until open
        // creates new arrays.
        parsers = null;
        inputs = null;
    }

    public final boolean hasMechanism(String mech) {
        return mechanisms.contains(mech);
    }

    /**
     * Blocks while holding the slot's lock until a whole element is parsed. It throws EOFException
     * if the slot has no connection, the input ends, or close is called first.
     */
    public final XmlElement readResponse(int connectionId) throws IOException {
        XmlElement resp = null;
        synchronized (locks[connectionId]) {
            if (connections[connectionId] != null) {
                    InputStream input = null;
                    try {
                        input = connections[connectionId].openInputStream();
        
                        // The buffered input and parser are reused across requests and only
                        // rebound to the new stream, so the byte count keeps adding up.
                        if (inputs[connectionId] == null) {
                            inputs[connectionId] = new BufferedInput(input, 8192);
                        }
                        else {
                            inputs[connectionId].setInput(input);
                        }
    
                        if (parsers[connectionId] == null) {
                            parsers[connectionId] = new SegmentReader(inputs[connectionId], 8192);
                        }
                        else {
                            parsers[connectionId].setReader(inputs[connectionId]);
                        }

                        // Polls every 100 ms until nextSegment yields an element, the input ends,
                        // or the connection is closed.
                        while (!closed && (!parsers[connectionId].isEndOfInput()) &&
                            ((resp=parsers[connectionId].nextSegment()) == null)) {
                            try {Thread.sleep(100);} catch (Throwable e) {}
                        }
                    }
                    finally {
                        if (input != null) try {input.close();} catch (Throwable e) {}
                    }
            }
        }
        if (resp == null) {
            EOFException e = new EOFException();
            Utils.logError(e, "FastXmppHttpConnection::read");
            throw e;
        }
        return resp;
    }

    public final void send(String msg, int connectionId) throws IOException {
        post("<body rid='" + (++rid) + "' sid='" + sid + "' xmlns='http://ja" +
            "bber.org/protocol/httpbind'>"+msg+"</body>", connectionId);
    }

    private void post(String data, int connectionId) throws IOException {
        synchronized (locks[connectionId]) {
            OutputStream output = null;
            try {
                // Opening a new request on a slot drops any connection still open there, together
                // with a reply that was not read.
                if (connections[connectionId] != null) connections[connectionId].close();
            }
            catch (Throwable e) {}

            connections[connectionId] = null;

            try {
                connections[connectionId] = (HttpConnection) Connector.open(url);
                connections[connectionId].setRequestMethod("POST");
                connections[connectionId].setRequestProperty("Content-type", "text/xml; charset=utf-8");

                output = connections[connectionId].openOutputStream();
                byte[] dataBytes = Utils.toUtf8(data);
                output.write(dataBytes);
                // Counts only the UTF-8 body bytes, not HTTP headers.
                bytesSent += dataBytes.length;
            }
            finally {
                if (output != null) try {output.close();} catch (Throwable e) {}
            }
        }
    }

    /**
     * Sums the byte counts of both slots' buffered inputs, and gives 0 after close.
     */
    public final int getReceivedBytes() {
        return countAvailable();
    }

    public final int getSentBytes() {
        return getSentCount();
    }

    public final int countAvailable() {
        // A local copy, as close may drop the array meanwhile
        BufferedInput[] inputs = this.inputs;
        if (inputs != null) {
            int nAvailable0 = 0;
            int nAvailable1 = 0;
            if (inputs[0] != null) nAvailable0 = inputs[0].getByteCount();
            if (inputs[1] != null) nAvailable1 = inputs[1].getByteCount();
            return nAvailable0 + nAvailable1;
        }
        return 0;
    }

    public final int getSentCount() {
        return bytesSent;
    }

    public final void resetCounters() {
        if (inputs != null) {
            if (inputs[0] != null) inputs[0].setByteCount(0);
            if (inputs[1] != null) inputs[1].setByteCount(0);
        }
        bytesSent = 0;
    }

}
