/*
 * Extends the platform ProgressBar only to paint the current progress as centred text over the bar
 * it normally draws.
 */
package com.norvara.wifimax;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that draws its value as a number in its middle.
 */
public class NumProgressBar extends ProgressBar {

	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The size is 14 scaled by screen density, for example 28 px at density 2, so the text
		// keeps the same physical size.
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centres the text vertically. Ascent is negative, so with height 40, ascent -13 and
		// descent 3 the baseline is (40+13-3)/2 = 25, and the glyphs span 12 to 28 around the
		// middle at 20.
		float y = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
		// The label is the raw progress followed by a percent sign, so it reads as a percentage
		// only while max is 100.
		canvas.drawText(getProgress() + "%", getWidth() / 2, y, textPaint);
	}

}
