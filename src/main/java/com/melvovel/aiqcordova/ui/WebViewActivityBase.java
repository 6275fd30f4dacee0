/*
 * Abstract activity that hosts Cordova content and acts as its CordovaInterface, letting plugins
 * start activities, receive results and use a shared thread pool. Subclasses supply the layout id,
 * which onCreate sets, and endActivity, which onMessage calls on the "exit" message.
 * startActivityForResult stores the requesting plugin, and onActivityResult later forwards the
 * result to that stored plugin.
 */
package com.melvovel.aiqcordova.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melvovel.aiqcordova.ui.navbar.NavigationBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public abstract class WebViewActivityBase extends AppCompatActivity implements NavigationBar
    .OnNavigationBarButtonsListener, CordovaInterface {

  private static final String TAG = WebViewActivityBase.class.getSimpleName();
  /**
   * A cached pool that grows on demand and reuses idle threads; plugins get it through
   * getThreadPool.
   */
  private final ExecutorService threadPool = Executors.newCachedThreadPool();
  protected CordovaPlugin activityResultCallback = null;
  /**
   * Records the value keepRunning had before an activity that returns a result was started.
   */
  protected boolean activityResultKeepRunning;
  protected boolean keepRunning = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getContentView());
  }

  protected abstract int getContentView();

  public abstract void endActivity();

  @Override
  public void setActivityResultCallback(CordovaPlugin plugin) {
    this.activityResultCallback = plugin;
  }

  @Override
  public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
    Log.i(TAG, "startActivityForResult");
    this.activityResultCallback = command;
    this.activityResultKeepRunning = this.keepRunning;

    // If multitasking turned on, then disable it for activities that return results
    if (command != null) {
      // Cleared only when a plugin requested the result; a null command still records the previous
      // value above.
      this.keepRunning = false;
    }

    // Start activity
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    Log.i(TAG, "onActivityResult");
    // The plugin stays stored after forwarding, so later results also reach it until it is
    // replaced.
    CordovaPlugin callback = this.activityResultCallback;
    if (callback != null) {
      callback.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public Object onMessage(String id, Object data) {
    // Scroll-change messages are left out of the debug log.
    if (!id.equals("onScrollChanged")) {
      Log.d(TAG, "onMessage: " + id + " - " + data);
    }
    if (id.equals("exit")) {
      endActivity();
    }
    // Returns null for every message, including "exit".
    return null;
  }

  @Override
  public Activity getActivity() {
    return this;
  }

  @Override
  public ExecutorService getThreadPool() {
    return this.threadPool;
  }

}
