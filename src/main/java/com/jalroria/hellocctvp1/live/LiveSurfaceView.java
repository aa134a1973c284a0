/*
 * A SurfaceView that shows a live camera feed. Frames arrive as ARGB pixel arrays through
 * changeImageAtSurfaceView and are handed to a DrawThread, which repaints the surface about every
 * 20 ms. The thread draws the latest frame into mDisplayRect, or a placeholder image while no
 * frame is flagged, and in zoom mode it draws through mZoomMatrix, which setScaleZoomView and
 * setMoveZoomView adjust within clamps. A capture request is served by the draw thread, which
 * saves the frame as a JPEG and passes the file name back through captureHandler. setCallback must
 * come before surfaceCreated, setSurfaceSize before setDisplaySize, and setZoomMode(true) before
 * any scale or move call.
 */
package com.jalroria.hellocctvp1.live;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalroria.common.NLog;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LiveSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "LiveSurfaceView";

    private Context mContext = null;

    private int mCameraId;
    private ChildSurfaceCallback mChildSurfaceCallback = null;
    private Surface mSurface = null;
    private SurfaceHolder mHolder;
    /**
     * Decoded once in each constructor and drawn stretched over the full view whenever
     * imageChanged is false.
     */
    private Bitmap mNoSignalBitmap = null;
    private Bitmap mFrameBitmap = null;
    private DrawThread mMainDrawThread = null;
    /**
     * Stays null until setZoomMode(true) creates a fresh identity matrix, so each entry into zoom
     * mode starts unzoomed.
     */
    private Matrix mZoomMatrix;
    private int mFullViewWidth = 0;
    private int mFullViewHeight = 0;
    private int mImageViewWidth = 0;
    private int mImageViewHeight = 0;
    /**
     * These offsets place the image rect centred inside the full view, and the zoom clamps use
     * them to find the image's on-screen edges: left edge = MTRANS_X + mOffsetX * scale.
     */
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    /**
     * This is the cumulative zoom factor, kept within [minZoom, maxZoom] by setScaleZoomView and
     * reset to 1 when zoom mode ends.
     */
    private float mZoomScale = 1;
    /**
     * Destination rect for every draw. While it is null, the draw thread paints nothing.
     */
    private Rect mDisplayRect = null;
    private float mZoomCenterX = 0;
    private float mZoomCenterY = 0;
    private int mFrameCount = 0;
    private Object lock = new Object();
    private boolean mIsZoomMode = false;
    private boolean mIsCaptureRequest = false;

    private final float maxZoom = 5.0f;
    private final float minZoom = 1.0f;
    /**
     * Selects what the draw thread paints. It is true after a frame arrives. It is false after
     * setInitSurfaceImageSize or the first surfaceChanged, and then the placeholder is shown.
     */
    private boolean imageChanged = false;

    private final int startState = 1;
    private final int stopState = 2;

    /**
     * readySurfaceCb receives the position given to setCallback. captureScreenCb receives only the
     * saved file name, without the directory.
     */
    public interface ChildSurfaceCallback {
        public void readySurfaceCb(int position);
        public void captureScreenCb(String fileName);
    }

    /**
     * The draw thread is only created here; surfaceCreated starts it once the surface exists.
     */
    public LiveSurfaceView(Context context) {
        super(context);
        mContext = context;
        mHolder = getHolder();
        mHolder.addCallback(this);
        if(Properties.TargetSite == Properties.GetSite.HELLOCCTV)
            mNoSignalBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.hellocctv_cam_blank);
        else
            mNoSignalBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cam_nosignal);

        if(mMainDrawThread == null) {
            mMainDrawThread = new DrawThread();
        }

    }

    public LiveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mHolder = getHolder();
        mHolder.addCallback(this);
        if(Properties.TargetSite == Properties.GetSite.HELLOCCTV)
            mNoSignalBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.hellocctv_cam_blank);
        else
            mNoSignalBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cam_nosignal);

        if(mMainDrawThread == null) {
            mMainDrawThread = new DrawThread();
        }
    }

    /**
     * Only asks the loop to stop. Unlike surfaceDestroyed, it does not wait for the thread or
     * clear the reference.
     */
    public void CloseDrawThread() {
        if(mMainDrawThread != null) {
            mMainDrawThread.setLoop(false);
        }
    }

    /**
     * The array is stored by reference, not copied, and is read only when the draw thread next
     * builds the bitmap, so its contents at that moment are what gets shown.
     */
    public void changeImageAtSurfaceView(int[] pixel, int width, int height) {
        imageChanged = true;

        if(mMainDrawThread != null) {
            mMainDrawThread.setImage(pixel, width, height);
        }
    }

    public void setCallback(ChildSurfaceCallback surfaceCallback, int position) {

        mChildSurfaceCallback = surfaceCallback;
        mCameraId = position;

    }

    public void setCapture() {
        mIsCaptureRequest = true;
    }

    /**
     * Example with a 1080x720 view and a 960x540 image: offsets are (120, 90) and the rect is (60,
     * 90, 1020, 630) as computed from (1080-960)/2 = 60. mFullViewWidth/Height must already be set
     * by setSurfaceSize.
     */
    public void setDisplaySize(int width, int height) {
        NLog.d(TAG, "LiveSurfaceView setDisplaySize imageViewWidth = " + width + " imageViewHeight = " + height );
        this.mImageViewWidth = width;
        this.mImageViewHeight = height;

        mOffsetX = (mFullViewWidth - mImageViewWidth) / 2;
        mOffsetY = (mFullViewHeight - mImageViewHeight) / 2;

        mDisplayRect = new Rect(mOffsetX, mOffsetY, width + mOffsetX, height + mOffsetY);

    }

    /**
     * With imageChanged false the draw thread shows the placeholder over the whole view. Frames
     * that resume later draw into the rect last set, which is the full view until setDisplaySize
     * or setZoomMode(false) sets it again.
     */
    public void setInitSurfaceImageSize() {
        imageChanged = false;
        mDisplayRect = new Rect(0, 0, mFullViewWidth, mFullViewHeight);
        NLog.d(TAG, "LiveSurfaceView InitSurface fullViewWidth = " + mFullViewWidth + " fullViewHeight = " + mFullViewHeight );
    }

    /**
     * disX and disY are pixel deltas applied after the current matrix. Example: scale 2, view and
     * image both 1000 wide, offset 0, MTRANS_X -300 and disX +400 would put the left edge at +100,
     * so dx becomes 300 and the edge stops at 0.
     */
    public void setMoveZoomView(float disX, float disY) {
        NLog.d(TAG, "moveX = " + disX + " moveY = " + disY);
        float[] m = new float[9];
        mZoomMatrix.getValues(m);
        int dx = 0;
        int dy = 0;

        // Clamp the translation so the zoomed image keeps covering the view; an image narrower
        // than the view stays where setScaleZoomView centred it
        if(mImageViewWidth * m[Matrix.MSCALE_X] < mFullViewWidth){
            dx = 0;
        } else if(m[Matrix.MTRANS_X]+ disX > 0 - mOffsetX * m[Matrix.MSCALE_X]){
            dx = (int)(0 - mOffsetX * m[Matrix.MSCALE_X] - m[Matrix.MTRANS_X]);
        } else if(m[Matrix.MTRANS_X] + disX < mFullViewWidth - mImageViewWidth * m[Matrix.MSCALE_X] - mOffsetX * m[Matrix.MSCALE_X]) {
            dx = (int)(mFullViewWidth - mImageViewWidth * m[Matrix.MSCALE_X] - mOffsetX * m[Matrix.MSCALE_X] - m[Matrix.MTRANS_X]);
        } else {
            dx = (int)disX;
        }

        if(mImageViewHeight * m[Matrix.MSCALE_Y] < mFullViewHeight){
            dy = 0;
        } else if(m[Matrix.MTRANS_Y]+ disY > 0 - mOffsetY * m[Matrix.MSCALE_X]){
            dy = (int)(0 - mOffsetY * m[Matrix.MSCALE_X] - m[Matrix.MTRANS_Y]);
        } else if(m[Matrix.MTRANS_Y] + disY <= mFullViewHeight - mImageViewHeight * m[Matrix.MSCALE_Y] - mOffsetY * m[Matrix.MSCALE_X]) {
            dy = (int)(mFullViewHeight - mImageViewHeight * m[Matrix.MSCALE_Y] - mOffsetY * m[Matrix.MSCALE_X] - m[Matrix.MTRANS_Y]);
        } else {
            dy = (int)disY;
        }

        mZoomMatrix.postTranslate(dx, dy);
        NLog.d(TAG, "disX = " + dx + " disY = " + dy);
    }


    /**
     * scale is a relative factor, such as a pinch ratio. Example: mZoomScale 4 and scale 1.5 give
     * 6, above maxZoom, so only 1.25 is applied and mZoomScale becomes 5. Scaling is about
     * mZoomCenterX/Y, then the result is re-centred or clamped.
     */
    public void setScaleZoomView(float scale) {

        float[] f = new float[9];
        mZoomMatrix.getValues(f);
        float appliedScale = 1;
        if (mZoomScale * scale < minZoom) {
            appliedScale = minZoom / mZoomScale;
            mZoomScale = minZoom;
        } else if(mZoomScale * scale > maxZoom){
            appliedScale = maxZoom / mZoomScale;
            mZoomScale = maxZoom;
        } else {
            appliedScale = scale;
            mZoomScale = mZoomScale * scale;
        }
        mZoomMatrix.postScale(appliedScale, appliedScale, mZoomCenterX, mZoomCenterY);
        mZoomMatrix.getValues(f);

        // Center the image if it is smaller than the view, otherwise keep it inside the view bounds
        int dx, dy;
        dx = 0;
        dy = 0;
        // The scaled image is narrower than the view, so dx moves its left edge to (view - scaled
        // width) / 2, keeping it centred.
        if(mImageViewWidth * f[Matrix.MSCALE_X] < mFullViewWidth) {
            dx = (int) (mFullViewWidth - mImageViewWidth * f[Matrix.MSCALE_X]) / 2 - (int)(f[Matrix.MTRANS_X] + mOffsetX * f[Matrix.MSCALE_X]);
        } else if(f[Matrix.MTRANS_X] > 0 - mOffsetX * f[Matrix.MSCALE_X]) {
            dx = (int) (0 - mOffsetX * f[Matrix.MSCALE_X] - f[Matrix.MTRANS_X]);
        } else if(f[Matrix.MTRANS_X] < mFullViewWidth - mImageViewWidth * f[Matrix.MSCALE_X] - mOffsetX * f[Matrix.MSCALE_X]  ) {
            dx = (int) (mFullViewWidth - mImageViewWidth * f[Matrix.MSCALE_X] - mOffsetX * f[Matrix.MSCALE_X] - f[Matrix.MTRANS_X]);
        }

        if(mImageViewHeight * f[Matrix.MSCALE_Y] < mFullViewHeight) {
            dy = (int) (mFullViewHeight - mImageViewHeight * f[Matrix.MSCALE_Y]) / 2 - (int)(f[Matrix.MTRANS_Y] + mOffsetY * f[Matrix.MSCALE_Y]);
        } else if(f[Matrix.MTRANS_Y] > 0 - mOffsetY * f[Matrix.MSCALE_X]) {
            dy = (int) (0 - mOffsetY * f[Matrix.MSCALE_X] - f[Matrix.MTRANS_Y]);
        } else if(f[Matrix.MTRANS_Y] <= mFullViewHeight - mImageViewHeight * f[Matrix.MSCALE_Y] - mOffsetY * f[Matrix.MSCALE_X]  ) {
            dy = (int) (mFullViewHeight - mImageViewHeight * f[Matrix.MSCALE_Y] - mOffsetY * f[Matrix.MSCALE_X] - f[Matrix.MTRANS_Y]);
        }

        mZoomMatrix.postTranslate(dx, dy);
    }


    /**
     * Sets the full view size that the offsets, clamps and placeholder rect rely on, and resets
     * the destination to the whole view.
     */
    public void setSurfaceSize(int width, int height) {
        NLog.d(TAG, "LiveSurfaceView setSurfaceSize fullViewWidth = " + width + " fullViewHeight = " + height );
        mFullViewWidth = width;
        mFullViewHeight = height;
        mDisplayRect = new Rect(0,0, mFullViewWidth, mFullViewHeight);
    }

    /**
     * The focal point in view coordinates that setScaleZoomView scales about.
     */
    public void setZoomCenter(float x, float y) {
        mZoomCenterX = x;
        mZoomCenterY = y;
    }

    /**
     * Leaving zoom mode resets the scale and restores the centred image rect. The matrix is kept
     * but no longer used for drawing.
     */
    public void setZoomMode(boolean isZoom) {
        if(isZoom) {
            mZoomMatrix = new Matrix();
        } else {
            mZoomScale = 1;
            mDisplayRect = new Rect(mOffsetX, mOffsetY, mImageViewWidth + mOffsetX, mImageViewHeight + mOffsetY);
        }

        mIsZoomMode = isZoom;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NLog.d(TAG, "LiveSurfaceView surfaceChanged " + mCameraId + " width = " + width + " height = " + height);
        // This only fills in a rect when none was set, so sizes from setSurfaceSize or
        // setDisplaySize are not overwritten.
        if (null == mDisplayRect) {
            imageChanged = false;
            mDisplayRect = new Rect(0, 0, width, height);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        NLog.d(TAG, "LiveSurfaceView mMainDrawThread surfaceCreated " + mCameraId);
        // There is no null check, so setCallback must have run before the surface is created.
        mChildSurfaceCallback.readySurfaceCb(mCameraId);
        // surfaceDestroyed clears the thread, and a Thread can be started only once, so a fresh
        // one is built when the surface is recreated.
        if (mMainDrawThread == null) {
            mMainDrawThread = new DrawThread();
        }
        if (mMainDrawThread != null) {
            mMainDrawThread.setLoop(true);
            mMainDrawThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mMainDrawThread != null) {
            mMainDrawThread.setLoop(false);
        }
        if(mMainDrawThread != null) {
            boolean hasThread = true;

            // The join is retried after an interrupt, so this method returns only after the draw
            // thread has ended and can no longer lock the destroyed surface's canvas.
            while(hasThread) {
                try {
                    mMainDrawThread.join();
                    hasThread = false;
                } catch (InterruptedException e) {
                    e.getStackTrace();
                }
            }
            mMainDrawThread = null ;
        }
        NLog.d(TAG, "LiveSurfaceView mMainDrawThread surfaceDestroyed");
    }

    /**
     * The pixels, width, height and isChanged fields are written by setImage on the caller's
     * thread and read here. Both sides hold mHolder for this.
     */
    private class DrawThread extends Thread {
        boolean isChanged = false;
        int[] pixels = null;
        int width = 0;
        int height = 0;

        private volatile boolean isLoop = true;
        public void setLoop(boolean loop) {
            isLoop = loop;
            NLog.e("LiveSurfaceView", LiveSurfaceView.TAG +" MainThread SetLoop = %b", loop );
        }

        /**
         * Only records the frame. The bitmap is rebuilt on the draw thread when isChanged is seen,
         * so only the latest frame set between two draw passes is used. The draw pass holds
         * mHolder, so a frame is never recorded halfway through it.
         */
        public void setImage(int[] pixel, int width, int height) {
            synchronized (mHolder) {
                this.pixels = pixel;
                this.width = width;
                this.height = height;
                isChanged = true;
            }
        }

        @Override
        public void run() {
            Canvas c = null;
            // Each pass draws at most one frame, then sleeps 20 ms. Clearing isLoop ends the loop
            // after the current pass.
            while (isLoop) {
                try {
                    if(mHolder.getSurface().isValid()) {
                        // The lock is held for the whole draw, including bitmap rebuild and
                        // capture, so setImage waits until the pass is done.
                        synchronized (mHolder) {
                            if (null != mDisplayRect) {
                                if (mDisplayRect == null || imageChanged) {
                                    try {
                                        // The bitmap is rebuilt only for a new frame. The previous
                                        // one is recycled first, and otherwise the last frame is
                                        // redrawn unchanged.
                                        if(isChanged) {
                                            if(mFrameBitmap != null) {
                                                mFrameBitmap.recycle();
                                                mFrameBitmap = null;
                                                System.gc();
                                            }
                                            mFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                            mFrameBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                                            isChanged = false;
                                            NLog.d(TAG, LiveSurfaceView.TAG + " MainDrawThread isChanged");
                                        }
                                        if (mIsZoomMode) {

                                            // isLoop is checked again just before lockCanvas, so a
                                            // stop request made during this pass skips locking the
                                            // canvas.
                                            if (!isLoop) {
                                                NLog.e("LiveSurfaceView", LiveSurfaceView.TAG + " MainThread SetLoop : isZoomMode true : isLoop = %b return", isLoop);
                                                return;
                                            }
                                            c = mHolder.lockCanvas(null);
                                            c.drawColor(Color.BLACK);
                                            // The zoom matrix maps the drawn rect, which is why
                                            // the clamps add mOffset * scale to MTRANS to get the
                                            // image's edges.
                                            c.setMatrix(mZoomMatrix);
                                            c.drawBitmap(mFrameBitmap, null, mDisplayRect, null);
                                            mHolder.unlockCanvasAndPost(c);
                                            c = null;
                                        } else {

                                            if (!isLoop) {
                                                NLog.e("LiveSurfaceView", LiveSurfaceView.TAG + " MainThread SetLoop : isZoomMode false : isLoop = %b return", isLoop);
                                                return;
                                            }
                                            c = mHolder.lockCanvas(null);
                                            c.drawColor(Color.BLACK);
                                            c.drawBitmap(mFrameBitmap, null, mDisplayRect, null);
                                            mHolder.unlockCanvasAndPost(c);
                                            c = null;
                                        }

                                        // The request flag is consumed once. A copy of the current
                                        // frame is saved, so the saved image is the bitmap that
                                        // was just drawn, not the zoomed view.
                                        if (mIsCaptureRequest) {
                                            mIsCaptureRequest = false;
                                            Bitmap tmpBitmap = mFrameBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                            Utils.makeDirectory(Properties.IMAGE_PATH);
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                            String timeStamp = dateFormat.format(new Date());
                                            // The name has the form IMG_yyyyMMdd_HHmmss.jpg. Two
                                            // captures in the same second get the same name.
                                            String fileName = "IMG_" + timeStamp + ".jpg";
                                            String saveFile = Properties.IMAGE_PATH + fileName;
                                            Utils.SaveBitmapToFileCache(mContext, tmpBitmap, saveFile);
                                            Message msg = new Message();
                                            msg.what = 2;
                                            msg.obj = fileName;
                                            // The file name goes through the handler, so
                                            // captureScreenCb runs on the handler's thread rather
                                            // than on the draw thread.
                                            captureHandler.sendMessage(msg);
                                            if (null != tmpBitmap)
                                                tmpBitmap.recycle();
                                        }
                                    } catch (Exception e) {
                                        // drawing errors for a single frame are ignored, but a
                                        // canvas locked for it is still posted
                                        if (c != null) {
                                            mHolder.unlockCanvasAndPost(c);
                                            c = null;
                                        }
                                    }

                                } else {

                                    if (!isLoop) {
                                        NLog.e("LiveSurfaceView", LiveSurfaceView.TAG + " MainThread SetLoop : isLoop = %b return", isLoop);
                                        return;
                                    }
                                    // The placeholder pass resets mDisplayRect to the full view
                                    // before drawing.
                                    mDisplayRect = new Rect(0, 0, mFullViewWidth, mFullViewHeight);
                                    c = mHolder.lockCanvas(null);
                                    c.drawColor(Color.BLACK);
                                    c.drawBitmap(mNoSignalBitmap, null, mDisplayRect, null);
                                    mHolder.unlockCanvasAndPost(c);
                                    c = null;
                                }
                            }
                        }
                    }
                    Thread.sleep(20);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            NLog.d(TAG, "thread end");
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view. Message
     * code 2 is the one posted by the capture step in run.
     */
    private Handler captureHandler = new Handler() {
        public void handleMessage(Message msg) {

            if(msg.what == 2) {
                String fileName = (String) msg.obj;

                if(mChildSurfaceCallback != null) {
                    mChildSurfaceCallback.captureScreenCb(fileName);
                } else {
                    NLog.e(TAG, "LiveSurfaceView > mChildSurfaceCallback.captureScreenCb is null ! ");
                }
            }

        }
    };
}
