package com.melvovel.aiqcore.networking;

import android.util.Log;

import com.melvovel.aiqcore.sync.SyncManagerImpl;
import com.melvovel.aiqcore.utils.WebUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Interceptor for HTTP 410 responses. A 410 means the backend no longer holds the sync state the
 * device refers to, so the local sync state is reset and everything is synchronized again. The
 * response is handed on unchanged.
 */
public final class GoneInterceptor implements Interceptor {
    private static final String TAG = GoneInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request runs first; the reset depends only on the status of the response that comes
        // back.
        Response response = chain.proceed(chain.request());

        if (response.code() == WebUtils.HTTP_CODE_GONE) {
            Log.w(TAG, "The backend's sync state is gone, forcing a sync reset [url]: [" + chain.request().url() + "]");
            // This runs on the thread that made the call, before the response goes back to the
            // caller.
            SyncManagerImpl.getInstance().forceSyncReset();
        }

        return response;
    }
}
