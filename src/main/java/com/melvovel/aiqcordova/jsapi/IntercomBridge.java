/*
 * Forwards event names from the page to the Intercom SDK's logEvent, one call per JavaScript
 * invocation, keeping no state of its own and exposing the Intercom namespace.
 */
package com.melvovel.aiqcordova.jsapi;

import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.WebViewController;

import io.intercom.android.sdk.Intercom;

/**
 * Bridge that maps Java API functions to JS bridge function.
 */
public class IntercomBridge extends Bridge {
	public static final String JS_NAMESPACE = "Intercom";
	
	public IntercomBridge(WebViewController controller, String solution) {
		super(controller, solution);
	}

	@JavascriptInterface
	public void logEvent(String name) {
		Intercom.client().logEvent(name);
	}
}
