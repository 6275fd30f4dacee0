/*
 * Hosts one launched web application in a Cordova web view and links it to native code. The
 * constructor creates the document and message managers, registers eleven JavaScript bridges and
 * installs custom chrome and view clients on the engine's WebView. startApplication reads a launch
 * Intent and loads the start URL. pauseApplication writes application and bridge state into a
 * Bundle, which resumeApplication reads back to reload the last finished page. Activity results go
 * out under increasing request codes and come back to the bridges in registration order, held
 * until the pause/resume controller reports that startup has finished. Static fields keep the
 * running flag, application ID and title for every instance.
 */
package com.melvovel.aiqcordova.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.melvovel.aiqcordova.jsapi.Bridge;
import com.melvovel.aiqcordova.jsapi.ClientBridge;
import com.melvovel.aiqcordova.jsapi.ContextBridge;
import com.melvovel.aiqcordova.jsapi.CoreBridge;
import com.melvovel.aiqcordova.jsapi.DataSyncBridge;
import com.melvovel.aiqcordova.jsapi.DeviceBridge;
import com.melvovel.aiqcordova.jsapi.DirectBridge;
import com.melvovel.aiqcordova.jsapi.ExternalBridge;
import com.melvovel.aiqcordova.jsapi.ImagingBridge;
import com.melvovel.aiqcordova.jsapi.IntercomBridge;
import com.melvovel.aiqcordova.jsapi.LocalStorageBridge;
import com.melvovel.aiqcordova.jsapi.MessagingBridge;
import com.melvovel.aiqcordova.ui.WebViewActivityBase;
import com.melvovel.aiqcordova.ui.navbar.NavigationBar;
import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.DocumentManager;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.managers.MessageManager;
import com.melvovel.aiqcore.managers.MessageManagerImpl;
import com.melvovel.aiqcore.networking.ConnectionMonitor;
import com.melvovel.aiqcore.ui.keyboard.KeyboardDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Controls the Web view.
 */
public final class WebViewController {

	/**
	 * Application ID key.
	 */
	public final static String APPLICATION_ID_KEY = "applicationId";
	
	/**
	 * Icon key.
	 */
	public final static String ICON_KEY = "icon";
	
	/**
	 * Initial URL key.
	 */
	public final static String INITIAL_URL_KEY = "startUrl";
	
	/**
	 * Mock key.
	 */
	public final static String MOCK_MODE = "mock";
	
	/**
	 * Solution key.
	 */
	public final static String SOLUTION_KEY = "solution";
	
	/**
	 * Title key.
	 */
	public final static String TITLE_KEY = "title";
	
	/**
	 * URL key.
	 */
	public final static String URL_KEY = "url";
	
	private static final String TAG = WebViewController.class.getSimpleName();
	
	/**
	 * The JavaScript namespace prefix.
	 */
	private static final String JS_NAMESPACE_PREFIX = "aiqInternal";
	
	/**
	 * Static, so it is shared by all controllers: startApplication and resumeApplication set it,
	 * and pauseApplication and finish clear it.
	 */
	private static boolean isRunning = false;
	
	/*
	 * The connection monitor.
	 */
	private final ConnectionMonitor connectionMonitor;
	
	/*
	 * The starting activity.
	 */
	private final WebViewActivityBase activity;
	
	/*
	 * The Cordova web view for the application.
	 */
	private final CordovaWebView appView;
	
	/*
	 * List of all bridges.
	 */
	private final ArrayList<Bridge> bridges = new ArrayList<Bridge>();
	
	/*
	 * The current application ID.
	 */
	private static String applicationId;
	
	/*
	 * Last finished URL.
	 */
	private String lastFinishedUrl;
	
	/*
	 * Handler object.
	 */
	private final Handler handler = new Handler();
	
	/*
	 * The URL where the WebView navigates to the application.
	 */
	private String startUrl;
	
	/*
	 * Controls the pause/resume management.
	 */
	private final PauseResumeController pauseResumeController;
	
	/*
	 * Nav bar manager.
	 */
	private final NavigationBar navigationBar;
	
	/*
	 * Keyboard detector reference.
	 */
	private final KeyboardDetector keyboardDetector;
	
