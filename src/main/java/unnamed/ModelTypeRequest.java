/*
 * A typed image request that hands only its context on to RequestBuilder, which does all of the
 * loading.
 */
package unnamed;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestTracker;

/**
 * A request for a model of one type, loaded as a drawable.
 */
public class ModelTypeRequest<ModelType> extends RequestBuilder<ModelType, ImageVideoWrapper, GifBitmapWrapper, GlideDrawable> {

	ModelTypeRequest(Class<ModelType> modelClass, ModelLoader streamModelLoader,
			ModelLoader fileDescriptorModelLoader, Context context, Glide engine,
			RequestTracker requestTracker, Lifecycle lifecycle, RequestManager.TargetTracker targetTracker) {
		// Of the constructor arguments, only the context reaches the builder; the model and the
		// drawables are set later through the builder's chained calls.
		super(context);
	}
}
