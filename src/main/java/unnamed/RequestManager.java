/*
 * Binds Glide image requests to a Lifecycle. It registers itself and a connectivity monitor as
 * listeners, so start resumes requests, stop pauses them, destroy clears them, and regaining a
 * network restarts them. Request builders are created for String, Integer or custom model loaders.
 * Each one passes through TargetTracker, which hands it to a RequestListener when one is set.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.manager.ConnectivityMonitor;
import com.bumptech.glide.manager.ConnectivityMonitorFactory;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.manager.RequestTracker;
import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.bumptech.glide.util.Util;

/**
 * 请求管理器,同时管理告诉生命周期和请求生命周期
 * 
 */
public class RequestManager implements LifecycleListener {
    private final Context context;
    private final Lifecycle lifecycle;
    private final RequestTracker requestTracker;
    private final RequestManagerTreeNode treeNode;
    private final TargetTracker targetTracker;
    private final Glide engine;
    private RequestListener listener;

    public RequestManager(Context context, Lifecycle lifecycle,
            RequestManagerTreeNode treeNode) {
        this(context, lifecycle, treeNode, new RequestTracker(),
                new ConnectivityMonitorFactory());
    }

    RequestManager(Context context,
            final Lifecycle lifecycle, RequestManagerTreeNode treeNode,
            RequestTracker requestTracker, ConnectivityMonitorFactory factory) {
        // Only the application context is stored, but Glide.get and the monitor factory still
        // receive the context passed in.
        this.context = context.getApplicationContext();
        this.lifecycle = lifecycle;
        this.treeNode = treeNode;
        this.requestTracker = requestTracker;
        engine = Glide.get(context);
        targetTracker = new TargetTracker();

        ConnectivityMonitor networkMonitor = factory.build(context, new NetworkChangeListener(
                requestTracker));

        // 注册生命周期监听需在主线程进行
        if (Util.isOnBackgroundThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    lifecycle.addListener(RequestManager.this);
                }
            });
        } else {
            lifecycle.addListener(this);
        }

        // The network monitor is added right away, on whatever thread the constructor runs.
        lifecycle.addListener(networkMonitor);
    }

    public void trimMemory(int level) {
        engine.trimMemory(level);
    }

    public void clearMemory() {
        engine.clearMemory();
    }

    public void pauseRequests() {
        // Throws when called off the main thread.
        Util.assertMainThread();
        requestTracker.pauseRequests();
    }

    public void resumeRequests() {
        Util.assertMainThread();
        requestTracker.resumeRequests();
    }

    @Override
    public void onStart() {
        resumeRequests();
    }

    @Override
    public void onStop() {
        pauseRequests();
    }

    @Override
    public void onDestroy() {
        requestTracker.clearRequests();
    }

    public <A, T> ModelRequestBuilder<A, T> buildModelRequest(
            ModelLoader<A, T> modelLoader, Class<T> resourceClass) {
        return new ModelRequestBuilder<A, T>(modelLoader, resourceClass);
    }

    public ModelTypeRequest<String> loadString(String string) {
        return (ModelTypeRequest<String>) getStringRequest().load(string);
    }

    public ModelTypeRequest<String> getStringRequest() {
        return buildRequest(String.class);
    }

    public ModelTypeRequest<Integer> loadInteger(Integer resourceId) {
        return (ModelTypeRequest<Integer>) getIntegerRequest().load(resourceId);
    }

    public ModelTypeRequest<Integer> getIntegerRequest() {
        // Resource-id requests carry the application version signature, so cached images are keyed
        // to the app version.
        return (ModelTypeRequest<Integer>) buildRequest(Integer.class)
                .signature(ApplicationVersionSignature.obtain(context));
    }

    private <T> ModelTypeRequest<T> buildRequest(Class<T> resourceClass) {
        ModelLoader streamModelLoader = Glide
                .buildStreamModelLoader(resourceClass, context);
        ModelLoader fileDescriptorModelLoader = Glide
                .buildFileDescriptorModelLoader(resourceClass, context);

        // Fails when neither a stream nor a file-descriptor loader is registered for the class; a
        // null class skips this check.
        if (resourceClass != null && streamModelLoader == null
                && fileDescriptorModelLoader == null) {
            throw new IllegalArgumentException(
                    "Unknown type "
                            + resourceClass
                            + ". You must provide a Model of a type for which there is a registered ModelLoader, if you are using a custom model, you must first call Glide#register with a ModelLoaderFactory for your custom model class");
        }

        return targetTracker
                .track(new ModelTypeRequest<T>(resourceClass, streamModelLoader,
                        fileDescriptorModelLoader, context, engine,
                        requestTracker, lifecycle, targetTracker));
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> getModelClass(T model) {
        return model != null ? (Class<T>) model.getClass() : null;
    }

    static class NetworkChangeListener implements ConnectivityMonitor.ConnectivityListener {
        private final RequestTracker requestTracker;

        public NetworkChangeListener(RequestTracker requestTracker) {
            this.requestTracker = requestTracker;
        }

        @Override
        public void onConnectivityChanged(boolean isConnected) {
            // Only regaining a connection restarts requests; losing it does nothing.
            if (isConnected) {
                requestTracker.restartRequests();
            }
        }

    }

    public final class ModelRequestBuilder<A, T> {
        private final ModelLoader<A, T> modelLoader;
        private final Class<T> resourceClass;

        ModelRequestBuilder(ModelLoader<A, T> modelLoader,
                Class<T> resourceClass) {
            this.modelLoader = modelLoader;
            this.resourceClass = resourceClass;
        }

        public TypedModelRequest from(A model) {
            return new TypedModelRequest(model);
        }

        public final class TypedModelRequest {
            private final boolean modelSet;
            private final Class<A> modelClass;
            private final A model;

            TypedModelRequest(A model) {
                // modelSet is always true here, so asType always calls load, even with a null
                // model.
                modelSet = true;

                this.model = model;
                modelClass = getModelClass(model);
            }

            public <Z> TranscodeRequest<A, T, Z> asType(
                    Class<Z> transcodedClass) {
                TranscodeRequest<A, T, Z> request = targetTracker.track(new TranscodeRequest<A, T, Z>(
                        context, engine, modelClass, modelLoader,
                        resourceClass, transcodedClass, requestTracker, lifecycle,
                        targetTracker));
                if (modelSet) {
                    request.load(model);
                }
                return request;
            }
        }
    }

    class TargetTracker {
        /**
         * Returns the same builder it was given, so callers can track and keep using it in one
         * expression.
         */
        public <A, X extends RequestBuilder<A, ?, ?, ?>> X track(X target) {
            if (listener != null) {
                listener.track(target);
            }
		return target;
	}
}

public interface RequestListener{
	public <T> void track(RequestBuilder<T, ?, ?, ?> target);
}
}
