import java.util.TimerTask;

final class TimerCallbackTask extends TimerTask {
	private EventTarget target;
	private int menuId;

	public TimerCallbackTask(EventTarget target, int menuId) {
		this.target = target;
		this.menuId = menuId;
	}

	/**
	 * Does nothing without a target. Otherwise it passes the stored id on every run.
	 */
	public final void run() {
		if (target != null) {
			target.onTimer(menuId);
		}
	}
}