	/*
	 *Queue that holds the pending command 
	 */
	private final ConcurrentLinkedQueue<String> pendingCommands = new ConcurrentLinkedQueue<String>();
	
	/*
	 * Document manager object.
	 */
	private DocumentManager documentManager;
	
	/*
	 * Message Manager object.
	 */
	private MessageManager messageManager;
	
	/**
	 * Holds at most one undelivered result, so a newer result replaces an older one that has not
	 * been delivered yet.
	 */
	private PendingActivityResult pendingActivityResult;
	
	/**
	 * Request codes start at 100 and grow by one for each startActivityForResult call, and they
	 * are never reset.
	 */
	private int nextRequestCode = 100;
	private final String solution;
	private static String lastTitle;
	/**
	 * Replies stored by id; a second setResponse with the same id overwrites the first.
	 */
	private HashMap<String, String> responses = new HashMap<String, String>();
	private boolean lastMockMode;

	private String iconPath;

	/**
	 * Set once by destroy. After that, loads are ignored, activity results are dropped and start
	 * or resume throw.
	 */
	private boolean isDestroyed;

	/**
	 * Immutable snapshot of an activity result, kept until a bridge can handle it.
	 */
	private static class PendingActivityResult {
		private final int requestCode;
		private final int resultCode;
		private final Intent data;

		public PendingActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}
	
	/**
	 * Create a WebViewController instance.
	 * 
	 * @param starterActivity The starting activity.
	 * @param appView The Cordova web view.
	 * @param solution Solution string.
	 */
	public WebViewController(final WebViewActivityBase starterActivity, CordovaWebView appView, KeyboardDetector keyboardDetector,String solution) {
	    this.activity = starterActivity;
	    this.solution = solution;
		connectionMonitor = new ConnectionMonitor(starterActivity);
		navigationBar = new NavigationBar(starterActivity);
		pauseResumeController = new PauseResumeController(this);
		this.appView = appView;
		this.keyboardDetector = keyboardDetector;
		// Must run before the bridges are built, because MessagingBridge receives messageManager
		// and documentManager, which would still be null here otherwise.
		setupManagers();
		
		CoreBridge coreBridge = new CoreBridge(this, solution, pauseResumeController);
		ClientBridge clientBridge = new ClientBridge(this, solution, navigationBar);
		DataSyncBridge dataSyncBridge = new DataSyncBridge(this, solution);
		DeviceBridge deviceBridge = new DeviceBridge(this, solution, connectionMonitor);
		ImagingBridge imagingBridge = new ImagingBridge(this, solution);
		
		ExternalBridge externalBridge = new ExternalBridge(this, solution);
		ContextBridge contextBridge = new ContextBridge(this, solution);
		MessagingBridge messagingBridge = new MessagingBridge(this, solution, messageManager, documentManager);
		DirectBridge directBridge = new DirectBridge(this, solution);
		LocalStorageBridge localStorageBridge = new LocalStorageBridge(this, solution);
		IntercomBridge intercomBridge = new IntercomBridge(this, solution);

		// Registration order is the order used later by destroy, state save and restore, and
		// activity result dispatch, so the first registered bridge gets first claim on results.
		addBridge(coreBridge, "Core");
		addBridge(clientBridge, "Client");
		addBridge(dataSyncBridge, "DataSync");
		addBridge(deviceBridge, "Device");
		addBridge(imagingBridge, "Imaging");
		addBridge(externalBridge, "External");
        addBridge(contextBridge, "Context");
        addBridge(messagingBridge, "Messaging");
        addBridge(directBridge, "Direct");
        addBridge(localStorageBridge, "LocalStorage");
        addBridge(intercomBridge, "Intercom");

		// Setup Chrome and Webview Clients.
		SystemWebViewEngine systemWebEngine = (SystemWebViewEngine) this.appView.getEngine();
		// Assumes the Cordova engine is a SystemWebViewEngine; any other engine makes this cast
		// throw ClassCastException.
		final WebView systemWebView = (WebView) systemWebEngine.getView();
        systemWebView.setWebChromeClient(new AiqWebChromeClient(systemWebEngine));
        systemWebView.setWebViewClient(new AiqWebViewClient(this, systemWebEngine));	
	}
	
