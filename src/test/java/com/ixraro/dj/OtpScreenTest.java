package com.ixraro.dj;

import static com.ixraro.dj.Steps.*;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ixraro.dj.progress.RoundProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the code tab shows the code of the current minute, its seconds ring, and syncs time on the circle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtpScreenTest {
	private static final String SN = "8888000011112222";

	private static Bitmap image(String name) {
		Resources res = app().getResources();
		return BitmapFactory.decodeStream(res.openRawResource(res.getIdentifier(name, "drawable", app().getPackageName())))
				.copy(Bitmap.Config.ARGB_8888, true);
	}

	/** A code as the screen draws it: the digit images over num_back, in columns 1 to 6 of 9. */
	private static boolean shows(ImageView view, String code) {
		Bitmap back = image("num_back");
		Canvas canvas = new Canvas(back);
		for (int i = 0; i < 6; i++) {
			canvas.drawBitmap(image("num" + code.charAt(i)), back.getWidth() / 9 * (i + 1), back.getHeight() / 35, null);
		}
		return back.sameAs(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	private static long offset() {
		return config().getLong(str(R.string.StrCfgKeyOffsetTime), 0);
	}

	@Test
	public void showsTheCodeOfTheMinuteAndSyncsTimeOnTheCircle() throws Exception {
		StubEnv.server();
		device(SN, "0123456789abcdef0123456789abcdef", "a00000000000000000000000000c0ffee");
		CYSecurity_ResponseShared home = open(CYSecurity_ResponseShared.class, new Intent().putExtra(str(R.string.StrExtKeyFActive), false));
		// a clock 5 minutes and some off the server's, 54 s into a minute; the code tab draws its code anew
		long appTime = System.currentTimeMillis() - 28800000L;
		config().edit().putLong(str(R.string.StrCfgKeyOffsetTime), 300000 + 54000 - appTime % 60000).commit();
		home.findViewById(R.id.ibPass).performClick();
		ImageView digits = home.findViewById(R.id.iv_passimg);
		String first = code(SN);
		assertTrue(shows(digits, first));
		RoundProgressBar ring = home.findViewById(R.id.progressBar);
		assertTrue(StubEnv.waitFor(() -> Math.abs(ring.getProgress()
				- (System.currentTimeMillis() + offset() - 28800000L) % 60000 / 100) <= 3));
		// the next minute brings its code
		assertTrue(StubEnv.waitFor(() -> !code(SN).equals(first) && shows(digits, code(SN))));

		home.findViewById(R.id.circle_unclick).performClick();
		assertTrue(StubEnv.waitFor(() -> Math.abs(offset()) < 2000));
		assertTrue(StubEnv.waitFor(() -> str(R.string.StrURLTimeResult).equals(ShadowToast.getTextOfLatestToast())));
		home.findViewById(R.id.ibPass).performClick();
		assertTrue(shows(digits, code(SN)));
	}
}
