package glnk.client;

/**
 * Glnk局域网搜索回复监听器
 *
 */
public interface OnLanSearchListener {

	/**
	 * 局域网搜索到Glnk设备的回调
	 * @param gid 设备sn号
	 * @param lanip 设备局域网IP
	 */
	public void onSearched(String gid,String lanip);

	/**
	 * 搜索结果完成回调
	 */
	public void onSearchFinish();

}
