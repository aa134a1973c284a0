/*
 * Shows a drawable under a matrix that the user can pan with one finger and pinch-zoom with two,
 * and reports a tap as a point in the drawable's own coordinates. onTouch rebuilds the live matrix
 * from a snapshot taken when the gesture starts, then passes every event's result through
 * constrainMatrix before applying it. fitImageToView sets the starting fit and currentScale, which
 * constrainMatrix then uses as the zoom floor and as the base for the zoom ceiling. The first
 * layout, and each new image, triggers a refit. mapTouchPoint calls the callback with no null
 * check, so setCallback must come before the first tap.
 */
package com.jalroria.common.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class Custom_ImageView extends ImageView implements View.OnTouchListener{

	@SuppressWarnings("unused")
	private static final String TAG = Custom_ImageView.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * DRAG is set on the first finger down. ZOOM is set on a second finger down only when the
	 * fingers are more than 10 px apart. NONE is set when any extra finger lifts.
	 */
	private static final int MODE_NONE = 0; 
	private static final int MODE_DRAG = 1; 
	private static final int MODE_ZOOM = 2; 
	
	/**
	 * matrix is the live transform. savedMatrix is the snapshot that each move is rebuilt from, so
	 * deltas are measured from the gesture start and do not pile up. baseMatrix holds the last
	 * constrained result.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix baseMatrix = new Matrix();
	
	private int mode = MODE_NONE;
	
	private PointF lastPoint = new PointF();
	private PointF midPoint = new PointF();
	private float oldDist = 1f;
	
	/**
	 * The ceiling is relative to the fit: with currentScale 0.5, scales above 1.5 are rejected.
	 */
	private final float maxScale = 3.0f;
	private final float minScale = 1.0f;
	private float currentScale = 1.0f;

	/**
	 * Stays true from a single-finger down until a second finger lands or a move passes ±200 px on
	 * either axis; only then does the release count as a tap.
	 */
	private boolean clicked = false;
	private final int moveLimitMin = -200;
	private final int moveLimitMax = 200;
	
	
	/**
	 * Cleared whenever an image is set, so the next onLayout fits again once the view has a size.
	 */
	private boolean initialized = false;
	
	/**
	 * 터치한 위치를 Image 위의 좌표값으로 전달해주기 위한 콜백 
	 */
	private CustomImageViewCallback callback;
	public interface CustomImageViewCallback{
		/**
		 * 터치한 점 위치를 전달한다.
		 * @param touchX 터치된 위치의 x위치.
		 * @param touchY 터치된 위치의 y위치.
		 */
		void touchPoint(float touchX , float touchY);
	}
	public void setCallback(CustomImageViewCallback callback) {
		this.callback = callback;
	}
	
	public Custom_ImageView(Context context) {
		this(context,null);
	}
	
	public Custom_ImageView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public Custom_ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
		// setImageMatrix only takes effect with the MATRIX scale type.
		this.setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Before the first layout, getWidth and getHeight are 0, so fitting waits for it.
		if(!initialized){
			resetImage();
			initialized = true;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView imageView = (ImageView)v;
		// Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: 
			{
				clicked = true;
				savedMatrix.set(matrix);
				
				lastPoint.set(event.getX(), event.getY());
				mode = MODE_DRAG;
				break;
			}
		case MotionEvent.ACTION_POINTER_DOWN: 
			{
				clicked = false;
				oldDist = spacing(event);
				// When the fingers are closer than this, mode stays DRAG and the start distance is
				// not used as a divisor.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(midPoint, event);
					mode = MODE_ZOOM;
				}
				break;
			}
		case MotionEvent.ACTION_POINTER_UP:
			{
				// After one finger of a pinch lifts, the remaining finger does not pan until a new
				// ACTION_DOWN.
				mode = MODE_NONE;
				break;
			}
		case MotionEvent.ACTION_UP:
			{
				if(clicked){
					notifyTouchPoint(new PointF(event.getX(),event.getY()));
				}
				break;
			}
		case MotionEvent.ACTION_MOVE: 
			if (mode == MODE_DRAG) { 
				float diffx = event.getX() - lastPoint.x;
				float diffy = event.getY() - lastPoint.y;
				// A drag of 150 px right, for example, still counts as a tap; 250 px does not.
				if(diffx < moveLimitMin|| diffx > moveLimitMax|| diffy < moveLimitMin|| diffy > moveLimitMax){
					clicked = false;
				}
				// Translation is the total displacement since ACTION_DOWN, applied to the
				// snapshot.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
			} 
			else if (mode == MODE_ZOOM) { 
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// The ratio is against the start distance: fingers going from 100 px to 150 px
					// apart scale the snapshot by 1.5 about the start midpoint.
					float scale = newDist/oldDist;
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		
		// This runs for every action, including DOWN and UP, so the constraints are also reapplied
		// on a tap.
		constrainMatrix(matrix, imageView);
		imageView.setImageMatrix(matrix);
		
		return true;
	}
	
	/**
	 * This reads pointer indices 0 and 1, so it is only called while two pointers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * Fits the drawable to the view at the smaller of the width and height ratios and centres it;
	 * the chosen scale becomes currentScale, the base for the zoom limits. Each fit starts from
	 * minScale, so a scale chosen for an earlier image is not carried over.
	 */
	private void fitImageToView(){
		currentScale = minScale;
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		
		int imageViewWidth= getWidth();
		int imageViewHeight = getHeight();
		Drawable assetDrawable = getDrawable();
		if (assetDrawable == null) {
			return;
		}
		
		int assetWidth = assetDrawable.getIntrinsicWidth();
		int assetHeight = assetDrawable.getIntrinsicHeight();
		
		float currentImageWidth= (assetWidth  * matrixValues[Matrix.MSCALE_X]);
		float currentImageHeight= (assetHeight * matrixValues[Matrix.MSCALE_Y]);
		float imageScale = 1f;
		
		matrixValues[Matrix.MTRANS_X] = 0;
		matrixValues[Matrix.MTRANS_Y] = 0;
		
		// A drawable smaller than the view on both sides is scaled up by the smaller ratio. For a
		// 400x800 view and a 200x200 asset, the ratios are 2 and 4, so the scale is 2. If one side
		// already equals the view, the scale stays at minScale.
		if(assetWidth <= imageViewWidth && assetHeight <= imageViewHeight){
			if (assetWidth < imageViewWidth && assetHeight < imageViewHeight) {
				float widthResize = (float) imageViewWidth / assetWidth;
				float heightResize = (float) imageViewHeight / assetHeight;
				imageScale = currentScale;
				
				if (widthResize > 1 || heightResize > 1) {
					if (heightResize > widthResize) {
						imageScale = widthResize;
						currentScale = widthResize;
					} else {
						imageScale = heightResize;
						currentScale = heightResize;
					}
				}
				matrixValues[Matrix.MSCALE_X] = imageScale;
				matrixValues[Matrix.MSCALE_Y] = imageScale;
				
			} else {
				imageScale = currentScale;
				matrixValues[Matrix.MSCALE_X] = imageScale;
				matrixValues[Matrix.MSCALE_Y] = imageScale;
			}
		} else { 
			// Scaling happens only when one ratio exceeds 1, and the smaller ratio is used. For a
			// 400x800 view and an 800x400 asset, the ratios are 0.5 and 2, so the scale is 0.5. An
			// 800x1600 asset gives 0.5 and 0.5, so it stays at 1.
			float widthResize = (float) imageViewWidth / assetWidth;
			float heightResize = (float) imageViewHeight / assetHeight;
			imageScale = currentScale;
			
			if (widthResize > 1 || heightResize > 1) {
				if (heightResize < widthResize) {
					imageScale = heightResize;
					currentScale = heightResize;
				} else {
					imageScale = widthResize;
					currentScale = widthResize;
				}
			}
			matrixValues[Matrix.MSCALE_X] = imageScale;
			matrixValues[Matrix.MSCALE_Y] = imageScale;
			
		}
		
		// Sizes are truncated to whole pixels before centring.
		currentImageWidth= (int) (assetWidth * matrixValues[Matrix.MSCALE_X]);
		currentImageHeight= (int) (assetHeight * matrixValues[Matrix.MSCALE_Y]);
		// Only a side narrower than the view is centred; otherwise its translation stays at the 0
		// set above.
		if(currentImageWidth < imageViewWidth) {
			matrixValues[Matrix.MTRANS_X] = imageViewWidth / 2.0f - currentImageWidth / 2;
		}
		if(currentImageHeight< imageViewHeight) {
			matrixValues[Matrix.MTRANS_Y] = imageViewHeight / 2.0f - currentImageHeight / 2;
		}
		matrix.setValues(matrixValues);
		setImageMatrix(matrix);
	}
	
	private void resetImage(){
		// An android:src image is set by the super constructor, before the fields exist; the first
		// layout fits it.
		if (matrix == null)
			return;
		constrainMatrix(matrix, this);
		this.setImageMatrix(matrix);
		fitImageToView();
	}
	
	private void constrainMatrix(Matrix matrix, ImageView imageView) {
		
	    float[] matrixValues = new float[9];
	    matrix.getValues(matrixValues);
	    
	    float[] baseMatrixValues = new float[9];
	    baseMatrix.getValues(baseMatrixValues);
	    
	    float scaleX = matrixValues[Matrix.MSCALE_X];
	    float scaleY = matrixValues[Matrix.MSCALE_Y];
	    
	    int imageViewWidth = imageView.getWidth();
	    int imageViewHeight = imageView.getHeight();
	    
	    Drawable assetDrawable = imageView.getDrawable();
		if (assetDrawable == null) {
			return;
		}
		
		int assetWidth = assetDrawable.getIntrinsicWidth();
		int assetHeight = assetDrawable.getIntrinsicHeight();
	    
		int currentWidth  = (int) (assetWidth * scaleX);
		int currentHeight = (int) (assetHeight  * scaleY);
		
		// Translation is clamped between view size minus scaled size and 0, so no gap opens at an
		// edge.
		if (matrixValues[Matrix.MTRANS_X] < imageViewWidth - currentWidth) {
			matrixValues[Matrix.MTRANS_X] = imageViewWidth - currentWidth;
		}
		if (matrixValues[Matrix.MTRANS_Y] < imageViewHeight - currentHeight) {
			matrixValues[Matrix.MTRANS_Y] = imageViewHeight - currentHeight;
		}
		if (matrixValues[Matrix.MTRANS_X] > 0) {
			matrixValues[Matrix.MTRANS_X] = 0.0f;
		}
		if (matrixValues[Matrix.MTRANS_Y] > 0) {
			matrixValues[Matrix.MTRANS_Y] = 0.0f;
		}
		
		// Both scale and translation revert to baseMatrix, the state accepted by the previous
		// call. With currentScale 1, a pinch to 3.2 snaps back.
		if(matrixValues[Matrix.MSCALE_X] > maxScale * currentScale
				|| matrixValues[Matrix.MSCALE_Y] > maxScale * currentScale) {
			matrixValues[Matrix.MSCALE_X] = baseMatrixValues[Matrix.MSCALE_X];
			matrixValues[Matrix.MSCALE_Y] = baseMatrixValues[Matrix.MSCALE_Y];
			matrixValues[Matrix.MTRANS_X] = baseMatrixValues[Matrix.MTRANS_X];
			matrixValues[Matrix.MTRANS_Y] = baseMatrixValues[Matrix.MTRANS_Y];
			
		}
		
		// When the asset fits at its natural size, zooming out stops at the fitted scale.
		if (assetWidth <= imageViewWidth && assetHeight <= imageViewHeight) {
			if (matrixValues[Matrix.MSCALE_X] < currentScale) {
				matrixValues[Matrix.MSCALE_X] = currentScale;
			}
			if (matrixValues[Matrix.MSCALE_Y] < currentScale) {
				matrixValues[Matrix.MSCALE_Y] = currentScale;
			}
		} else { 
			// A larger asset zoomed out until both sides are smaller than the view snaps back to
			// the fit ratio. In a 400x800 view, an 800x400 asset at scale 0.3 is 240x120, so it
			// returns to 0.5.
			if (currentWidth < imageViewWidth && currentHeight < imageViewHeight) {
				float widthResize = (float) imageViewWidth / (float) assetWidth;
				float heightResize = (float) imageViewHeight / (float) assetHeight;
				float imageScale = 1f;
				if (heightResize > 1.0f || widthResize > 1.0f) {
					if (heightResize > widthResize) {
						imageScale = widthResize;
					} else { 
						imageScale = heightResize;
					}
				}
				matrixValues[Matrix.MSCALE_X] = imageScale;
				matrixValues[Matrix.MSCALE_Y] = imageScale;
			}
		}
		
		currentWidth  = (int) (assetWidth  * matrixValues[Matrix.MSCALE_X]);
		currentHeight = (int) (assetHeight * matrixValues[Matrix.MSCALE_Y]);
		// Recentring overrides the edge clamp above, which would otherwise pin a smaller image to
		// the top-left corner.
		if(currentWidth<imageViewWidth) {
			matrixValues[Matrix.MTRANS_X]= (imageViewWidth/2.0f)-(currentWidth/2.0f);
		}
		if(currentHeight<imageViewHeight) {
			matrixValues[Matrix.MTRANS_Y] = (imageViewHeight/2.0f)-(currentHeight/2.0f);
		}
		matrix.setValues(matrixValues);
		// Saving here makes this result the rollback target for the next over-zoom.
		baseMatrix.set(matrix);
	}
	
	private void notifyTouchPoint(PointF point) {
		mapTouchPoint(matrix, point);
	}
	
	private void mapTouchPoint(Matrix matrix, PointF point) {
		float[] pts = new float[2];
		Matrix inverse = new Matrix();
		
		pts[0] = point.x;
		pts[1] = point.y;
		
		// The inverse maps view pixels back to drawable pixels. At scale 2 with translation (100,
		// 0), the view point (300, 50) becomes (100, 25).
		matrix.invert(inverse);
		
		inverse.mapPoints(pts);
		callback.touchPoint(pts[0], pts[1]);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// resetImage fits now if the view already has a size; the cleared flag makes the next
		// layout fit again.
		initialized = false;
		resetImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		initialized = false;
		resetImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		initialized = false;
		resetImage();
	}
}
