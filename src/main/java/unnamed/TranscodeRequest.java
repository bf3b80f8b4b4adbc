package unnamed;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestTracker;

/**
 * A request whose model is loaded through a given model loader and transcoded to one class.
 */
public class TranscodeRequest<ModelType, DataType, ResourceType> extends RequestBuilder<ModelType, DataType, ResourceType, ResourceType> {

	TranscodeRequest(Context context, Glide engine, Class<ModelType> modelClass,
			ModelLoader<ModelType, DataType> modelLoader, Class<DataType> dataClass,
			Class<ResourceType> resourceClass, RequestTracker requestTracker, Lifecycle lifecycle,
			RequestManager.TargetTracker targetTracker) {
		super(context);
	}
}
