import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// Класс FileTransfer — это описатель задачи по передаче файла
final class FileTransfer {
	// Поля класса FileTransfer
	private boolean[] flags = new boolean[2]; // Флаги
	private MessageForm handler; // связанное с передачей окно
	private String peerJid = ""; // JID пира, с которым идёт передача
	private Contact contact; // контакт, к которому относится передача
	private String fileName = ""; // имя файла отправки
	private String path = ""; // адрес файла
	private int fileSize; // размер файла отправки
	private String description = ""; // описание файла
	private int status; // подготовлено к приёму или передаче
	private TransferListener listener; // получатель нотификаций
	private int sequence; // номер последовательности
	private int progress; // ход передачи
	private int transferred; // количество переданных байтов
	private FileConnection fileConnection; // файл
	private InputStream input; // входной поток
	private OutputStream output; // выходной поток
	
	// Конструктор FileTransfer создаёт новый описатель передачи файла
	public FileTransfer(final String peerJid, final Contact contact, final String name, final int size, final String description) {
		this.peerJid = peerJid;
		this.contact = contact;
		this.fileName = name;
		this.fileSize = size;
		this.description = description;
		// Built from a peer's name and size with no local file; status 2 marks this kind, status 1
		// one built from a local path.
		this.status = 2;
		this.progress = 1;
	}
	
	// Конструктор FileTransfer создаёт новый описатель передачи файла
	public FileTransfer(final String peerJid, final Contact contact, final String path, final String description) throws Throwable {
		this.peerJid = peerJid;
		this.contact = contact;
		this.path = path;
		// The file is opened at once to read its name and size, so a path that cannot be opened
		// or measured throws from the constructor, with the connection closed again.
		openConnection();
		try {
			this.fileName = fileConnection.getName();
			this.fileSize = (int)fileConnection.fileSize();
		} catch (Throwable t) {
			closeStreams();
			throw t;
		}
		this.description = description;
		this.status = 1;
		this.progress = 1;
	}
	
	// Метод setListener устанавливает получателя нотификаций
	public final void setListener(final TransferListener value) {
		this.listener = value;
	}
	
	// Метод notifyListener посылает нотификацию получателю
	private void notifyListener() {
		if (listener != null) {
			listener.onTransferChanged();
		}
	}
	
	// Метод getStatus возвращает статус передачи
	public final int getStatus() {
		return status;
	}
	
	// Метод setProgress устанавливает ход передачи
	public final void setProgress(final int value) {
		this.progress = value;
		// Every change notifies the listener, if one is set.
		notifyListener();
	}

	// Метод getProgress возвращает ход передачи
	public final int getProgress() {
		return progress;
	}
	
	// Метод setTransferred устанавливает размер данных, ушедших/пришедших по данной передаче
	public final void setTransferred(final int value) {
		this.transferred = value;
		notifyListener();
	}
	
	// Метод getTransferred возвращает размер данных, ушедших/пришедших по данной передаче
	public final int getTransferred() {
		return transferred;
	}
	
	// Метод nextSequence возвращает номер последовательности и увеличивает его на единицу
	public final int nextSequence() {
		// Returns the current number before incrementing; the first call gives 0.
		return sequence++;
	}

	// Метод getDescription возвращает описание файла
	public final String getDescription() {
		return description;
	}

	// Метод setDescription устанавливает описание файла
	public final void setDescription(String value) {
		this.description = value;
	}
	
	// Метод getPeerJid возвращает JID пира
	public final String getPeerJid() {
		return peerJid;
	}
	
	// Метод getFileName возвращает имя отправляемого файла
	public final String getFileName() {
		return fileName;
	}
	
	// Метод getFileSize возвращает размер файла
	public final int getFileSize() {
		return fileSize;
	}
	
	// Метод getContact возвращает контакт передачи
	public final Contact getContact() {
		return contact;
	}

	// Метод setPath устанавливает адрес файла
	public final void setPath(String value) {
		this.path = value;
	}
	
	// Метод getPath возвращает адрес файла
	public final String getPath() {
		return path;
	}

	// Метод openConnection открывает соединение с файлом
	public final FileConnection openConnection() throws Throwable {
		// One connection is opened lazily and shared by openInput and openOutput until
		// closeStreams.
		if (fileConnection == null) {
			fileConnection = (FileConnection)Connector.open("file://" + path);
		}
		return fileConnection;
	}
	
	// Метод openInput открывает поток на чтение
	public final InputStream openInput() throws Throwable {
		if (input == null) {
			openConnection();
			input = fileConnection.openInputStream();
		}
		return input;
	}
	
	// Метод openOutput пересоздаёт файл и открывает поток на запись
	public final OutputStream openOutput() throws Throwable {
		if (output == null) {
			openConnection();
			// An existing file is deleted and created again, so earlier content is lost; later
			// calls return the same stream.
			if (fileConnection.exists()) {
				fileConnection.delete();
			}
			fileConnection.create();
			output = fileConnection.openOutputStream();
		}
		return output;
	}
	
	// Метод closeStreams закрывает потоки и соединение с файлом
	public final void closeStreams() {
		// Close errors are ignored and every field is cleared, so the open methods start afresh
		// afterwards.
		if (input != null) {
			try {
				input.close();
			} catch (Throwable ignored) {
			}
			input = null;
		}
		if (output != null) {
			try {
				output.close();
			} catch (Throwable ignored) {
			}
			output = null;
		}
		if (fileConnection != null) {
			try {
				fileConnection.close();
			} catch (Throwable ignored) {
			}
			fileConnection = null;
		}
	}
	
	// Метод markFlag выставляет флаг
	public final void markFlag(final int flag) {
		if ((flag >= 0) && (flag < flags.length)) {
			flags[flag] = true;
		}
	}
	
	// Метод isFlag проверяет, выставлен ли флаг
	public final boolean isFlag(final int flag) {
		if ((flag >= 0) && (flag < flags.length)) {
			return flags[flag];
		}
		return false;
	}

	// Метод setHandler устанавливает окно передачи
	public final void setHandler(final MessageForm value) {
		this.handler = value;
	}
	
	// Метод getHandler возвращает окно передачи
	public final MessageForm getHandler() {
		return handler;
	}
}
