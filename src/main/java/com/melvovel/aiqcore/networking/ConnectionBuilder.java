package com.melvovel.aiqcore.networking;

import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccountManager;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Build an HTTP-Connection with OkHttp3. The Builder handles authentication and attaches all the necessary headers.
 * <p/>
 * Example usage:
 * <p/>
 * <code>
 * ConnectionBuilder connBuilder = new ConnectionBuilder();
 * Response response = connBuilder.get("https://api.example/")
 * .body(messageBody)
 * .execute();
 * </code>
 * <p/>
 * You can add headers by using the header builder-method. You can also pass a listener to get progress callbacks
 * while the body is read.
 */
public final class ConnectionBuilder {
    private static final String TAG = ConnectionBuilder.class.getSimpleName();

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    public static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static OkHttpClient httpClient;
    private static AiqAccountManager accountManager;

    private static final Object lock = new Object();

    /**
     * The shared client and account manager are created once under lock and reused by every
     * builder.
     */
    public ConnectionBuilder() {
        synchronized (lock) {
            if (accountManager == null) {
                accountManager = AiqAccountManagerImpl.getInstance();
            }
            if (httpClient == null) {
                setupHttpClient();
            }
        }
    }

    /**
     * Replaces the static account manager and client for all instances; used to inject a manager.
     */
    protected ConnectionBuilder(AiqAccountManager accountManager) {
        ConnectionBuilder.accountManager = accountManager;
        setupHttpClient();
    }

    private void setupHttpClient() {
        httpClient = new OkHttpClient.Builder()
            .addInterceptor(new UnauthorizedInterceptor(accountManager))
            .addInterceptor(new GoneInterceptor())
            .build();
    }

    public GetBuilder get(String url) {
        return new GetBuilder(url);
    }

    public PutBuilder put(String url) {
        return new PutBuilder(url);
    }

    public PostBuilder post(String url) {
        return new PostBuilder(url);
    }

    public DeleteBuilder delete(String url) {
        return new DeleteBuilder(url);
    }

    /**
     * Turn an InputStream into a okhttp3 RequestBody
     *
     * @param inputStream The stream to read from
     * @param contentType The content type
     * @return The RequestBody containing the data
     */
    public static RequestBody getRequestBody(final InputStream inputStream, final String contentType) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(contentType);
            }

            @Override
            public void writeTo(BufferedSink bufferedSink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(inputStream);
                    bufferedSink.writeAll(source);
                } finally {
                    // Closing the source also closes the caller's stream, so the body can only be
                    // written once.
                    Util.closeQuietly(source);
                }
            }
        };
    }


    public static abstract class GenericRequestBuilder<B extends GenericRequestBuilder<B>> {
        protected ProgressListener progressListener;
        protected Request.Builder requestBuilder;

        /**
         * Initialize a new connection builder.
         *
         * @param url The URL of the request
         */
        GenericRequestBuilder(String url) {
            requestBuilder = new Request.Builder()
                .url(url);

            // The token is read when the builder is created, not when the request runs.
            if (accountManager.hasAccount()) {
                String token = accountManager.getAccount().getToken();
                if (token != null) {
                    // Uses header, not addHeader, so a later Authorization header replaces this
                    // one.
                    header("Authorization", "BEARER " + token);
                }
            }
        }

        /**
         * Set body of the request.
         *
         * @param requestBody The request body.
         * @return The self object
         */
        public abstract B body(RequestBody requestBody);

        /**
         * Set header of the request.
         *
         * @param key   The key of the header property
         * @param value The value associated with the key
         * @return The self object
         */
        public B header(String key, String value) {
            requestBuilder.header(key, value);
            // Unchecked cast; correct only while each subclass passes itself as B.
            return (B) this;
        }

        /**
         * Add multiple headers to the request.
         *
         * @param headers map of headers
         */
        public B headers(Map<String, String> headers) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
            return (B) this;
        }

        /**
         * Helper for setting the content body to a JSONObject
         *
         * @param jsonObject The JSON body
         */
        public B body(JsonObject jsonObject) {
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
            return body(body);
        }

        /**
         * Set the body of the request to the bytes of a file.
         *
         * @param file        File object
         * @param contentType content type of the file as specified by the protocol.
         */
        public B body(File file, String contentType) {
            RequestBody body = RequestBody.create(MediaType.parse(contentType), file);
            return body(body);
        }

        /**
         * Set the body of the request to the bytes of a inputstream.
         *
         * @param inputStream inputstream
         * @param contentType content type of the bytes as specified by the protocol.
         */
        public B body(InputStream inputStream, String contentType) {
            RequestBody body = ConnectionBuilder.getRequestBody(inputStream, contentType);
            return body(body);
        }

        /**
         * Convenience method for passing a progress listener to the connection
         *
         * @param progressListener The listener to be called when receiving the data
         * @return The self object
         */
        public B onProgress(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return (B) this;
        }

        /**
         * Execute method. This method is synchronous.
         *
         * @return The reponse object
         * @throws IOException if the request could not be executed
         */
        public Response execute() throws IOException {
            return prepareExecute().execute();
        }

        /**
         * Method for executing the call asynchronously.
         *
         * @param callback The callback receiving the response or failure
         * @return The call object associated with the request
         */
        public Call executeAsync(Callback callback) {
            Call call = prepareExecute();
            call.enqueue(callback);
            return call;
        }

        private Call prepareExecute() {
            Request request = requestBuilder.build();
            if (progressListener != null) {
                // A derived client shares the pool of the base client; it adds a per-request
                // interceptor wrapping the body.
                return getProgressedHttpClient().newCall(request);
            } else {
                return httpClient.newCall(request);
            }

        }

        private OkHttpClient getProgressedHttpClient() {
            return httpClient.newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                    }
                }).build();
        }
    }

    /**
     * Builder for GET type requests
     */
    public static class GetBuilder extends GenericRequestBuilder<GetBuilder> {
        public GetBuilder(String url) {
            super(url);
            // GET requests carry no body, so body() in this builder only logs.
            requestBuilder.get();
        }

        @Override
        public GetBuilder body(RequestBody requestBody) {
            Log.w(TAG, "Can't attach a body to a GET request! Ignoring");
            return this;
        }
    }

    /**
     * Builder for PUT type requests
     */
    public static class PutBuilder extends GenericRequestBuilder<PutBuilder> {
        public PutBuilder(String url) {
            super(url);
        }

        @Override
        public PutBuilder body(RequestBody requestBody) {
            requestBuilder.put(requestBody);
            return this;
        }
    }

    /**
     * Builder for POST type requests
     */
    public static class PostBuilder extends GenericRequestBuilder<PostBuilder> {
        public PostBuilder(String url) {
            super(url);
        }

        @Override
        public PostBuilder body(RequestBody requestBody) {
            requestBuilder.post(requestBody);
            return this;
        }
    }

    /**
     * Builder for DELETE type requests
     */
    public static class DeleteBuilder extends GenericRequestBuilder<DeleteBuilder> {
        public DeleteBuilder(String url) {
            super(url);
            requestBuilder.delete();
        }

        @Override
        public DeleteBuilder body(RequestBody requestBody) {
            requestBuilder.delete(requestBody);
            return this;
        }
    }

    /**
     * Custom ResponseBody object to implement progress listening
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                // Wrapped once and cached, so progress totals persist across source() calls.
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // done is true only on the read returning -1; contentLength is -1 when
                    // unknown.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Callback interface for listening to receiving the body of the message (i.e. responseBody).
     */
    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }
}
