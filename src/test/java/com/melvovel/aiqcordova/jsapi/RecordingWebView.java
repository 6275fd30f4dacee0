package com.melvovel.aiqcordova.jsapi;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** ShadowWebView that keeps every URL loaded into a WebView, so no answer is missed between two looks. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so it is shared by every WebView and outlives a test; Page.open clears it. Page
     * reads it under its lock.
     */
    static final List<String> LOADED = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        // Recorded before the load, so every URL is kept even if the shadow's own handling
        // replaces it.
        LOADED.add(url);
        super.loadUrl(url, headers);
    }
}
