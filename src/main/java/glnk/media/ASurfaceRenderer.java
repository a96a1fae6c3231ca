/*
 * Draws video frames onto a SurfaceView's Surface. The constructor binds the surface and a
 * Handler, then gives native_setup a weak reference to this renderer. The static callbacks unwrap
 * that reference to allocate the frame bitmap (prepareBitmap), free a bitmap (releaseBitmap), draw
 * one (postRender) or queue events (postEventFromNative). Drawing, pausing, bitmap swaps and the
 * holder count share one lock, so pause and bitmap swaps wait for a frame being drawn. getFrame
 * and resume copy the current frame under the native render lock.
 */
package glnk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;

/*
 * 主要用于Android的渲染，基于surface
 * */
public final class ASurfaceRenderer extends VideoRenderer implements SurfaceHolder.Callback{

    private static String TAG_LOG = "ASurfaceRender-Java";
    /**
     * Message codes that arrive through postEventFromNative: the handler accepts code 1 and
     * ignores it, and code 5 carries a new video size in arg1 and arg2.
     */
    private static final int SURFACE_RENDER = 1;
    private static final int SURFACE_SET_VIDEO_SIZE = 5;

    private SurfaceView surfaceView;
    private Surface mSurface;
    private Bitmap mCanvasBitmap = null;
    private Context mContext = null;
    private long mNativeContext; // accessed by native methods
    private EventHandler mEventHandler = null;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    private Matrix matrix = new Matrix();
    private Paint mPaint = new Paint();
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode dstoverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private PaintFlagsDrawFilter paintFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * The zero-length array is used only as a monitor, for mFlags, rendererLocker, swaps of
     * mCanvasBitmap and the whole draw in onRender.
     */
    private byte[] lock = new byte[0];
    /**
     * Zero lets onRender draw; pause sets it to 1 and resume sets it back to 0.
     */
    private int mFlags = 0;
    private int rendererLocker = 0;

   public ASurfaceRenderer(Context context, SurfaceView sv) {
       mContext = context;
       surfaceView = sv;
       if ( surfaceView != null){
           // The Surface is taken once here; onRender checks isValid before each lock, so frames
           // that arrive while the surface is destroyed are skipped.
           mSurface = surfaceView.getHolder().getSurface();
           this.surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
           this.surfaceView.getHolder().addCallback(this);
       }
           else
           mSurface = null;


       Looper looper;
       // Events are handled on the constructing thread's looper when it has one and on the main
       // thread otherwise; with no looper the handler stays null and postEventFromNative drops
       // every event.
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
       // A WeakReference lets the static callbacks see when this renderer has been collected, and
       // they then do nothing.
       native_setup(new WeakReference<ASurfaceRenderer>(this));
   }

