package unnamed;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

/**
 * Makes the screens' image loaders.
 */
public class ImageLoaderFactory {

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
}
