/*
 * Holds one view's design-space width, height, left and top margins and its layout type code,
 * which LayoutScaler.applyLayout reads.
 */
package unnamed;

import android.view.View;

public class LayoutItem {
	/**
	 * Type codes that LayoutScaler.applyParams matches to choose the LayoutParams class.
	 */
	public static int TYPE_RELATIVE = -1;
	public static int TYPE_LINEAR = -2;
	public static int TYPE_FRAME = -3;
	
	private View view;
	private double width, height, marginLeft, marginTop;
	private int layoutType;
	
	public View getView(){
		return view;
	}
	
	public double getWidth() {
		return width;
	}
	
	public double getHeight() {
		return height;
	}
	
	public double getMarginLeft() {
		return marginLeft;
	}
	
	public double getMarginTop() {
		return marginTop;
	}
	
	public int getLayoutType() {
		return layoutType;
	}
}
