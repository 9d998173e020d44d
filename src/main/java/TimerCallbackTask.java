/*
 * A timer task that passes its fixed id to the target's onTimer on each run, and does nothing when
 * the target is null.
 */
import java.util.TimerTask;

final class TimerCallbackTask extends TimerTask {
	private EventTarget target;
	private int id;

	public TimerCallbackTask(EventTarget target, int id) {
		this.target = target;
		this.id = id;
	}

	public final void run() {
		if (target != null) {
			target.onTimer(id);
		}
	}
}
