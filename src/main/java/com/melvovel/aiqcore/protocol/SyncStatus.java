/*
 * Wraps an integer sync status code for documents and messages, optionally with a reason text for
 * rejections. isPending and isRejectedWithReason search grouping arrays of codes. fromErrorCode
 * maps an HTTP error reply to a rejection code and its reason name, and format and inPresentTense
 * render a code as a word. Two statuses are equal when their codes match, whatever their messages.
 */
package com.melvovel.aiqcore.protocol;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;

/**
 * Wrapper class for the SyncStatus codes Documents and Messages.
 */

public class SyncStatus {

    /**
     * Defines the SyncStatus values
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    /**
     * Compare against these constants rather than their numbers: DELETED is 1 and CREATED is 2,
     * despite the order in which they are declared.
     */
    public static final int SYNCED = 0;

    public static final int CREATED = 2;

    public static final int UPDATED = 3;

    public static final int DELETED = 1;

    public static final int UNDEFINED = 5;

    /**
     * Codes of changes still waiting to reach the server; isPending tests membership in this
     * array.
     */
    public static final int[] PENDING = {DELETED, CREATED, UPDATED};

    /**
     * Every code under which a document still exists, whether synced or waiting for upload.
     */
    public static final int[] NOT_DELETED = {SYNCED, CREATED, UPDATED};

    /**
     * Plain rejection without a reason. It is in neither REJECTED_WITH_REASON nor PENDING, so both
     * isRejectedWithReason and isPending return false for it.
     */
    public static final int REJECTED = 4;

    public static final int REJECTED_WITH_PERMISSION_DENIED = 6;

    public static final int REJECTED_WITH_DOCUMENT_NOT_FOUND = 7;

    public static final int REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND = 8;

    public static final int REJECTED_WITH_RESTRICTED_DOCUMENT_TYPE = 9;

    public static final int REJECTED_WITH_CREATE_CONFLICT = 10;

    public static final int REJECTED_WITH_UPDATE_CONFLICT = 11;

    public static final int REJECTED_WITH_LARGE_ATTACHMENT = 12;

    public static final int REJECTED_WITH_UNKNOWN = 13;

    /**
     * Exactly the codes fromErrorCode can produce; plain REJECTED (4) is not among them.
     */
    public static final int[] REJECTED_WITH_REASON = {
            REJECTED_WITH_PERMISSION_DENIED,
            REJECTED_WITH_DOCUMENT_NOT_FOUND,
            REJECTED_WITH_RESTRICTED_DOCUMENT_TYPE,
            REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND,
            REJECTED_WITH_CREATE_CONFLICT,
            REJECTED_WITH_UPDATE_CONFLICT,
            REJECTED_WITH_LARGE_ATTACHMENT,
            REJECTED_WITH_UNKNOWN
    };

    @Status
    private int status;

    // Contains message if status code REJECTED*, else null.
    private String message;

    public SyncStatus(@Status int status) {
        this.status = status;
    }

    public SyncStatus(@Status int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getAsInt() {
        return status;
    }

    public boolean isRejectedWithReason() {
        return arrayContainsStatus(REJECTED_WITH_REASON, status);
    }

    public String getMessage() {
        return message;
    }

    public boolean isPending() {
        return arrayContainsStatus(PENDING, status);
    }

    public String format() {
        return format(status);
    }

    /**
     * Verb form for a status in progress. SYNCED, rejections and unknown codes all fall through to
     * "synchronizing".
     */
    public String inPresentTense() {
        switch (status) {
            case CREATED:
                return "creating";
            case UPDATED:
                return "updating";
            case DELETED:
                return "deleting";
            default:
                return "synchronizing";
        }
    }

    /**
     * Compares only the status code and ignores message; hashCode matches that.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SyncStatus) {
            return equals(((SyncStatus) o).getAsInt());
        } else {
            return false;
        }
    }

    public boolean equals(int status) {
        return this.status == status;
    }

    @Override
    public int hashCode() {
        return status;
    }

    /**
     * Returns the reason text, which is null for a status made with the one-argument constructor.
     */
    @Override
    public String toString() {
        return message;
    }

    /**
     * Maps an HTTP error status to a rejection. 404 gives code 8 or 7 depending on
     * documentTypeNotFound, and 403 gives 6. 409 gives 10, 412 gives 11, 413 gives 12 and 405
     * gives 9. Any other code, say 500, gives 13 with "UNKNOWN_REASON".
     */
    public static SyncStatus fromErrorCode(int code, boolean documentTypeNotFound) {
        switch (code) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                if (documentTypeNotFound) {
                    return new SyncStatus(REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND, "DOCUMENT_TYPE_NOT_FOUND");
                }
                return new SyncStatus(REJECTED_WITH_DOCUMENT_NOT_FOUND, "DOCUMENT_NOT_FOUND");
            case HttpURLConnection.HTTP_FORBIDDEN:
                return new SyncStatus(REJECTED_WITH_PERMISSION_DENIED, "PERMISSION_DENIED");
            case HttpURLConnection.HTTP_CONFLICT:
                return new SyncStatus(REJECTED_WITH_CREATE_CONFLICT, "CREATE_CONFLICT");
            case HttpURLConnection.HTTP_PRECON_FAILED:
                return new SyncStatus(REJECTED_WITH_UPDATE_CONFLICT, "UPDATE_CONFLICT");
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                return new SyncStatus(REJECTED_WITH_LARGE_ATTACHMENT, "LARGE_ATTACHMENT");
            case HttpURLConnection.HTTP_BAD_METHOD:
                return new SyncStatus(REJECTED_WITH_RESTRICTED_DOCUMENT_TYPE, "RESTRICTED_DOCUMENT_TYPE");
            default:
                return new SyncStatus(REJECTED_WITH_UNKNOWN, "UNKNOWN_REASON");
        }
    }

    /**
     * Linear scan; none of the arrays holds more than eight codes.
     */
    private boolean arrayContainsStatus(int[] array, int status) {
        for (int arrayStatus : array) {
            if (arrayStatus == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every rejection code, with or without a reason, renders as "rejected"; a value outside the
     * constants gives "status".
     */
    public static String format(@Status int status) {
        switch (status) {
            case CREATED:
                return "created";
            case UPDATED:
                return "updated";
            case SYNCED:
                return "synchronized";
            case DELETED:
                return "deleted";
            case UNDEFINED:
                return "undefined";
            case REJECTED_WITH_PERMISSION_DENIED:
            case REJECTED_WITH_DOCUMENT_NOT_FOUND:
            case REJECTED_WITH_RESTRICTED_DOCUMENT_TYPE:
            case REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND:
            case REJECTED_WITH_CREATE_CONFLICT:
            case REJECTED_WITH_UPDATE_CONFLICT:
            case REJECTED_WITH_LARGE_ATTACHMENT:
            case REJECTED_WITH_UNKNOWN:
            case REJECTED:
                return "rejected";
            default:
                return "status";
        }
    }
}
