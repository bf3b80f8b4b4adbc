/*
 * Runs the launcher screen against the stub server and the broker, and waits up to ten seconds for
 * the privacy agreement dialog fragment. It then prints the shown texts of the window and the
 * dialog. Both are rendered into one 480 by 800 bitmap, with the dialog over the screen, and saved
 * as a PNG.
 */
package com.ixraro.dj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run command (not part of the test suite): opens the launcher activity
 * CYSecurity_Welcome against the stub server and a local mosquitto broker, prints the visible texts of the first screen and its
 * dialog, and writes a screenshot to target/screen-welcome.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubEnv.server();
		StubEnv.broker();
		CYSecurity_Welcome welcome = Robolectric.buildActivity(CYSecurity_Welcome.class).setup().get();
		// waitFor's result is ignored, so after a timeout the fragment may be missing; the null
		// check below covers that case.
		StubEnv.waitFor(() -> welcome.getSupportFragmentManager().findFragmentByTag("UserPrivacyAgreementDialog") != null);
		View screen = welcome.getWindow().getDecorView();
		System.out.println("== " + welcome.getClass().getSimpleName());
		printTexts(screen);
		DialogFragment privacy = (DialogFragment) welcome.getSupportFragmentManager()
				.findFragmentByTag("UserPrivacyAgreementDialog");
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		draw(screen, canvas, 480, View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		if (privacy != null) {
			System.out.println("== dialog " + privacy.getClass().getSimpleName());
			printTexts(privacy.getView());
			// The dialog is shifted 40 px right and 160 px down and drawn 400 px wide, which
			// leaves 40 px on each side of the 480 px bitmap. Its height is capped at 480, so it
			// ends by y = 640.
			canvas.translate(40, 160);
			draw(privacy.getView(), canvas, 400, View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
		}
		// The target directory must already exist, or opening the stream fails.
		try (FileOutputStream out = new FileOutputStream("target/screen-welcome.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen-welcome.png");
	}

	private static void draw(View view, Canvas canvas, int width, int heightSpec) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
		// Lays the view out at the origin with its measured size. The canvas translation, not the
		// layout, is what places the dialog.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(canvas);
	}

	private static void printTexts(View view) {
		// A view that is not shown is skipped along with all its children. Any TextView subclass
		// with text, such as a button, is printed.
		if (view == null || !view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
