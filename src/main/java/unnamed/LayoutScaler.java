/*
 * Resizes views from a fixed design canvas to the real screen. The constructor reads the display
 * metrics and derives a scale factor for each axis. applyLayout turns each LayoutItem's size and
 * margins into pixels and sets matching LayoutParams, and scaleTextSize converts text sizes.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

public class LayoutScaler {
	private double screenWidth;
	private double screenHeight;
	private double densityDpi; // 像素密度
	private double dpRatio; // DP缩放比例
	
	public double scaleX, scaleY; // 坐标缩放比例
	public double designWidth, designHeight;
	
	private double width, height, marginLeft, marginTop;
	private double pixelWidth, pixelHeight, pixelMarginLeft, pixelMarginTop;
	private int layoutType; 
	private Activity activity;
	private View view;
	
	public LayoutScaler(Activity parent, double w, double h) {
		activity = parent;
		readDisplayMetrics();
		designWidth = w;
		designHeight = h;
		// A 720 x 1280 design on a 1080 x 1920 screen gives scaleX and scaleY of 1.5; a zero
		// design size gives infinity.
		scaleX = screenWidth / designWidth;
		scaleY = screenHeight / designHeight;
	}

	private void readDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		densityDpi = dm.densityDpi;
		// 160 dpi divided by the screen density, for example 1/3 at 480 dpi.
		dpRatio = (double) DisplayMetrics.DENSITY_DEFAULT / densityDpi;
	}

	public void applyLayout(List<LayoutItem> items) {
		// Shared fields carry each item through computeSizes and applyParams, so items are handled
		// strictly one after another.
		for (int i=0;i<items.size();i++) {
			view = items.get(i).getView();
			width = items.get(i).getWidth();
			height = items.get(i).getHeight();
			marginLeft = items.get(i).getMarginLeft();
			marginTop = items.get(i).getMarginTop();
			computeSizes();
			pixelMarginLeft = marginLeft * scaleX;
			pixelMarginTop = marginTop * scaleY;
			layoutType = items.get(i).getLayoutType();
			applyParams();
		}
	}
	
	private void computeSizes() {
		// WRAP_CONTENT (-2) and MATCH_PARENT (-1) pass through unscaled so that they keep their
		// meaning.
		if (width != ViewGroup.LayoutParams.WRAP_CONTENT && width != ViewGroup.LayoutParams.MATCH_PARENT) {
			pixelWidth = width * scaleX;
		} else {
			pixelWidth = width;
		}
		if (height != ViewGroup.LayoutParams.WRAP_CONTENT && height != ViewGroup.LayoutParams.MATCH_PARENT) {
			pixelHeight = height * scaleY;
		} else {
			pixelHeight = height;
		}
	}
	
	private void applyParams() {
		if (layoutType == LayoutItem.TYPE_LINEAR) {
			// The int casts truncate, so 100.7 pixels becomes 100, and the right and bottom
			// margins are always 0. A layout type that matches none of the three codes leaves the
			// view unchanged.
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams((int) pixelWidth, (int) pixelHeight);
			ll.setMargins((int) pixelMarginLeft, (int) pixelMarginTop, 0, 0);
			view.setLayoutParams(ll);
		}
		if (layoutType == LayoutItem.TYPE_RELATIVE) {
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams((int) pixelWidth, (int) pixelHeight);
			rl.setMargins((int) pixelMarginLeft, (int) pixelMarginTop, 0, 0);
			view.setLayoutParams(rl);
		}
		if (layoutType == LayoutItem.TYPE_FRAME) {
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) pixelWidth, (int) pixelHeight);
			fl.setMargins((int) pixelMarginLeft, (int) pixelMarginTop, 0, 0);
			view.setLayoutParams(fl);
		}
	}
	
	public float scaleTextSize(double size) {
		// With a size of 40, scaleX 1.5 and dpRatio 1/3, the result is 40 * 1.5 / 3 / 2 = 10.
		return (float) (size * scaleX * dpRatio) / 2.0f;
	}
}
