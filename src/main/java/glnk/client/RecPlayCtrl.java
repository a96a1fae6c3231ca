/*
 * Playback control commands, each carrying a fixed integer code from 1 to 8 that value() returns.
 */
package glnk.client;

/**
 * Glnk 回放控制枚举体  
 */
public enum RecPlayCtrl {

	/**
	 * 开始
	 */
	Play_Ctrl_Start(1),
	/**
	 * 暂停
	 */
	Play_Ctrl_Pause(2),
	/**
	 * 继续
	 */
	Play_Ctrl_Resume(3),
	/**
	 * 停止
	 */
	Play_Ctrl_Stop(4),
	Play_Ctrl_Plus(5),
	Play_Ctrl_Minus(6),
	/**
	 * 拖动
	 */
	Play_Ctrl_SeekTo(7),
	Play_Ctrl_UpdateTime(8);
	
	private int _value;
	
	private RecPlayCtrl(int value) {
		this._value = value;
	}
	
	public int value() {
		return _value;
	}
}
