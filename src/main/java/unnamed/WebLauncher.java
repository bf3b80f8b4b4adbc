package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WebLauncher {

	/**
	 * Opens the page in the browser with ACTION_VIEW.
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
