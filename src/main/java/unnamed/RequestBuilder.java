/*
 * Collects an image request through chained setters and loads it with Glide when into is called.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;

/**
 * An image request: the model, placeholder and error drawables and a cache signature, loaded into
 * an ImageView by Glide.
 */
public class RequestBuilder<ModelType, DataType, ResourceType, TranscodeType> {
	/**
	 * Used by into to get a Glide request manager for this context.
	 */
	private final Context context;
	private ModelType model;
	/**
	 * Both ids stay 0 until placeholder or error sets them, and into passes them to Glide as they
	 * stand.
	 */
	private int placeholderId;
	private int errorId;
	private Key signature;

	RequestBuilder(Context context) {
		this.context = context;
	}

	/**
	 * Each setter returns the same builder, so the calls chain and a later call overwrites an
	 * earlier value.
	 */
	public RequestBuilder<ModelType, DataType, ResourceType, TranscodeType> load(ModelType model) {
		this.model = model;
		return this;
	}

	public RequestBuilder<ModelType, DataType, ResourceType, TranscodeType> placeholder(int resourceId) {
		placeholderId = resourceId;
		return this;
	}

	public RequestBuilder<ModelType, DataType, ResourceType, TranscodeType> error(int resourceId) {
		errorId = resourceId;
		return this;
	}

	public RequestBuilder<ModelType, DataType, ResourceType, TranscodeType> signature(Key signature) {
		this.signature = signature;
		return this;
	}

	/**
	 * A fresh Glide request is built from the stored fields on every call, so the builder can be
	 * reused for more views.
	 */
	public void into(ImageView view) {
		DrawableRequestBuilder<ModelType> request = Glide.with(context).load(model)
				.placeholder(placeholderId).error(errorId);
		// The signature is applied only when one was set.
		if (signature != null) {
			request.signature(signature);
		}
		request.into(view);
	}
}
