package unnamed;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

/**
 * The image engine behind RequestManager: Glide's model loaders and memory caches.
 */
public class ImageLoaderFactory {
	private final Glide glide;

	private ImageLoaderFactory(Glide glide) {
		this.glide = glide;
	}

	public static ImageLoaderFactory get(Context context) {
		return new ImageLoaderFactory(Glide.get(context));
	}

	/**
	 * A request manager that lives as long as the application: its listeners start at once.
	 */
	public static RequestManager create(Context context) {
		return new RequestManager(context, new Lifecycle() {
			@Override
			public void addListener(LifecycleListener listener) {
				listener.onStart();
			}
		}, new RequestManagerTreeNode() {
			@Override
			public Set<com.bumptech.glide.RequestManager> getDescendants() {
				return Collections.emptySet();
			}
		});
	}

	public static <T> ModelLoader<T, InputStream> buildStreamModelLoader(Class<T> modelClass, Context context) {
		return Glide.buildStreamModelLoader(modelClass, context);
	}

	public static <T> ModelLoader<T, ParcelFileDescriptor> buildFileDescriptorModelLoader(Class<T> modelClass,
			Context context) {
		return Glide.buildFileDescriptorModelLoader(modelClass, context);
	}

	public void trimMemory(int level) {
		glide.trimMemory(level);
	}

	public void clearMemory() {
		glide.clearMemory();
	}
}
