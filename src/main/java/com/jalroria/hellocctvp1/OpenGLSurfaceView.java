/*
 * A GLSurfaceView that turns touch input into zoom, pan and tap events. Each touch goes first to a
 * pinch detector, then to a gesture detector, then to raw down/up handling. zoomMode decides
 * whether touches change the renderer's scale and scroll or are passed to the Listener.
 * setRenderer switches to on-demand drawing, so every change is followed by requestRender; the
 * handlers use both the renderer and the listener, so these are set before touches arrive.
 */
package com.jalroria.hellocctvp1;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class OpenGLSurfaceView extends GLSurfaceView {
    private Listener listener;
    private GLRenderer renderer = null;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * When true, pinch and drag change the view and raw down/up events are not reported to the
     * listener; single and double taps are reported in either mode.
     */
    private boolean zoomMode;
    /**
     * Running zoom factor, kept between MIN_ZOOM_SCALE and MAX_ZOOM_SCALE by onScale and passed to
     * the renderer after each change.
     */
    private float zoomScale;

    private static final float MIN_ZOOM_SCALE = 1.0f;
    private static final float MAX_ZOOM_SCALE = 8.0f;

    public OpenGLSurfaceView(Context context) {
        super(context);
        initView();
    }

    public OpenGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    private void initView() {
        this.gestureDetector = new GestureDetector(this.getContext(), new GestureListener());
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        this.zoomScale = 1.0f;
        this.zoomMode = false;

        // Requests an OpenGL ES 2.0 context; GLSurfaceView needs this before setRenderer is
        // called, which is why it runs in the constructor.
        setEGLContextClientVersion(2);
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event first; while a pinch is in progress the event stops
        // here, so two-finger movement does not also scroll, tap or reach the listener.
        this.scaleDetector.onTouchEvent(event);
        if (this.scaleDetector.isInProgress())
            return true;
        gestureDetector.onTouchEvent(event);

        // Masking drops the pointer index, so ACTION_POINTER_DOWN/UP from extra fingers match
        // neither case; only the first finger down and the last finger up are handled.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if(!this.zoomMode)
                    listener.OnTouchDown(event);
                break;
            case MotionEvent.ACTION_UP:
                // In zoom mode a lifted finger ends a drag, so the renderer is told the scroll is
                // done instead of the listener getting the up event.
                if(this.zoomMode)
                    this.renderer.setScrollDone();
                else
                    listener.OnTouchUp(event);
                break;
        }
        return true;
    }

    public void resetZoomScale() {
        // The inner min compares MIN_ZOOM_SCALE with MAX_ZOOM_SCALE, so the result is always 1.0,
        // the unzoomed scale.
        zoomScale = Math.max(MIN_ZOOM_SCALE, Math.min(MIN_ZOOM_SCALE, MAX_ZOOM_SCALE));
        renderer.setScale(zoomScale);
        requestRender();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setRenderer(GLRenderer renderer) {
        super.setRenderer(renderer);

        // Render mode can only be set once a renderer exists; in on-demand mode a frame is drawn
        // only after requestRender.
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.renderer = renderer;
    }

    public void setZoomMode(boolean zoomMode) {
        this.zoomMode = zoomMode;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(zoomMode) {
                // Example: a zoomScale of 4.0 and a factor of 2.5 give 10.0, which is clamped to
                // 8.0; 1.0 times 0.5 gives 0.5, which is clamped back to 1.0.
                zoomScale *= detector.getScaleFactor();
                zoomScale = Math.max(MIN_ZOOM_SCALE, Math.min(zoomScale, MAX_ZOOM_SCALE));
                renderer.setScale(zoomScale);
                requestRender();
            }
            // true makes the next factor count from this event, so the factors of one pinch
            // multiply to its whole change instead of compounding.
            return true;
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Taps report the renderer's current channel, not the touch position.
            listener.onDoubleTap(renderer.getChannel());
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            System.out.println("onLongPress calling");
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(zoomMode) {
                // The offset runs from the gesture's first down event (e1) to the current event,
                // so it is the whole drag so far, not the per-event distanceX/Y. Dragging 30 px to
                // the right gives an x of -30.
                renderer.setScroll(e1.getX() - e2.getX(), e1.getY() - e2.getY());
                requestRender();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This fires only after the double-tap timeout passes, so a double tap does not also
            // produce a single tap.
            listener.onSingleTap(renderer.getChannel());
            return super.onSingleTapConfirmed(e);
        }
    }

    public interface Listener {
        public void onSingleTap(int ch);
        public void onDoubleTap(int ch);
        public void OnTouchDown(MotionEvent event);
        public void OnTouchUp(MotionEvent event);
    }
}
