/*
 * Draws a circular progress ring as a custom view: the constructor reads size, colour and mode
 * from XML attributes, setProgress stores a value and asks for a redraw, and onDraw turns progress
 * / max into a sweep angle. Each draw first sizes the oval from the current view bounds, then
 * paints the optional grey ring, then the coloured arc over it, all with one shared Paint.
 */
package com.ixraro.dj.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import unnamed.StyleableIds;

/**
 * The seconds ring around the one-time code: an arc from the top, clockwise, for progress / max
 * of the circle, over an optional full bottom ring.
 */
public class RoundProgressBar extends View {
	/**
	 * Inset between the view edge and the outer edge of the stroke, in pixels.
	 */
	private float insideInterval;
	private int paintColor;
	private float paintWidth;
	private boolean showBottom;
	private boolean fill;
	private int max;
	private int progress = 0;
	/**
	 * One Paint is reused on every draw, so each draw sets its stroke width, style and colour
	 * again before drawing.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.RoundProgressBarStyleable.RoundProgressBar);
		insideInterval = a.getDimension(StyleableIds.RoundProgressBarStyleable.RoundProgressBar_Inside_Interval, 0);
		paintColor = a.getColor(StyleableIds.RoundProgressBarStyleable.RoundProgressBar_Paint_Color, Color.WHITE);
		paintWidth = a.getDimension(StyleableIds.RoundProgressBarStyleable.RoundProgressBar_Paint_Width, 10);
		showBottom = a.getBoolean(StyleableIds.RoundProgressBarStyleable.RoundProgressBar_Show_Bottom, true);
		fill = a.getBoolean(StyleableIds.RoundProgressBarStyleable.RoundProgressBar_fill, false);
		// The code screen counts tenths of a second, 0 to 599, within each minute.
		max = a.getInteger(StyleableIds.RoundProgressBarStyleable.RoundProgressBar_max, 600);
		// The TypedArray must be recycled once all attributes are read.
		a.recycle();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// Only the stored value changes here; the arc follows on the next onDraw.
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the smaller side, less the inset, less half the stroke, so the stroke
		// stays inside the view; e.g. 200x200 with inset 0 and width 10 gives 100 - 0 - 5 = 95.
		float radius = Math.min(getWidth(), getHeight()) / 2f - insideInterval - paintWidth / 2;
		oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
		paint.setStrokeWidth(paintWidth);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		if (showBottom) {
			paint.setColor(Color.LTGRAY);
			// With fill set, useCenter is true and the full circle becomes a solid disc instead of
			// a ring.
			canvas.drawArc(oval, 0, 360, fill, paint);
		}
		paint.setColor(paintColor);
		// Starting at -90 degrees puts the arc at twelve o'clock; the float multiply comes before
		// the divide, so 300 of 600 gives 360f * 300 / 600 = 180, half a circle.
		canvas.drawArc(oval, -90, 360f * progress / max, fill, paint);
	}
}
