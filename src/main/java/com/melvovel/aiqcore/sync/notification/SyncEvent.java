/*
 * Integer codes for synchronization events, with a source-only annotation that lets Android lint
 * check that an int argument is one of them, and a formatter that turns a code back into its
 * constant's name. An instance only wraps one code so it can be printed.
 */
package com.melvovel.aiqcore.sync.notification;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SyncEvent
{
    public static final int DocumentCreated = 0;
    public static final int DocumentUpdated = 1;
    public static final int DocumentDeleted = 2;
    public static final int DocumentSynchronized = 3;
    public static final int DocumentRejected = 4;
    /**
     * No constant has the value 5, so format(5) falls to the default and returns an empty string.
     */
    public static final int AttachmentAvailable = 6;
    public static final int AttachmentUnavailable = 7;
    public static final int AttachmentFailed = 8;
    public static final int AttachmentSynchronized = 9;
    public static final int AttachmentRejected = 10;
    public static final int ConnectionStatusChanged = 11;
    public static final int SynchronizationComplete = 12;

    /**
     * SOURCE retention drops the annotation after compiling, so nothing checks the value at
     * runtime and any int can still be passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
        DocumentCreated,
        DocumentUpdated,
        DocumentDeleted,
        DocumentSynchronized,
        DocumentRejected,
        AttachmentAvailable,
        AttachmentUnavailable,
        AttachmentFailed,
        AttachmentSynchronized,
        AttachmentRejected,
        ConnectionStatusChanged,
        SynchronizationComplete})

    public @interface Type {}

    private int type;

    /**
     * The code is stored without validation; an unlisted value is kept, and toString then gives an
     * empty string.
     */
    public SyncEvent(@SyncEvent.Type int type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return format(type);
    }

    /**
     * Maps each listed code to its constant's name, for example 9 to "AttachmentSynchronized"; an
     * unknown code returns an empty string instead of throwing.
     */
    public static String format(@SyncEvent.Type int type)
    {
        switch (type) {
        case DocumentCreated:               return "DocumentCreated";
        case DocumentUpdated:               return "DocumentUpdated";
        case DocumentDeleted:               return "DocumentDeleted";
        case DocumentSynchronized:          return "DocumentSynchronized";
        case DocumentRejected:              return "DocumentRejected";
        case AttachmentAvailable:           return "AttachmentAvailable";
        case AttachmentUnavailable:         return "AttachmentUnavailable";
        case AttachmentFailed:              return "AttachmentFailed";
        case AttachmentSynchronized:        return "AttachmentSynchronized";
        case AttachmentRejected:            return "AttachmentRejected";
        case ConnectionStatusChanged:       return "ConnectionStatusChanged";
        case SynchronizationComplete:       return "SynchronizationComplete";
        default:                            return "";
        }
    }

}
