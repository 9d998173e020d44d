/*
 * Shows a file transfer's contact, file name and size in KB, with an editable path field that
 * starts as the directory passed in. Command 255 opens a FileBrowserForm at the directory and file
 * split from that path. The browser reports back with command 254, which copies its selection into
 * the field and shows this form again. The back and send command ids go to the ActionHandler,
 * which can then read getPath and getTransfer.
 */
import javax.microedition.lcdui.Display;

final class FileSendForm extends BaseScreen {

    private TextInputField fileName;
    private FileBrowserForm chooser;
    private FileTransfer transfer;
    private int backCommandId, sendCommandId;
    private ActionHandler result;

    public FileSendForm(Display display, FileTransfer transfer, String dir,
                        ActionHandler act, int backCommandId, int sendCommandId)
    {
        super(display);
        setLayout(1);

        this.transfer = transfer;
        setTitle(Strings.get(306));
        result = act;
        this.backCommandId = backCommandId;
        this.sendCommandId = sendCommandId;
        addCommand(this.backCommandId, 168, 1);
        addCommand(this.sendCommandId, 308, 2);
        append(new ImageItem(this, ImageCache.getImage(45)));

        append(new Label(this, transfer.getContact().name + " " + Strings.get(305), 1));

        append(new Label(this, transfer.getFileName() +
            " (" + Utils.formatKilobytes(transfer.getFileSize()) + " KB)", getPlainFont(), 1));

        fileName = new TextInputField(this,Strings.get(307), dir);
        fileName.setValue(1,255);
        append((SelectableGrid) fileName);

        // The path field is appended last, so it gets the initial focus.
        setFocus(getItemCount()-1);
    }

    public final void handleCommand(int commandId) {
        if (commandId == 255) {
            String path = getPath();
            String file = "";
            String dir = "";
            // An empty path browses from "/" with no file, and a one-character path leaves both
            // dir and file empty. For example, "/e/docs/" gives lastIndex 2, file "docs/" and dir
            // "/e/". A path with no '/' gives lastIndex -1, so all of it becomes the file and dir
            // stays empty.
            if (path.length() == 0) {
                dir = "/";
            }
            else if (path.length() > 1) {
                // Split at the last '/' before the final character, so a trailing '/' is skipped
                int lastIndex = path.lastIndexOf('/', path.length() - 2);
                file = path.substring(lastIndex + 1);
                dir = path.substring(0, lastIndex + 1);
            }
            // The chooser is told to report back to this form with command 254.
            chooser = new FileBrowserForm(getDisplay(),dir, file, true, this, 254);
			chooser.show(this);
        }
        else if (commandId == 254) {
            // The chooser is set only in the 255 branch, so this branch needs that one to have run
            // first.
            fileName.setString(chooser.getSelectedKey());
            getDisplay().setCurrent(this);
        }
        else if (commandId == backCommandId) {
            result.handleCommand(commandId);
        }
        else if (commandId == sendCommandId) {
            result.handleCommand(commandId);
        }
        else {
            super.handleCommand(commandId);
        }
    }

    public final String getPath() {
        return fileName.getString();
    }

    public final FileTransfer getTransfer() {
        return transfer;
    }

}
