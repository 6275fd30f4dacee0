package com.melvovel.aiqcore.protocol;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p/>
 * Represents the state of a {@link com.melvovel.aiqcore.protocol.ClientMessage}.
 *
 */
public class MessageState {
    /**
     * Defines the State values
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    public static final int UPDATED = 0;

    public static final int RECEIVED = 1;

    public static final int EXPIRED = 2;

    public static final int QUEUED = 3;

    public static final int ACCEPTED = 4;

    public static final int REJECTED = 5;

    public static final int DELIVERED = 6;

    public static final int FAILED = 7;

    @State
    private int state;

    public MessageState(int state) {
        this.state = state;
    }

    public int getAsInt() {
        return state;
    }

    /**
     * Returns the state's name as the page's message events use it ("message-" + name), or an
     * empty string for an unknown value.
     */
    public static String format(@State int state) {
        switch (state) {
            case UPDATED:   return "updated";
            case RECEIVED:  return "received";
            case EXPIRED:   return "expired";
            case QUEUED:    return "queued";
            case ACCEPTED:  return "accepted";
            case REJECTED:  return "rejected";
            case DELIVERED: return "delivered";
            case FAILED:    return "failed";
            default:        return "";
        }
    }
}
