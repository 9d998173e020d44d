import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Confirmation screen for sending a file. Back and send are forwarded to the handler given to the
 * constructor.
 */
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
        setMode(1);

        this.transfer = transfer;
        setTitle(Strings.get(306));
        result = act;
        this.backCommandId = backCommandId;
        this.sendCommandId = sendCommandId;
        addMenuCommand(this.backCommandId, 168, 1);
        addMenuCommand(this.sendCommandId, 308, 2);
        addItem(new IconItem(this, Icons.get(45)));

        addItem(new Label(this, transfer.getGroup().name + " " + Strings.get(305), 1));

        addItem(new Label(this, transfer.getFileName() +
            " (" + Util.formatKilobytes(transfer.getFileSize()) + " KB)", getTextFont(), 1));

        fileName = new TextInputField(this,Strings.get(307), dir);
        // Command 255 from the field opens the file browser, which answers with 254.
        fileName.attachCommand(1,255);
        addItem((FormItem) fileName);

        // Focus starts on the path field.
        setSelectedIndex(getItemCount()-1);
    }

    public final void onCommand(int commandId) {
        if (commandId == 255) {
            String path = getPath();
            String file = "";
            String dir = "";
            // An empty path browses from the root.
            if (path.length() == 0) {
                dir = "/";
            }
            else if (path.length() > 1) {
                // Split at the last '/' before the final character, so a trailing '/' is skipped
                int lastIndex = path.lastIndexOf('/', path.length() - 2);
                // "/a/b.txt" splits into dir "/a/" and file "b.txt", and "/a/b/" gives "/a/" and
                // "b/". A path with no '/' becomes the file with an empty dir, and a one-char path
                // leaves both empty.
                file = path.substring(lastIndex + 1);
                dir = path.substring(0, lastIndex + 1);
            }
            chooser = new FileBrowserForm(getDisplay(),dir, file, true, this, 254);
			chooser.show((Displayable)this);
        }
        else if (commandId == 254) {
            // Copies the browser's choice into the field and shows this screen again.
            fileName.setString(chooser.getSelectedPath());
            getDisplay().setCurrent(this);
        }
        else if (commandId == backCommandId) {
            result.onCommand(commandId);
        }
        else if (commandId == sendCommandId) {
            result.onCommand(commandId);
        }
        else {
            super.onCommand(commandId);
        }
    }

    public final String getPath() {
        return fileName.getString();
    }

    public final FileTransfer getTransfer() {
        return transfer;
    }

}
