/*
 * Draws a ring gauge: setProgress stores a fraction and asks for a redraw, and each onDraw sizes
 * the stroke and circle from the view's current size, then paints the full ring and the progress
 * arc over it.
 */
package de.talvanor.ibiscontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speed gauge of the control panel: a grey ring with the progress drawn over it as an arc from the
 * top, clockwise, where 1 is a full circle.
 */
public class HoloCircularProgressBar extends View {

	private float progress = 0;
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setColor(0xFF444444);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(0xFF33B5E5);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		// The stroke is centred on the circle, so taking off a whole stroke keeps it inside.
		// Example: a 200 by 100 view gives stroke 10 and radius 40, so the ring spans 35 to 45
		// from the centre, within the 50 available.
		float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
		backgroundPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeWidth(stroke);
		bounds.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
		canvas.drawArc(bounds, 0, 360, false, backgroundPaint);
		// Starting at -90 puts the arc's start at the top, and progress 0.25 sweeps 90 degrees,
		// ending at three o'clock.
		canvas.drawArc(bounds, -90, 360 * progress, false, progressPaint);
	}
}