   private void onRender(Bitmap bitmap) {
       try {
           synchronized (lock) {
               if (mFlags != 0)
                   return;

               if (mSurface.isValid()) {
                   Canvas c = mSurface.lockCanvas(null);
                   if (c != null) {
                       // Painting with CLEAR wipes the whole canvas to transparent; drawBitmap
                       // then uses no paint, so the switch to DST_OVER only affects later uses of
                       // mPaint.
                       mPaint.setXfermode(clearMode);
                       c.drawPaint(mPaint);
                       mPaint.setXfermode(dstoverMode);

                       c.setDrawFilter(paintFilter);
                       c.drawBitmap(bitmap, getMatrix(), null);
                       mSurface.unlockCanvasAndPost(c);
                   }
               }
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

    public void clearScreen()
    {
    }

   /**
    * Swaps by reference and returns the previous matrix object, so a caller can restore it later
    * with another matrixChangeTo; no copy is made, and edits to the object from getMatrix change
    * the next draw.
    */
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
       // RGB_565 stores 2 bytes per pixel, so a 640×480 frame takes 614,400 bytes. Allocation
       // happens outside the lock and before the try, so a zero or negative size throws straight
       // to the caller.
       Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
       try {
           synchronized (lock) {
               // The old bitmap is recycled under the lock, so an onRender draw in progress under
               // the same lock finishes first.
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

   public Bitmap getFrame() {
       // A negative result means the native render lock was not taken, so null is returned without
       // calling nativeUnlockRender.
       if (nativeLockRender() < 0) {
           return null;
       }

       Bitmap bitmap;
       try {
           // The copy is owned by the caller, so later swaps or recycling don't touch it. With no
           // frame bitmap yet, createBitmap throws, the catch yields null, and the unlock below
           // still runs.
           bitmap = Bitmap.createBitmap(mCanvasBitmap);
       } catch (Exception e) {
           e.printStackTrace();
           bitmap = null;
       }
       nativeUnlockRender();
       return bitmap;
   }

    @Override
    int setPlayerRenderer(long playerContext) {
        return native_setPlayerRenderer(playerContext);
    }

    /**
     * Counts the players that hold this renderer, as AViewRenderer does; GlnkPlayer takes it only
     * when the count becomes 1.
     */
    int lockRenderer() {
        synchronized (lock) {
            // Returns the count after the increment, so the first holder sees 1; unlockRenderer
            // returns the decremented count, and a matched pair leaves it unchanged.
            return ++rendererLocker;
        }
    }

    int unlockRenderer() {
        synchronized (lock) {
            return --rendererLocker;
        }
    }

    @Override
    public int start(){
       return -1;
    }

    @Override
    public void stop(){
    }

    public boolean pause() {
        synchronized (lock) {
            // Because this takes the lock, it waits for a frame being drawn in onRender, and no
            // later frame is drawn until resume.
            mFlags = 1;
        }
       return true;
    }

    public boolean resume(boolean moved) {
        // When moved is true, the last frame is drawn once more with the current matrix before
        // drawing resumes; with no frame yet the surface is only cleared.
        if (moved) {
            Bitmap bitmap = getFrame();
            try {
                synchronized (lock) {
                    if (mSurface.isValid()) {
                        Canvas c = mSurface.lockCanvas(null);
                        if (c != null) {
                            mPaint.setXfermode(clearMode);
                            c.drawPaint(mPaint);
                            mPaint.setXfermode(dstoverMode);
                            if (bitmap != null) {
                                c.drawBitmap(bitmap, getMatrix(), null);
                            }
                            mSurface.unlockCanvasAndPost(c);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (lock) {
            mFlags = 0;
        }

        return true;
    }

    @Override
    public void release(){
       //clear anything bitmap used by mRender now for java
       if(mCanvasBitmap!=null)
       {
           mCanvasBitmap.recycle();
           mCanvasBitmap = null;
       }
       native_release();
    }

    @Override
    public SurfaceView getView() {
       return surfaceView;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    @SuppressWarnings("unchecked")
    private static Bitmap prepareBitmap(Object render_ref, int w, int h) {
        // render_ref is the WeakReference given to native_setup; once the renderer is collected,
        // get returns null and no bitmap is allocated.
        ASurfaceRenderer render = ((WeakReference<ASurfaceRenderer>) render_ref).get();
        if (render == null) {
            return null;
        }
        return render.onPrepareBitmap(w, h);
    }

    @SuppressWarnings("unchecked")
    private static void releaseBitmap(Object render_ref, Bitmap bitmap) {
        ASurfaceRenderer render = ((WeakReference<ASurfaceRenderer>) render_ref).get();
        if (render != null) {
            render.onReleaseBitmap(bitmap);
        }
    }

    @SuppressWarnings("unchecked")
    private static void postRender(Object render_ref, Bitmap bitmap) {
        ASurfaceRenderer render = ((WeakReference<ASurfaceRenderer>) render_ref).get();
        if (render != null) {
            render.onRender(bitmap);
        }
    }

    private static class EventHandler extends Handler {
        private ASurfaceRenderer mRender;

        public EventHandler(ASurfaceRenderer render, Looper looper) {
            super(looper);
            mRender = render;
        }

        @Override
        public void handleMessage(Message msg) {
            // A zero mNativeContext makes the handler drop the queued event with a warning.
            if (mRender.mNativeContext == 0) {
                Log.w(TAG_LOG, "ASurfaceRender went away with unhandled events");
                return;
            }
            switch (msg.what) {
                case SURFACE_RENDER:
                    break;
                case SURFACE_SET_VIDEO_SIZE:
                    if (mRender.mOnVideoSizeChangedListener != null) {
                        // arg1 and arg2 are forwarded unchanged as the new size, and the listener
                        // runs on the handler's looper thread.
                        mRender.mOnVideoSizeChangedListener.onVideoSizeChanged(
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
        ASurfaceRenderer render = ((WeakReference<ASurfaceRenderer>) render_ref).get();
        if (render == null || render.mEventHandler == null) {
            return;
        }
        // The pooled Message is handled later on the looper thread, so this returns without
        // waiting for the listener.
        Message m = render.mEventHandler.obtainMessage(what, arg1, arg2, obj);
        render.mEventHandler.sendMessage(m);
    }

    private native final void native_setup(Object surface_render_this);

    private native final void native_release();

    private native final int native_setPlayerRenderer(long playerContext);

    private native final int nativeLockRender();

    private native final void nativeUnlockRender();

    @Override
    public native int getVideoWidth();

    @Override
    public native int getVideoHeight();

    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("surfaceCreated");
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
