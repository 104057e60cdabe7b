package com.cyberix.vinscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>This view is overlaid on top of the camera preview. It draws border lines along the
 * top and bottom edges and the animated laser line with its crosshair.</p>
 */
public final class ViewFinder extends View {

	private final Paint paint;
	private final int dimColor;
	private final int borderColor;
	private Rect clipRect = new Rect();
	private Rect viewRect = new Rect();
	private final int activeColor;
	private boolean running = false;
	private boolean frozen = false;
	private final Rect invalidateRect;

	// This constructor is used when the class is built from an XML resource.
	public ViewFinder(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Initialize these once for performance rather than calling them every
		// time in  onDraw().
		paint = new Paint();
		invalidateRect = new Rect();
		activeColor = 0xFFFF0000; // Red
		dimColor = 0x80000000; // Transparent black
		borderColor = 0x80FFFFFF; // Transparent white
	}

	public final void setFrozen(boolean frozen) {
		this.frozen = frozen;
		invalidate();
	}

	public final boolean isRunning() {
		return running;
	}

	public final void setRunning(boolean running) {
		this.frozen = false;
		if (running != this.running) {
			this.running = running;
			invalidate();
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		
		final int width = getWidth();
		final int height = getHeight();
		viewRect.set(0, 0, width, height);
		final boolean clipBounds = canvas.getClipBounds(clipRect);
		
		final float density = getResources().getDisplayMetrics().density;
		
		final int _1_pixel = (int) (1 * density + 0.5f);
		final int _2_pixel = (int) (2 * density + 0.5f);
		final int _3_pixel = (int) (3 * density + 0.5f);
		final int _6_pixel = (int) (6 * density + 0.5f);
		final int _7_pixel = (int) (7 * density + 0.5f);
		final int _8_pixel = (int) (8 * density + 0.5f);

		// 0 = hairline
		paint.setStrokeWidth(0);
		
		// Draw lines across the bottom of the view
		if (!clipBounds || clipRect.intersects(0, viewRect.bottom - _2_pixel, width, viewRect.bottom)) {
			paint.setColor(dimColor);
			canvas.drawLine(0, viewRect.bottom - _2_pixel, width, viewRect.bottom - _2_pixel, paint);
			paint.setColor(borderColor);
			canvas.drawLine(0, viewRect.bottom - _1_pixel, width, viewRect.bottom - _1_pixel, paint);
		}
		
		if (!clipBounds || clipRect.intersects(0, viewRect.top, width, viewRect.top + _2_pixel)) {
			// Draw lines across the top of the view
			paint.setColor(borderColor);
			canvas.drawLine(0, viewRect.top, width, viewRect.top, paint);
			paint.setColor(dimColor);
			canvas.drawLine(0, viewRect.top + _1_pixel, width, viewRect.top + _1_pixel, paint);
		}
		
		if (!running && !frozen) return;
		
		final int centerY = (viewRect.height() / 2) + viewRect.top;
		
		invalidateRect.set(0, centerY - _1_pixel, width, centerY + _2_pixel);
		
		if (!clipBounds || Rect.intersects(invalidateRect, clipRect)) {
			
			paint.setColor(activeColor);
			
			int alpha;
			
			if (frozen) alpha = 255;
			else {
				alpha = (int) (System.currentTimeMillis() >> 1) & 511;
				if (alpha > 255) alpha = 511 - alpha;
			}
			
			paint.setAlpha(alpha);
			paint.setStrokeWidth(_3_pixel);
			
			int centerX = (viewRect.width() / 2) + viewRect.left;
			
			// Draw cross hair
			canvas.drawLine(0, centerY, centerX - _7_pixel, centerY, paint);
			canvas.drawLine(centerX + _8_pixel, centerY, width, centerY, paint);
			
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(centerX - _3_pixel, centerY - _3_pixel, centerX + _3_pixel, centerY + _3_pixel, paint);
			
			// Only invalidate the pixels changed - this should reduce work in the inner loop
			invalidateRect.set(0, centerY - _6_pixel, width, centerY + _6_pixel);
		}
		
		// Request another update later, potentially only for the modified rectangle of pixels
		postInvalidateDelayed(100, invalidateRect.left, invalidateRect.top, invalidateRect.right, invalidateRect.bottom);
	}
}
