/*
 * Lets the user browse the device file system through the JSR 75 FileConnection API, optionally
 * showing directories only. Each listing runs on its own thread, which clears the form, adds a
 * parent entry and the folder's entries keyed by full path, then focuses the entry matching a base
 * name. Choosing a directory entry starts a new listing of that path, and the back command goes to
 * the owner.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;

final class FileBrowserForm extends BaseForm {
	private ActionHandler owner;
	private int backCommandId;
	private boolean dirsOnly;

	public FileBrowserForm(Display display, String path, String basename, boolean dirsOnly, ActionHandler owner, int backCommandId) {
		super(display);

		this.owner = owner;
		this.backCommandId = backCommandId;
		this.dirsOnly = dirsOnly;

		// 0xFF is the id that handleCommand treats as opening the selected entry.
		setCallback(this, 0xFF);
		addCommand(backCommandId, dirsOnly ? 6 : 176, 1);
		addCommand(224, 4, 2);
		showFiles(path, basename, dirsOnly, true);
	}

	private void showFiles(final String path, final String basename, final boolean dirsOnly,
			final boolean allowRoot) {
		new Thread(new Runnable() {
			public final void run() {
				Enumeration contents = null;

				String vfolder = path;

				FileBrowserForm.this.removeAllItems();

				FileBrowserForm.this.setStatusText("");

				try {
					contents = FileBrowserForm.listFiles(FileBrowserForm.this, vfolder);
				} catch (Throwable exc) {
					Utils.logError(exc, "FileBrowserForm::showFiles");
				}
				// If the first listing fails, allowRoot chooses between falling back to the root
				// list and showing the error status over an empty list.
				if (contents == null) {
					if (allowRoot) {
						vfolder = "/";
						try {
							contents = FileBrowserForm.listFiles(FileBrowserForm.this, vfolder);
						} catch (Throwable exc) {
							FileBrowserForm.this.setStatusText(Strings.get(434));
							Utils.logError(exc, "FileBrowserForm::showFiles");
							return;
						}
					} else {
						FileBrowserForm.this.setStatusText(Strings.get(434));
					}
				}

				FileBrowserForm.this.setTitle(vfolder.equals("/") ? Strings.get(433) : vfolder);

				// The parent is the path up to the previous slash: "/a/b/" gives "/a/" and "/a/"
				// gives "/". With no earlier slash the key is empty, which handleCommand will not
				// open.
				if (vfolder.length() > 1) {
					int slash = vfolder.lastIndexOf('/', vfolder.length() - 2);

					String parent = "";
					if (slash != -1) {
						parent = vfolder.substring(0, slash + 1);
					}
					FileBrowserForm.this.addItem(new MenuItem(parent, ".."));
				}

				while (contents != null && contents.hasMoreElements()) {
					String fn = (String) contents.nextElement();
					// Directory names in a listing end in '/', which is how dirsOnly filters them.
					if (!dirsOnly || fn.endsWith("/")) {
						FileBrowserForm.this.addItem(new MenuItem(vfolder + fn, fn));
					}
				}

				int selindex = 0;
				if (basename.length() > 0) {
					selindex = FileBrowserForm.this.indexOfItem(basename);
				}

				// A base name that is not found (index -1) falls back to the first entry.
				FileBrowserForm.this.setFocus(selindex >= 0 ? selindex : 0);

				FileBrowserForm.this.repaint();
			}
		}).start();
	}

	private static Enumeration listDirectory(String path) throws Throwable {
		FileConnection fc = null;
		Enumeration contents = null;

		// The root path lists the file system roots instead of opening a connection.
		if (path.equals("/")) {
			contents = FileSystemRegistry.listRoots();
		} else {
			fc = (FileConnection) Connector.open("file://" + path, Connector.READ);

			try {
				contents = fc.list();
			} finally {
				fc.close();
			}
		}

		return contents;
	}

	public final void handleCommand(int id) {
		if (id == 255) {
			String path = getSelectedKey();

			// Only keys with a trailing '/' are browsed, so files and an empty parent key do
			// nothing here.
			if (!path.endsWith("/")) {
				return;
			}
			// allowRoot is false, so a folder that fails to list shows an error instead of jumping
			// to the root list.
			showFiles(path, "", dirsOnly, false);
		} else if (id == backCommandId) {
			owner.handleCommand(backCommandId);
		} else {
			super.handleCommand(id);
		}
	}

	static Enumeration listFiles(FileBrowserForm fileBrowserForm, String vfolder)
			throws Throwable {
		return listDirectory(vfolder);
	}
}
