package com.melvovel.aiqcordova.web;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class AiqWebViewClient extends SystemWebViewClient {
    private static final String TAG = AiqWebViewClient.class.getSimpleName();
    private WebViewController controller;

    protected AiqWebViewClient(WebViewController controller, SystemWebViewEngine parentEngine) {
        super(parentEngine);
        this.controller = controller;
    }

    @Override
    public void onPageFinished(WebView aWebView, String url) {
        super.onPageFinished(aWebView, url);
        //Limit the shown url to the first 100 characters.
        Log.d(TAG, "Finished loading [url]: [" + url.substring(0, Math.min(100, url.length()))+ "]");
        this.controller.setLastFinishedUrl(url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Any URL containing the name is matched, whatever its host or path.
        if (url.contains("aiq-api.js")) {
            return getAiqJsResponse();
        }
        // Used by platforms before Lollipop; the request-object overload below covers later ones.
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * From Lollipop on, this method handles the request override.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request.getUrl().toString().contains("aiq-api.js")) {
            return getAiqJsResponse();
        }
        return super.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse getAiqJsResponse() {
        try {
            //This serves the aiq-api.js resource in /assets/ as a response, overriding whatever
            //may come from the webserver.
            return new WebResourceResponse(
                "application/javascript", "UTF-8", controller.getContext().getAssets().open("aiq-api.js"));
        } catch (IOException e) {
            //Not able to serve the aiq-api.js file, fallback to do nothing.
            Log.e(TAG, "Couldn't serve aiq-api.js", e);
            // Returning null lets the WebView load the request normally.
            return null;
        }
    }
}
