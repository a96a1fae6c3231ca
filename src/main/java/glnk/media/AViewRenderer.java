/*
 * Renders frames through a view instead of a surface. The frame bitmap comes from the static
 * callbacks and is drawn only when onRender is called with a canvas; postRender just asks the view
 * to redraw. A clear-screen flag set by clearScreen or stop makes the next onRender paint black
 * once instead of the frame. Bitmap swaps and the holder count share one lock, while drawing and
 * getFrame take the native render lock. Size events reach the listener through a Handler, as in
 * the surface-based renderer.
 */
package glnk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/*
 * 主要用于Android的渲染，基于view
 * */
public final class AViewRenderer extends VideoRenderer {

    private static String TAG_LOG = "AViewRenderer-Java";
    private static final int SURFACE_RENDER = 1;
    private static final int SURFACE_SET_VIDEO_SIZE = 5;

    private AView mView = null;
    private Bitmap mCanvasBitmap = null;
    private Context mContext = null;
    private long mNativeContext; // accessed by native methods
    private EventHandler mEventHandler = null;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    /**
     * Set by clearScreen and stop, and cleared by start and by the onRender call that uses it;
     * while set, one redraw shows black instead of the frame.
     */
    private boolean isClearScreen = false;

    private Matrix matrix = new Matrix();
    private Paint mPaint = new Paint();
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode dstoverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private PaintFlagsDrawFilter paintFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Monitor for the holder count and for swaps of mCanvasBitmap; onRender itself does not take
     * it.
     */
    private byte[] lock = new byte[0];
    private int rendererLocker = 0;

   public AViewRenderer(Context context, AView view) {
       mContext = context;
       mView = view;
       // The view gets this renderer before the handler and the native peer exist.
       mView.setAViewRender(this);

       Looper looper;
       if ((looper = Looper.myLooper()) != null) {
           mEventHandler = new EventHandler(this, looper);
       } else if ((looper = Looper.getMainLooper()) != null) {
           mEventHandler = new EventHandler(this, looper);
       } else {
           mEventHandler = null;
       }

       /*
        * Native setup requires a weak reference to our object. It's easier to
        * create it here than in C++.
        */
       mPaint.setAntiAlias(true);
       matrix.reset();
       rendererLocker = 0;
       native_setup(new WeakReference<AViewRenderer>(this));
   }

