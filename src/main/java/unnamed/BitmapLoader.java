/*
 * Decodes a raw image resource into a drawable, and fills an ImageView through a request manager.
 * When no url text is given, it falls back to a default resource id.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {
    /**
     * Holds the latest decode result. Each decodeResource call overwrites it, and the returned
     * drawable wraps that same bitmap.
     */
    private static Bitmap bitmap;

    public static BitmapDrawable decodeResource(Resources resources, AppSettingsManager appSettingsManager, int resId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        InputStream stream = resources.openRawResource(resId);
        bitmap = BitmapFactory.decodeStream(stream, null, options);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * A blank url loads defaultImg directly. Otherwise defaultImg serves as both the placeholder
     * and the error image.
     */
    public static void loadImage(RequestManager imageLoader, String url, int defaultImg, ImageView imageView) {
        if (!StringUtil.isBlank(url)) {
            imageLoader.loadString(url).placeholder(defaultImg).error(defaultImg).into(imageView);
        } else {
            imageLoader.loadInteger(defaultImg).into(imageView);
        }
    }
}
