/*
 * Opens a TCP socket to a SOCKS5 proxy and negotiates a stream without authentication. The CONNECT
 * request uses the domain-name address type with the SHA-1 string of session+from+to and port 0,
 * as in XMPP SOCKS5 bytestreams. On success (0) the raw socket streams are exposed for the
 * transfer. Return codes: -1 for end of stream or an unexpected error, -2 for a refused status, -3
 * for a wrong address type or a SecurityException, -4 for an IOException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class Socks5Connection {

    private OutputStream out;
    private InputStream input;
    private SocketConnection socket;

    public final int connect(String serverHost, String serverPort, String session, String from, String to) {
        try {
            socket = (SocketConnection) Connector.open("socket://" + serverHost + ":" + serverPort);

            out = socket.openOutputStream();
            input = socket.openInputStream();

            // 0b 00000101 05 - socks version 5
            // 0b 00000001 01 - number of authentication methods
            // 0b 00000000 00 - no auth
            byte[] buffer = new byte[255];
            buffer[0] = (byte) 5;
            buffer[1] = (byte) 1;
            buffer[2] = (byte) 0;
            out.write(buffer, 0, 3);
            out.flush();

            // 0b 00000101 05 - socks version 5
            // 0b 00000000 00 - ok
            if (readFully(buffer, 0, 2) == -1) {
                return -1;
            }
            else if (buffer[1] != 0) {
                return -2;
            }

            // 0b 00000101 05 - socks version 5
            // 0b 00000001 01 - establish a TCP/IP stream connection
            // 0b 00000000 00 - fixed
            // 0b 00000011 03 - SHA-1 hashed str
            // 0b 00101000 28 - string len
            // 40 byte string - SHA-1 hash

            buffer[0] = (byte) 5;
            buffer[1] = (byte) 1;
            buffer[2] = (byte) 0;
            buffer[3] = (byte) 3;
            String sha = Sha1Hash.sha1(session + from + to);
            buffer[4] = (byte) sha.length();
            for (int i=0; i<sha.length(); i++) buffer[5+i] = (byte)sha.charAt(i);
            buffer[5+sha.length()] = (byte) 0; // Port
            buffer[5+sha.length()+1] = (byte) 0; // Port
            out.write(buffer, 0, 5+sha.length()+1+1);
            out.flush();

            // Zeroed so that bytes left from the request cannot be read as part of the reply.
            for (int i=0; i<buffer.length; i++) buffer[i] = 0;

            // 5      : 0b 00000101 05 - socks version 5
            // 0      : 0b 00000000 00 - ok
            // 3      : 0b 00000011 03 - SHA-1 hashed str
            // 40     : 0b 00101000 28 - string len
            // 40 byte string - hash

            if (readFully(buffer, 0, 4) == -1) {
                return -1;
            }
            else if (buffer[1] != 0) {
                return -2;
            }
            if (buffer[3] != 3) {
                return -3;
            }

            if (readFully(buffer, 4, 1) == -1) {
                return -1;
            }
            int len = 0xff & buffer[4];
            // Reads the address of len bytes plus the two port bytes, which leaves the stream at
            // the start of the relayed data.
            if (readFully(buffer, 5, len + 2) == -1) {
                return -1;
            }
            StringBuffer hash = new StringBuffer();
            for (int i=0; i< len; i++) {
                hash.append((char)(0xff & buffer[5+i]));
            }

            return 0;
        } catch (SecurityException ex) {
            Utils.logError (ex, "Socks5::open::1");
            return -3;
        } catch (IOException ex) {
            Utils.logError (ex, "Socks5::open::2");
            return -4;
        }
        catch (Throwable ex) {
            Utils.logError (ex, "Socks5::open::3");
            return -1;
        }
    }

    /** Reads len bytes, as a reply may come in several segments; -1 at end of stream. */
    private int readFully(byte[] buffer, int offset, int len) throws IOException {
        int done = 0;
        for (int read; done < len; done += read) {
            // A short read moves the offset forward, and the loop asks only for the bytes still
            // missing.
            if ((read = input.read(buffer, offset + done, len - done)) == -1) return -1;
        }
        return done;
    }

    public final OutputStream getOutput() {
        return out;
    }

    public final InputStream getInput() {
        return input;
    }

    /**
     * Each close has its own try block, so one failure does not skip the rest, and the nulled
     * fields make a second call do nothing.
     */
    public final void disconnect() {
        try {if (input != null) input.close();} catch (Throwable e) {}
        input = null;
        try {if (out != null) out.close();} catch (Throwable e) {}
        out = null;
        try {if (socket != null) socket.close();} catch (Throwable e) {}
        socket = null;
    }

}