    protected void onRender(Canvas canvas) {
        try {
            // The canvas is wiped to transparent first, so the black fill or the frame lands on an
            // empty canvas; drawBitmap uses no paint, so DST_OVER only affects later uses of
            // mPaint.
            mPaint.setXfermode(clearMode);
            canvas.drawPaint(mPaint);
            mPaint.setXfermode(dstoverMode);

            canvas.setDrawFilter(paintFilter);

            if (isClearScreen) {
                canvas.drawColor(Color.BLACK);
                // The flag is used up here, so only one redraw is black; later redraws show the
                // frame again unless clearScreen or stop sets it again.
                isClearScreen = false;
                return;
            }

            // Holds native rendering while mCanvasBitmap is drawn so it is not replaced mid-draw,
            // and lets it go even if drawBitmap throws.
            if (nativeLockRender() < 0) {
                return;
            }

            try {
                // Before the first prepareBitmap the field is null and the canvas stays
                // transparent.
                if (mCanvasBitmap != null) {
                    canvas.drawBitmap(mCanvasBitmap, getMatrix(), null);
                }
            } finally {
                nativeUnlockRender();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Matrix matrixChangeTo(Matrix to) {
        Matrix m = getMatrix();
        setMatrix(to);
        return m;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
            this.matrix = matrix;
    }

    private Bitmap onPrepareBitmap(int w, int h) {
        // RGB_565 stores 2 bytes per pixel, so 1280×720 takes 1,843,200 bytes; invalid sizes throw
        // before the try and reach the caller.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        try {
            synchronized (lock) {
                onReleaseBitmap(mCanvasBitmap);
                mCanvasBitmap = bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCanvasBitmap;
    }

    private void onReleaseBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public void clearScreen()
    {
       isClearScreen = true;
       // postInvalidate can be called from any thread, so the black frame appears on the next UI
       // redraw; stop sets the same flag without asking for a redraw.
       mView.postInvalidate();
    }

    int lockRenderer() {
        // Returns the count after the increment; release sets it to -1, so the first lock after
        // release returns 0, not 1.
        synchronized (lock) {
            return ++rendererLocker;
        }
    }

    int unlockRenderer() {
        synchronized (lock) {
            return --rendererLocker;
        }
    }

    public Bitmap getFrame(){
        // A negative result returns null without an unlock; with no frame bitmap yet, createBitmap
        // throws, the catch yields null, and the unlock still runs.
        if(nativeLockRender() < 0){
            return null;
        }
        Bitmap bitmap;
        try{
            bitmap = Bitmap.createBitmap(mCanvasBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        nativeUnlockRender();
        return  bitmap;
    }

    @Override
    int setPlayerRenderer(long playerContext) {
        return native_setPlayerRenderer(playerContext);
    }

    @Override
    public int start(){
       isClearScreen = false;
       return 0;
    }

    @Override
    public void stop(){
       isClearScreen = true;
    }

    @Override
    public void release(){
       synchronized (lock) {
           // Set under the lock, before the bitmap is recycled and the native peer released.
           rendererLocker = -1;
       }
       //clear anything bitmap used by mRender now for java
       if(mCanvasBitmap!=null)
       {
           mCanvasBitmap.recycle();
           mCanvasBitmap = null;
       }
       native_release();
    }

    @Override
    public AView getView() {
       return mView;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    @SuppressWarnings("unchecked")
    private static Bitmap prepareBitmap(Object render_ref, int w, int h) {
        // render_ref is the weak reference given to native_setup; a collected renderer yields null
        // and nothing is allocated.
        AViewRenderer render = ((WeakReference<AViewRenderer>) render_ref).get();
        if ( render == null )
        {
            return null;
        }
        return render.onPrepareBitmap(w, h);
    }

    @SuppressWarnings("unchecked")
    private static void releaseBitmap(Object render_ref, Bitmap bitmap) {
        AViewRenderer render = ((WeakReference<AViewRenderer>) render_ref).get();
        if (render != null) {
            render.onReleaseBitmap(bitmap);
        }
    }

    @SuppressWarnings("unchecked")
    private static void postRender(Object render_ref, Bitmap bitmap) {
        AViewRenderer render = ((WeakReference<AViewRenderer>) render_ref).get();
        if ( render == null )
        {
            return ;
        }
        // drawing happens in onRender when the view redraws
        render.mView.postInvalidate();
    }

    /**
     * Unlike the surface renderer's handler, this is an inner class: it reads the listener from
     * the enclosing renderer, which is the same object as mRender.
     */
    private class EventHandler extends Handler {
        private AViewRenderer mRender;

        public EventHandler(AViewRenderer render, Looper looper) {
            super(looper);
            mRender = render;
        }

        @Override
        public void handleMessage(Message msg) {
            // A zero mNativeContext makes the handler drop the queued event with a warning.
            if (mRender.mNativeContext == 0) {
                Log.w(TAG_LOG, "AViewRenderer went away with unhandled events");
                return;
            }
            switch (msg.what) {
                case SURFACE_RENDER:
                    break;
                case SURFACE_SET_VIDEO_SIZE:
                    if (mOnVideoSizeChangedListener != null) {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(
                                mRender, msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    Log.e(TAG_LOG, "Unknown message type " + msg.what);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void postEventFromNative(Object render_ref,
            int what, int arg1, int arg2, Object obj) {
        AViewRenderer render = ((WeakReference<AViewRenderer>) render_ref).get();
        if (render == null || render.mEventHandler == null) {
            return;
        }
        // The message is queued to the handler's looper, so the listener runs there and not on the
        // caller's thread.
        Message m = render.mEventHandler.obtainMessage(what, arg1, arg2, obj);
        render.mEventHandler.sendMessage(m);
    }

    private native final void native_setup(Object aview_render_this);

    private native final void native_release();

    private native final int native_setPlayerRenderer(long playerContext);

    private native final int nativeLockRender();

    private native final void nativeUnlockRender();

    @Override
    public native final int getVideoWidth();

    @Override
    public native final int getVideoHeight();
}
