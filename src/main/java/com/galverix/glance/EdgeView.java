/*
 * Abstract full-screen view that paints a border mask along the display edges and lets subclasses
 * color it with an animated shader. The base constructor asks the subclass for its animator. On
 * each size change the shader is reset to offset 0 and the mask bitmap is rebuilt from display
 * metrics, and onDraw hands the canvas to drawEdge. Window visibility changes start or cancel the
 * animator. hide and detaching from the window stop it, and detaching also drops it and the
 * bitmap.
 */
package com.galverix.glance;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;

public abstract class EdgeView extends View {

    protected int width;
    protected int height;
    /**
     * ALPHA_8 mask the size of the display; null when it is disabled, when the size is zero or
     * when building it failed, and subclasses must check for that.
     */
    protected Bitmap bitmap;
    protected EdgeViewBuilder style;
    protected ValueAnimator animator;
    /**
     * Set true in the constructor; when false, createEdgeBitmap leaves bitmap null.
     */
    protected boolean bitmapEnabled;
    protected Paint paint;
    /**
     * Sentinel -999 means no animated value has been seen yet, so the first real value never
     * matches it.
     */
    protected float lastValue;

    /**
     * setupAnimator runs here before paint is created, so a subclass's setupAnimator may use style
     * but must not touch paint.
     */
    public EdgeView(Context context, EdgeViewBuilder style) {
        super(context);
        this.style = style;
        this.bitmapEnabled = true;
        setupAnimator();
        paint = new Paint();
        paint.setAntiAlias(true);
        lastValue = -999f;
    }

    private void createEdgeBitmap() {
		
		try{
			// A failure anywhere in this block hides the view and nulls the animator, so it will
			// not restart on later visibility changes.
			WindowManager wm = (WindowManager) getContext()
	        .getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        
	        // The view's size comes from the display, not from the onSizeChanged arguments. Real
	        // metrics are used only when a navigation bar is present.
	        if (GlanceUtils.hasNavigationBar(getContext())){
	        	
	        	DisplayMetrics metrics = new DisplayMetrics();
		        display.getRealMetrics(metrics);
		        
		        height = metrics.heightPixels;
		        width = metrics.widthPixels;
	        	
	        }else{
	        
		        DisplayMetrics metrics = new DisplayMetrics();
		        display.getMetrics(metrics);
		
		        height = metrics.heightPixels;
		        width = metrics.widthPixels;
	        
	        }
	        if (bitmapEnabled) {
	        
	            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
	
	            // mask covering a border of strokeWidth along all four edges
	            Canvas canvas = new Canvas(bitmap);
	            Paint tmpPaint = new Paint();
	            tmpPaint.setAntiAlias(true);
	        
	            // Strips of strokeWidth along each edge; the side strips start and end inside the
	            // top and bottom ones so corners are not drawn twice. With strokeWidth 10 on
	            // 1080x1920, the top covers y 0–10, the bottom y 1910–1920 and the left x 0–10 for
	            // y 10–1910.
	            float strokeWidth = style.getStrokeWidth();
	            canvas.drawRect(0, 0, width, strokeWidth, tmpPaint);
	            canvas.drawRect(0, height - strokeWidth, width, height, tmpPaint);
	            canvas.drawRect(0, strokeWidth, strokeWidth, height - strokeWidth, tmpPaint);
	            canvas.drawRect(width - strokeWidth, strokeWidth, width, height - strokeWidth, tmpPaint);
	            
	        } else {
	            bitmap = null;
	        }			
		}catch(Exception e){
			hide();
            animator = null;
            bitmap = null;
		}        
    }

    protected abstract void setupAnimator();
    protected abstract void setupShader(float width, float height, float percent);
    protected abstract void drawEdge(Canvas canvas, Paint paint);

    /**
     * The shader is rebuilt only when the last argument is null. Bit 4 of flags forces offset 0:
     * flags 4 gives 0, flags 0 gives percent.
     */
    protected void applyShader(EdgeView edgeView, float width, float height, float percent, int flags, Object marker) {
        if (marker == null) {
            float v = (flags & 4) != 0 ? 0 : percent;
            edgeView.setupShader(width, height, v);
        }
    }

    /**
     * Final so every subclass stops its animation the same way when hidden.
     */
    public final void hide() {
        setVisibility(View.GONE);
        if (animator != null)
            animator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hide();
        // Nulling the animator means a view that is detached and attached again no longer
        // animates.
        animator = null;
        bitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    
		try{
			// Exceptions from a subclass's drawing are logged so one bad frame does not crash the
			// view.
			drawEdge(canvas, paint);
		}catch(Exception e){
			Logger.logException(e.getMessage(), e);
		}
        
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
    	
		try{
			super.onSizeChanged(width, height, oldwidth, oldheight);
	        // Resets the gradient to offset 0 for the new size before the mask is rebuilt.
	        applyShader(this, width, height, 0, 4, null);
	        // A zero width or height clears the bitmap, which subclasses treat as nothing to draw.
	        if (height > 0 && width > 0) {
	            createEdgeBitmap();
	        } else {
	            bitmap = null;
	        }
		}catch(Exception e){
			Logger.logException(e.getMessage(), e);
		}
        
    }

 // controlling animation on visibility changed
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility) {
            case View.VISIBLE:
                if (animator != null)
                    animator.start();
                break;
            case View.INVISIBLE:
            case View.GONE:
                // Cancels only a started, running animator; one that never started is left alone.
                if (animator != null && animator.isRunning() && animator.isStarted()) {
                    animator.cancel();
                }
                break;
        }
    }
}