	public static boolean isRunning() {
		return isRunning;
	}

	/**
	 * Get the current context.
	 * 
	 * @return the current context.
	 */
	public Context getContext() {
		return activity;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that built the controller, so
	 * every post lands on that thread.
	 */
	public Handler getHandler() {
		return handler;
	}
	
	public static String getCurrentApplicationId() {
	    return applicationId;
	}
	
	public static String getLastTitle() {
		return lastTitle;
	}
	
	/**
	 * Destroy the controller.
	 */
	public void destroy() {
		// Makes destroy idempotent, so the connection monitor, bridges and web view are torn down
		// at most once.
		if (isDestroyed) {
			return;
		}
		isDestroyed = true;
		
		connectionMonitor.destroy();
		
		for (Bridge bridge : bridges) {
			bridge.destroy();
		}
		appView.handleDestroy();
	}
	
	/**
	 * Load URL in the Web view.
	 * 
	 * @param url the URL to load
	 */
    public void loadUrl(String url) {
        // Null or empty URLs are ignored. The debug log shows at most 100 characters, so a
        // 250-character URL is logged as its first 100.
        if (!isDestroyed && !TextUtils.isEmpty(url)) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
              Log.d(TAG, "Loading [url]: [" + url.substring(0, Math.min(100, url.length())) + "]");
          }

          appView.loadUrl(url);
        }
    }

    /**
     * Loads the URL on the handler, or queues it while the keyboard is visible.
     */
    public void invokeLoadUrl(final String url) {
      if (isDestroyed) {
        return;
      }

      // While the keyboard is open, queue the URL instead of loading it.
      if (keyboardDetector.isKeyboardVisible()) {
        pendingCommands.offer(url);
      } else {
        // Posting defers the load to the handler's thread and runs it after the current call
        // returns.
        handler.post(new Runnable() {
          @Override
          public void run() {
            loadUrl(url);
          }
        });
      }
    }
	
	public void startApplication(Intent intent) {
		if (isDestroyed) {
			throw new UnsupportedOperationException("Can't start an application after WebView has been destroyed");
		}
		
		// Overwrites the static ID and title, so any earlier application's values are lost.
		applicationId = intent.getStringExtra(APPLICATION_ID_KEY);
		lastTitle = intent.getStringExtra(TITLE_KEY);
		lastMockMode = intent.getBooleanExtra(MOCK_MODE, false);
		
		// Runs before the log line so that iconPath reflects the new icon. If there is no action
		// bar, iconPath keeps its previous value.
		trySetApplicationIcon(intent.getStringExtra(ICON_KEY));
		
		String url = intent.getStringExtra(URL_KEY);
		Log.i(TAG, "Starting application [applicationId, title, url, iconPath]: [" + applicationId + ", " + lastTitle + ", " + url + ", " + ((iconPath != null) ? iconPath : "(null)") + "]");

        setActionBarTitle(lastTitle);
		// Tells the pause/resume controller that this is a fresh start and not a restore.
		pauseResumeController.setResuming(false);
		
		// Clear the cache.
		appView.clearCache();
		
		startUrl = url + "#/";
		loadUrl(startUrl);
		isRunning = true;
	}
	
	public void resumeApplication(Bundle savedInstanceState) {
		if (isDestroyed) {
			throw new UnsupportedOperationException("Can't start an application after WebView has been destroyed");
		}
		
		// Reads back the keys written by pauseApplication. A Bundle that lacks a key yields null,
		// or false for the mock flag.
		applicationId = savedInstanceState.getString(APPLICATION_ID_KEY);
		trySetApplicationIcon(savedInstanceState.getString(ICON_KEY));
		
		lastFinishedUrl = savedInstanceState.getString(URL_KEY);
		startUrl = savedInstanceState.getString(INITIAL_URL_KEY);
		lastTitle = savedInstanceState.getString(TITLE_KEY);
		lastMockMode = savedInstanceState.getBoolean(MOCK_MODE);
		
		Log.i(TAG, "Resuming application [applicationId, title, url, iconPath]: [" + applicationId + ", " + lastTitle + ", " + lastFinishedUrl + ", " + ((iconPath != null) ? iconPath : "(null)") + "]");
		
		// Bridge state is keyed by each bridge's simple class name. Bridges with no saved Bundle
		// are left untouched.
		for (Bridge bridge : bridges) {
			String bridgeName = bridge.getClass().getSimpleName();
			Bundle state = savedInstanceState.getBundle(bridgeName);
			if (state != null) {
				Log.d(TAG, "Restoring bridge state [bridge, size]: [" + bridgeName + ", " + state.size() + "]");
				bridge.restoreInstanceState(state);
			}
		}
		
		setActionBarTitle(lastTitle);
        pauseResumeController.setResuming(true);
		// Reloads the last finished page, not the start URL. If none was saved, loadUrl ignores
		// the null.
		loadUrl(lastFinishedUrl);
		isRunning = true;
	}

	public void resumeCordova() {
		Log.d(TAG, "Sending resume event to CordovaWebView");
		appView.handleResume(true);
	}
	
	/*
	 * Notifies Cordova and its plugins of the pause.
	 */
	public void pauseCordova() {
		Log.d(TAG, "Sending pause event to CordovaWebView");
		appView.handlePause(true);
	}

	/**
	 * Pause the currently running application.
	 */
	public void pauseApplication(Bundle savedInstanceState) {
		Log.i(TAG, "Pausing application [applicationId, url, iconPath]: [" + applicationId + ", " + lastFinishedUrl + ", " + ((iconPath != null) ? iconPath : "(null)") + "]");
		// Cordova and its plugins receive the pause before any state is written.
		pauseCordova();
		
		// These application-level keys are saved whether or not pause/resume is supported. Only
		// bridge state depends on beginPause.
		savedInstanceState.putString(APPLICATION_ID_KEY, applicationId);
		savedInstanceState.putString(ICON_KEY, iconPath);
		savedInstanceState.putString(URL_KEY, lastFinishedUrl);
		savedInstanceState.putString(INITIAL_URL_KEY, startUrl);
		savedInstanceState.putString(TITLE_KEY, lastTitle);
		savedInstanceState.putString(SOLUTION_KEY, solution);
		savedInstanceState.putBoolean(MOCK_MODE, lastMockMode);
		
		// When beginPause returns false, no bridge Bundles are written, so a later resume restores
		// no bridge state.
		if (pauseResumeController.beginPause()) {
			for (Bridge bridge : bridges) {
				Bundle bridgeState = bridge.saveInstanceState();
				if (bridgeState != null) {
					String bridgeName = bridge.getClass().getSimpleName();
					Log.d(TAG, "Saving bridge state [bridge, size]: [" + bridgeName + ", " + bridgeState.size() + "]");
					savedInstanceState.putBundle(bridgeName, bridgeState);
				}
			}
		} else {
			Log.i(TAG, "Application does not support pause/resume, not saving state");
		}
		
		isRunning = false;
	}

	/**
	 * Lets every bridge clean up first, then ends the activity through the handler so that this
	 * call returns before the activity closes.
	 */
	public void finish() {
		Log.d(TAG, "finish");
		for (Bridge bridge : bridges) {
			bridge.cleanup();
		}
		isRunning = false;
		getHandler().post(new Runnable() {
			@Override
			public void run() {
         activity.endActivity();
			}
		});
	}

	public int startActivityForResult(Intent intent) {
		// Post-increment, so the first call returns 100 and the next returns 101. Callers keep the
		// returned code to match the result later.
		int requestCode = nextRequestCode++;
		activity.startActivityForResult(intent, requestCode);
		return requestCode;
	}

	public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (isDestroyed) {
			return;
		}
		
		Log.d(TAG, "Received activity result [requestCode, resultCode]: [" + requestCode + ", " + resultCode + "]");
		
		// Stored even when delivery is deferred, so a result that arrives during startup waits
		// until invokePendingActivityResult is called.
		pendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
		if (pauseResumeController.hasFinishedStartup()) {
			invokePendingActivityResult();
		}
	}
	
	/**
	 * Synchronized, and the field is cleared before dispatch, so a stored result is delivered at
	 * most once. The first bridge that returns true stops the loop.
	 */
	public synchronized void invokePendingActivityResult() {
		if (pendingActivityResult == null) {
			return;
		}
		
		PendingActivityResult result = pendingActivityResult;
		pendingActivityResult = null;
		
		Log.d(TAG, "Invoking activity result [requestCode, resultCode]: [" + result.requestCode + ", " + result.resultCode + "]");
		
		for (Bridge bridge : bridges) {
			if (bridge.handleActivityResult(result.requestCode, result.resultCode, result.data)) {
				Log.d(TAG, "Activity result captured by [bridge]: [" + bridge.getClass().getSimpleName() + "]");
				return;
			}
		}
		
		Log.w(TAG, "Received an activity result, but it was not handled by any bridge [requestCode, resultCode]: [" + result.requestCode + ", " + result.resultCode + "]");
	}

	/**
	 * Gets pending command to load url.
	 * 
	 * @return the queued command
	 */
	public String getPendingCommand() {
		// FIFO poll that returns null once the queue is empty, so each queued URL is handed out
		// once.
		return pendingCommands.poll();
	}

	public File getTemporaryFolder() {
		return getContext().getCacheDir();
	}

	public NavigationBar getNavigationBar() {
		return navigationBar;
	}

	public String getApplicationBaseURL() {
		Uri appStartUri = Uri.parse(startUrl);
		File path = new File(appStartUri.getPath());
		return "file://" + (path.isFile() ? path.getParentFile() : path);
	}

    public File getApplicationBaseDirectory() {
        // Resolves to filesDir/accountHash/solution/applicationId. For example, hash "h1",
        // solution "s" and ID "a" give filesDir/h1/s/a.
        AiqAccount account = AiqAccountManagerImpl.getInstance().getAccount();

        String subDirectory = getSolutionForApplication() + File.separator + getCurrentApplicationId();
        return new File(new File(activity.getFilesDir(), account.getHashCode()), subDirectory);
    }

    public String getSolutionForApplication() {
        return solution;
    }

	public void setResponse(String id, String response) {
		responses.put(id, response);
	}

	public boolean hasResponse(String id) {
		return responses.containsKey(id);
	}

	/**
	 * Returns null when no reply is stored for the id.
	 */
	public String removeResponse(String id) {
		return responses.remove(id);
	}

    /**
     * The JavaScript name is the prefix plus the given name, for example "aiqInternalCore", and
     * the bridge also joins the list used for lifecycle and result dispatch.
     */
    public <T extends Bridge> void addBridge(final T bridge, final String bridgeName) {
        ((WebView) this.appView.getEngine().getView()).addJavascriptInterface(bridge, JS_NAMESPACE_PREFIX + bridgeName);
        bridges.add(bridge);
    }

	public void trySetApplicationTitle(final String title) {
		// The action bar update is posted to the main Looper, so callers on other threads may use
		// this. lastTitle is set at once, before the post runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				setActionBarTitle(title);
			}
		});
		lastTitle = title;
	}

	protected void setLastFinishedUrl(String url) {
		lastFinishedUrl = url;
	}

	/**
	 * A null icon sets a transparent logo instead of clearing it. iconPath changes only when an
	 * action bar exists.
	 */
	protected void trySetApplicationIcon(String icon) {
		ActionBar bar = activity.getSupportActionBar();
		if (bar != null) {
			iconPath = icon;
			if (icon == null) {
				bar.setLogo(new ColorDrawable(Color.TRANSPARENT));
			} else {
				bar.setLogo(Drawable.createFromPath(icon));
			}
		}
	}

	private boolean isOnStartPage() {
		// Compares with the stored start URL, which includes the "#/" suffix, so only a finished
		// URL with the same suffix counts as the start page.
		return startUrl.equals(lastFinishedUrl);
	}

	private void setupManagers() {
		 documentManager = new DocumentManagerImpl(activity);
		 messageManager = new MessageManagerImpl(activity);
	}

	/**
	 * lastTitle changes here only when an action bar exists. Without one, both the title and
	 * lastTitle stay as they were.
	 */
	private void setActionBarTitle(String title) {
		android.support.v7.app.ActionBar bar = activity.getSupportActionBar();
		if (bar != null) {
			bar.setTitle(title);
			lastTitle = title;
		}
	}
}
