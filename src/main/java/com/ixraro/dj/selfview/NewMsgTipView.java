package com.ixraro.dj.selfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The new-message dot on the message tab: a red dot while num is above 0, with the count drawn in
 * it when the number is set visible.
 */
public class NewMsgTipView extends View {
	private int num = 0;
	private boolean numVisible = true;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NewMsgTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNum(int num) {
		this.num = num;
		invalidate();
	}

	public int getNum() {
		return num;
	}

	public void setNumVisible(boolean numVisible) {
		this.numVisible = numVisible;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (num <= 0) {
			return;
		}
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		paint.setColor(Color.RED);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
		if (numVisible) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(radius);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(String.valueOf(num), getWidth() / 2f, getHeight() / 2f + radius / 3, paint);
		}
	}
}
