package glnk.utils;

/**
 * A task for TaskScheduler; its three steps run in order on the scheduler thread.
 */
public abstract class BaseEvent {
	/**
	 * doBefore and doAfter do nothing unless overridden; only doEvent is required.
	 */
	public void doBefore() {
	}

	public abstract void doEvent();

	public void doAfter() {
	}
}
