/*
 * IOException for protocol errors, built either from a message or from a cause.
 */
package com.melvovel.aiqcore.networking;

import java.io.IOException;

public class AiqProtocolException extends IOException {
    public AiqProtocolException(String message) {
        super(message);
    }

    public AiqProtocolException(Throwable cause) {
        super(cause);
    }
}
