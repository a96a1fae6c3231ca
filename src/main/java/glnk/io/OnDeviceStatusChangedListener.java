package glnk.io;

/**
 * Receives device and client status changes on the GlnkService Handler thread.
 */
public interface OnDeviceStatusChangedListener {

	/**
	 * To get a few kinds of status changed event (Client/OCX).
	 * @param glnkid The device/client location information.
	 * @param what Glider status changed want to notified.
	 * 	0:Device offline;
	 * 	1:Device online;
	 * 	2:Device position changed post life next time.
	 * 	3:Portrait updated.
	 * 	4:Name changed.
	 * 	101:Client offline;
	 * 	102:Client online.
	 */
    void onChanged(String glnkid, int what);
}
