package glnk.utils;

import java.util.LinkedList;

public class TaskScheduler implements Runnable {

	private Thread taskThread = null;
	private LinkedList<EventItem> list = new LinkedList<>();
	private boolean started = false;
	/**
	 * A zero-length array used only as the monitor for started, list and wait/notify.
	 */
	private byte[] tlock = new byte[0];

	/** Create the scheduler; call start() to run it */
	public TaskScheduler() {
		list.clear();
		started			= false;
	}

	/**
	 * Start the thread
	 */
	public boolean start() {
		boolean rtnVal = true;
		synchronized (tlock) {
			// A second start while running returns false. After stop, started is false again, so
			// start spawns a fresh thread.
			if (started == true) {
				rtnVal = false;
			} else {
				taskThread = new Thread(this);
				taskThread.start();
				started = true;
			}
		}
		return rtnVal;
	}

	/**
	 * Stop the thread
	 */
	public void stop() {
		synchronized (tlock) {
			if (started) {
				// Clearing the flag and waking the thread makes run leave its loop. Queued events
				// are kept, not run.
				started = false;
				tlock.notifyAll();
			}
		}
	}

	/** post event */
	public boolean post(BaseEvent e) {
		return post(e, 0);
	}

	/** post event */
	public boolean post(BaseEvent e, long delayms) {

		synchronized (tlock) {
			if (!started) {
				return false;
			} else {

				// get current time
				long ct = System.currentTimeMillis();
				// calculate the time we can run the event,
				long tick = ct + delayms;

				// create event
				EventItem item = new EventItem(e, tick);

				// keep the queue ordered by run time
				int index = -1;
				// The scan runs from the tail and inserts after the last item due at or before
				// tick, so equal times keep post order. Queued times 5,10,10 and a new 10 give
				// index 2, insert at 3.
				for (int i = list.size() - 1; i >= 0; i--) {
					EventItem ei = list.get(i);
					if (tick >= ei.getTime()) {
						index = i;
						break;
					}
				}
				list.add(index + 1, item);
				// Wakes the worker so a new head is noticed before its 100 ms wait ends.
				tlock.notifyAll();
			}
		}
		return true;
	}

	/** clear the task queue */
	public void clear() {
		synchronized (tlock) {
			list.clear();
		}
	}

	/** is started ? */
	public boolean isStarted() {
		return started;
	}

	/** Work task thread */
	public void run() {

		Thread.currentThread().setName("TaskThread0-" + this.hashCode());

		try {
			while (true) {

				// Checked under the lock, so a post between the check and the wait is not missed.
				synchronized (tlock) {
					if ((started == true) && (list.size() <= 0)) {
						tlock.wait();
						continue;
					}
				}

				if (!started) {
					break;
				} else {
					EventItem item = null;
					BaseEvent event = null;
					// get first event
					long tick = System.currentTimeMillis();
					EventItem ei = null;
					// Read under the lock: a clear since the check above leaves no head.
					synchronized (tlock) {
						ei = list.peekFirst();
					}
					if (ei != null && tick >= ei.getTime()) {
						item = ei;
					}
					// process the event
					if (item == null) {
						synchronized (tlock) {
							// The head is not due yet. Sleep at most 100 ms, then recheck.
							tlock.wait(100);
							continue;
						}
					} else {
						// get event and remove it
						event = item.getEvent();
						synchronized (tlock) {
							list.remove(item);
						}
						// An exception from any event step is printed, and the thread goes on to
						// the next event.
						try {
							event.doBefore();
							event.doEvent();
							event.doAfter();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			started = false;
		}
	}

};
