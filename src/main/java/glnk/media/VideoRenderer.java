package glnk.media;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Base renderer; the package-private hooks default to -1, so a subclass must override lockRenderer
 * to be accepted by GlnkPlayer.setDisplay.
 */
public abstract class VideoRenderer {
	/**
	 * Interface definition of a callback to be invoked when the video size is
	 * known or updated.
	 */
	public interface OnVideoSizeChangedListener {
		/**
		 * Called to report the video size.
		 * 
		 * @param width
		 *            the width of the video
		 * @param height
		 *            the height of the video
		 * 
		 */
		void onVideoSizeChanged(VideoRenderer renderer, int width, int height);
	}

	public static final int RENDERER_SURFACE = 1;
	public static final int RENDERER_VIEW = 2;

	public abstract void release();				// Renderer Over !!!
    public abstract View getView();	// Get View Widget
	
	public int start() { return -1; }
    public void stop() {}
    public Bitmap getFrame() { return null; }
	public int getVideoWidth() { return 0; }
	public int getVideoHeight() { return 0; }
	public void clearScreen() {}

    int setPlayerRenderer(long playerContext) { return -1; }
    /**
     * GlnkPlayer accepts the renderer only when this returns 1.
     */
    int lockRenderer() { return -1; }
	int unlockRenderer() { return -1; }
	
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

    protected OnVideoSizeChangedListener mOnVideoSizeChangedListener;
}
