package com.melvovel.aiqcore.networking;

import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManager;
import com.melvovel.aiqcore.utils.WebUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Interceptor for HTTP 401 responses. A 401 to a request made with the current account's token
 * means the backend no longer accepts that token, so the account is removed and the user has to
 * log in again. The response is handed on unchanged.
 */
public final class UnauthorizedInterceptor implements Interceptor {
    private static final String TAG = UnauthorizedInterceptor.class.getSimpleName();

    private final AiqAccountManager accountManager;

    public UnauthorizedInterceptor(AiqAccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());

        // Other status codes never touch the account.
        if (response.code() == WebUtils.HTTP_CODE_UNAUTHORIZED) {
            AiqAccount account = accountManager.getAccount();
            // Only a request that carried the current token tells something about the account; a
            // failed login or a request made with an older token does not.
            String authorization = chain.request().header("Authorization");
            // Match is exact, prefix included: "BEARER " plus the token. A header with any other
            // prefix or token, or no signed-in account, leaves the account alone.
            if (account != null && authorization != null && authorization.equals("BEARER " + account.getToken())) {
                Log.w(TAG, "The backend rejected the account's token, removing the account [url]: [" + chain.request().url() + "]");
                // After this, later requests have no account to take a token from until the user
                // logs in again.
                accountManager.removeAccount();
            }
        }

        return response;
    }
}
