/*
 * Routes JavaScript console messages from a Cordova system WebView to logging, then passes them on
 * to the default Cordova handling. Each message's source URL is cut to its last path segment.
 * Messages from files whose name starts with the configured start URL also go to the Cordova LOG
 * at debug level, and every message that has both text and a source is written to an SLF4J logger
 * at a level matching its console level.
 */
package com.melvovel.aiqcordova.web;

import android.webkit.ConsoleMessage;

import org.apache.cordova.Config;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiqWebChromeClient extends SystemWebChromeClient {
    private final static String TAG = AiqWebChromeClient.class.getSimpleName();
    /**
     * The logger is named after SystemWebChromeClient rather than this class, so its output
     * appears under that name.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(SystemWebChromeClient.class);


    protected AiqWebChromeClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.message() != null && consoleMessage.sourceId() != null) {
            //Only print application logs to logcat, filter out all platform logs.
            String urlSplit[] = consoleMessage.sourceId().split("/");
            String file = urlSplit[urlSplit.length - 1];
            if (file.startsWith(Config.getStartUrl())) {
                LOG.d(TAG, "%s:%d %s", file, consoleMessage.lineNumber(), consoleMessage.message());
            }
            // TIP maps to debug like DEBUG, and LOG maps to info; a level not listed here is not
            // written to this logger.
            switch (consoleMessage.messageLevel()) {
            case DEBUG:
                LOGGER.debug("{}:{} {}", file, consoleMessage.lineNumber(), consoleMessage.message());
                break;
            case ERROR:
                LOGGER.error("{}:{} {}", file, consoleMessage.lineNumber(), consoleMessage.message());
                break;
            case LOG:
                LOGGER.info("{}:{} {}", file, consoleMessage.lineNumber(), consoleMessage.message());
                break;
            case TIP:
                LOGGER.debug("{}:{} {}", file, consoleMessage.lineNumber(), consoleMessage.message());
                break;
            case WARNING:
                LOGGER.warn("{}:{} {}", file, consoleMessage.lineNumber(), consoleMessage.message());
                break;
            }
        }
        // Returns whatever the Cordova base handler returns, for every message, including those
        // that were not logged above.
        return super.onConsoleMessage(consoleMessage);
    }
}
