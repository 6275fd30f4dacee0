/*
 * Integer codes for an attachment's download state, used on int fields marked with the Status
 * annotation.
 */
package com.melvovel.aiqcore.protocol;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes the current status of a download.
 */
public class DownloadStatus {
    /**
     * Kept only in source and lists no values, so it documents the int fields but enforces
     * nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {}

    public static final int NOT_STARTED = 0;

    @Deprecated
    public static final int IN_PROGRESS = 1;

    public static final int FINISHED = 2;
    public static final int SHOULD_RETRY = 3;
    public static final int FAILED = 4;
}
