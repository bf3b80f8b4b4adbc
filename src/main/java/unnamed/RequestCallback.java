package unnamed;

public interface RequestCallback {
    void onResponse(ServerResponse response, ServerRequest request);

    void onError(ErrorInfo errorInfo);

    void onException(Throwable t);
}
