/*
 * Custom View that draws an arc-shaped progress meter from two drawables. Each drawable is clipped
 * to a wedge of a circle whose diameter is the measured width. onDraw first clips to the whole
 * start-to-end span and draws the background. It then clips to the share of the span given by
 * progress/max and draws the progress drawable. onMeasure records the size the geometry uses. The
 * setters clamp values, and the angle and number setters request a redraw only when the value
 * changes.
 */
package com.norvara.wifimax;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.norvara.common.DeviceCompat;

public class ArcProgressBar extends View {
	private static final String TAG = ArcProgressBar.class.getSimpleName();

	private int max;
	private int progress;

	private Drawable backgroundDrawable;
	private Drawable progressDrawable;

	/**
	 * Angles follow Android's canvas convention: 0 is at 3 o'clock and values grow clockwise
	 * because y points down. An end above 360, like the default 385, lets the span cross 0; the
	 * defaults give a 230-degree arc centred on the top.
	 */
	private int startAngle; // in degrees
	private int endAngle; // 1 circle = 360 degree

	/**
	 * Both stay 0 until onMeasure sees a specified width, so radius and bounds are 0 and nothing
	 * visible is drawn before that.
	 */
	private int viewHeight, viewSize;

	public ArcProgressBar(Context context) {
		this(context, null);
	}

	public ArcProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundDrawable = getResources().getDrawable(
				R.drawable.bg_arc_progress_black);
		progressDrawable = getResources().getDrawable(
				R.drawable.bg_arc_progress_blue);
		startAngle = 155;
		endAngle = 385;
		max = 100;
		progress = 0;
	}

	/**
	 * Intersects the canvas clip with a wedge between the two angles, given in degrees. Angles are
	 * converted to radians for cos/sin.
	 */
	private void clipArc(Canvas canvas, float cx, float cy, float radius,
			float startAngle, float endAngle) {
		Path path = new Path();
		path.moveTo(cx, cy);
		// First contour: a triangle from the centre to the points at the start and end angles on
		// the circle.
		path.lineTo((float) (cx + radius * Math.cos(startAngle * Math.PI / 180)), // start
				(float) (cy + radius * Math.sin(startAngle * Math.PI / 180)));
		path.lineTo((float) (cx + radius * Math.cos(endAngle * Math.PI / 180)), // end
				(float) (cy + radius * Math.sin(endAngle * Math.PI / 180)));
		path.close();

		RectF rectF = new RectF(cx - radius, cy - radius, cx + radius, cy
				+ radius);
		// Second contour: the arc from start sweeping to end. Filled, it covers the region between
		// the chord and the circle, so for a sweep under 180 degrees the two contours meet at the
		// chord and form a pie slice.
		path.addArc(rectF, startAngle, endAngle - startAngle);

		try {
			canvas.clipPath(path);
		} catch (NullPointerException e) {

		}
	}

	/**
	 * The circle is centred in the view with radius half the width; the drawable is stretched over
	 * the whole view and shows only inside the clip.
	 */
	private void drawBackground(Canvas canvas) {
		int cx = viewSize / 2;
		int cy = viewHeight / 2;
		int radius = viewSize / 2;

		clipArc(canvas, cx, cy, radius, startAngle, endAngle);
		this.backgroundDrawable.setBounds(0, 0, viewSize, viewHeight);
		this.backgroundDrawable.draw(canvas);
	}

	/**
	 * No save/restore separates this clip from the background's, so the two intersect. The
	 * progress slice still shows whole because setMax and setProgress keep progress at or below
	 * max, which keeps the slice inside the background span.
	 */
	private void drawProgress(Canvas canvas) {
		// Integer maths, multiplied before dividing. E.g. start 90, end 450, progress 25, max 100:
		// 90 + 360 * 25 / 100 = 180. With max 0 no progress is drawn.
		int progressEndAngle = max == 0 ? startAngle : startAngle + (endAngle - startAngle) * progress
				/ max;

		int cx = viewSize / 2;
		int cy = viewHeight / 2;
		int radius = viewSize / 2;

		clipArc(canvas, cx, cy, radius, startAngle, progressEndAngle);
		this.progressDrawable.setBounds(0, 0, viewSize, viewHeight);
		this.progressDrawable.draw(canvas);
	}

	public int getMax() {
		return max;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// setLayerType moves the view to a software layer, so later draws, with their clipPath
		// calls, run on a software canvas.
		if (DeviceCompat.isSupported()) {
			if (canvas.isHardwareAccelerated()) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} 
		}
		drawBackground(canvas);
		drawProgress(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured dimensions set by super are kept; only the drawing geometry follows the
		// width. For example, an exact width of 300 gives a circle centred at (150, 150) with
		// radius 150, whatever the height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpec = MeasureSpec.getSize(widthMeasureSpec);

		if (widthMode != MeasureSpec.UNSPECIFIED) {
			viewSize = widthSpec;
			viewHeight = widthSpec;
		}
	}

	/**
	 * Overrides the View method, so this replaces the arc's background drawable instead of the
	 * view background. postInvalidate may be called from any thread.
	 */
	@Override
	public void setBackgroundDrawable(Drawable bg) {
		this.backgroundDrawable = bg;

		postInvalidate();
	}

	public void setEndAngle(int endAngle) {
		if (endAngle != this.endAngle) {
			this.endAngle = endAngle;
			postInvalidate();
		}
	}

	public void setMax(int max) {
		// A negative max becomes 0, which drawProgress treats as an empty arc. Progress is pulled
		// down so it never exceeds the new max.
		if (max < 0) {
			max = 0;
		}
		if (max == this.max) {
			return;
		}

		this.max = max;
		if (progress > max) {
			progress = max;
		}
		postInvalidate();
	}

	public void setProgress(int progress) {
		// A negative value is ignored, not clamped; a value above max is clamped, e.g. max 50 and
		// 80 gives 50. invalidate must be called on the UI thread.
		if (progress < 0) {
			return;
		}

		if (progress > max) {
			progress = max;
		}

		if (progress != this.progress) {
			this.progress = progress;

			invalidate();
		}

	}

	public void setProgressDrawable(Drawable drawable) {
		this.progressDrawable = drawable;

		postInvalidate();
	}

	public void setStartAngle(int startAngle) {
		if (startAngle != this.startAngle) {
			this.startAngle = startAngle;
			postInvalidate();
		}

	}

}
