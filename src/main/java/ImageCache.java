/*
 * Keeps the application's icons in one 71-slot array indexed by image id. The first getImage call
 * fills many slots by slicing square cells out of strip images. Other slots are read from single
 * files only when requested, and only while Settings.additionalImages is set. A slot that stays
 * null makes getImage return null.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads and caches the images needed in the application.
 */
final class ImageCache {

	/**
	 * Null until the first getImage call, then always 71 slots, ids 0 to 70.
	 */
	private static Image[] images;

	private static void initImages() {

		// The array is allocated before any loading. A failed load below therefore still leaves an
		// array whose unfilled slots are null, and initialization is not retried.
		images = new Image[71];

		try {
			Image img_status_small = Utils.loadImage("/status_small.png");
			// status_small.png is a vertical strip of square cells as wide as the image. With
			// width 16, cell k starts at y = 16k.
			int img_status_small_width = img_status_small.getWidth();
			images[0] = Image.createImage(img_status_small, 0, 0 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[1] = Image.createImage(img_status_small, 0, 1 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[2] = Image.createImage(img_status_small, 0, 2 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			// Slot 3 shares the slot 2 image, and slot 61 takes the fourth cell, so the cell order
			// in the strip differs from the slot order.
			images[3] = images[2];
			images[61] = Image.createImage(img_status_small, 0, 3 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[4] = Image.createImage(img_status_small, 0, 4 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[5] = Image.createImage(img_status_small, 0, 5 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[66] = Image.createImage(img_status_small, 0, 6 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);

			// The same variables are reused for each strip. contacts.png is also vertical, and its
			// cells go to non-sequential slots.
			img_status_small = Utils.loadImage("/contacts.png");
			img_status_small_width = img_status_small.getWidth();
			images[38] = Image.createImage(img_status_small, 0, 0 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[18] = Image.createImage(img_status_small, 0, 1 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[19] = Image.createImage(img_status_small, 0, 2 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[20] = Image.createImage(img_status_small, 0, 3 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[21] = Image.createImage(img_status_small, 0, 4 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[22] = Image.createImage(img_status_small, 0, 5 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[23] = Image.createImage(img_status_small, 0, 6 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[31] = Image.createImage(img_status_small, 0, 7 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[25] = Image.createImage(img_status_small, 0, 8 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[26] = Image.createImage(img_status_small, 0, 9 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[62] = Image.createImage(img_status_small, 0, 10 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[68] = Image.createImage(img_status_small, 0, 11 * img_status_small_width, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);

			img_status_small = Utils.loadImage("/hotkeys_small.png");
			// hotkeys_small.png is horizontal, so the cell side is the image height and cell k
			// starts at x = k times that height.
			img_status_small_width = img_status_small.getHeight();
			images[6] = Image.createImage(img_status_small, 0 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[7] = Image.createImage(img_status_small, 1 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[8] = Image.createImage(img_status_small, 2 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[9] = Image.createImage(img_status_small, 3 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[10] = Image.createImage(img_status_small, 4 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[11] = Image.createImage(img_status_small, 5 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[12] = Image.createImage(img_status_small, 6 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[13] = Image.createImage(img_status_small, 7 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[14] = Image.createImage(img_status_small, 8 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[15] = Image.createImage(img_status_small, 9 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[16] = Image.createImage(img_status_small, 10 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[17] = Image.createImage(img_status_small, 11 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);

			images[32] = Utils.loadImage("/ball.png");

			img_status_small = Utils.loadImage("/rows.png");
			img_status_small_width = img_status_small.getHeight();
			// The three rows.png cells are stored in descending slots: 29, 28, 27.
			images[29] = Image.createImage(img_status_small, 0 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[28] = Image.createImage(img_status_small, 1 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[27] = Image.createImage(img_status_small, 2 * img_status_small_width, 0, img_status_small_width, img_status_small_width, Sprite.TRANS_NONE);
			images[36] = Utils.loadImage("/checkbox.png");

		} catch (Throwable exc) {
			Utils.logError(exc, "Images::init");
		}
	}

	/**
	 * Reads one image file into the slot for id, and leaves ids with no case, such as 24 or 35,
	 * untouched. Each call creates a new Image, so ids naming the same file, such as 39 and 56 or
	 * 31 and 40, get separate copies.
	 */
	private static void loadImage(int id) {

		switch (id) {
		case 34:
			images[id] = Utils.loadImage("/search.png");
			break;
		case 33:
			images[id] = Utils.loadImage("/keyboard.png");
			break;
		// Slot 31 is normally filled from the contacts strip, so this case runs only if that
		// slicing did not happen.
		case 31:
			images[id] = Utils.loadImage("/calling1.png");
			break;
		case 30:
			images[id] = Utils.loadImage("/chat.png");
			break;
		case 40:
			images[id] = Utils.loadImage("/calling1.png");
			break;
		case 41:
			images[id] = Utils.loadImage("/calling2.png");
			break;
		case 42:
			images[id] = Utils.loadImage("/calling3.png");
			break;
		case 46:
			images[id] = Utils.loadImage("/sms1.png");
			break;
		case 47:
			images[id] = Utils.loadImage("/sms3.png");
			break;
		case 48:
			images[id] = Utils.loadImage("/sms5.png");
			break;
		case 49:
			images[id] = Utils.loadImage("/rocket-2-1.png");
			break;
		case 50:
			images[id] = Utils.loadImage("/rocket-2-2.png");
			break;
		case 51:
			images[id] = Utils.loadImage("/rocket-2-3.png");
			break;
		case 52:
			images[id] = Utils.loadImage("/rocket-2-4.png");
			break;
		case 53:
			images[id] = Utils.loadImage("/sipnet.png");
			break;
		case 54:
			images[id] = Utils.loadImage("/voipstunt.png");
			break;
		case 55:
			images[id] = Utils.loadImage("/talkonaut-bg-logo.png");
			break;
		case 37:
			images[id] = Utils.loadImage("/filetransfer.png");
			break;
		case 63:
			images[id] = Utils.loadImage("/mobile_number.png");
			break;
		case 64:
			images[id] = Utils.loadImage("/home_number.png");
			break;
		case 65:
			images[id] = Utils.loadImage("/sip_number.png");
			break;
		case 45:
			images[id] = Utils.loadImage("/invite.png");
			break;
		case 67:
			images[id] = Utils.loadImage("/sms_contact.png");
			break;
		case 44:
			images[id] = Utils.loadImage("/remove.png");
			break;
		case 69:
			images[id] = Utils.loadImage("/sms_large.png");
			break;
		case 39:
			images[id] = Utils.loadImage("/gizmo-frame_1.png");
			break;
		case 56:
			images[id] = Utils.loadImage("/gizmo-frame_1.png");
			break;
		case 57:
			images[id] = Utils.loadImage("/gizmo-frame_2.png");
			break;
		case 58:
			images[id] = Utils.loadImage("/gizmo-frame_3.png");
			break;
		case 70:
			images[id] = Utils.loadImage("/offline_available.png");
			break;
		}
	}

	/**
	 * Returns the image with the given id, loading it on demand.
	 * 
	 * Returns null if the id is out of range or the image is not available.
	 */
	public static Image getImage(int id) {

		// The first call, for any id, builds the whole table.
		if (images == null) {
			initImages();
		}

		if ((id < 0) || (id >= images.length)) {
			return null;
		}

		// A null slot is loaded only while Settings.additionalImages is true; otherwise null is
		// returned. Because the test is on null, a slot that loadImage cannot fill is tried again
		// on every call.
		if ((images[id] == null) && Settings.additionalImages) {
			loadImage(id);
		}

		return images[id];
	}
}
