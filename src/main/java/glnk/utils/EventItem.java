package glnk.utils;

/**
 * Time is an absolute wall-clock millisecond value at which the event becomes due: post time plus
 * delay.
 */
class EventItem {

	private BaseEvent event;
	private long time = 0;
	
	public EventItem(BaseEvent event, long time) {
		this.event 		= event;
		this.time		= time;
	}
	/**
	 * get the time will run the event
	 * @return
	 */
	public long getTime() {
		return time;
	}
	/**
	 * get the event
	 * @return
	 */
	public BaseEvent getEvent() {
		return event;
	}
	
};
