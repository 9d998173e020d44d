import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// Класс XmppConnection — это обёртка над сокетом для XMPP-соединения
final class XmppConnection {
	// Поля класса XmppConnection
	private SocketConnection socket; // сокет-соединение
	private OutputStream output; // выходной поток
	private InputStream input; // входной поток
	private BufferedInput inputBuffer; // входной буферизированный поток
	private SegmentReader xmlReader; // читатель сегментов из входного потока
	private Vector mechanisms = new Vector(); // список механизмов аутентификации, поддерживаемых сервером
	private int bytesSent; // количество посланных байтов
	private volatile boolean closed; // флаг закрытия сокета
	private Integer readLock = new Integer(1); // блокировка на чтение
	private Integer writeLock = new Integer(1); // блокировка на запись
	
	// Метод open открывает сокет-соединение
	public final int open(final String domain, String host, String port, final boolean tls) {
		// Returns 0 on success, -1 if the peer does not answer with stream:stream and
		// stream:features or on any other error, -3 on SecurityException and -4 on IOException.
		try {
			// The ssl scheme is used when tls is set, otherwise a plain socket; the address is
			// host:port.
			socket = (SocketConnection)Connector.open((tls ? "ssl://" : "socket://") + host + ":" + port);
			try {
				// A failure to set keepalive is only logged and does not stop the connection.
				socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
			} catch (Throwable exception) {
				Utils.logError(exception, "FastXmppSocketConnection::open::setSocketOption");
			}
			output = socket.openOutputStream();
			input = socket.openInputStream();
			inputBuffer = new BufferedInput(input);
			xmlReader = new SegmentReader(inputBuffer);
			// The stream header must go out first; the server then answers with its own
			// stream:stream and stream:features, read in that order below.
			write("<stream:stream to='" + domain + "' version='1.0' xmlns='jabber:client' "
					+ "xmlns:stream='http://etherx.jabber.org/streams'>");
			XmlElement stream = readElement();
			if (!stream.getName().equals("stream:stream")) { // не XMPP-сервер
				return -1;
			}
			stream.getAttribute("id");
			XmlElement element = readElement();
			if (!element.getName().equals("stream:features")) { // не XMPP-сервер
				return -1;
			}
			element = element.getChild("mechanisms");
			XmlElement mechanism = null;
			// Each mechanism's text is kept for hasMechanism.
			while ((mechanism = element.nextChild()) != null) {
				mechanisms.addElement(mechanism.getText());
			}
			// closed is cleared only after the features have been read.
			closed = false;
			return 0;
		} catch (SecurityException exception) {
			Utils.logError(exception, "FastXmppSocketConnection::open::1");
			return -3;
		} catch (IOException exception) {
			Utils.logError(exception, "FastXmppSocketConnection::open::2");
			return -4;
		} catch (Throwable exception) {
			Utils.logError(exception, "FastXmppSocketConnection::open::3");
			return -1;
		}
	}
	
	// Метод sendUnavailable посылает нотификацию Unavailable
	public final void sendUnavailable() {
		try {
			// Presence and the closing stream tag go out in one write; errors are ignored since
			// the link may already be gone.
			write("<presence type='unavailable'/></stream:stream>");
		} catch (Throwable ignored) {
		}
	}

	// Метод close закрывает сокет-соединение
	public final void close() {
		if (closed) {
			return;
		}
		// closed is set before taking readLock so a readElement loop sees it, leaves and releases
		// the lock; otherwise close could wait on that lock indefinitely.
		closed = true;
		synchronized (readLock) {
			xmlReader = null;
			inputBuffer = null;
			try {
				if (input != null) {
					input.close();
				}
			} catch (Throwable ignored) {
			}
			input = null;
		}
		synchronized (writeLock) {
			try {
				if (output != null) {
					output.close();
				}
			} catch (Throwable ignored) {
			}
			output = null;
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Throwable ignored) {
		}
		socket = null;
	}
	
	// Метод hasMechanism проверяет, поддерживает ли сервер данный метод аутентификации
	public final boolean hasMechanism(final String method) {
		return mechanisms.contains(method);
	}

	// Метод readElement блокируется, пока не прочитает XML-тэг, а затем возвращает его
	public final XmlElement readElement() throws IOException {
		XmlElement element = null;
		synchronized (readLock) {
			if (xmlReader != null) {
				// ждём, пока не получим тэг или пока сокет не будет закрыт
				while (!closed && !xmlReader.isEndOfInput() && (element = xmlReader.nextSegment()) == null) {
					try {
						Thread.sleep(50);
					} catch (Throwable ignored) {
					}
				}
			}
		}
		// A null element means closed, end of input or no reader, and is reported as EOFException.
		if (element == null) {
			EOFException exception = new EOFException();
			Utils.logError(exception, "FastXmppSocketConnection::read");
			throw exception;
		}
		return element;
	}
	
	// Метод write посылает строку в сокет
	public final void write(final String s) throws IOException {
		// The lock keeps each string whole on the wire; after close output is null and write
		// throws EOFException.
		synchronized (writeLock) {
			if (output != null) {
				byte[] data = Utils.toUtf8(s);
				output.write(data);
				output.flush();
				// Counts encoded UTF-8 bytes, not characters.
				bytesSent += data.length;
			} else {
				EOFException exception = new EOFException();
				Utils.logError(exception, "FastXmppSocketConnection::write");
				throw exception;
			}
		}
	}
	
	// Метод getAvailable возвращает количество полученных байтов
	public final int getAvailable() {
		return getBufferedBytes();
	}
	
	// Метод getBufferedBytes возвращает количество полученных байтов
	public final int getBufferedBytes() {
		if (inputBuffer != null) {
			return inputBuffer.getByteCount();
		} else {
			return 0;
		}
	}
	
	// Метод getSentBytes возвращает количество посланных байтов
	public final int getSentBytes() {
		return getBytesWritten();
	}

	// Метод getBytesWritten возвращает количество посланных байтов
	public final int getBytesWritten() {
		return bytesSent;
	}
	
	// Метод resetCounters сбрасывает полученные и посланные байты
	public final void resetCounters() {
		if (inputBuffer != null) {
			inputBuffer.setByteCount(0);
		}
		bytesSent = 0;
	}
}
