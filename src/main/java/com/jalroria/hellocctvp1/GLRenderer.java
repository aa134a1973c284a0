package com.jalroria.hellocctvp1;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.jalroria.common.NLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of one channel's OpenGLSurfaceView. It clears the frame and sets the viewport the
 * picture is drawn into, zoomed and panned; the players' subclasses then draw through MDSILib.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "GLRenderer";

    protected int _channel = 0;

    /**
     * true draws the decoded video, false the library's sequence (blank) image.
     */
    protected boolean _bSurfaceImageDraw = false;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private float scale = 1.0f;

    /**
     * Pan kept from finished drags, and the offset of the drag in progress, in view pixels.
     */
    private float panX = 0, panY = 0;
    private float scrollX = 0, scrollY = 0;

    public GLRenderer() {
    }

    /**
     * The players pass false, so the sequence image is drawn until SetSurfaceImageDraw(true). The
     * context is the host player; drawing needs nothing from it.
     */
    public GLRenderer(int channel, Context context, boolean bSurfaceImageDraw) {
        _channel = channel;
        _bSurfaceImageDraw = bSurfaceImageDraw;
    }

    public void SetSurfaceImageDraw(boolean bDraw) {
        _bSurfaceImageDraw = bDraw;
    }

    /**
     * Synchronized with onDrawFrame, because the UI thread sets sizes, zoom and pan while the GL
     * thread reads them.
     */
    public synchronized void setVideoSize(int width, int height) {
        NLog.d(TAG, "GLRenderer setVideoSize channel = %d, %d x %d", _channel, width, height);
        videoWidth = width;
        videoHeight = height;
    }

    public int getChannel() {
        return _channel;
    }

    public synchronized void setScale(float scale) {
        this.scale = scale;
        // Re-clamps the pan at the new zoom, so zooming out cannot leave the picture short of the
        // view's edges.
        keepPan();
    }

    /**
     * Offset from the gesture's start point; positive x means the finger moved left.
     */
    public synchronized void setScroll(float x, float y) {
        scrollX = x;
        scrollY = y;
    }

    public synchronized void setScrollDone() {
        keepPan();
        // The offset has just been folded into the pan. Keeping it would count the drag twice.
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Stores the pan the picture is drawn with now, after clamping, as the start of the next drag.
     */
    private void keepPan() {
        float[] r = pictureRect();
        // Pan is stored relative to centred. For example, a view of 1000 with a picture 2000 wide
        // placed at x -300 gives -300 - (-500) = 200.
        panX = r[0] - (viewWidth - r[2]) / 2;
        panY = r[1] - (viewHeight - r[3]) / 2;
    }

    /**
     * x, y (from the bottom, as GL counts), width and height of the picture in the view: the video
     * fitted into the view and centred, times the zoom, moved by the pan.
     */
    private float[] pictureRect() {
        float w = viewWidth, h = viewHeight;
        if (videoWidth > 0 && videoHeight > 0) {
            // Fits the whole video inside the view. For example, a 1000x600 view and 1920x1080
            // video give fit = min(0.521, 0.556) = 0.521, so the picture is 1000x562.5.
            float fit = Math.min(viewWidth / (float) videoWidth, viewHeight / (float) videoHeight);
            w = videoWidth * fit;
            h = videoHeight * fit;
        }
        w *= scale;
        h *= scale;
        // A finger moving up (positive y offset) lifts the picture, since GL's y runs upwards.
        return new float[] { place(viewWidth, w, panX - scrollX), place(viewHeight, h, panY + scrollY), w, h };
    }

    /**
     * Start of a picture of the given length in the view: centred when it fits, otherwise moved by
     * pan but kept covering the view.
     */
    private static float place(int view, float length, float pan) {
        float centred = (view - length) / 2;
        // While the picture fits, pan is ignored, so dragging at zoom 1 does not move it.
        if (length <= view)
            return centred;
        // Keeps the start between view - length and 0. For example, view 1000 and length 2000
        // allow -1000..0, so no empty band shows.
        return Math.max(view - length, Math.min(0, centred + pan));
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        // Called on the GL thread whenever the surface is resized. The picture is re-placed on the
        // next frame.
        NLog.d(TAG, "GLRenderer onSurfaceChanged channel = %d, %d x %d", _channel, width, height);
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        float[] r;
        // Reads the picture's placement under the lock and draws outside it, so the UI thread is
        // not held while GL works.
        synchronized (this) {
            r = pictureRect();
        }
        // The viewport may be larger than the surface, or start at negative coordinates. That is
        // how zoom and pan reach whatever MDSILib then draws.
        GLES20.glViewport(Math.round(r[0]), Math.round(r[1]), Math.round(r[2]), Math.round(r[3]));
    }
}
