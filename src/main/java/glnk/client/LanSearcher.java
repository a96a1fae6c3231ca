/*
 * Wraps a native LAN device search. The constructor keeps the listener and registers a weak
 * reference plus a context from provide(608714, ...) with native_setup; start and stop then drive
 * the search. Found devices and completion come back through onLanSearchResult and
 * onLanSearchFinish. release must be called once the searcher is no longer needed, and finalize
 * also calls it.
 */
package glnk.client;

import glnk.io.GlnkServiceProvider;

import java.lang.ref.WeakReference;

/**
 * 局域网搜索类
 *
 */
public final class LanSearcher extends GlnkServiceProvider {
	private long mNativeContext = 0;
	private OnLanSearchListener mListener = null;

	/**
	 * 构造方法
	 * @param client Glnk客户端对象
	 * @param listener 搜索监听器
	 */
	public LanSearcher(GlnkClient client,OnLanSearchListener listener) {
		this.mListener = listener;
		native_setup(new WeakReference<LanSearcher>(this), this
				.provide(608714, client.getGlnkService()));
	}

	/**
	 * 启动搜索
	 * @return 底层返回的结果
	 */
	public int start() {
		return native_start();
	}

	/**
	 * 停止搜索
	 */
	public void stop() {
		native_stop();
	}

	/**
	 * 释放搜索器对象
	 * 搜索对象使用完毕后须调用该方法释放对象
	 */
	public void release() {
		native_release();
	}

	@Override
	protected void finalize() throws Throwable {
		this.release();
		super.finalize();
	}

	/**
	 * JNI 层回调方法向应用层传递Glnk设备搜索到的结果
	 * @param sn 设备序列号
	 * @param lanip 设备的局域网IP
	 */
	private void onLanSearchResult(String sn,String lanip) {
		// With a null listener, results are dropped silently.
		if(mListener != null) {
			mListener.onSearched(sn, lanip);
		}
	}

	/**
	 * Jni层回调方法  通知应用层搜索结束动作执行完成
	 */
	private void onLanSearchFinish() {
		if(mListener != null) {
			mListener.onSearchFinish();
		}
	}

	private final native int native_start();
	private final native int native_stop();

	private final native void native_setup(Object lannet_ref, long lannet_ctx);

	private final native void native_release();

}
