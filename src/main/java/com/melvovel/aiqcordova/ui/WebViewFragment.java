/*
 * Builds a Cordova web view from the app's Cordova config, places it in a keyboard-sensitive
 * layout and gives it, along with the intent's "solution" extra, to a WebViewController.
 * newInstance stores the launching Intent in the arguments, and onCreateView reads it back.
 * Preferences and plugin entries are loaded before the engine is created, because both the engine
 * and init need them. onViewCreated then starts or resumes the application depending on saved
 * state. The later lifecycle callbacks forward to the controller, and isCreated keeps the first
 * onResume from calling resumeCordova.
 */
package com.melvovel.aiqcordova.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melvovel.aiqcordova.R;
import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.ui.keyboard.KeyboardSensitiveLayout;

import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

public class WebViewFragment extends Fragment {
  private static final String TAG = WebViewFragment.class.getSimpleName();
  private static final String INTENT_KEY = "intent";
  protected WebViewController controller;
  /**
   * Filled by loadCordovaPrefs and passed to the web view's init.
   */
  protected ArrayList<PluginEntry> pluginEntries;
  private CordovaPreferences cordovaPreferences;
  private KeyboardSensitiveLayout keyboardLayout;
  private Intent intent;
  /**
   * True from onCreateView until the first onResume that follows it.
   */
  private boolean isCreated;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
      savedInstanceState) {
    View view = inflater.inflate(R.layout.webapp_screen, container, false);
    // Needs arguments to have been set, as newInstance does.
    intent = getArguments().getParcelable(INTENT_KEY);

    // Cordova's config parser
    loadCordovaPrefs();

    // Create the webview
    CordovaWebView cordovaWebView = makeCordovaWebView();
    keyboardLayout = (KeyboardSensitiveLayout) view.findViewById(R.id.webview_root);
    // The id and layout params are set before the view is added to the layout.
    initializeWebView(cordovaWebView);
    keyboardLayout.addView(cordovaWebView.getView());
    cordovaWebView.getView().requestFocusFromTouch();

    String solution = null;
    // When the extra is missing, an error is logged and the controller receives a null solution.
    if (intent != null && intent.hasExtra("solution")) {
      solution = intent.getStringExtra("solution");
    } else {
      Log.e(TAG, "Solution extra not found in Intent!");
    }

    // Initialize AIQ Controller
    controller = new WebViewController((WebViewActivityBase) getActivity(), cordovaWebView,
        keyboardLayout, solution);

    isCreated = true;
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // A saved Bundle means the fragment is being recreated, so the controller restores from it
    // instead of starting fresh from the intent.
    if (savedInstanceState != null) {
      controller.resumeApplication(savedInstanceState);
    } else {
      controller.startApplication(intent);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The title is refreshed only while an account exists.
    if (AiqAccountManagerImpl.getInstance().hasAccount()) {
      updateTitle();
    }
    // The first resume after onCreateView skips resumeCordova because onViewCreated has just
    // started or resumed the application; any later resume does call it.
    if (isCreated) {
      isCreated = false;
    } else {
      controller.resumeCordova();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    controller.pauseApplication(outState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Detaches the web view from the layout before the controller is destroyed.
    keyboardLayout.removeAllViews();
    controller.destroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    controller.handleActivityResult(requestCode, resultCode, intent);
  }

  public WebViewController getController() {
    return controller;
  }

  public void updateTitle() {
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      // The title comes from WebViewController's static getLastTitle, not from this fragment.
      actionBar.setTitle(WebViewController.getLastTitle());
    }
  }

  @SuppressLint("NewApi")
  protected void initializeWebView(CordovaWebView cordovaWebView) {
    // View.generateViewId needs API 17, which is what the NewApi suppression covers.
    cordovaWebView.getView().setId(View.generateViewId());
    cordovaWebView.getView().setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    // Without an account the hash is an empty string.
    cordovaWebView.setAiqUserHash(getAiqUserHash());

    // init runs at most once for a given web view.
    if (!cordovaWebView.isInitialized()) {
      cordovaWebView.init((WebViewActivityBase) getActivity(), pluginEntries, cordovaPreferences);
    }

    // AIQ additions
    WebView vw = (WebView) cordovaWebView.getEngine().getView();
    WebSettings settings = vw.getSettings();
    settings.setAppCacheEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
    // Both branches enable universal file-URL access and the default cache mode; only the default
    // branch, meaning any SDK other than the three Jelly Bean codes, can turn on remote debugging,
    // and only for a debuggable app.
    switch (Build.VERSION.SDK_INT) {
      case Build.VERSION_CODES.JELLY_BEAN_MR1:
      case Build.VERSION_CODES.JELLY_BEAN_MR2:
      case Build.VERSION_CODES.JELLY_BEAN:
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        break;
      default:
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
          WebView.setWebContentsDebuggingEnabled(true);
        }
        break;
    }
  }

  public static WebViewFragment newInstance(Intent intent) {
    // Using this factory is what makes the Intent available to onCreateView through getArguments.
    WebViewFragment fragment = new WebViewFragment();
    Bundle arguments = new Bundle();
    arguments.putParcelable(INTENT_KEY, intent);
    fragment.setArguments(arguments);
    return fragment;
  }

  private void loadCordovaPrefs() {
    ConfigXmlParser parser = new ConfigXmlParser();
    // Reads the Cordova config through the activity, then the preferences and plugin entries are
    // taken from the parser.
    parser.parse(getActivity());
    cordovaPreferences = parser.getPreferences();
    pluginEntries = parser.getPluginEntries();
  }

  private CordovaWebView makeCordovaWebView() {
    return new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(getActivity(),
        cordovaPreferences));
  }

  private String getAiqUserHash() {
    AiqAccount account = AiqAccountManagerImpl.getInstance().getAccount();
    // Returns an empty string when no account exists, so setAiqUserHash never receives null from
    // here.
    return account != null ? account.getHashCode() : "";
  }

}
